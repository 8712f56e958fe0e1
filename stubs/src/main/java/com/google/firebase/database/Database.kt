/*
 * Stand-in for the Firebase Realtime Database SDK, which no registry here serves: an in-memory
 * tree per database URL, with no network. Security rules shrink to the paths that a test refuses.
 */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp

private const val PRIORITY = ".priority"
private const val KEY = ".key"
private const val VALUE = ".value"
private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
private var pushes = 0L

internal typealias Changes = Map<List<String>, Node>

/** A value is a leaf (String, Boolean, Long or Double) or children; a node with neither doesn't exist. */
internal data class Node(val value: Any? = null, val children: Map<String, Node> = emptyMap(), val priority: Any? = null) {
    val exists get() = value != null || children.isNotEmpty()

    fun at(path: List<String>): Node = if (path.isEmpty()) this else (children[path[0]] ?: Node()).at(path.drop(1))

    fun put(path: List<String>, node: Node): Node {
        if (path.isEmpty()) return node
        val kids = children.toMutableMap()
        val child = (kids[path[0]] ?: Node()).put(path.drop(1), node)
        if (child.exists) kids[path[0]] = child else kids.remove(path[0])
        return if (kids.isEmpty()) Node() else Node(null, kids, priority)
    }

    fun toValue(): Any? = value ?: children.takeIf { it.isNotEmpty() }?.mapValues { it.value.toValue() }

    /** What orderByValue and orderByChild compare: the leaf, or the node itself when it has children. */
    fun sortValue(): Any? = value ?: takeIf { exists }
}

private fun valid(key: String) = key.also { if (it.any { c -> c in ".#$[]" }) throw DatabaseException("Invalid key or path: $it") }

internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }.map(::valid)

private fun priority(p: Any?) = (p as? Number)?.toDouble() ?: p

internal fun toNode(v: Any?, p: Any? = null): Node = when (v) {
    null -> Node()
    is String, is Boolean -> Node(v)
    is Double, is Float -> (v as Number).toDouble().let { Node(if (it % 1 == 0.0) it.toLong() else it) }
    is Number -> Node(v.toLong())
    is Map<*, *> -> Node(children = v.entries.associate { valid(it.key as String) to toNode(it.value) }.filterValues { it.exists })
    is List<*> -> toNode(v.withIndex().associate { "${it.index}" to it.value })
    else -> throw DatabaseException("Invalid value: $v")
}.let { if (it.exists) it.copy(priority = priority(p)) else it }

/** 32-bit integer keys first, in number order, then the rest as strings. */
internal fun compareKeys(a: String, b: String) = compareValuesBy(a, b, { it.toIntOrNull() == null }, { it.toIntOrNull() }, { it })

private fun rank(v: Any?) = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }

internal fun compareOrdered(a: Any?, b: Any?) = compareValuesBy(a, b, ::rank, { (it as? Number)?.toDouble() }, { it as? String })

class FirebaseDatabase private constructor(private val url: String) {
    internal var root = Node()
    // Not part of the SDK's public class; tests read it to see which listeners are still attached.
    val listeners = mutableListOf<Listen>()
    internal val held = mutableListOf<Pair<List<String>, Changes>>()
    private val refused = mutableListOf<List<String>>()
    private var used = false

    val reference: DatabaseReference get() = getReference("")

    fun getReference(path: String) = DatabaseReference(this, split(path)).also { used = true }

    fun getReferenceFromUrl(url: String): DatabaseReference =
        if (url.startsWith(this.url)) getReference(url.substring(this.url.length))
        else throw DatabaseException("URL not of this database: $url")

    /** There is no connection to make again. */
    fun goOnline() {}

    fun goOffline() = held.toList().also { held.clear() }.forEach { write(it.second) }

    // The flag is ignored and nothing is kept on disk here; as in the SDK, the call throws once
    // the database has been used.
    fun setPersistenceEnabled(enabled: Boolean) {
        if (used) throw DatabaseException("Persistence must be set before any other use")
    }

    /** For tests: the rules deny every read and write at this path and under it. */
    fun refuse(path: String) { refused += split(path) }

    internal fun refusal(path: List<String>) =
        if (refused.any { path.take(it.size) == it }) DatabaseError(DatabaseError.PERMISSION_DENIED, "Permission denied") else null

