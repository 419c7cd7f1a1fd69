/*
 * Dispatches an IME action to the matching callback in keyboardActions, and falls back to built-in
 * focus and keyboard handling when that callback is null. Callbacks receive this object as their
 * KeyboardActionScope, so a callback can also call defaultKeyboardAction. keyboardActions and
 * focusManager must be assigned before performImeAction runs. keyboardController may stay null, in
 * which case Done does nothing.
 */
package unnamed

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction

class ImeActionHandler : KeyboardActionScope {
    lateinit var keyboardActions: KeyboardActions
    lateinit var focusManager: FocusManager
    var keyboardController: SoftwareKeyboardController? = null

    /**
     * Next and Previous move focus, and Done hides the keyboard. Every other action has no
     * built-in effect.
     */
    override fun defaultKeyboardAction(imeAction: ImeAction) {
        if (imeAction == ImeAction.Next) {
            focusManager.moveFocus(FocusDirection.Next)
        } else if (imeAction == ImeAction.Previous) {
            focusManager.moveFocus(FocusDirection.Previous)
        } else if (imeAction == ImeAction.Done) {
            keyboardController?.hide()
        } else if (imeAction == ImeAction.Go ||
            imeAction == ImeAction.Search ||
            imeAction == ImeAction.Send
        ) {
            // Do nothing.
        } else if (imeAction == ImeAction.None) {
            // Do nothing, no action on None
        } else if (imeAction == ImeAction.Default) {
            // Do nothing.
        }
    }

    fun performImeAction(imeAction: ImeAction) {
        // None and Default have no callback slot, so they go straight to the default handling,
        // which ignores them. Any other unlisted value throws IllegalStateException.
        val action: (KeyboardActionScope.() -> Unit)? = when {
            imeAction == ImeAction.Done -> keyboardActions.onDone
            imeAction == ImeAction.Go -> keyboardActions.onGo
            imeAction == ImeAction.Next -> keyboardActions.onNext
            imeAction == ImeAction.Previous -> keyboardActions.onPrevious
            imeAction == ImeAction.Search -> keyboardActions.onSearch
            imeAction == ImeAction.Send -> keyboardActions.onSend
            imeAction == ImeAction.None || imeAction == ImeAction.Default -> null
            else -> error("invalid ImeAction")
        }

        if (action != null) {
            action(this)
        } else {
            defaultKeyboardAction(imeAction)
        }
    }
}
