/*
 * Lets a hardware directional pad move Compose focus and open the soft keyboard. The modifier
 * inspects key events in the preview pass, before focused children see them. It consumes only the
 * events it acts on and lets all others pass through.
 */
package unnamed

import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

fun Modifier.onKeyFocusMove(state: KeyboardInputState, focusManager: FocusManager): Modifier {
    return this.onPreviewKeyEvent {
        val event = it.nativeKeyEvent

        fun handle(): Boolean {
            val device = event.device
            // Only key-down events from a non-virtual device with a D-pad source count. Key-up
            // events and keys from virtual devices pass through unhandled.
            return if (device != null && device.supportsSource(InputDevice.SOURCE_DPAD) && !device.isVirtual && it.type == KeyEventType.KeyDown) {
                if (it.hasKeyCode(KeyEvent.KEYCODE_DPAD_UP)) {
                    // The result of moveFocus becomes the return value, so the event is consumed
                    // only when focus actually moved.
                    focusManager.moveFocus(FocusDirection.Up)
                } else if (it.hasKeyCode(KeyEvent.KEYCODE_DPAD_DOWN)) {
                    focusManager.moveFocus(FocusDirection.Down)
                } else if (it.hasKeyCode(KeyEvent.KEYCODE_DPAD_LEFT)) {
                    focusManager.moveFocus(FocusDirection.Left)
                } else if (it.hasKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    focusManager.moveFocus(FocusDirection.Right)
                } else if (it.hasKeyCode(KeyEvent.KEYCODE_DPAD_CENTER)) {
                    // The center key always consumes the event, even when keyboardController is
                    // null.
                    state.keyboardController?.show()
                    true
                } else false
            } else false
        }

        handle()
    }
}

/**
 * Compares the Android key code behind the Compose key.
 */
private fun androidx.compose.ui.input.key.KeyEvent.hasKeyCode(keyCode: Int): Boolean =
    key.nativeKeyCode == keyCode
