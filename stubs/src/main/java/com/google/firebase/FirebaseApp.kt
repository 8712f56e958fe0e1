/*
 * Stand-in for the Firebase SDK's FirebaseApp, which no registry here serves.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        /**
         * Replaced on every initializeApp, where the SDK throws for a second default.
         */
        private var default: FirebaseApp? = null

        /** Makes a fresh default app each time, so nothing carries over from an earlier one. */
        fun initializeApp(context: Context): FirebaseApp =
            FirebaseApp(context.applicationContext).also { default = it }

        fun getInstance(): FirebaseApp =
            default ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
    }
}
