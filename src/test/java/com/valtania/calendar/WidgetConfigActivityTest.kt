/*
 * Tests WidgetConfigActivity, the settings screen. Opened for a widget id, it saves that widget's
 * transparency and theme, refreshes, returns RESULT_OK with the id and finishes. Opened without an
 * id, it offers only opening the app and saving, and keeps RESULT_CANCELED. Views are located by
 * walking the whole window tree and matching by type and button text, not by id.
 */
package com.valtania.calendar

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetConfigActivityTest : ServerTest() {
    /**
     * A null widget id builds an intent without EXTRA_APPWIDGET_ID, the case in which the screen
     * is opened without a widget.
     */
    private fun open(widgetId: Int?): Activity = Robolectric.buildActivity(WidgetConfigActivity::class.java,
        Intent(app, WidgetConfigActivity::class.java).apply { widgetId?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } }
    ).setup().get()

    /**
     * A depth-first list of the view and all its descendants.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Text matches any Button, which includes RadioButton, a Button subclass; views of other types
     * pass only when text is null.
     */
    private inline fun <reified T : View> find(activity: Activity, text: String? = null): List<T> =
        views(activity.window.decorView).filterIsInstance<T>().filter { text == null || (it as? Button)?.text == text }

    @Test
    fun savesThisWidgetsLookAndReturnsOk() {
        val widget = placeWidget(app)
        val other = placeWidget(app)
        val asked = server.requests().size
        val activity = open(widget)
        find<SeekBar>(activity).single().progress = 40
        find<RadioButton>(activity, "다크").single().performClick()
        awaitWork { find<Button>(activity, "저장하고 위젯 새로고침").single().performClick() }
        assertEquals(40, CompanionConfig.transparency(app, widget))
        assertEquals("dark", CompanionConfig.theme(app, widget))
        assertEquals(0, CompanionConfig.transparency(app, other))
        assertEquals("system", CompanionConfig.theme(app, other))
        // Saving made two more server requests, as many as there are placed widgets.
        assertEquals(asked + 2, server.requests().size)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result carries this widget's id, the answer the home screen needs in order to keep a
        // newly configured widget.
        assertEquals(widget, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)

        val left = open(widget)
        // Reopening for the same widget shows its saved transparency, 40.
        assertEquals(40, find<SeekBar>(left).single().progress)
        left.finish()
        // Leaving without saving keeps RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).resultCode)
    }

    @Test
    fun withoutAWidgetOnlyOpensTheAppAndSaves() {
        val widget = placeWidget(app)
        val activity = open(null)
        // Without a widget id, the transparency and theme controls are not shown.
        assertEquals(emptyList<View>(), find<SeekBar>(activity) + find<RadioButton>(activity))
        find<Button>(activity, "앱 열기").single().performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        awaitWork { find<Button>(activity, "저장하고 위젯 새로고침").single().performClick() }
        // Two widget-month requests: one from placing the widget and one from the refresh on save.
        assertEquals(2, server.requests().count { it.startsWith("/api/widget-month") })
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // Saving without an id leaves every widget's look at its default.
        assertEquals(0, CompanionConfig.transparency(app, widget))
    }
}
