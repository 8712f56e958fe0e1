/*
 * Drives the library's FirebaseAnalytics wrapper and checks each call against what the SDK
 * instance for the app's context recorded: events with their parameter bundles, user id and
 * properties, session timeout, collection switch, consent and app instance id. Most tests read the
 * last event's parameters through sent().
 */
package com.valneria.firebase.analytics

import android.os.Bundle
import com.valneria.firebase.core.FirebaseApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.google.firebase.analytics.FirebaseAnalytics as Sdk

@RunWith(RobolectricTestRunner::class)
class FirebaseAnalyticsTest {
    // The default app is initialised on first use, so a test that uses none runs without it.
    private val app by lazy { com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()) }
    private val sdk by lazy { Sdk.getInstance(app.applicationContext) }
    /**
     * The let only forces sdk, and with it the default app, to exist before getInstance() runs,
     * since getInstance() throws without a default app.
     */
    private val analytics by lazy { sdk.let { FirebaseAnalytics.getInstance() } }

    /**
     * A plain map compares with assertEquals, unlike a Bundle; null means the last event carried
     * no bundle.
     */
    private fun sent() = sdk.events.last().second?.let { b -> b.keySet().associateWith { b.get(it) } }

    @Test
    fun getInstanceForDefaultAndGivenApp() {
        analytics.logEvent(AnalyticsEvent.LOGIN, null)
        FirebaseAnalytics.getInstance(FirebaseApp(app)).logEvent(AnalyticsEvent.SIGN_UP, null)
        // Both names land in one list, so the wrapper for a given app reaches the SDK instance of
        // that app's context.
        assertEquals(listOf("login", "sign_up"), sdk.events.map { it.first })
    }

    // A sandbox of its own, where no earlier test initialised a default app.
    @Test
    @Config(instrumentedPackages = ["com.google.firebase"])
    fun getInstanceThrowsWithoutDefaultApp() {
        assertThrows(IllegalStateException::class.java) { FirebaseAnalytics.getInstance() }
    }

    @Test
    fun logEventConvertsMapToBundle() {
        val item = Bundle()
        analytics.logEvent(AnalyticsEvent.PURCHASE, mapOf(
            "s" to "a", "i" to 1, "l" to 2L, "d" to 1.5, "f" to 2.5f, "b" to true, "bundle" to item,
            AnalyticsParam.ITEMS to arrayOf(item), "strings" to arrayOf("x"), "none" to null, "other" to listOf(1),
        ))
        // The null entry and the string array leave no key, and the list arrives as its string
        // form; the other values keep their types.
        val expected = mapOf("s" to "a", "i" to 1, "l" to 2L, "d" to 1.5, "f" to 2.5f, "b" to true, "bundle" to item, "other" to "[1]")
        assertEquals(expected, sent()!! - AnalyticsParam.ITEMS)
        // Items are checked apart from the map, since arrays inside a map compare by identity.
        assertEquals(item, (sent()!![AnalyticsParam.ITEMS] as Array<*>).single())
        analytics.logEvent(AnalyticsEvent.APP_OPEN, null)
        assertNull(sent())
    }

    @Test
    fun setUserIdAndProperties() {
        analytics.setUserId("u1")
        analytics.setUserProperty("plan", "gold")
        analytics.setUserProperty("city", null)
        assertEquals("u1", sdk.currentUserId)
        // A null value removes the property, so city never appears.
        assertEquals(mapOf("plan" to "gold"), sdk.userProperties)
    }

    @Test
    fun setSessionTimeoutDuration() {
        analytics.setSessionTimeoutDuration(60_000)
        assertEquals(60_000L, sdk.sessionTimeoutMillis)
    }

    @Test
    fun setAnalyticsCollectionEnabled() {
        analytics.setAnalyticsCollectionEnabled(false)
        assertEquals(false, sdk.collectionEnabled)
    }

    @Test
    fun resetAnalyticsDataClearsUserAndInstanceId() = runBlocking {
        analytics.setUserId("u1")
        val id = analytics.getAppInstanceId()
        analytics.resetAnalyticsData()
        assertNull(sdk.currentUserId)
        // Reset clears the user id, and the SDK draws a new instance id.
        assertNotEquals(id, analytics.getAppInstanceId())
    }

    @Test
    fun getAppInstanceIdAwaitsTheTask() = runBlocking {
        // The stub's task is complete from the start, so its result can be read directly.
        assertEquals(sdk.appInstanceId.result!!, analytics.getAppInstanceId())
    }

    @Test
    fun setCurrentScreenLogsScreenView() {
        analytics.setCurrentScreen("Home", "MainActivity")
        assertEquals(AnalyticsEvent.SCREEN_VIEW, sdk.events.last().first)
        assertEquals(mapOf("screen_name" to "Home", "screen_class" to "MainActivity"), sent())
        analytics.setCurrentScreen("Cart", null)
        assertEquals(mapOf("screen_name" to "Cart"), sent())
    }

    @Test
    fun setConsentMapsEachTypeAndKeepsTheOthers() {
        analytics.setConsent(ConsentType.values().associateWith { ConsentStatus.GRANTED })
        // Only ad storage changes here; the SDK merges consent, so the other types stay granted.
        analytics.setConsent(mapOf(ConsentType.AD_STORAGE to ConsentStatus.DENIED))
        assertEquals(Sdk.ConsentType.values().associateWith {
            if (it == Sdk.ConsentType.AD_STORAGE) Sdk.ConsentStatus.DENIED else Sdk.ConsentStatus.GRANTED
        }, sdk.consent)
    }

    @Test
    fun defaultEventParametersAreAddedUntilCleared() {
        analytics.setDefaultEventParameters(mapOf("source" to "push", AnalyticsParam.LEVEL to 1))
        analytics.logEvent(AnalyticsEvent.LEVEL_UP, mapOf(AnalyticsParam.LEVEL to 2))
        // The event's own level 2 wins over the default 1, while source comes from the defaults.
        assertEquals(mapOf("source" to "push", "level" to 2), sent())
        analytics.setDefaultEventParameters(null)
        analytics.logEvent(AnalyticsEvent.LEVEL_UP, null)
        // With the defaults cleared, an event without parameters records a null bundle.
        assertNull(sent())
    }
}
