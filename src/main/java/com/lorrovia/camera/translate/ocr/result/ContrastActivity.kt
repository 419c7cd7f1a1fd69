/*
 * Shows a contrast screen for a CompleteResult that arrives as a CompleteTransfer binder under the
 * "complete_result" extra. onCreate loads that result into ContrastViewModel before composing, and
 * GetContrastScreen then renders the view model's result state. The screen's callbacks close the
 * activity, pass the current result on to ContrastEditActivity under the same key, or copy both
 * texts to the clipboard.
 */
package com.lorrovia.camera.translate.ocr.result

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.lorrovia.camera.translate.ocr.R
import com.lorrovia.camera.translate.ocr.datasource.CompleteResult
import com.lorrovia.camera.translate.ocr.datasource.CompleteTransfer

import com.google.accompanist.systemuicontroller.rememberSystemUiController

import unnamed.Analytics
import unnamed.ClipboardHelper
import unnamed.GetContrastScreen
import unnamed.ContrastViewModel
import unnamed.WindowUtils

class ContrastActivity : ComponentActivity() {

    /**
     * The view model is built by ViewModelFactoryProvider's factory and is scoped to this
     * activity.
     */
    private val mContrastViewModel by viewModels<ContrastViewModel>(factoryProducer = ViewModelFactoryProvider)

    private fun dealData(bundle: CompleteTransfer) {
        // A transfer with no result leaves the view model unchanged.
        val completeResult = bundle.completeResult ?: return
        mContrastViewModel.loadResult(completeResult = completeResult)
    }


    private fun State<*>.result() = completeResult()

    /**
     * Unchecked cast: the state must hold a CompleteResult or null, otherwise another type throws.
     */
    private fun State<*>.completeResult() = value as CompleteResult?


    private fun openEditor(resultState: State<*>) {
        val bundle = Bundle().apply {
            // Wraps the current state value in a new CompleteTransfer under the same key that
            // onCreate reads.
            putBinder("complete_result", CompleteTransfer(resultState.result()))
        }
        Intent(this, ContrastEditActivity::class.java).apply {
            // 传递参数
            putExtras(bundle)
            // Inside apply, this is the Intent, so the activity's startActivity receives it.
            startActivity(this)
        }
        Analytics.track(this, "PT_contrast_edit")
    }

    private fun copyContrast(originText: String, targetText: String) {
        // Joins the two texts with one space, so "Hello" and "Hola" become "Hello Hola".
        ClipboardHelper.copyText(this, "Contrast", "$originText $targetText")
        Analytics.track(this, "PT_contrast_copy")
        Toast.makeText(this, R.string.copied_toast_contrast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Implements the function type so it can be passed as factoryProducer, and each invoke returns
     * a new factory.
     */
    object ViewModelFactoryProvider : () -> ViewModelProvider.Factory {
        class ViewModelFactory : ViewModelProvider.Factory {
            /**
             * Ignores modelClass and always builds a ContrastViewModel, so this factory serves
             * only that view model.
             */
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return ContrastViewModel() as T
            }
        }

        override fun invoke(): ViewModelProvider.Factory {
            return ViewModelFactory()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowUtils.configure(window, true)
        val bundle: IBinder? = intent.extras?.getBinder("complete_result")
        // The is check accepts only a CompleteTransfer, so a missing extra or another binder type
        // skips loading.
        if (bundle != null && bundle is CompleteTransfer) dealData(bundle)

        setContent {
            // Recomposes whenever the view model's result state emits a new value.
            val resultState = mContrastViewModel.resultState().collectAsState()
            val systemUiController = rememberSystemUiController()
            // Runs after every successful composition, so the status bar colour is reapplied each
            // time.
            SideEffect {
                systemUiController.setStatusBarColor(
                    Color(ContextCompat.getColor(this@ContrastActivity, R.color.actionbar_background_color))
                )
            }
            GetContrastScreen(
                resultState.result(),
                { finish() },
                { openEditor(resultState) },
                { originText, targetText ->
                    // 复制
                    copyContrast(originText, targetText)
                },
            )
        }
    }
}
