/*
 * Declares an exception type that takes no message or cause, so its message is always null.
 */
package com.valneria.firebase.database

class DatabaseException : Exception()
