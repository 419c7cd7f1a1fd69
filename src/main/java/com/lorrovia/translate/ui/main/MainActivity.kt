/*
 * Hosts the app's main Compose screen and routes incoming intents. onCreate turns on edge-to-edge
 * drawing, registers a result launcher, styles the status bar and builds the screen from the view
 * models and the Google sign-in client. On its first composition it sends a protocol-link launch
 * to the splash screen and any other launch intent to the shared view model, which also receives
 * later intents from onNewIntent. Permission results and each resume trigger notification and
 * analytics calls.
 */
package com.lorrovia.translate.ui.main

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseComposeActivity
import com.lorrovia.subscription.SubscriptionActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import kotlinx.coroutines.launch
import unnamed.Analytics
import unnamed.Analytics4
import unnamed.AppScaffold
import unnamed.AppSurface
import unnamed.DictionaryViewModel
import unnamed.DispatcherProvider
import unnamed.MainLogicManager
import unnamed.MainScreen
import unnamed.MainViewModel
import unnamed.NotificationPermission
import unnamed.ProtocolLink
import unnamed.SharedViewModel
import unnamed.SplashNavigator
import unnamed.UiState
import unnamed.rememberNavigationState

class MainActivity : BaseComposeActivity() {
    private val dictionaryViewModel: DictionaryViewModel by viewModels()
    private val sharedViewModel: SharedViewModel by viewModels()
    private val loginViewModel: MainViewModel by viewModels()
    /**
     * Built lazily, so the sign-in client is created the first time MainScreen's composition reads
     * it. It uses default sign-in and also requests the account's email.
     */
    private val googleSignInClient: GoogleSignInClient by lazy {
        GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build())
    }
    private val mMainLogicManager: MainLogicManager by lazy { MainLogicManager(this) }
    companion object {
        private const val TAB_COUNT = 4
        private const val TAB_TRANSLATE_INDEX = 0
        private const val TAB_COLLECT_INDEX = 1
        private const val TAB_STUDY_INDEX = 2
        private const val TAB_MINE_INDEX = 3
        const val KEY_LAST_TAB_POSITION = "KEY_LAST_TAB_POSITION"
        private const val DEFAULT_TAB_INDEX = TAB_TRANSLATE_INDEX
        const val NOTIFICATION_PERMISSION_ASKED = "notification_permission_asked"
        /**
         * Request code checked in onRequestPermissionsResult to recognise the notification
         * permission reply.
         */
        const val NOTIFICATION_PERMISSION = 601
        const val BLOCK_OPEN_SPLASH_ON_RESUME = "block_open_splash_on_resume"
    }
    private lateinit var languageLauncher: ActivityResultLauncher<Intent>

    /**
     * registerForActivityResult must run before the activity is started, so it is called from
     * onCreate. A RESULT_OK reply makes the dictionary view model resync language preferences; any
     * other result code is ignored.
     */
    private fun languageLauncher() =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                dictionaryViewModel.syncLanguagePreferences()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, which is why the status bar colour and dark icons
        // are set explicitly below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        languageLauncher = languageLauncher()

        setContent {
            val systemUiController = rememberSystemUiController()
            // Keyed on the controller, so the colours are applied again only if a new controller
            // instance appears. onDispose restores nothing.
            DisposableEffect(systemUiController) {
                systemUiController.statusBarDarkContentEnabled = true
                systemUiController.setStatusBarColor(
                        color = Color(
                                ContextCompat.getColor(
                                        this@MainActivity,
                                        R.color.status_bar_color
                                )
                        )
                )
                onDispose { }
            }

            AppSurface {
                val navController = rememberNavController()
                // Holds UiState.Initial until the shared flow emits its first value.
                val uiState by sharedViewModel.stateFlow().collectAsState(UiState.Initial)
                // Keyed on Unit, so this runs once when the composition starts, not on
                // recomposition. It reads the activity's intent as it is at that moment.
                LaunchedEffect(Unit) {
                    // 通过协议链接启动时先打开启动页，否则交给共享 ViewModel 处理
                    val isProtocolLaunch = intent.data == ProtocolLink.uri()

                    if (isProtocolLaunch) {
                        SplashNavigator.open(this@MainActivity)
                    } else {
                        sharedViewModel.handleIntent(intent)
                    }
                }


                    AppScaffold {

                        val navState = rememberNavigationState(this)
                        // The disclosure callback opens the splash screen only when passed true;
                        // false does nothing. The subscribe callback starts SubscriptionActivity.
                        MainScreen(this@MainActivity, navState, googleSignInClient, navController, dictionaryViewModel, loginViewModel, onProminentDisclosure = {
                            displayProminentDisclosure ->
                            if(displayProminentDisclosure){
                                SplashNavigator.open(this@MainActivity)
                            }
                        }, uiState = uiState, onSubscribeClick = {
                            startActivity(Intent(this@MainActivity, SubscriptionActivity::class.java))
                        })

                    }
                }


        }
        // First access here creates the manager, after the content has been set.
        mMainLogicManager.start()

        // 记录主 Activity 创建事件
        Analytics4.logEvent(this, "MA_count")
    }

    /**
     * The new intent goes only to the shared view model. setIntent is not called, so the
     * activity's intent property keeps the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        sharedViewModel.handleIntent(intent)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        // Both conditions must hold: the request code is 601 and at least one entry was granted.
        // An empty grantResults array, as with a cancelled dialog, makes any() false, so nothing
        // is requested. super is called in every case.
        if (requestCode == NOTIFICATION_PERMISSION &&
                        grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        ) {
            NotificationPermission.request(this)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // 记录进入首页事件
        lifecycleScope.launch(DispatcherProvider.io) {
            applicationContext?.let { context ->
                Analytics.logEvent(context, "UG_home_enter")
            }
        }
    }


}
