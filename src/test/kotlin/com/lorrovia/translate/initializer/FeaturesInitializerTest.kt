package com.lorrovia.translate.initializer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.startup.AppInitializer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog
import testing.waitUntil
import unnamed.FeatureFlag
import unnamed.LanguageService
import unnamed.LanguageServiceImpl
import unnamed.ServiceRegistry
import testing.AppRunner

// J43: the feature module at start, as androidx.startup runs the manifest's initializers.
@RunWith(AppRunner::class)
class FeaturesInitializerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun j43_noPlayStore_installFails_languageServiceRegistered() {
        // The instance that androidx.startup made from the manifest's entry at the app's start.
        val features = AppInitializer.getInstance(app).initializeComponent(FeaturesInitializer::class.java)
        // The offline module is not installed: an install is asked for, and with no Play Store it fails.
        fun logs() = ShadowLog.getLogsForTag("FeaturesInitializer").map { it.msg }
        waitUntil { logs().any { "install complete" in it } }
        assertTrue(logs().toString(), logs().any { "need download features list=[${FeatureFlag.OFFLINE_TRANSLATE.moduleName()}]" in it })
        assertTrue(logs().toString(), logs().any { "install complete false" in it })
        assertFalse(features.isFeatureInstalled(FeatureFlag.OFFLINE_TRANSLATE))

        assertTrue(ServiceRegistry.getService(LanguageService::class.java) is LanguageServiceImpl)
    }
}
