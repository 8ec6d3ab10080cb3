/*
 * Tests the widget provider through Robolectric's AppWidgetManager shadow, against the server that
 * ServerTest starts and logs into. Placing a widget fetches, draws and caches the current month.
 * Clicks on views of the drawn widget then drive refreshes, month moves and activity launches.
 * When the token is refused or the server is down, the provider falls back to the cache and
 * schedules retry alarms. Every action runs inside awaitWork, so background fetches and the
 * main-looper work they post are finished before anything is asserted. The server's recorded
 * request paths are how a test sees which months were fetched, and in what order.
 */
package com.valtania.calendar

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamilyWidgetProviderTest : ServerTest() {
    private val manager = AppWidgetManager.getInstance(app)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The provider's month cache. Each month is kept under a key ending in ":" plus the month's
     * first date, and a retry counter is kept under "retry_<widgetId>".
     */
    private val cache = app.getSharedPreferences("widget_calendar_cache", Context.MODE_PRIVATE)
    /**
     * Clicks the view inside the widget's current inflated layout, then waits for the fetch and
     * redraw that the click starts.
     */
    private fun click(widgetId: Int, viewId: Int) =
        awaitWork { shadowOf(manager).getViewFor(widgetId).findViewById<View>(viewId).performClick() }

    /**
     * The month parameter of each widget-month request, in request order; duplicates are kept, so
     * the list also counts the fetches.
     */
    private fun monthsAsked() = server.requests().filter { it.startsWith("/api/widget-month") }.map { it.substringAfter("month=") }

    /**
     * The "yyyy-MM" prefix of the ISO date; for example, first 2026-03-01 with offset 1 gives
     * "2026-04".
     */
    private fun month(offset: Long) = first.plusMonths(offset).toString().substring(0, 7)

    @Test
    fun fetchesDrawsAndCachesTheMonth() {
        val widget = placeWidget(app)
        assertEquals(listOf(month(0)), monthsAsked())
        assertNotNull(widgetImage(app, widget))
        // single() requires exactly one cached key for this month, and the value must contain the
        // title of the event on first plus 9 days.
        assertTrue(cache.getString(cache.all.keys.single { it.endsWith(":$first") }, "")!!.contains("엄마 생일"))
    }

    @Test
    fun notLoggedInDrawsWithoutFetching() {
        // An empty token means the widget is not logged in, so the provider draws without asking
        // the server for anything.
        CompanionConfig.save(app, server.url(), "")
        val widget = placeWidget(app)
        assertEquals(emptyList<String>(), server.requests())
        assertNotNull(widgetImage(app, widget))
    }

    @Test
    fun refusedTokenDropsTheLoginAndThatAccountsCache() {
        // Set beforehand so the test can check that a refused token also removes it.
        app.getSharedPreferences("family_widget", Context.MODE_PRIVATE).edit().putString("widget_user", "mom").apply()
        val widget = placeWidget(app)
        assertTrue(cache.all.keys.any { it.endsWith(":$first") })
        server.stop()
        // Restarts on the same port, parsed from after the last ':' of the URL, so the saved
        // address still works but the saved token is refused.
        server = startServer(port = server.url().substringAfterLast(':').toInt(), token = "another-token")
        val good = widgetImage(app, widget)
        click(widget, R.id.btn_refresh)
        // A new bitmap instance only shows that the widget was redrawn after the refusal.
        assertNotSame(good, widgetImage(app, widget))
        assertEquals("", CompanionConfig.token(app))
        assertFalse(app.getSharedPreferences("family_widget", Context.MODE_PRIVATE).contains("widget_user"))
        // Every cached month of the account is gone; only the widget's retry key is left.
        assertEquals(setOf("retry_$widget"), cache.all.keys)
    }

    @Test
    fun serverDownDrawsTheCacheAndRetriesThreeTimes() {
        val widget = placeWidget(app)
        val good = widgetImage(app, widget)
        server.stop()
        awaitWork { FamilyWidgetProvider.refreshAll(app) }
        assertNotSame(good, widgetImage(app, widget))
        val delays = mutableListOf<Long>()
        // Drains the retry chain by firing each alarm in turn. The cap of 5 stops the loop even if
        // the alarms never stop rescheduling. Each delay is measured before its alarm fires.
        while (alarms.peekNextScheduledAlarm() != null && delays.size < 5) {
            val alarm = alarms.peekNextScheduledAlarm()!!
            delays.add(alarm.triggerAtMs - android.os.SystemClock.elapsedRealtime())
            awaitWork { alarms.fireAlarm(alarm) }
        }
        // Exactly three retries, after 30 s, 2 min and 5 min; after the third, no further alarm is
        // scheduled.
        assertEquals(listOf(30_000L, 120_000L, 300_000L), delays)
        click(widget, R.id.btn_refresh)
        // A manual refresh after the retries have run out schedules a retry alarm again.
        assertNotNull(alarms.peekNextScheduledAlarm())

        // A month with nothing cached keeps the last picture.
        val before = widgetImage(app, widget)
        // The server is still down and the next month was never cached, so the very same bitmap
        // instance stays in the view.
        click(widget, R.id.btn_next)
        assertSame(before, widgetImage(app, widget))
    }

    @Test
    fun monthButtonsMoveOnlyThatWidget() {
        val widget = placeWidget(app)
        val other = placeWidget(app)
        click(widget, R.id.btn_next)
        click(widget, R.id.btn_next)
        click(widget, R.id.btn_prev)
        // next, next, prev leaves an offset of 1, and only under this widget's id.
        assertEquals(1, CompanionConfig.monthOffset(app, widget))
        assertEquals(0, CompanionConfig.monthOffset(app, other))
        click(widget, R.id.btn_today)
        assertEquals(0, CompanionConfig.monthOffset(app, widget))
        // Both placements fetch month 0; the clicks then fetch months 1, 2 and 1, and "today"
        // fetches 0 again.
        assertEquals(listOf(month(0), month(0), month(1), month(2), month(1), month(0)), monthsAsked())
    }

    @Test
    fun refreshFetchesAgain() {
        val widget = placeWidget(app)
        click(widget, R.id.btn_refresh)
        assertEquals(listOf(month(0), month(0)), monthsAsked())
    }

    @Test
    fun tapsOpenTheAppOrThisWidgetsSettings() {
        val widget = placeWidget(app)
        // The grid starts on the Sunday on or before the first. dayOfWeek.value runs 1 (Monday) to
        // 7 (Sunday), so % 7 gives Sunday 0; a first that falls on a Wednesday (3) starts the grid
        // 3 days earlier.
        val start = first.minusDays((first.dayOfWeek.value % 7).toLong())
        // The title, the add button and day cell d9 each open MainActivity with EXTRA_PATH; d9 is
        // the tenth cell, which is start plus 9 days.
        for ((view, path) in listOf(R.id.btn_title to "/", R.id.btn_add to "/?action=add-event",
            app.resources.getIdentifier("d9", "id", app.packageName) to "/?date=${start.plusDays(9)}")) {
            click(widget, view)
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component?.className)
            assertEquals(path, opened.getStringExtra(MainActivity.EXTRA_PATH))
        }
        click(widget, R.id.btn_settings)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(WidgetConfigActivity::class.java.name, settings.component?.className)
        assertEquals(widget, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun resizeDrawsAtTheNewSizes() {
        val widget = placeWidget(app)
        // Widths range from 200 to 400 dp and heights from 150 to 300 dp.
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300)
        }
        manager.updateAppWidgetOptions(widget, options)
        awaitWork {
            FamilyWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        }
        val portrait = widgetImage(app, widget)!!
        // Switching the qualifiers to landscape and rebuilding the view makes the widget show its
        // landscape picture.
        RuntimeEnvironment.setQualifiers("+land")
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(widget)
        val landscape = widgetImage(app, widget)!!
        val scale = FamilyWidgetProvider.renderScale(FamilyWidgetProvider.orientationSizes(options),
            app.resources.displayMetrics.density, app.resources.displayMetrics.widthPixels, app.resources.displayMetrics.heightPixels)
        // Portrait uses the minimum width with the maximum height (200×300) and landscape the
        // maximum width with the minimum height (400×150), each multiplied by renderScale.
        // Comparing sets ignores which picture is which.
        assertEquals(setOf((200 * scale).toInt() to (300 * scale).toInt(), (400 * scale).toInt() to (150 * scale).toInt()),
            setOf(portrait.width to portrait.height, landscape.width to landscape.height))
    }
}
