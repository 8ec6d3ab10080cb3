package com.valtania.calendar

import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 서버에 올라온 새 앱 버전을 확인하고, 있으면 내려받기를 권한다.
 */
object AppUpdater {
    private const val CHECKED_AT = "app_update_checked_at"
    private const val INTERVAL = 24 * 60 * 60_000L

    fun check(activity: MainActivity, server: String, force: Boolean = false) {
        val preferences = activity.getSharedPreferences("family_widget", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A non-forced check runs at most once a day, so onCreate's forced check and the onResume
        // right after it never ask twice.
        if (!force && now - preferences.getLong(CHECKED_AT, 0L) < INTERVAL) return
        preferences.edit().putLong(CHECKED_AT, now).apply()
        Thread {
            // An unreachable server, a non-2xx answer or a body that does not parse shows nothing.
            val latest = try {
                val connection = (URL("$server/api/app-version").openConnection() as HttpURLConnection)
                    .apply { connectTimeout = 8000; readTimeout = 8000 }
                try {
                    if (connection.responseCode !in 200..299) null
                    else JSONObject(connection.inputStream.bufferedReader().readText())
                } finally { connection.disconnect() }
            } catch (_: Exception) { null }
            if (latest == null || latest.optInt("versionCode") <= BuildConfig.VERSION_CODE) return@Thread
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle("새 버전이 있어요")
                    .setMessage("${latest.optString("versionName")} 버전으로 업데이트할까요?")
                    .setPositiveButton("다운로드") { _, _ -> activity.openDownload(latest.optString("url")) }
                    .setNegativeButton("나중에", null)
                    .show()
            }
        }.start()
    }
}
