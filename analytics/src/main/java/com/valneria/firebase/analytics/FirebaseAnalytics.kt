/*
 * Wraps the Firebase Android Analytics client so callers use plain Kotlin maps and this module's
 * own enums and constants instead of Bundle and Firebase types. Each public method forwards to the
 * wrapped client held in android; map parameters are converted through the private toBundle
 * extension, and consent enums are translated case by case. Instances come from the companion
 * getInstance functions, which resolve an application Context and ask Firebase for its client, and
 * the wrapper keeps no other state.
 */
package com.valneria.firebase.analytics

import android.os.Bundle
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.tasks.await

class FirebaseAnalytics(
    private val android: com.google.firebase.analytics.FirebaseAnalytics
) {

    companion object {
        /**
         * Uses the default FirebaseApp's application context, and FirebaseApp.getInstance() throws
         * if the default app has not been initialized yet.
         */
        fun getInstance(): FirebaseAnalytics {
            val context = FirebaseApp.getInstance().applicationContext
            return FirebaseAnalytics(com.google.firebase.analytics.FirebaseAnalytics.getInstance(context))
        }

        /**
         * Only the application context of app.android is used, so the client is obtained exactly
         * as in the no-argument overload.
         */
        fun getInstance(app: com.valneria.firebase.core.FirebaseApp): FirebaseAnalytics {
            return FirebaseAnalytics(
                com.google.firebase.analytics.FirebaseAnalytics.getInstance(app.android.applicationContext)
            )
        }
    }

    /**
     * Logs an event to Analytics
     */
    fun logEvent(name: String, params: Map<String, Any?>?) {
        // A null map sends null params, while a non-null map is converted by toBundle, which
        // leaves out keys whose value is null.
        android.logEvent(name, params?.toBundle())
    }

    /**
     * Sets the user ID property
     */
    fun setUserId(userId: String?) {
        android.setUserId(userId)
    }

    /**
     * Sets a user property
     */
    fun setUserProperty(name: String, value: String?) {
        android.setUserProperty(name, value)
    }

    /**
     * Sets the session timeout duration
     */
    fun setSessionTimeoutDuration(milliseconds: Long) {
        android.setSessionTimeoutDuration(milliseconds)
    }

    /**
     * Sets whether analytics collection is enabled
     */
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        android.setAnalyticsCollectionEnabled(enabled)
    }

    /**
     * Resets analytics data
     */
    fun resetAnalyticsData() {
        android.resetAnalyticsData()
    }

    /**
     * Gets the app instance ID
     */
    suspend fun getAppInstanceId(): String? {
        // Suspends until the Firebase Task completes, and await rethrows the task's exception if
        // it fails.
        return android.appInstanceId.await()
    }

    /**
     * Sets the current screen by logging a screen_view event
     */
    fun setCurrentScreen(screenName: String, screenClass: String?) {
        val params = Bundle().apply {
            putString(AnalyticsParam.SCREEN_NAME, screenName)
            // With a null screenClass the key is left out rather than stored as null.
            screenClass?.let { putString(AnalyticsParam.SCREEN_CLASS, it) }
        }
        android.logEvent(AnalyticsEvent.SCREEN_VIEW, params)
    }

    /**
     * Sets consent settings
     */
    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) {
        // The when blocks are exhaustive, so adding a ConsentType or ConsentStatus constant forces
        // a matching branch here before this compiles.
        val androidConsent = consentSettings.mapKeys { (type, _) ->
            when (type) {
                ConsentType.AD_STORAGE -> com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_STORAGE
                ConsentType.AD_USER_DATA -> com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_USER_DATA
                ConsentType.AD_PERSONALIZATION -> com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_PERSONALIZATION
                ConsentType.ANALYTICS_STORAGE -> com.google.firebase.analytics.FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE
            }
        }.mapValues { (_, status) ->
            when (status) {
                ConsentStatus.GRANTED -> com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED
                ConsentStatus.DENIED -> com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED
            }
        }
        android.setConsent(androidConsent)
    }

    /**
     * Sets default event parameters
     */
    fun setDefaultEventParameters(params: Map<String, Any?>?) {
        android.setDefaultEventParameters(params?.toBundle())
    }

    /**
     * Convert map to Bundle
     */
    private fun Map<String, Any?>.toBundle(): Bundle {
        val bundle = Bundle()
        // Example: mapOf("value" to 9.99, "currency" to "EUR", "x" to null, "tags" to listOf("a"))
        // yields a Double, a String, no "x" key and "tags" stored as the text "[a]".
        forEach { (key, value) ->
            when (value) {
                null -> {}
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Bundle -> bundle.putBundle(key, value)
                is Array<*> -> {
                    // Only arrays of Bundles are stored; other arrays are skipped
                    if (value.isArrayOf<Bundle>()) {
                        // The cast is reached only after isArrayOf<Bundle> has confirmed the
                        // element type, and Bundle implements Parcelable.
                        bundle.putParcelableArray(key, value as Array<android.os.Parcelable>)
                    }
                }
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }
}
