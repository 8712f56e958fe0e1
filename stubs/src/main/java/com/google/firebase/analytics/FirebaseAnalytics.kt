/*
 * Stand-in for the Firebase Analytics SDK, whose service can't be had here: one per context, it
 * keeps what it is given, and the events it would send, where a test can read them.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.android.gms.tasks.Task
import java.util.UUID
import java.util.WeakHashMap

class FirebaseAnalytics private constructor() {
    enum class ConsentType { AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION, ANALYTICS_STORAGE }
    enum class ConsentStatus { GRANTED, DENIED }

    /** The events sent, by name, with the default parameters added under their own values. */
    val events = mutableListOf<Pair<String, Bundle?>>()
    val userProperties = mutableMapOf<String, String>()
    val consent = mutableMapOf<ConsentType, ConsentStatus>()
    var currentUserId: String? = null; private set
    var sessionTimeoutMillis = 1_800_000L; private set
    var collectionEnabled = true; private set
    var defaultParameters: Bundle? = null; private set
    private var instanceId = UUID.randomUUID().toString()

    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        events += name to (defaultParameters?.let { Bundle(it).apply { params?.let(::putAll) } } ?: params)
    }

    fun setUserId(id: String?) { currentUserId = id }

    fun setUserProperty(name: String, value: String?) {
        if (value == null) userProperties.remove(name) else userProperties[name] = value
    }

    fun setSessionTimeoutDuration(milliseconds: Long) { sessionTimeoutMillis = milliseconds }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) { collectionEnabled = enabled }

    fun resetAnalyticsData() {
        currentUserId = null
        userProperties.clear()
        instanceId = UUID.randomUUID().toString()
    }

    /** No id while analytics storage is denied. */
    val appInstanceId: Task<String?>
        get() = Task(instanceId.takeIf { consent[ConsentType.ANALYTICS_STORAGE] != ConsentStatus.DENIED })

    fun setConsent(settings: Map<ConsentType, ConsentStatus>) { consent += settings }

    fun setDefaultEventParameters(params: Bundle?) { defaultParameters = params }

    companion object {
        private val instances = WeakHashMap<Context, FirebaseAnalytics>()

        fun getInstance(context: Context): FirebaseAnalytics = instances.getOrPut(context) { FirebaseAnalytics() }
    }
}
