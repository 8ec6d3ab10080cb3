// Stand-in for Firebase Cloud Messaging: Firebase's servers issue the real token and can't be
// reached here. The token is this install's own, made once at random and kept.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.defaultApp().context)
    }

    /** Listeners of the returned Task run on the main thread, as the real Task's do. */
    val token: Task<String> get() = synchronized(FirebaseMessaging::class.java) {
        val preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
        val token = preferences.getString("token", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
        Tasks.forResult(token)
    }
}
