/*
 * Marks this build as a debug build, which turns on logging of server exchanges.
 */
package mu.controlautomation.cadigit.mobile

/** Build settings of this build (a debug build: server exchanges are logged). */
object BuildConfig {
    const val DEBUG = true
}