    internal fun write(changes: Changes): Task<Void> {
        changes.keys.firstNotNullOfOrNull(::refusal)?.let { return Task(null, it.toException()) }
        changes.forEach { (path, node) -> root = root.put(path, node) }
        // Listeners fire inside the write, before it returns, and the task comes back already
        // complete; the SDK raises events and completes write tasks asynchronously.
        listeners.toList().forEach { it.fire() }
        return Task(null)
    }

    companion object {
        /**
         * The default URL is fixed here, while the SDK takes the default database URL from the
         * app's options.
         */
        private const val DEFAULT_URL = "https://default.firebaseio.com"
        private val instances = HashMap<Pair<FirebaseApp, String>, FirebaseDatabase>()

        fun getInstance() = getInstance(FirebaseApp.getInstance())
        fun getInstance(app: FirebaseApp) = instance(app, DEFAULT_URL)
        fun getInstance(url: String) = instance(FirebaseApp.getInstance(), url.trimEnd('/'))
        private fun instance(app: FirebaseApp, url: String) = instances.getOrPut(app to url) { FirebaseDatabase(url) }
    }
}

internal data class Spec(val orderBy: String = PRIORITY, val start: Pair<Any?, String?>? = null,
    val end: Pair<Any?, String?>? = null, val limit: Int = 0, val last: Boolean = false)

open class Query internal constructor(internal val db: FirebaseDatabase, internal val path: List<String>, private val spec: Spec = Spec()) {
    val ref: DatabaseReference get() = DatabaseReference(db, path)

    private fun with(spec: Spec) = Query(db, path, spec)
    fun orderByChild(path: String) = with(spec.copy(orderBy = split(path).joinToString("/")))
    fun orderByKey() = with(spec.copy(orderBy = KEY))
    fun orderByValue() = with(spec.copy(orderBy = VALUE))
    fun orderByPriority() = with(spec.copy(orderBy = PRIORITY))
    fun startAt(value: Any?, key: String? = null) = with(spec.copy(start = value to key))
    fun endAt(value: Any?, key: String? = null) = with(spec.copy(end = value to key))
    fun equalTo(value: Any?, key: String? = null) = with(spec.copy(start = value to key, end = value to key))
    fun limitToFirst(limit: Int) = limit(limit, false)
    fun limitToLast(limit: Int) = limit(limit, true)

    private fun limit(limit: Int, last: Boolean) =
        if (limit > 0) with(spec.copy(limit = limit, last = last)) else throw IllegalArgumentException("Limit must be a positive integer")

    fun get(): Task<DataSnapshot> =
        db.refusal(path)?.let { Task(null, it.toException()) } ?: Task(DataSnapshot(ref, current()))

    fun addValueEventListener(listener: ValueEventListener) = listener.also(::listen)
    fun addChildEventListener(listener: ChildEventListener) = listener.also(::listen)

    fun removeEventListener(listener: Any) {
        db.listeners.removeAll { it.listener === listener && it.query.path == path }
    }

    private fun listen(listener: Any) {
        val error = db.refusal(path)
        if (error == null) db.listeners += Listen(this, listener).also { it.fire() }
        else if (listener is ValueEventListener) listener.onCancelled(error)
        else (listener as ChildEventListener).onCancelled(error)
    }

    private fun orderValue(node: Node) = when (spec.orderBy) {
        PRIORITY -> node.priority
        VALUE -> node.sortValue()
        else -> node.at(split(spec.orderBy)).sortValue()
    }

    private fun compare(key: String, node: Node, value: Any?, otherKey: String?): Int {
        val c = if (spec.orderBy == KEY) compareKeys(key, value as String) else compareOrdered(orderValue(node), value)
        return if (c != 0 || otherKey == null) c else compareKeys(key, otherKey)
    }

    internal fun current() = view(db.root.at(path))

    /** The node with only the children that the query keeps, in its order. */
    internal fun view(node: Node): Node {
        val kids = node.children.entries
            .filter { (k, n) -> spec.start.let { it == null || compare(k, n, it.first, it.second) >= 0 } }
            .filter { (k, n) -> spec.end.let { it == null || compare(k, n, it.first, it.second) <= 0 } }
            .sortedWith { a, b -> compare(a.key, a.value, if (spec.orderBy == KEY) b.key else orderValue(b.value), b.key) }
            .let { if (spec.limit == 0) it else if (spec.last) it.takeLast(spec.limit) else it.take(spec.limit) }
        return node.copy(children = kids.associate { it.key to it.value })
    }
}

