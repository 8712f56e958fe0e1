/*
 * Stand-in for Play services' Task, which no registry here serves: every stand-in in stubs/
 * finishes its work at once, so a Task is made complete, with its result or its failure.
 */
package com.google.android.gms.tasks

import java.util.concurrent.Executor

open class Task<T>(private val value: T?, val exception: Exception? = null) {
    val isComplete = true
    val isCanceled = false

    /**
     * Unlike Play services, a failed task gives null here instead of throwing.
     */
    @Suppress("UNCHECKED_CAST")
    val result: T get() = value as T

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        executor.execute { listener.onComplete(this) }
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
