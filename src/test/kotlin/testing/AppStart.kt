package testing

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.google.firebase.FirebaseApp
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.nl.languageid.internal.LanguageIdRegistrar
import androidx.lifecycle.ViewModelProvider
import com.lorrovia.dictionary.room.HiDatabase
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.mlkit.TextLanguageIdRegistrar
import stubs.mlkit.TranslateRegistrar
import stubs.server.AppServerStub
import unnamed.PreferenceHolder
import unnamed.ServiceLocator2

/** Clears [owner]'s static fields of [type]: statics outlive each test's application. */
fun resetStatic(owner: Class<*>, type: Class<*> = owner) = owner.declaredFields
    .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == type }
    .forEach { it.isAccessible = true; it.set(null, null) }

/**
 * What the manifest's MlKitInitProvider does, with the stand-in registrars. ML Kit keeps its context
 * in a static field that outlives each test's application: it is started anew here.
 */
fun restartMlKit(app: Context) {
    resetStatic(MlKitContext::class.java)
    MlKitContext.initializeIfNeeded(
        app,
        listOf(CommonComponentRegistrar(), LanguageIdRegistrar(), TextLanguageIdRegistrar(), TranslateRegistrar())
    )
}

/** The stand-in server, and ML Kit started anew. */
fun startServer(app: Application) = AppServerStub().useForApp().also {
    // App built the server's service at its start, before the setting pointed here.
    ServiceLocator2.initialize(app)
    restartMlKit(app)
}

/** [startServer], then what the manifest's providers and App do at start. */
fun startApp(app: Application) = startServer(app).also {
    // What the Firebase init provider does: remote config values are read while translating.
    // Data collection off, as for a user who hasn't agreed: Firebase's session reports need Play services.
    FirebaseApp.initializeApp(app)?.setDataCollectionDefaultEnabled(false)
    // The history database and the preference holder are kept in statics that outlive each test's application.
    resetStatic(HiDatabase::class.java)
    // So does the view model factory that activities share: else view models get the first test's application.
    resetStatic(ViewModelProvider.AndroidViewModelFactory::class.java)
    PreferenceHolder.preferences = null
    PreferenceHolder.init(app)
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
