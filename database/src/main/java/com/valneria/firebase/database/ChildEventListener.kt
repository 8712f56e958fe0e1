/*
 * Adapts a listener for child events in a list to the Android SDK's own listener type, wrapping
 * each SDK snapshot and error into this package's wrappers before passing it on. The bridge map
 * ties each listener to one SDK listener, so the SDK object handed over when attaching can be
 * handed over again when detaching.
 */
package com.valneria.firebase.database

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}

/**
 * Keyed by the listener's equals and hashCode, and entries stay in the map once created.
 */
private val bridges = HashMap<ChildEventListener, com.google.firebase.database.ChildEventListener>()

/**
 * The SDK listener that calls this one; the same every time, so removal finds what was added.
 */
internal fun ChildEventListener.toAndroid() = bridges.getOrPut(this) {
    // Captured here because inside the object expression below, this would refer to the anonymous
    // SDK listener instead.
    val listener = this
    object : com.google.firebase.database.ChildEventListener {
        override fun onChildAdded(s: com.google.firebase.database.DataSnapshot, previous: String?) =
            listener.onChildAdded(DataSnapshot(s), previous)
        override fun onChildChanged(s: com.google.firebase.database.DataSnapshot, previous: String?) =
            listener.onChildChanged(DataSnapshot(s), previous)
        override fun onChildRemoved(s: com.google.firebase.database.DataSnapshot) = listener.onChildRemoved(DataSnapshot(s))
        override fun onChildMoved(s: com.google.firebase.database.DataSnapshot, previous: String?) =
            listener.onChildMoved(DataSnapshot(s), previous)
        override fun onCancelled(e: com.google.firebase.database.DatabaseError) = listener.onCancelled(DatabaseError(e))
    }
}
