/*
 * Exposes an SDK database error's code, message, details and exception through forwarding getters.
 */
package com.valneria.firebase.database

/**
 * Wrapper pour DatabaseError Android
 */
class DatabaseError(
    private val android: com.google.firebase.database.DatabaseError
) {
    fun getCode(): Int = android.code
    fun getMessage(): String = android.message
    fun getDetails(): String? = android.details
    fun toException(): Exception = android.toException()
}
