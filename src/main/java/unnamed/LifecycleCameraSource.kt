/*
 * Wraps a DefaultCameraSource and forwards the CameraSource calls to it. It adds a bind step that
 * initializes the camera on the activity behind a context, then starts it for a lifecycle owner. A
 * capture listener can be set before or after bind, and release unbinds the camera provider using
 * the context that bind saved.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/**
 * DefaultCameraSource for the Compose camera screen: the capture listener is set apart, the camera
 * is bound to a context's activity and an owner, and released when the screen leaves.
 */
class LifecycleCameraSource private constructor(private val camera: DefaultCameraSource) :
    CameraSource by camera {

    constructor() : this(DefaultCameraSource())

    private var context: Context? = null
    private var captureListener: CameraCaptureListener? = null

    fun setCaptureListener(listener: CameraCaptureListener?) {
        captureListener = listener
    }

    fun bind(context: Context, preview: PreviewView, owner: LifecycleOwner) {
        this.context = context
        // The relay reads captureListener at each callback, so a listener set later, or null,
        // takes effect without rebinding.
        camera.initialize(context.findActivity(), preview, object : CameraCaptureListener {
            override fun onPicturetaked(data: ByteArray, metadata: ImageMetadata) {
                captureListener?.onPicturetaked(data, metadata)
            }

            override fun onPicturetakeFail(e: Exception) {
                captureListener?.onPicturetakeFail(e)
            }

            override fun onStatusChange(status: Int) {
                captureListener?.onStatusChange(status)
            }
        })
        camera.start(owner)
    }

    fun release() {
        // Before bind has run there is no context, and release does nothing.
        val context = context ?: return
        val future = ProcessCameraProvider.getInstance(context)
        // unbindAll clears every use case of the process camera provider, not only this owner's.
        future.addListener({ future.get().unbindAll() }, ContextCompat.getMainExecutor(context))
    }

    private fun Context.findActivity(): Activity {
        var c: Context = this
        while (c !is Activity) {
            c = (c as ContextWrapper).baseContext
        }
        return c
    }
}
