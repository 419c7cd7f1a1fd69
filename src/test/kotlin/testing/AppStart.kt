package testing

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.google.firebase.FirebaseApp
import com.google.mlkit.common.sdkinternal.MlKitContext
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.startup.AppInitializer as StartupAppInitializer
import androidx.preference.PreferenceManager
import androidx.work.impl.WorkManagerImpl
import com.lorrovia.dictionary.room.HiDatabase
import com.lorrovia.dictionary.service.AccessService
import com.lorrovia.overlay.view.FloatingContainer
import com.lorrovia.overlay.view.menu.MenuView
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.server.AppServerStub
import unnamed.AppState
import unnamed.FloatingOverlayController
import unnamed.PreferenceHolder
import unnamed.ServiceLocator2
import unnamed.ServiceRegistry

/** Clears [owner]'s static fields of [type]: statics outlive each test's application. */
fun resetStatic(owner: Class<*>, type: Class<*> = owner) = owner.declaredFields
    .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == type }
    .forEach { it.isAccessible = true; it.set(null, null) }

/**
 * Clears the statics that outlive each test's application, so that the next application's providers
 * and App start them anew (AppRunner calls this before each test's application is created).
 */
fun resetStatics() {
    FirebaseApp.clearInstancesForTest()
    listOf(MlKitContext::class.java, StartupAppInitializer::class.java, WorkManagerImpl::class.java,
        LocalBroadcastManager::class.java, HiDatabase::class.java, ViewModelProvider.AndroidViewModelFactory::class.java)
        .forEach { resetStatic(it) }
    PreferenceHolder.preferences = null
    ServiceRegistry.services.clear()
}

/** The stand-in server: the app's server service was built at App's start, before the setting pointed here. */
fun startServer(app: Application) = AppServerStub().useForApp().also { ServiceLocator2.initialize(app) }

/** The activity's screen drawn into a bitmap (laid out at the display's size if it has no size yet). */
fun screen(activity: Activity): Bitmap {
    val view = activity.window.decorView
    val metrics = activity.resources.displayMetrics
    if (view.width == 0 || view.height == 0) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
    }
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}

/** A returning user of the chat: the hand guide and the offline model offer have been seen. */
fun returningUser(app: Context) {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(AppState.KEY_HAND_GUIDE_SHOWN, true)
        .putBoolean("chat_offline_language_offer", false)
        .commit()
}

/** Runs the main looper, its clock going with the time waited, until [get] gives a value; fails after [ms]. */
fun <T> waitFor(ms: Long = 30_000, get: () -> T?): T {
    repeat((ms / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        get()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** [waitFor] a condition. */
fun waitUntil(ms: Long = 30_000, done: () -> Boolean) { waitFor(ms) { done().takeIf { it } } }

/** The user switched the app's accessibility service on in the settings (the bubble needs it). */
fun accessibilityOn(app: Context) {
    Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
    Settings.Secure.putString(
        app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ComponentName(app.packageName, AccessService::class.java.name).flattenToString()
    )
}

/** The floating menu as the user opens it: the open broadcast shows the bubble, and a tap on it opens the menu. */
fun floatingMenu(app: Application): MenuView {
    FloatingOverlayController.init(app)
    LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.talpa.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
    waitFor { windows(app).filterIsInstance<FloatingContainer>().firstOrNull() }.performClick()
    return waitFor { windows(app).filterIsInstance<MenuView>().firstOrNull() }
}

/** The windows added through the window manager (the bubble, its menu and cards). */
fun windows(app: Context): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

/** Closes those windows: the bubble and cards live in process-wide objects that outlive a test. */
fun closeWindows(app: Context) {
    val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    windows(app).toList().forEach { runCatching { wm.removeViewImmediate(it) } }
}

/** A white picture with two printed lines, HELLO WORLD at (x, y1) and GOOD MORNING at (x, y2), saved as PNG. */
fun printedPicture(width: Int, height: Int, x: Int, y1: Int, y2: Int): File {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, width, height)
    g.color = Color.BLACK
    g.font = Font(Font.SANS_SERIF, Font.BOLD, 64)
    g.drawString("HELLO WORLD", x, y1)
    g.drawString("GOOD MORNING", x, y2)
    g.dispose()
    return File.createTempFile("printed", ".png").also { ImageIO.write(image, "png", it) }
}
