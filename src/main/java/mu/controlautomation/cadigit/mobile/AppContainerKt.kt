package mu.controlautomation.cadigit.mobile

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/** Acceso al contenedor de dependencias desde cualquier creación de ViewModel. */
val CreationExtras.appContainer: AppContainer
    get() = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CadigitApp).container
