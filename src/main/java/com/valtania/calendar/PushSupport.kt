/*
 * Wraps Firebase so callers can check whether push messaging can start and fetch the device token.
 * Failures are reported as false or a null token instead of being thrown.
 */
package com.valtania.calendar

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

object PushSupport {
    fun available(context: Context): Boolean = try {
        // initializeApp returns null when no Firebase config is found, which counts as
        // unavailable.
        FirebaseApp.getApps(context).isNotEmpty() ||
            FirebaseApp.initializeApp(context) != null
    } catch (e: Exception) {
        false
    }

    fun fetchToken(context: Context, done: (String?) -> Unit) {
        if (!available(context)) {
            done(null)
            return
        }
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                done(if (task.isSuccessful) task.result else null)
            }
    }
}
