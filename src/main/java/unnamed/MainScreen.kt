/*
 * Hosts the app's single-route navigation inside a Scaffold that owns the snackbar host and lifts
 * content above the soft keyboard. Collaborators default to remembered or view-model instances and
 * are bundled into an AppState, which PagerScreen receives along with the deeplink action. Side
 * effects report whether the UI state is the disclosure state, and they log and mark the first
 * entry once. They also intercept the first back press behind a two-second snackbar.
 */
package unnamed

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lorrovia.dictionary.translate.R
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    activity: Activity,
    windowSizeClass: WindowSizeClass,
    googleSignInClient: GoogleSignInClient,
    navController: NavHostController = rememberNavController(),
    dictionaryViewModel: DictionaryViewModel = viewModel(),
    mainViewModel: MainViewModel = viewModel(),
    appState: AppState = rememberAppState(
        activity,
        windowSizeClass,
        googleSignInClient,
        coroutineScope = rememberCoroutineScope(),
        navController = navController,
        launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only a successful activity result re-syncs the language preferences; a cancelled
                // result leaves them as they were.
                dictionaryViewModel.syncLanguagePreferences()
            }
        },
        snackbarHostState = remember { SnackbarHostState() },
        dictionaryViewModel = dictionaryViewModel,
        mainViewModel = mainViewModel,
    ),
    onSubscribeClick: (String) -> Unit,
    // Called with true when the protocol link asks for the splash's disclosure.
    onProminentDisclosure: (Boolean) -> Unit = {},
    uiState: UiState = UiState.Initial,
    deeplinkAction: DeeplinkAction = uiState.deeplinkAction
) {
    // Keyed on uiState, so the callback fires again with true or false each time the state object
    // changes.
    LaunchedEffect(uiState) {
        onProminentDisclosure(uiState is UiState.ProminentDisclosure)
    }

    // Starts true, so the first back press is always caught instead of leaving the screen.
    var exitFlag by remember { mutableStateOf(true) }

    // Runs whenever isFirstEnter changes; the event is logged only while the flag is true.
    LaunchedEffect(appState.isFirstEnter) {
        if (appState.isFirstEnter) {
            Analytics4.logEvent(appState.activity, "MA_first_enter")
            appState.activity.markFirstEnter()
        }
    }

    // while the flag is down, a second back press within two seconds is left to the system
    BackHandler(enabled = exitFlag) {
        if (exitFlag) {
            exitFlag = false
            appState.coroutineScope.launch {
                // The async call keeps the suspending showSnackbar from holding up the delay, so
                // the flag resets after two seconds even if the snackbar is still showing.
                async { appState.snackbarHostState.showSnackbar(appState.activity.getString(R.string.double_click_to_exit)) }
                delay(2000)
                exitFlag = true
            }
        }
    }

    val density = LocalDensity.current
    // This is the keyboard height minus the navigation bar height; for example, 300dp minus 48dp
    // gives 252dp. With no keyboard the result goes negative and is clamped to zero below.
    val imeBottomPadding = with(density) {
        (WindowInsets.ime.getBottom(density) - WindowInsets.navigationBars.getBottom(density)).toDp()
    }
    Scaffold(
        modifier = Modifier.padding(bottom = imeBottomPadding.coerceAtLeast(0.dp)),
        snackbarHost = {
            SnackbarHost(hostState = appState.snackbarHostState)
        }
    ) {
        // main_route is the only route, so all content is reached through PagerScreen inside the
        // Scaffold's content padding.
        NavHost(
            navController = navController,
            startDestination = "main_route",
            modifier = Modifier.padding(it)
        ) {
            composable("main_route") {
                PagerScreen(appState = appState, deeplinkAction = deeplinkAction, onSubscribeClick = onSubscribeClick)
            }
        }
    }
}
