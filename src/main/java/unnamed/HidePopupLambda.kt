/*
 * Clears the recording flag and then hides the popup, in that order.
 */
package unnamed

class HidePopupLambda(
    private val recordingState: dd3<Boolean>
) {
    fun hidePopup() {
        ChatScreenComponents.writeRecordingFlag(recordingState, false)
        PopupController.setVisible(false)
    }
}
