package com.lorrovia.translate.lockscreen

import android.app.Application
import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.resetStatic
import testing.waitUntil
import unnamed.LockScreenViewModel
import unnamed.LockScreenWordLoader
import unnamed.WordLevel
import unnamed.WordLockScreenModel
import java.io.InputStreamReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LockScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // AppInitializer is a process-wide singleton: drop the one an earlier test's application made.
        resetStatic(AppInitializer::class.java)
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
    // closing page; Done marks the word read.
    @Test
    fun screenOffShowsWordsAndDoneMarksRead() {
        app.setLockScreenEnabled(true)
        database()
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

        vm.learnItem(words[0])
        waitUntil { vm.items.size == 5 && runBlocking(Dispatchers.IO) { getLearnedWordCount(app) } == 1 }
        assertEquals(1, runBlocking(Dispatchers.IO) { getWordCount(app) })
    }

    // J37: importing the bundled lists stores each one under its level; no asset pack can come here.
    @Test
    fun importsWordLists() = runBlocking(Dispatchers.IO) {
        val db = Room.inMemoryDatabaseBuilder(app, LockScreenDatabase::class.java).build()
        LockScreenWordLoader.importAllAssetData(app, db)
        LockScreenWordLoader.checkAndDownloadPack(app, db)
        val words = LockScreenWordLoader.queryWordsByName(db, WordLevel.ELEMENTARY.key(), 100)
        assertEquals(assetSize("lock_screen_word_5_elementary.json"), words.size)
        assertTrue(words.all { it.dictionaryName == WordLevel.ELEMENTARY.key() })
        db.close()
    }

    // J38: the settings show the learned count and the eight lists; a tap chooses a list and the
    // switch turns the lock screen off.
    @Test
    fun settingsShowCountsListsAndSwitch() {
        val db = database()
        runBlocking(Dispatchers.IO) {
            val word = LockScreenWordLoader.queryWordsByName(db, WordLevel.DEFAULT.key(), 1)[0]
            db.lockScreenDao().updateAll(listOf(word.copy(isRead = true, readDateString = "2024-03-07")))
        }
        val activity = Robolectric.buildActivity(LockScreenSettingActivity::class.java).setup().get()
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
