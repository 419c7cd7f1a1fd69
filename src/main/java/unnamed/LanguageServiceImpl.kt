package unnamed

import android.content.Context

/**
 * The app's [LanguageService]; it holds the application context.
 */
class LanguageServiceImpl(context: Context) : LanguageService {
    val context: Context = context.applicationContext
}
