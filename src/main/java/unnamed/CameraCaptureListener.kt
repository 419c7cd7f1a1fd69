package unnamed

/** The camera screen's name for the CameraSource callbacks. */
typealias CameraCaptureListener = CameraEvents.Listener
