package com.lorrovia.translate

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.lorrovia.translate.tool.identifierLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import stubs.server.AppServerStub
import testing.startServer
import unnamed.TranslateItem
import unnamed.TranslationRunner
import unnamed.TranslatorBundles
import unnamed.isSuccess
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class TranslationCoreTest {
    private lateinit var app: Application
    private lateinit var server: AppServerStub

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // Free space on the device (about 400 MB): the cache writes only above 5 MiB.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        // The server must be up before the first translation of a test, since at that point no
        // cache entry can answer.
        server = startServer(app)
    }

    @After
    fun tearDown() = server.close()

    private fun download(language: String) {
        Tasks.await(
            RemoteModelManager.getInstance()
                .download(TranslateRemoteModel.Builder(language).build(), DownloadConditions.Builder().build())
        )
    }

    /**
     * The strategies are passed in this order, and the tests expect the first one able to answer
     * to win: a cached text comes back as STORE while the server is still up.
     */
    private suspend fun translate(text: String, from: String?, to: String) =
        TranslationRunner.translateWithStrategies(app, text, from, to, STRATEGY.STORE, STRATEGY.OFFLINE, STRATEGY.SERVER)

    @Test
    fun j46_oneText_storeOfflineServer_andServerError() = runBlocking(Dispatchers.IO) {
        // No cache, no Spanish model: the server translates, and its answer is cached.
        var bundle = translate("Good morning", "en", "es")
        assertEquals("Bueno mañana", bundle.getString(TranslatorBundles.EXTRA_TARGET_TEXT))
        assertEquals("SERVER", bundle.getString(TranslatorBundles.EXTRA_SOURCE))
        // The same text and languages again: only the cache entry written by the first call can
        // make STORE answer, and that write needs the free space registered in setUp.
        bundle = translate("Good morning", "en", "es")
        assertEquals("STORE", bundle.getString(TranslatorBundles.EXTRA_SOURCE))
        assertEquals("Bueno mañana", bundle.getString(TranslatorBundles.EXTRA_TARGET_TEXT))

        // With the French model on the device, the offline strategy translates.
        download("fr")
        bundle = translate("hello world", "en", "fr")
        assertEquals("OFFLINE", bundle.getString(TranslatorBundles.EXTRA_SOURCE))
        assertEquals("bonjour monde", bundle.getString(TranslatorBundles.EXTRA_TARGET_TEXT))

        // The server down: every strategy fails and the error bundle comes back.
        server.close()
        bundle = translate("the dog", "en", "ja")
        assertFalse(bundle.isSuccess())
        assertEquals("all failure", bundle.getString(TranslatorBundles.EXTRA_ERROR_MESSAGE))
    }

    @Test
    fun j47_batch_cachedModelAndServer() = runBlocking(Dispatchers.IO) {
        // Only one item is seeded, so each of the four items reaches a different source.
        saveCached(app, "en", "de", "red car", "cached rot")
        download("de")
        val items = listOf(
            TranslateItem("en", "de", "red car"),     // cache
            TranslateItem("en", "de", "big house"),   // on-device model
            TranslateItem(null, "de", "small dog"),   // no source: server batch
            TranslateItem(null, "es", "small dog")    // the same batch, in its own target
        )
        // The results are written into the items themselves and read back below in list order.
        BatchTranslator.translateAll(app, items)
        assertEquals(listOf("cached rot", "groß haus", "klein hund", "pequeño perro"), items.map { it.translation })
        // The server's answer was cached.
        assertEquals("klein hund", loadCached(app, null, "de", "small dog"))
    }

    @Test
    fun j48_identifierLanguage() = runBlocking {
        // Three scripts are covered: Latin, Han and kana.
        assertEquals("fr", identifierLanguage("Bonjour, le monde"))
        assertEquals("zh", identifierLanguage("你好世界"))
        assertEquals("ja", identifierLanguage("こんにちは"))
    }
}
