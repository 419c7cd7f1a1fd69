package unnamed

import android.app.Activity
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

/**
 * A camera that shows its preview in a PreviewView and takes JPEG pictures.
 */
interface CameraSource {
    fun initialize(activity: Activity, preview: PreviewView, listener: CameraEvents.Listener)

    /** Opens the camera for the owner's lifecycle. */
    fun start(owner: LifecycleOwner)

    fun takePicture()

    fun setTorch(enabled: Boolean)
}
