package mu.controlautomation.cadigit.mobile

/** Estado global de la app. */
enum class AppState { Loading, LoggedOut, LoggedIn }
