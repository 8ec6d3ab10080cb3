// Stand-in for Firebase's FirebaseApp: Firebase's servers can't be reached here. It acts as a
// project whose Firebase configuration is present, with only the members PushSupport calls.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val context: Context) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        /** Creates, keeps and returns the default app. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(apps) {
            apps.firstOrNull() ?: FirebaseApp(context.applicationContext ?: context).also { apps.add(it) }
        }

        internal fun defaultApp(): FirebaseApp = synchronized(apps) {
            apps.firstOrNull() ?: throw IllegalStateException("Default FirebaseApp is not initialized")
        }
    }
}
