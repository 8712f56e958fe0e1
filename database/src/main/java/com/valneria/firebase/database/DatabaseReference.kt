/*
 * Wraps an SDK database reference, adding navigation to keys, the parent, the root and children on
 * top of the query features from Query. Writes are suspend functions that wait on the SDK task, so
 * they return once it completes and throw if it fails.
 */
package com.valneria.firebase.database

import kotlinx.coroutines.tasks.await

/**
 * Wrapper pour DatabaseReference Android
 */
class DatabaseReference(
    override val android: com.google.firebase.database.DatabaseReference
) : Query(android) {

    fun getKey(): String? = android.key
    /**
     * The root location has no parent, so this yields null there.
     */
    fun getParent(): DatabaseReference? = android.parent?.let { DatabaseReference(it) }
    fun getRoot(): DatabaseReference = DatabaseReference(android.root)

    fun child(path: String): DatabaseReference = DatabaseReference(android.child(path))

    /**
     * The SDK creates the new child key on the device, with no network call.
     */
    fun push(): DatabaseReference = DatabaseReference(android.push())

    /**
     * await rethrows the task's exception if the write fails.
     */
    suspend fun setValue(value: Any?) {
        android.setValue(value).await()
    }

    suspend fun setValue(value: Any?, priority: Any?) {
        android.setValue(value, priority).await()
    }

    suspend fun updateChildren(update: Map<String, Any>) {
        android.updateChildren(update).await()
    }

    suspend fun removeValue() {
        android.removeValue().await()
    }

    suspend fun setPriority(priority: Any?) {
        android.setPriority(priority).await()
    }

    fun onDisconnect(): OnDisconnect = OnDisconnect(android.onDisconnect())
}
