package com.valtania.calendar

import android.content.Context
import android.content.SharedPreferences

/**
 * 앱 설정 저장소: 서버 주소, 위젯 로그인 토큰, 푸시 토큰, 위젯별 달 이동과 모양.
 */
object CompanionConfig {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("family_widget", Context.MODE_PRIVATE)

    // Callers append paths that start with "/", so the address is kept without a trailing "/".
    fun server(context: Context): String =
        (prefs(context).getString("server", null) ?: BuildConfig.DEFAULT_SERVER_URL).trimEnd('/')

    fun token(context: Context): String = prefs(context).getString("token", "") ?: ""

    fun save(context: Context, server: String, token: String) {
        prefs(context).edit().putString("server", server.trimEnd('/')).putString("token", token).apply()
    }

    fun pushToken(context: Context): String = prefs(context).getString("push_token", "") ?: ""

    fun savePushToken(context: Context, token: String) {
        prefs(context).edit().putString("push_token", token).apply()
    }

    // Values per widget are kept under the widget's id, so each widget keeps its own month and look.
    fun monthOffset(context: Context, widgetId: Int): Int = prefs(context).getInt("month_offset_$widgetId", 0)

    fun setMonthOffset(context: Context, widgetId: Int, offset: Int) {
        prefs(context).edit().putInt("month_offset_$widgetId", offset).apply()
    }

    fun theme(context: Context, widgetId: Int): String =
        prefs(context).getString("theme_$widgetId", "system") ?: "system"

    fun transparency(context: Context, widgetId: Int): Int = prefs(context).getInt("transparency_$widgetId", 0)

    fun saveLook(context: Context, widgetId: Int, transparency: Int, theme: String) {
        prefs(context).edit().putInt("transparency_$widgetId", transparency).putString("theme_$widgetId", theme).apply()
    }
}