/** A listener with the query result that it last heard. */
class Listen internal constructor(internal val query: Query, internal val listener: Any) {
    private var last: Node? = null

    internal fun fire() {
        val now = query.current()
        val old = last.also { last = now }
        if (old == now) return
        if (listener is ValueEventListener) return listener.onDataChange(DataSnapshot(query.ref, now))
        val l = listener as ChildEventListener
        val before = old?.children.orEmpty()
        val after = now.children
        val keys = after.keys.toList()
        val kept = keys.filter { it in before }
        val changed = kept.filter { before[it] != after[it] }
        fun snap(key: String) = DataSnapshot(query.ref, if (key in after) now else old!!).child(key)
        fun previous(key: String) = keys.getOrNull(keys.indexOf(key) - 1)
        (before.keys - after.keys).forEach { l.onChildRemoved(snap(it)) }
        (keys - before.keys).forEach { l.onChildAdded(snap(it), previous(it)) }
        changed.forEach { l.onChildChanged(snap(it), previous(it)) }
        val keptBefore = before.keys.filter { it in after }
        changed.filter { kept.indexOf(it) != keptBefore.indexOf(it) }
            .forEach { l.onChildMoved(snap(it), previous(it)) }
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    val key: String? get() = path.lastOrNull()
    val parent: DatabaseReference? get() = if (path.isEmpty()) null else DatabaseReference(db, path.dropLast(1))
    val root: DatabaseReference get() = DatabaseReference(db, emptyList())

    fun child(path: String) = DatabaseReference(db, this.path + split(path))

    /** The time and a count, so that later keys sort after earlier ones. */
    fun push() = (System.currentTimeMillis() to ++pushes).let { (time, n) ->
        child(((7 downTo 0).map { time shr 6 * it } + (11 downTo 0).map { n shr 6 * it }).map { PUSH_CHARS[(it and 63).toInt()] }.joinToString(""))
    }

    internal fun setting(value: Any?, priority: Any? = null) = mapOf(path to toNode(value, priority))
    internal fun updating(update: Map<String, Any?>) = update.entries.associate { (k, v) -> (path + split(k)) to toNode(v) }

    fun setValue(value: Any?, priority: Any? = null) = db.write(setting(value, priority))
    fun updateChildren(update: Map<String, Any?>) = db.write(updating(update))
    fun removeValue() = db.write(setting(null))
    fun setPriority(priority: Any?) = db.write(mapOf(path to db.root.at(path).copy(priority = priority(priority))))
    fun onDisconnect() = OnDisconnect(this)
}

class OnDisconnect internal constructor(private val ref: DatabaseReference) {
    private fun hold(changes: Changes) = Task<Void>(null).also { ref.db.held += ref.path to changes }

    fun setValue(value: Any?) = hold(ref.setting(value))
    fun updateChildren(update: Map<String, Any?>) = hold(ref.updating(update))
    fun removeValue() = hold(ref.setting(null))

    fun cancel() = Task<Void>(null).also { ref.db.held.removeAll { it.first == ref.path } }
}

class DataSnapshot internal constructor(val ref: DatabaseReference, private val node: Node) {
    val key: String? get() = ref.key
    val childrenCount: Long get() = node.children.size.toLong()
    val children: Iterable<DataSnapshot> get() = node.children.keys.map(::child)
    val value: Any? get() = node.toValue()
    val priority: Any? get() = node.priority

    fun exists() = node.exists
    fun hasChildren() = node.children.isNotEmpty()
    fun hasChild(path: String) = node.at(split(path)).exists
    fun child(path: String) = ref.child(path).let { DataSnapshot(it, it.view(node.at(split(path)))) }
}

class DatabaseError internal constructor(val code: Int, val message: String, val details: String? = null) {
    fun toException() = DatabaseException(message)

    companion object { const val PERMISSION_DENIED = -3 }
}

class DatabaseException(message: String) : RuntimeException(message)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}
