/*
 * Creates Handlers for a Looper, using asynchronous ones for the main thread, and wraps them in
 * schedulers. mainScheduler is built once and is null if creating it throws.
 */
package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

fun createHandler(looper: Looper, mainThread: Boolean): Handler {
  if (!mainThread) {
    return Handler(looper)
  }
  // API 28 and later call Handler.createAsync through reflection; older versions try the hidden
  // async constructor and fall back to a plain Handler.
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    val constructor = Handler::class.java.getDeclaredMethod(
      "createAsync",
      Looper::class.java
    )
    constructor.invoke(null, looper) as Handler
  } else {
    try {
      Handler::class.java.getDeclaredConstructor(
        Looper::class.java,
        Handler.Callback::class.java,
        Boolean::class.java
      ).newInstance(looper, null, true)
    } catch (e: NoSuchMethodException) {
      Handler(looper)
    }
  }
}

fun createScheduler(handler: Handler, name: String): BaseNavigator = HandlerScheduler(handler, name)
val mainScheduler: BaseNavigator? = runCatching {
  HandlerScheduler(createHandler(Looper.getMainLooper(), true))
}.getOrNull()

@Volatile
private var choreographer: Choreographer? = null
