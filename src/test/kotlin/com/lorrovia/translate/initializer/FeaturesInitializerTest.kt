package com.lorrovia.translate.initializer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.translate.language.LanguageInitializer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import testing.waitUntil
import unnamed.FeatureFlag
import unnamed.LanguageService
import unnamed.LanguageServiceImpl
import unnamed.ServiceRegistry

// J43: the feature module at start, as androidx.startup runs the manifest's initializers.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeaturesInitializerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun j43_noPlayStore_installFails_languageServiceRegistered() {
        // What androidx.startup does with the manifest's entry (its instance outlives a test, so a new one here).
        val features = FeaturesInitializer().create(app)
        // The offline module is not installed: an install is asked for, and with no Play Store it fails.
        fun logs() = ShadowLog.getLogsForTag("FeaturesInitializer").map { it.msg }
        waitUntil { logs().any { "install complete" in it } }
        assertTrue(logs().toString(), logs().any { "need download features list=[${FeatureFlag.OFFLINE_TRANSLATE.moduleName()}]" in it })
        assertTrue(logs().toString(), logs().any { "install complete false" in it })
        assertFalse(features.isFeatureInstalled(FeatureFlag.OFFLINE_TRANSLATE))

        LanguageInitializer().create(app)
        assertTrue(ServiceRegistry.getService(LanguageService::class.java) is LanguageServiceImpl)
    }
}
