/*
 * Wraps an SDK data snapshot read-only, forwarding each query to it and wrapping any snapshot or
 * reference it returns.
 */
package com.valneria.firebase.database

/**
 * Wrapper pour DataSnapshot Android
 */
class DataSnapshot(
    val android: com.google.firebase.database.DataSnapshot
) {
    fun getKey(): String? = android.key
    /**
     * Builds a new wrapper on every call.
     */
    fun getRef(): DatabaseReference = DatabaseReference(android.ref)
    fun exists(): Boolean = android.exists()
    fun hasChildren(): Boolean = android.hasChildren()
    fun hasChild(path: String): Boolean = android.hasChild(path)
    fun getChildrenCount(): Long = android.childrenCount
    fun child(path: String): DataSnapshot = DataSnapshot(android.child(path))
    /**
     * Wraps every child into a list up front, not lazily.
     */
    fun getChildren(): Iterable<DataSnapshot> = android.children.map { DataSnapshot(it) }
    fun getValue(): Any? = android.value
    fun getPriority(): Any? = android.priority
}
