/*
 * Wraps the SDK database entry point and hands out reference wrappers. The companion picks the SDK
 * instance for the default app, a given app, or a database URL. Connection and persistence
 * settings go straight to the SDK; the log level is the only setting not passed on.
 */
package com.valneria.firebase.database

import com.valneria.firebase.core.FirebaseApp

/**
 * Wrapper pour FirebaseDatabase Android SDK
 */
class FirebaseDatabase(val android: com.google.firebase.database.FirebaseDatabase) {

    /**
     * Each call builds a new wrapper, but the SDK returns the same underlying instance for the
     * same app or URL.
     */
    companion object {
        fun getInstance(): FirebaseDatabase = FirebaseDatabase(com.google.firebase.database.FirebaseDatabase.getInstance())
        fun getInstance(app: FirebaseApp): FirebaseDatabase = 
            FirebaseDatabase(com.google.firebase.database.FirebaseDatabase.getInstance(app.android))
        fun getInstance(url: String): FirebaseDatabase = FirebaseDatabase(com.google.firebase.database.FirebaseDatabase.getInstance(url))
    }

    fun getReference(): DatabaseReference = DatabaseReference(android.reference)
    fun getReference(path: String): DatabaseReference = DatabaseReference(android.getReference(path))
    fun getReferenceFromUrl(url: String): DatabaseReference = DatabaseReference(android.getReferenceFromUrl(url))

    fun goOnline() = android.goOnline()
    fun goOffline() = android.goOffline()
    /**
     * The SDK accepts this only before the instance is first used for any other call.
     */
    fun setPersistenceEnabled(enabled: Boolean) {
        android.setPersistenceEnabled(enabled)
    }
    fun setLogLevel(level: Int) {
        // Intentionally does nothing
    }
}
