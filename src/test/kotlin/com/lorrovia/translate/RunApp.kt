package com.lorrovia.translate

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import testing.AppRunner
import testing.screen

/**
 * Start command: runs the app under Robolectric the way Android starts it, and lets it route by
 * itself. Not a test of its own (surefire picks it only when asked):
 *
 *   mvn -B test -Dtest=RunApp [-Drun.action=ACTION] [-Drun.data=URI] [-Drun.type=MIME]
 *       [-Drun.text=TEXT] [-Drun.stream=URI] [-Drun.steps=N]
 *
 * With no action it launches the launcher activity (MAIN/LAUNCHER). Otherwise it builds the intent
 * as Android delivers it (PROCESS_TEXT carries the text as EXTRA_PROCESS_TEXT, SEND as EXTRA_TEXT
 * and EXTRA_STREAM, VIEW the data URI) and starts the activity whose filter takes it. Each activity
 * reached is printed and its screen saved as target/run-app/NN-Name.png. The app server's stand-in
 * (stubs/) runs on a free localhost port and the app's server setting points at it.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
open class RunApp {

    protected val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val outDir = File("target/run-app")

    companion object {
        // Started, and the app's server setting pointed at it, before Robolectric creates App.
        private lateinit var server: stubs.server.AppServerStub

        @JvmStatic @BeforeClass
        fun startServer() {
            server = stubs.server.AppServerStub().useForApp()
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.close()
    }

    @Test
    fun run() {
        println("RunApp: app server stand-in at ${System.getProperty("app.server.url")}")
        outDir.mkdirs()
        // Frames follow the clock, as a display's do. With Robolectric's default each frame moves
        // the clock on by itself, so the main screen's endless hand-guide animation never lets a
        // looper idle end.
        ShadowChoreographer.setPaused(true)
        var intent: Intent? = startIntent()
        var previous: ActivityController<out Activity>? = null
        val steps = (System.getProperty("run.steps") ?: "8").toInt()
        for (step in 1..steps) {
            val target = intent ?: break
            val className = resolve(target)
            if (className == null) {
                println("RunApp: leaves the app: $target")
                break
            }
            val activityClass = try {
                @Suppress("UNCHECKED_CAST")
                Class.forName(className) as Class<out Activity>
            } catch (e: ClassNotFoundException) {
                println("RunApp: stops at $className (not in the build)")
                break
            }
            val controller = Robolectric.buildActivity(activityClass, target).setup()
            previous?.let { if (it.get().isFinishing) it.pause().stop().destroy() }
            previous = controller
            val activity = controller.get()
            // Lets animations, delays, posted work and the server's answers run, as on a device: two
            // seconds of the app's clock and of real time, with the screen drawn each frame (Compose
            // lays out what changed when it draws).
            lateinit var picture: Bitmap
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                picture = screen(activity)
                Thread.sleep(20)
            }
            println("RunApp: step $step reached ${activity.javaClass.name}" +
                (target.action?.let { " (action $it)" } ?: ""))
            save(picture, "%02d-%s.png".format(step, activity.javaClass.simpleName))
            intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            if (intent == null) println("RunApp: stays on ${activity.javaClass.simpleName}")
        }
    }

    protected open fun startIntent(): Intent {
        val action = System.getProperty("run.action")?.takeIf { it.isNotEmpty() }
            ?: return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.packageName)
        val intent = Intent(action).setPackage(app.packageName)
        val data = System.getProperty("run.data")?.takeIf { it.isNotEmpty() }?.let(Uri::parse)
        val type = System.getProperty("run.type")?.takeIf { it.isNotEmpty() }
        when {
            data != null && type != null -> intent.setDataAndType(data, type)
            data != null -> intent.data = data
            type != null -> intent.type = type
        }
        if (action == Intent.ACTION_VIEW) intent.addCategory(Intent.CATEGORY_BROWSABLE)
        System.getProperty("run.text")?.takeIf { it.isNotEmpty() }?.let {
            if (action == Intent.ACTION_PROCESS_TEXT) {
                intent.putExtra(Intent.EXTRA_PROCESS_TEXT, it)
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, it)
            }
        }
        System.getProperty("run.stream")?.takeIf { it.isNotEmpty() }?.let {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it))
        }
        return intent
    }

    /** The activity class of this app that takes the intent, or null for an outside one. */
    private fun resolve(intent: Intent): String? {
        intent.component?.let {
            return if (it.packageName == app.packageName) it.className else null
        }
        return app.packageManager.queryIntentActivities(intent, 0)
            .firstOrNull { it.activityInfo.packageName == app.packageName }?.activityInfo?.name
    }

    private fun save(bitmap: Bitmap, name: String) {
        val file = File(outDir, name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("RunApp: screen saved to ${file.path}")
    }
}
