package com.lorrovia.subscription

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.translate.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.PreferenceHolder
import unnamed.PurchaseManager
import unnamed.ServiceRegistry
import unnamed.SubscriptionChecker
import testing.AppRunner

@RunWith(AppRunner::class)
class SubscriptionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
    }

    // J40: the app's start registers the billing manager; with no Play Store it answers unpaid and the gates stay shut; only the state
    // the manager records (set here by the test) opens them.
    @Test
    fun j40_billingStateGates() {
        val manager = ServiceRegistry.getService(PurchaseManager::class.java)
        assertTrue(manager is unnamed.SubscriptionBillingManager)
        assertNull(runBlocking { manager.queryPurchases() })
        assertFalse(SubscriptionChecker.isSubscribed())
        assertFalse(manager.isPremium())

        PreferenceHolder.preferences!!.edit().putBoolean("is_purchase", true).commit()
        assertTrue(SubscriptionChecker.isSubscribed())
        assertTrue(manager.isPremium())
    }

    // J39: the paywall shows the code's fallback plans; buying while billing is unavailable shows
    // the failure message, leaves the screen open and the user unpaid.
    @Test
    fun j39_paywallPlansAndFailedBuy() {
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = SubscriptionActivity::class.java.name
            packageName = app.packageName
        })
        val scenario = ActivityScenario.launch<SubscriptionActivity>(
            Intent().setComponent(ComponentName(app, SubscriptionActivity::class.java))
        )
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("US$0.49").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("US$1.99").assertExists()
        compose.onNodeWithText("US$6.99").assertExists()

        compose.onNodeWithText(app.getString(R.string.try_subscribe_for_free)).performClick()
        compose.waitForIdle()
        assertEquals(app.getString(R.string.purchase_obtain_fail), ShadowToast.getTextOfLatestToast())
        assertFalse(SubscriptionChecker.isSubscribed())
        scenario.onActivity { assertFalse(it.isFinishing) }
    }
}
