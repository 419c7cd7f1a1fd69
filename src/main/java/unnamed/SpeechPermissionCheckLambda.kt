/*
 * Starts the speech engine when the input mode is speech and the given permission is granted, and
 * otherwise requests that permission; in any other mode it does nothing.
 */
package unnamed

import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.core.content.ContextCompat

class SpeechPermissionCheckLambda(
    private val appState: AppState,
    private val permission: String,
    private val translationViewModel: TranslationViewModel,
    private val speechViewModel: SpeechViewModel,
    private val permissionRequester: PermissionRequester,
    private val transitionState: androidx.compose.runtime.MutableState<InputMode>
) {
    suspend fun invoke() {
        if (ChatScreenComponents.readInputModeState(transitionState) != InputMode.Speech) return
        if (ContextCompat.checkSelfPermission(appState.context, permission)
            == PERMISSION_GRANTED
        ) {
            // These !! reads throw if a language or the translate flag has no value yet.
            var from = translationViewModel.sourceLanguageLive.value!!
            var to = translationViewModel.targetLanguageLive.value!!
            // When translation is disabled the direction is swapped, e.g. source A and target B
            // start the engine as B to A.
            if (!translationViewModel.translateEnabledLive.value!!) {
                val tmp = from
                from = to
                to = tmp
            }
            speechViewModel.startEngine(appState.context, from, to, true)
        } else {
            permissionRequester.request(permission)
        }
    }
}
