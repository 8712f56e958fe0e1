package com.valneria.firebase.database

/**
 * Callback pair bridged to the native value listener.
 */
public interface ValueEventListener {
    public fun onDataChange(snapshot: DataSnapshot)
    public fun onCancelled(error: DatabaseError)
}

private val bridges = HashMap<ValueEventListener, com.google.firebase.database.ValueEventListener>()

/**
 * The SDK listener that calls this one; the same every time, so removal finds what was added.
 */
internal fun ValueEventListener.toAndroid() = bridges.getOrPut(this) {
    val listener = this
    object : com.google.firebase.database.ValueEventListener {
        override fun onDataChange(s: com.google.firebase.database.DataSnapshot) = listener.onDataChange(DataSnapshot(s))
        override fun onCancelled(e: com.google.firebase.database.DatabaseError) = listener.onCancelled(DatabaseError(e))
    }
}
