/*
 * Wraps an SDK database query so callers build and read queries through this package's types. Each
 * ordering, range and limit method passes the call to the wrapped query and wraps the query it
 * returns, so orderByChild("age").limitToFirst(10) yields a new Query at each step. Results come
 * once through get, continuously through the valueEvents flow, or through listeners added and
 * removed here.
 */
package com.valneria.firebase.database

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

public open class Query(
    public open val android: com.google.firebase.database.Query,
) {

    public fun orderByChild(path: String): Query = Query(android.orderByChild(path))

    public fun orderByKey(): Query = Query(android.orderByKey())

    public fun orderByValue(): Query = Query(android.orderByValue())

    public fun orderByPriority(): Query = Query(android.orderByPriority())

    public fun startAt(value: String?): Query = Query(android.startAt(value))

    public fun startAt(value: Double): Query = Query(android.startAt(value))

    public fun startAt(value: Boolean): Query = Query(android.startAt(value))

    public fun startAt(value: String?, key: String?): Query = Query(android.startAt(value, key))

    public fun endAt(value: String?): Query = Query(android.endAt(value))

    public fun endAt(value: Double): Query = Query(android.endAt(value))

    public fun endAt(value: Boolean): Query = Query(android.endAt(value))

    public fun endAt(value: String?, key: String?): Query = Query(android.endAt(value, key))

    public fun equalTo(value: String?): Query = Query(android.equalTo(value))

    public fun equalTo(value: Double): Query = Query(android.equalTo(value))

    public fun equalTo(value: Boolean): Query = Query(android.equalTo(value))

    public fun equalTo(value: String?, key: String?): Query = Query(android.equalTo(value, key))

    public fun limitToFirst(limit: Int): Query = Query(android.limitToFirst(limit))

    public fun limitToLast(limit: Int): Query = Query(android.limitToLast(limit))

    /**
     * await suspends until the SDK task finishes and rethrows the task's exception if it fails, so
     * a failed read reaches the caller as a thrown exception.
     */
    public suspend fun get(): DataSnapshot =
        DataSnapshot(android.get().await())

    // Registers a native listener for the lifetime of the collector and removes the same instance on close.
    public val valueEvents: Flow<DataSnapshot> = callbackFlow {
        // callbackFlow is cold, so each collection runs this block and registers its own listener.
        val listener = object : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(s: com.google.firebase.database.DataSnapshot) { trySend(DataSnapshot(s)) }
            // Closing with the exception ends collection with that error, and awaitClose below
            // still removes the listener.
            override fun onCancelled(e: com.google.firebase.database.DatabaseError) { close(e.toException()) }
        }
        android.addValueEventListener(listener)
        // Keeps the producer suspended until the collector stops or the channel closes;
        // callbackFlow fails if the block returns without it.
        awaitClose { android.removeEventListener(listener) }
    }

    public fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        android.addValueEventListener(listener.toAndroid())
        return listener
    }

    public fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        android.addChildEventListener(listener.toAndroid())
        return listener
    }

    /**
     * Removal matches because toAndroid returns the bridge made when this same listener was added.
     */
    public fun removeEventListener(listener: ValueEventListener) {
        android.removeEventListener(listener.toAndroid())
    }

    public fun removeEventListener(listener: ChildEventListener) {
        android.removeEventListener(listener.toAndroid())
    }
}
