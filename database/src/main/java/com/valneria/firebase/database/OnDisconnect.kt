/*
 * Wraps the SDK's handle for writes the server runs when the client disconnects. Each call
 * suspends until the server has queued or cancelled the operation.
 */
package com.valneria.firebase.database

import kotlinx.coroutines.tasks.await

/**
 * Wrapper pour OnDisconnect Android
 */
class OnDisconnect(
    private val android: com.google.firebase.database.OnDisconnect
) {
    suspend fun setValue(value: Any?) {
        android.setValue(value).await()
    }

    suspend fun updateChildren(update: Map<String, Any>) {
        android.updateChildren(update).await()
    }

    suspend fun removeValue() {
        android.removeValue().await()
    }

    /**
     * Drops every queued disconnect operation at this location.
     */
    suspend fun cancel() {
        android.cancel().await()
    }
}
