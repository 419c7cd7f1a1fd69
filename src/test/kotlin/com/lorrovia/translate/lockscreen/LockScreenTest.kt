package com.lorrovia.translate.lockscreen

import android.app.Application
import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.lockscreen.model.LockScreenDataList
import com.lorrovia.translate.lockscreen.room.LockScreenDatabase
import com.lorrovia.translate.ui.setting.lockscreen.LockScreenSettingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.lorrovia.translate.ui.main.MainActivity
import testing.startServer
import testing.waitFor
import testing.waitUntil
import unnamed.LockScreenViewModel
import unnamed.LockScreenWordLoader
import unnamed.WordLevel
import unnamed.WordLockScreenModel
import java.io.InputStreamReader
import testing.AppRunner

// The app's own application: the main screen that the enter link opens needs what it starts.
@RunWith(AppRunner::class)
class LockScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
    }

    // The database as the app gets it; its setup imports the bundled word lists.
    private fun database(): LockScreenDatabase {
        val db = AppInitializer.getInstance(app).initializeComponent(LockscreenSetupProvider::class.java)
        waitUntil { runBlocking { WordLevel.values().all { hasLevelData(app, it.key()) } } }
        return db
    }

    private fun assetSize(name: String): Int = app.assets.open(name).use {
        Gson().fromJson(InputStreamReader(it), LockScreenDataList::class.java).size
    }

    // J36: screen off with the lock screen on starts LockScreenActivity with five words and the
    // closing page; a paraphrased word stays shown (it doesn't come back); Done marks the word read.
    // J38: the lock screen's enter link, on the main screen's ME tab, opens the settings: the learned
    // count and the eight lists; a tap chooses a list and the switch turns the lock screen off.
    @Test
    fun screenOffShowsWordsThenEnterLinkOpensSettings() {
        val server = startServer(app)
        app.setLockScreenEnabled(true)
        val db = database()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        var started: Intent? = null
        waitUntil { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(LockScreenActivity::class.java.name, started!!.component!!.className)

        val scenario = ActivityScenario.launch<LockScreenActivity>(started)
        lateinit var vm: LockScreenViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[LockScreenViewModel::class.java] }
        waitUntil { vm.items.size == 6 }
        val words = vm.items.filterIsInstance<WordLockScreenModel>()
        assertEquals(5, words.size)
        compose.onNodeWithText(words[0].table.word).assertExists()

        // Paraphrase the second word: it is saved with its translation and stays shown.
        vm.translateItem(words[1])
        waitUntil {
            runBlocking(Dispatchers.IO) { db.lockScreenDao().findByDictionaryAndStatus(WordLevel.DEFAULT.key(), true, false, 100) }
                .any { it.word == words[1].table.word && it.translation != null }
        }
        server.close()

        vm.learnItem(words[0])
        waitUntil { vm.items.size == 5 && runBlocking(Dispatchers.IO) { getLearnedWordCount(app) } == 1 }
        assertEquals(1, runBlocking(Dispatchers.IO) { getWordCount(app) })

        // Enter: the launcher with the link, taken here by the main screen (the splash forwards it).
        lateinit var link: Intent
        scenario.onActivity { vm.enterApp(it) }
        waitUntil { shadowOf(app).nextStartedActivity?.also { link = it } != null }
        ActivityScenario.launch<MainActivity>(Intent(link).setClass(app, MainActivity::class.java)).use {
            // The compose clock turns the pager to the ME tab.
            compose.waitForIdle()
            val settings = waitFor {
                generateSequence { shadowOf(app).nextStartedActivity }
                    .firstOrNull { it.component?.className == LockScreenSettingActivity::class.java.name }
            }
            settingsShowCountsListsAndSwitch(Robolectric.buildActivity(LockScreenSettingActivity::class.java, settings).setup().get())
        }
    }

    // J37: the app's start imports each bundled list once, under its level (no asset pack can come
    // here), and listens for the screen going off with one receiver.
    @Test
    fun startImportsEachWordListOnce() {
        val db = database()
        WordLevel.values().forEach { level ->
            val asset = app.assets.list("")!!.single { it.startsWith("lock_screen_word_") && it.endsWith("_${level.key()}.json") }
            val words = runBlocking(Dispatchers.IO) { LockScreenWordLoader.queryWordsByName(db, level.key(), 100) }
            assertEquals(level.key(), assetSize(asset), words.size)
        }
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
    }

    private fun settingsShowCountsListsAndSwitch(activity: LockScreenSettingActivity) {
        val list = activity.requireViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter?.itemCount == 8 }
        val status = activity.requireViewById<TextView>(R.id.status_text)
        waitUntil { status.text.contains(" 1 ") }

        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        list.getChildAt(1).performClick()
        waitUntil { runBlocking { app.getDictionaryName() } == WordLevel.IELTS_CORE.key() }

        val switch = activity.requireViewById<android.widget.CompoundButton>(R.id.lock_screen_switch)
        assertTrue(switch.isChecked)
        activity.requireViewById<android.view.View>(R.id.lock_screen_item).performClick()
        waitUntil { !app.isLockScreenEnabled() }
        assertFalse(switch.isChecked)
    }
}
