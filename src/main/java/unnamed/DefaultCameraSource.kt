/*
 * Runs the back camera through CameraX for the camera screen. initialize stores the activity,
 * preview view and listener, and it must come first. start binds a preview and an image capture to
 * the owner's lifecycle once the camera provider is ready. takePicture and setTorch use what start
 * stored, and results and torch changes reach the listener on the main thread.
 */
package unnamed

import android.app.Activity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/**
 * CameraSource over CameraX: the back camera with a preview and an in-memory JPEG capture.
 */
class DefaultCameraSource : CameraSource {
    private lateinit var activity: Activity
    private lateinit var previewView: PreviewView
    private lateinit var listener: CameraEvents.Listener

    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null

    override fun initialize(activity: Activity, preview: PreviewView, listener: CameraEvents.Listener) {
        this.activity = activity
        this.previewView = preview
        this.listener = listener
    }

    override fun start(owner: LifecycleOwner) {
        // The provider arrives asynchronously; until the listener below runs, imageCapture and
        // camera stay null, so takePicture reports failure and setTorch does nothing.
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val capture = ImageCapture.Builder().build()
                // Clears whatever this provider had bound, so calling start again rebinds instead
                // of adding more use cases.
                provider.unbindAll()
                // A failed bind, such as on a device without a back camera, lands in the catch and
                // leaves the fields as they were.
                val bound = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                imageCapture = capture
                camera = bound
                // 0: torch on, 1: torch off
                bound.cameraInfo.torchState.observe(owner) { state ->
                    listener.onStatusChange(if (state == TorchState.ON) 0 else 1)
                }
            } catch (e: Exception) {
                Logger3.error("DefaultCameraSource", "camera start failed", e)
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    override fun takePicture() {
        val capture = imageCapture
        if (capture == null) {
            listener.onPicturetakeFail(IllegalStateException("camera not ready"))
            return
        }
        capture.takePicture(ContextCompat.getMainExecutor(activity), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // The in-memory capture here gives one plane holding the whole JPEG, which is
                // copied out before the image is closed.
                val buffer = image.planes[0].buffer
                val data = ByteArray(buffer.remaining())
                buffer.get(data)
                val rotation = image.imageInfo.rotationDegrees
                // The size is given upright, as the decoded (EXIF-rotated) picture shows it.
                val upright = rotation % 180 == 0
                val metadata = ImageMetadata.Builder()
                    .setWidth(if (upright) image.width else image.height)
                    .setHeight(if (upright) image.height else image.width)
                    .setCameraFacing(CameraFacing.BACK)
                    .setFormat(PictureFormat.JPEG)
                    .setRotation(rotation)
                    .build()
                // Closing frees the buffer for the next capture; data is already a copy.
                image.close()
                listener.onPicturetaked(data, metadata)
            }

            override fun onError(exception: ImageCaptureException) {
                listener.onPicturetakeFail(exception)
            }
        })
    }

    override fun setTorch(enabled: Boolean) {
        camera?.cameraControl?.enableTorch(enabled)
    }
}
