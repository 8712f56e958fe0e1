package com.valneria.firebase.core

/**
 * The app that getInstance(app) of the other modules takes; it wraps the SDK's FirebaseApp.
 */
class FirebaseApp(val android: com.google.firebase.FirebaseApp)
