package com.valneria.firebase.database

/**
 * Callback pair bridged to the native value listener.
 */
public actual interface ValueEventListener {
    public actual fun onDataChange(snapshot: DataSnapshot)
    public actual fun onCancelled(error: DatabaseError)
}
