/*
 * Draws a home-screen month calendar widget from month data fetched as JSON over HTTP, with
 * per-widget month navigation, refresh and app shortcuts. System updates, option changes and the
 * move, retry and refresh broadcasts this class sends itself all lead into onUpdate, which runs
 * update for each id on a background thread. update fetches the month using the saved server and
 * token, and caches the JSON in shared preferences under a hash of that pair. It schedules alarm
 * retries on failure, sets up click intents, then renders one bitmap per orientation through
 * MonthRenderer. Credentials, month offset, theme and transparency are read from CompanionConfig
 * on every update.
 */
package com.valtania.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.LocalDate
import kotlin.math.sqrt
import org.json.JSONObject

class FamilyWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    // goAsync keeps the broadcast alive while the worker thread fetches over the network, and the
    // finally block releases it even if an update throws. Widgets are updated one after another on
    // that single thread.
    val pending = goAsyncSafe()
    Thread { try { ids.forEach { update(context, manager, it) } } finally { pending?.finish() } }.start()
  }

  /**
   * Returns null when goAsync throws IllegalStateException, so onUpdate still starts its thread
   * without holding a pending broadcast.
   */
  private fun goAsyncSafe(): BroadcastReceiver.PendingResult? = try { goAsync() } catch (_: IllegalStateException) { null }

  /**
   * A resize changes orientationSizes and so the bitmap sizes, so the widget is redrawn.
   */
  override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, widgetId: Int, newOptions: Bundle) {
    onUpdate(context, manager, intArrayOf(widgetId))
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == ACTION_RETRY || intent.action == ACTION_REFRESH) {
      // A manual refresh first resets the retry counter to zero, so a failure during this update
      // can again schedule the full series of retries.
      if (intent.action == ACTION_REFRESH) {
        context.getSharedPreferences("widget_calendar_cache", Context.MODE_PRIVATE).edit()
          .putInt("retry_" + intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), 0).apply()
      }
      val manager = AppWidgetManager.getInstance(context)
      onUpdate(context, manager, intArrayOf(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)))
    } else if (intent.action == ACTION_MOVE) {
      val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
      val delta = intent.getIntExtra(EXTRA_DELTA, 0)
      if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
        // Delta 0, from the today button, resets the offset. Any other delta adds to the stored
        // offset: offset 2 plus delta -1 gives 1, one month after the current month.
        CompanionConfig.setMonthOffset(context, id, (if (delta == 0) 0 else CompanionConfig.monthOffset(context, id) + delta))
        val manager = AppWidgetManager.getInstance(context)
        onUpdate(context, manager, intArrayOf(id))
      }
    } else super.onReceive(context, intent)
  }

  private fun openApp(context: Context, widgetId: Int, requestCode: Int, path: String): PendingIntent {
    val intent = Intent(context, MainActivity::class.java).apply {
      action = Intent.ACTION_VIEW
      // The per-widget, per-code data URI keeps PendingIntents from being merged, because Intent
      // equality compares data but not extras.
      data = Uri.parse("family://open/$widgetId/$requestCode")
      putExtra(MainActivity.EXTRA_PATH, path)
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // The request code is widgetId*100 plus the cell or button code, e.g. widget 7, cell 3 gives
    // 703. Cells use 0 to 41 and buttons use 90 to 93.
    return PendingIntent.getActivity(context, widgetId * 100 + requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  private fun move(context: Context, widgetId: Int, delta: Int): PendingIntent {
    val intent = Intent(context, FamilyWidgetProvider::class.java).apply {
      action = ACTION_MOVE
      data = Uri.parse("family://move/$widgetId/$delta")
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
      putExtra(EXTRA_DELTA, delta)
    }
    // Delta is -1, 0 or 1 here, so adding 5 gives codes 4 to 6 within each block of ten, e.g.
    // widget 7 gets 74, 75 and 76.
    return PendingIntent.getBroadcast(context, widgetId * 10 + delta + 5, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  private fun update(context: Context, manager: AppWidgetManager, id: Int) {
    val views = RemoteViews(context.packageName, R.layout.family_widget)
    val server = CompanionConfig.server(context); val token = CompanionConfig.token(context)
    // First day of the displayed month: today moved to day 1, then shifted by the stored month
    // offset.
    val month = LocalDate.now().withDayOfMonth(1).plusMonths(CompanionConfig.monthOffset(context, id).toLong())
    val options = manager.getAppWidgetOptions(id)
    val density = context.resources.displayMetrics.density
    val sizes = orientationSizes(options)
    val scale = renderScale(sizes, density, context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
    val dark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val look = MonthRenderer.look(CompanionConfig.theme(context, id), dark, CompanionConfig.transparency(context, id))
    val preferences = context.getSharedPreferences("widget_calendar_cache", Context.MODE_PRIVATE)
    // The hex SHA-256 of server|token (64 characters) prefixes every cache key and rendered flag.
    // Data cached under one server and token pair is therefore never read under another, and can
    // be removed by prefix.
    val serverHash = MessageDigest.getInstance("SHA-256").digest((server + "|" + token).toByteArray()).joinToString("") { "%02x".format(it) }
    // Holds one cache entry per account and month; the month is written as the ISO form of its
    // first day.
    val key = "$serverHash:$month"
    var failed = false
    var message: String? = null
    // With missing credentials no request is made: message holds the login prompt, fetched is null
    // and failed stays false, so the prompt is drawn.
    val fetched = if (server.isBlank() || token.isBlank()) { message = "앱에서 로그인해 주세요"; null } else try {
      // The month is zero-padded after the four-digit year, so month 5 is sent as 05.
      val url = "$server/api/widget-month?month=%04d-%02d".format(month.year, month.monthValue)
      val connection = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 8000; setRequestProperty("X-Widget-Token", token) }
      try {
        if (connection.responseCode == 401 || connection.responseCode == 403) {
          // Rejected token: drop everything cached for this server/token pair
          preferences.also { preference -> val edit = preference.edit(); preference.all.keys.filter { it.startsWith(serverHash) }.forEach(edit::remove); edit.apply() }
          // Credentials are cleared only if the stored token still matches the one this request
          // used, so a token saved during the fetch is kept. failed stays false on this path, so
          // the reconnect message is drawn.
          if (CompanionConfig.token(context) == token) { CompanionConfig.save(context, server, ""); context.getSharedPreferences("family_widget", Context.MODE_PRIVATE).edit().remove("widget_user").apply() }
          message = "앱을 열어 다시 연결해 주세요"; null
        } else {
          // Any other non-2xx status goes to the catch below, just as timeouts and JSON parse
          // errors do, and gets the retry and cache fallback.
          if (connection.responseCode !in 200..299) throw IllegalStateException("Temporary connection failure")
          val body = connection.inputStream.bufferedReader().readText()
          JSONObject(body).also { preferences.edit().putString(key, it.toString()).putInt("retry_$id", 0).apply() }
        }
      } finally { connection.disconnect() }
    } catch (_: Exception) {
      failed = true
      // A cache entry that fails to parse is treated as absent.
      val cached = preferences.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
      val retry = preferences.getInt("retry_$id", 0)
      // Schedule up to three retries with growing delays
      if (retry < 3) {
        // The delay is chosen by the count before incrementing: 30 s, then 2 min, then 5 min. Once
        // the count reaches 3, no alarm is set until a success or a refresh resets it.
        preferences.edit().putInt("retry_$id", retry + 1).apply()
        val intent = Intent(context, FamilyWidgetProvider::class.java).apply { action = ACTION_RETRY; data = Uri.parse("family://retry/$id"); putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id) }
        // The request code and data URI are per widget, so a new retry alarm replaces any retry
        // still pending for the same widget.
        val pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + longArrayOf(30000, 120000, 300000)[retry], pending)
      }
      // The cached JSON, or null, becomes fetched; failed stays true in both cases.
      cached
    }
    // Keep the last good rendering when the fetch failed and nothing is cached
    if (failed && fetched == null && preferences.getBoolean("$serverHash:rendered_$id", false)) return
    views.setOnClickPendingIntent(R.id.btn_prev, move(context, id, -1))
    views.setOnClickPendingIntent(R.id.btn_next, move(context, id, 1))
    views.setOnClickPendingIntent(R.id.btn_today, move(context, id, 0))
    // Refresh uses request code id*100+93; onReceive resets retries before the redraw.
    views.setOnClickPendingIntent(R.id.btn_refresh, PendingIntent.getBroadcast(context, id * 100 + 93, Intent(context, FamilyWidgetProvider::class.java).apply { action = ACTION_REFRESH; data = Uri.parse("family://refresh/$id"); putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id) }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    views.setOnClickPendingIntent(R.id.btn_title, openApp(context, id, 90, "/"))
    views.setOnClickPendingIntent(R.id.btn_add, openApp(context, id, 91, "/?action=add-event"))
    val settings = Intent(context, WidgetConfigActivity::class.java).apply { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id); data = Uri.parse("family://settings/$id"); flags = Intent.FLAG_ACTIVITY_NEW_TASK }
    views.setOnClickPendingIntent(R.id.btn_settings, PendingIntent.getActivity(context, id * 100 + 92, settings, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    // Without a start date from the server, the grid starts on the Sunday on or before the 1st.
    // dayOfWeek runs from 1 (Monday) to 7 (Sunday), so % 7 is the number of days to step back: a
    // Wednesday 1st steps back 3 days.
    val weekStart = fetched?.optString("start")?.takeIf { it.isNotBlank() }?.let(LocalDate::parse) ?: month.minusDays((month.dayOfWeek.value % 7).toLong())
    (0 until 42).map { context.resources.getIdentifier("d$it", "id", context.packageName) }.forEachIndexed { index, viewId ->
      views.setOnClickPendingIntent(viewId, openApp(context, id, index, "/?date=" + weekStart.plusDays(index.toLong())))
    }
    // The token changed while fetching; a newer update will draw the widget. A token that a refusal
    // above cleared is no change: this update draws the reconnect message.
    if (token.isNotBlank() && token != CompanionConfig.token(context) && (message == null || CompanionConfig.token(context).isNotBlank())) return
    // Index 0 is the portrait size and index 1 the landscape size. Each bitmap is the dp size
    // times scale, at least 1 pixel per side.
    val rendered = sizes.map { (width, height) ->
      val remote = views.clone(); remote.setImageViewBitmap(R.id.widget_image, MonthRenderer.render((width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1), scale, month, fetched, look, message)); remote
    }
    // RemoteViews(landscape, portrait) lets the launcher choose the bitmap for its current
    // orientation.
    manager.updateAppWidget(id, RemoteViews(rendered[1], rendered[0]))
    // Only a fresh successful fetch marks this widget as rendered for this account.
    if (!failed && fetched != null) preferences.edit().putBoolean("$serverHash:rendered_$id", true).apply()
  }

  companion object {
    const val ACTION_MOVE = "com.valtania.calendar.WIDGET_MOVE"
    const val ACTION_RETRY = "com.valtania.calendar.WIDGET_RETRY"
    const val ACTION_REFRESH = "com.valtania.calendar.WIDGET_REFRESH"
    const val EXTRA_DELTA = "delta"
    /**
     * Uses a new provider instance to run onUpdate for every placed widget. Its goAsync result may
     * be null, which onUpdate handles with a safe call.
     */
    fun refreshAll(context: Context) { val manager=AppWidgetManager.getInstance(context); val ids=manager.getAppWidgetIds(ComponentName(context, FamilyWidgetProvider::class.java)); if (ids.isNotEmpty()) FamilyWidgetProvider().onUpdate(context, manager, ids) }

    // Portrait (min width, max height) and landscape (max width, min height) sizes in dp
    internal fun orientationSizes(options: Bundle): List<Pair<Int, Int>> {
      // Missing options fall back to 320 dp, and zero or negative values are raised to 1.
      val minW = options.getInt("appWidgetMinWidth", 320).coerceAtLeast(1)
      val minH = options.getInt("appWidgetMinHeight", 320).coerceAtLeast(1)
      // Max sizes never fall below the min. For example, min 250x110 with max 320x180 gives
      // portrait 250x180 and landscape 320x110.
      val maxW = options.getInt("appWidgetMaxWidth", minW).coerceAtLeast(minW)
      val maxH = options.getInt("appWidgetMaxHeight", minH).coerceAtLeast(minH)
      return listOf(minW to maxH, maxW to minH)
    }

    internal fun renderScale(sizes: List<Pair<Int, Int>>, density: Float, screenW: Int, screenH: Int): Float {
      // Total dp area of both bitmaps, e.g. 250x180 plus 320x110 is 80,200.
      val area = sizes.sumOf { it.first.coerceAtLeast(1).toDouble() * it.second.coerceAtLeast(1).toDouble() }.coerceAtLeast(1.0)
      // Largest scale at which both bitmaps together fit within 1.25 screens of pixels, capped at
      // 8,000,000. A 1080x2400 screen gives 3,240,000; divided by 80,200 that is about 40.4, and
      // its square root is about 6.36.
      val byMemory = sqrt(kotlin.math.min(screenW.coerceAtLeast(1).toDouble() * screenH.coerceAtLeast(1) * 1.25, 8_000_000.0) / area).toFloat()
      // The scale never exceeds the screen density, which is floored at 0.1: a memory limit of
      // 6.36 against density 2.75 yields 2.75.
      return kotlin.math.min(density.coerceAtLeast(.1f), byMemory)
    }
  }
}
