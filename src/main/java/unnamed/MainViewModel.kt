package unnamed

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * State shared by the main screen's tabs.
 */
class MainViewModel : ViewModel() {

    // Counts the changes to the favourites, so the tabs showing them reload.
    private val favoritesVersion = MutableStateFlow(0)

    fun favoritesVersion(): StateFlow<Int> = favoritesVersion

    fun refreshFavorites() {
        favoritesVersion.value += 1
    }
}
