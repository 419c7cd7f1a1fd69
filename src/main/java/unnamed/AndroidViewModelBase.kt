package unnamed

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel

/**
 * Base of the app's view models that need the Application.
 */
open class AndroidViewModelBase(app: Application) : AndroidViewModel(app) {
    fun getApp(): Application = getApplication()

    fun context(): Context = getApplication()
}
