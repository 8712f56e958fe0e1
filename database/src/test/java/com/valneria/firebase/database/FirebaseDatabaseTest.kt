/*
 * Runs the library's database wrapper against the in-memory SDK and checks references, writes,
 * snapshots, query order, bounds and limits, listeners, the value flow, refused paths,
 * onDisconnect writes and the persistence switch. Each test builds a new default app in its
 * fields. The stub keeps one database per app and URL, so every test starts from an empty tree.
 * Recorder turns each listener callback into a line, so a test can compare the whole sequence of
 * events in order.
 */
package com.valneria.firebase.database

import com.valneria.firebase.core.FirebaseApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirebaseDatabaseTest {
    private val app = com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    private val db = FirebaseDatabase.getInstance()
    private val root = db.getReference()
    private val sdkFailure = com.google.firebase.database.DatabaseException::class.java

    /**
     * The snapshot's children come in the query's order, so the key list shows that order.
     */
    private fun keys(query: Query) = runBlocking { query.get().getChildren().map { it.getKey() } }

    private class Recorder : ValueEventListener, ChildEventListener {
        val events = mutableListOf<String>()
        override fun onDataChange(snapshot: DataSnapshot) { events += "value ${snapshot.getValue()}" }
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) { events += "added ${snapshot.getKey()} $previousChildName" }
        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) { events += "changed ${snapshot.getKey()} $previousChildName" }
        override fun onChildRemoved(snapshot: DataSnapshot) { events += "removed ${snapshot.getKey()}" }
        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { events += "moved ${snapshot.getKey()} $previousChildName" }
        override fun onCancelled(error: DatabaseError) { events += "cancelled ${error.getCode()} ${error.getMessage()}" }
    }

    @Test
    fun instancesAndReferences() = runBlocking {
        db.getReference("users/ada").setValue("x")
        // The default URL names the same tree as getInstance(), so the value written above is
        // found; another URL is a separate, empty database.
        val ada = FirebaseDatabase.getInstance(FirebaseApp(app)).getReferenceFromUrl("https://default.firebaseio.com/users/ada")
        assertEquals("x", ada.get().getValue())
        assertFalse(FirebaseDatabase.getInstance("https://other.firebaseio.com").getReference("users/ada").get().exists())
    }

    @Test
    fun referencesAndPushKeys() {
        val ref = root.child("a/b")
        // The root has no key and no parent.
        assertEquals(listOf("b", "a", null, null), listOf(ref.getKey(), ref.getParent()!!.getKey(), ref.getRoot().getKey(), root.getParent()))
        val keys = List(3) { root.push().getKey()!! }
        // Keys pushed in sequence already sort ascending.
        assertEquals(keys.toSortedSet().toList(), keys)
    }

    @Test
    fun writes() = runBlocking {
        val ref = root.child("item")
        ref.setValue(mapOf("name" to "pen", "tags" to listOf("a"), "price" to 2.0))
        ref.updateChildren(mapOf("stock" to 3, "name" to "ink"))
        ref.child("tags").removeValue()
        ref.setPriority(5)
        // Whole numbers read back as Long, even the Double 2.0; the update kept price and replaced
        // name.
        assertEquals(mapOf("name" to "ink", "price" to 2L, "stock" to 3L), ref.get().getValue())
        ref.child("n").setValue(1.5, "p")
        // A numeric priority reads back as a Double.
        assertEquals(listOf(5.0, 1.5, "p"), listOf(ref.get().getPriority(), ref.child("n").get().getValue(), ref.child("n").get().getPriority()))
    }

    @Test
    fun getGivesSnapshot() = runBlocking {
        root.child("s").setValue(mapOf("a" to mapOf("x" to 1), "b" to true))
        val snapshot = root.child("s").get()
        assertEquals("s", snapshot.getRef().getKey())
        assertTrue(snapshot.exists() && snapshot.hasChildren() && snapshot.hasChild("a/x"))
        assertFalse(snapshot.hasChild("c") || snapshot.child("b").hasChildren())
        // Only direct children count, while hasChild above takes a path.
        assertEquals(2L, snapshot.getChildrenCount())
        assertEquals(1L, snapshot.child("a/x").getValue())
    }

    @Test
    fun queriesOrderBoundAndLimit() = runBlocking {
        val ref = root.child("q")
        ref.setValue(mapOf("b" to 2, "10" to "s", "a" to true, "2" to false, "c" to mapOf("n" to 1), "d" to 1.5))
        val byKey = ref.orderByKey()
        // The limited query is dropped; queries are immutable, so byKey still keeps every child.
        byKey.limitToFirst(1)
        // Integer-like keys come first, in number order, so 2 precedes 10.
        assertEquals(listOf("2", "10", "a", "b", "c", "d"), keys(byKey))
        // Values rank false, true, numbers, strings, then nodes with children.
        assertEquals(listOf("2", "a", "d", "b", "10", "c"), keys(ref.orderByValue()))
        // Only c has n; the rest tie at null and fall back to key order.
        assertEquals(listOf("2", "10", "a", "b", "d", "c"), keys(ref.orderByChild("n")))
        assertEquals(listOf("d", "b"), keys(ref.orderByValue().startAt(1.0).endAt(2.0)))
        assertEquals(listOf("a"), keys(ref.orderByValue().equalTo(true)))
        assertEquals(listOf("b", "c", "d"), keys(byKey.startAt("b")))
        // Null with key a starts the range, so 2 and 10, which tie at null but sort before a by
        // key, drop out.
        assertEquals(listOf("a", "b", "d", "c"), keys(ref.orderByChild("n").startAt(null, "a")))
        assertEquals(listOf("2", "10"), keys(byKey.limitToFirst(2)))
        assertEquals(listOf("c", "d"), keys(byKey.limitToLast(2)))
        assertThrows(IllegalArgumentException::class.java) { ref.limitToLast(0) }
        ref.child("b").setPriority("s")
        ref.child("2").setPriority(1)
        // A plain reference orders by priority: none first with ties by key, then numbers, then
        // strings.
        assertEquals(listOf("10", "a", "c", "d", "2", "b"), keys(ref))
        // Strings rank above numbers, so b's string priority passes startAt(1.0).
        assertEquals(listOf("2", "b"), keys(ref.orderByPriority().startAt(1.0)))
    }

    @Test
    fun valueListenerHearsChangesUntilRemoved() = runBlocking {
        val ref = root.child("v")
        val recorder = ref.addValueEventListener(Recorder()) as Recorder
        ref.setValue(1)
        root.child("other").setValue(2)
        ref.removeEventListener(recorder as ValueEventListener)
        ref.setValue(3)
        // The listener fires once on being added, with null; the write elsewhere leaves v
        // unchanged and gives no event.
        assertEquals(listOf("value null", "value 1"), recorder.events)
    }

    @Test
    fun childListenerHearsEachChildWithPreviousKey() = runBlocking {
        val ref = root.child("c")
        ref.setValue(mapOf("a" to 1, "b" to 2))
        val recorder = Recorder()
        ref.orderByValue().addChildEventListener(recorder)
        ref.child("c").setValue(0)
        ref.child("a").setValue(5)
        ref.child("b").removeValue()
        ref.orderByValue().removeEventListener(recorder as ChildEventListener)
        ref.child("d").setValue(9)
        // 0 sorts first, so c is added with no previous key, and a at 5 moves to the end after b.
        // The fresh query at the same path still finds the listener to remove, so d goes unheard.
        assertEquals(listOf("added a null", "added b a", "added c null", "changed a b", "moved a b", "removed b"), recorder.events)
    }

    @Test
    fun valueEventsFlowUntilCollectionEnds() = runBlocking {
        val ref = root.child("f")
        // The first snapshot is empty, so onEach writes 1, which the flow then emits; take(2) ends
        // the collection.
        val seen = ref.valueEvents.onEach { if (!it.exists()) ref.setValue(1) }.take(2).map { it.getValue() }.toList()
        assertEquals(listOf(null, 1L), seen)
        // Ending the collection removes its listener from the database.
        assertTrue(db.android.listeners.isEmpty())
    }

    @Test
    fun refusedPathCancelsListensAndFailsReadsAndWrites() {
        db.android.refuse("secret")
        val ref = root.child("secret/x")
        val recorder = Recorder()
        ref.addValueEventListener(recorder)
        ref.addChildEventListener(recorder)
        // Both listener kinds are cancelled at once with code -3.
        assertEquals(List(2) { "cancelled -3 Permission denied" }, recorder.events)
        assertThrows(sdkFailure) { runBlocking { ref.valueEvents.first() } }
        assertThrows(sdkFailure) { runBlocking { ref.get() } }
        assertThrows(sdkFailure) { runBlocking { ref.setValue(1) } }
    }

    @Test
    fun onDisconnectWritesRunOnGoOffline() = runBlocking {
        val ref = root.child("presence")
        ref.setValue(mapOf("a" to 1, "b" to 2))
        ref.child("online").onDisconnect().setValue(false)
        ref.onDisconnect().updateChildren(mapOf("seen" to 7))
        ref.child("a").onDisconnect().removeValue()
        ref.child("b").onDisconnect().removeValue()
        ref.child("b").onDisconnect().cancel()
        assertEquals(mapOf("a" to 1L, "b" to 2L), ref.get().getValue())
        db.goOffline()
        db.goOnline()
        // Nothing runs until goOffline; cancel dropped b's removal, so a is gone, b stays, and
        // online and seen are written.
        assertEquals(mapOf("online" to false, "seen" to 7L, "b" to 2L), ref.get().getValue())
    }

    @Test
    fun persistenceOnlyBeforeUse() {
        val fresh = FirebaseDatabase.getInstance("https://fresh.firebaseio.com")
        fresh.setPersistenceEnabled(true)
        fresh.getReference("x")
        // Setting persistence is allowed before the first reference and fails after it.
        assertThrows(sdkFailure) { fresh.setPersistenceEnabled(true) }
    }
}
