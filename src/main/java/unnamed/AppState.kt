/*
 * Gathers what the main screen's pages share into one AppState, which rememberAppState builds and
 * keeps across recompositions. Most members hand back constructor arguments. The first-enter and
 * hand-guide flags are read from the default SharedPreferences on each access. isLoading is
 * Compose state, so screens that read it redraw when setLoading or updateLoading changes it. The
 * first-enter flag is written by Activity.markFirstEnter, not by AppState.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import kotlinx.coroutines.CoroutineScope

/**
 * What the main screen's pages share: the activity, its scope, the snackbar, the view models and
 * the launchers.
 */
class AppState(
    val activity: Activity,
    val windowSizeClass: WindowSizeClass,
    private val googleSignInClient: GoogleSignInClient,
    val coroutineScope: CoroutineScope,
    val navController: NavHostController,
    // Opens the language sheet; the languages are re-read on RESULT_OK.
    val languageSheetLauncher: ActivityResultLauncher<Intent>,
    val snackbarHostState: SnackbarHostState,
    val dictionaryViewModel: DictionaryViewModel,
    private val mainViewModel: MainViewModel,
) {
    val context: Context get() = activity

    val scope: CoroutineScope get() = coroutineScope

    /**
     * Built once per AppState; the cast throws ClassCastException unless the activity is a
     * ComponentActivity.
     */
    val mainController = MainLogicManager(activity as ComponentActivity)

    /**
     * One per AppState; its flow starts from the Firebase user signed in when the AppState is
     * constructed.
     */
    private val authState = AuthState()

    fun authState(): AuthState = authState

    // The subscription state the screens read.
    val billingManager get() = SubscriptionChecker

    /**
     * Looked up again on every read, so a flag written through markFirstEnter or onHandGuideShown
     * shows on the next read of isFirstEnter or showHandGuide.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)

    // True until the main screen has been entered once.
    val isFirstEnter: Boolean get() = !prefs.getBoolean(KEY_FIRST_ENTER, false)

    // The chat's hand guide shows until it has been shown once.
    val showHandGuide: Boolean get() = !prefs.getBoolean(KEY_HAND_GUIDE_SHOWN, false)

    var isLoading by mutableStateOf(false)
        private set

    fun activity(): Activity = activity

    fun coroutineScope(): CoroutineScope = coroutineScope

    fun scope(): CoroutineScope = coroutineScope

    fun toast(): SnackbarHostState = snackbarHostState

    fun mainViewModel(): MainViewModel = mainViewModel

    fun authService(): GoogleSignInClient = googleSignInClient

    /**
     * After this, showHandGuide reads false: apply writes to disk in the background, but the
     * in-memory value changes at once.
     */
    fun onHandGuideShown() {
        prefs.edit().putBoolean(KEY_HAND_GUIDE_SHOWN, true).apply()
    }

    fun updateLoading(loading: Boolean) {
        isLoading = loading
    }

    companion object {
        const val KEY_FIRST_ENTER = "main_first_enter"
        const val KEY_HAND_GUIDE_SHOWN = "chat_hand_guide_shown"
    }
}

fun AppState.setLoading(loading: Boolean) = updateLoading(loading)

fun Activity.markFirstEnter() {
    PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        .putBoolean(AppState.KEY_FIRST_ENTER, true).apply()
}

/**
 * Only activity, windowSizeClass, coroutineScope, navController and dictionaryViewModel are keys,
 * so a new launcher, snackbar host, sign-in client or main view model on its own keeps the
 * AppState built with the earlier ones.
 */
@Composable
fun rememberAppState(
    activity: Activity,
    windowSizeClass: WindowSizeClass,
    googleSignInClient: GoogleSignInClient,
    coroutineScope: CoroutineScope,
    navController: NavHostController,
    launcher: ActivityResultLauncher<Intent>,
    snackbarHostState: SnackbarHostState,
    dictionaryViewModel: DictionaryViewModel,
    mainViewModel: MainViewModel,
): AppState = remember(activity, windowSizeClass, coroutineScope, navController, dictionaryViewModel) {
    AppState(
        activity, windowSizeClass, googleSignInClient, coroutineScope, navController, launcher,
        snackbarHostState, dictionaryViewModel, mainViewModel
    )
}
