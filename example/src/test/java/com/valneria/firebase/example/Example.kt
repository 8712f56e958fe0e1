/*
 * Plays out a small app. It logs a level-end event and a screen view through the analytics wrapper
 * and prints what the SDK recorded. It then pushes three scores, each with its score as priority,
 * while a value listener prints the list when added and after each push. Last, it prints the top
 * two scores of at least 20.
 */
package com.valneria.firebase.example

import com.valneria.firebase.analytics.AnalyticsEvent
import com.valneria.firebase.analytics.AnalyticsParam
import com.valneria.firebase.analytics.FirebaseAnalytics
import com.valneria.firebase.database.DataSnapshot
import com.valneria.firebase.database.DatabaseError
import com.valneria.firebase.database.FirebaseDatabase
import com.valneria.firebase.database.ValueEventListener
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An app's use of the library, run by Robolectric; it prints what the library gives back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val app = com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        FirebaseAnalytics.getInstance().logEvent(AnalyticsEvent.LEVEL_END, mapOf(AnalyticsParam.LEVEL to 3))
        FirebaseAnalytics.getInstance().setCurrentScreen("Scores", null)
        println("analytics sent ${com.google.firebase.analytics.FirebaseAnalytics.getInstance(app.applicationContext).events}")

        val scores = FirebaseDatabase.getInstance().getReference("scores")
        val listener = scores.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) = println("scores now ${snapshot.getValue()}")
            override fun onCancelled(error: DatabaseError) = println("refused: ${error.getMessage()}")
        })
        // Each score is also its push's priority, which orderByPriority sorts by.
        for ((name, score) in listOf("ada" to 42, "bob" to 17, "cy" to 99)) scores.push().setValue(mapOf(name to score), score)
        scores.removeEventListener(listener)
        // startAt(20.0) drops bob's 17, and limitToLast(2) keeps the two highest, 42 then 99.
        scores.orderByPriority().startAt(20.0).limitToLast(2).get().getChildren().forEach { println("top ${it.getValue()}") }
    }
}
