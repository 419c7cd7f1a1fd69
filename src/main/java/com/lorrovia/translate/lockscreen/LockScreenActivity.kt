/*
 * Shows the Compose word-card page over the keyguard and routes each card action of LockScreenApp
 * to a method of an activity-scoped LockScreenViewModel. onCreate sets the window to show when
 * locked and turn the screen on before building content, then reads the setup flag once so the
 * same value drives both the guide and the setup call. onResume refreshes the clock each time the
 * page returns to the front.
 */
package com.lorrovia.translate.lockscreen

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import unnamed.LockScreenApp
import unnamed.LockScreenModel
import unnamed.LockScreenViewModel

/**
 * The vocabulary lock screen, started at screen-off (launchLockScreen). It shows over the keyguard,
 * turns the screen on and hosts the word-card pager (LockScreenApp with LockScreenViewModel).
 */
class LockScreenActivity : ComponentActivity() {

    private val viewModel: LockScreenViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases need the
        // deprecated window flags in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // The guide over the first card shows until it has been seen once.
        val isFirst = viewModel.isSetupNeeded(this)
        // A recreated activity gets the same view model back from viewModels(), so data is loaded
        // only on the first creation, not again after rotation.
        if (savedInstanceState == null) viewModel.initData()
        setContent {
            LockScreenApp(
                title = viewModel.timeText.value,
                subtitle = viewModel.dateText.value,
                lockScreenModelList = viewModel.items.filterIsInstance<LockScreenModel>(),
                onParaphraseClick = viewModel::translateItem,
                onReadClick = viewModel::learnItem,
                onFavoriteClick = viewModel::toggleStar,
                onSpeakClick = viewModel::playItem,
                onMoreClick = { viewModel.openFindMore(this) },
                onDismiss = { viewModel.enterApp(this) },
                onRefresh = { finish() },
                onPageChanged = viewModel.getPageScrollListener(),
                isFirstEnabled = isFirst,
            )
        }
        if (isFirst) {
            // Runs in lifecycleScope, so it is cancelled if the activity is destroyed before it
            // finishes.
            lifecycleScope.launch { viewModel.setupLockScreen(this@LockScreenActivity) }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.updateClock()
    }
}
