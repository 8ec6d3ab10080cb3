/*
 * Tests the drawing and sizing helpers without a widget host. look() is checked for its theme and
 * alpha, headerCenter for column centres, orientationSizes and renderScale for the bitmap sizes,
 * and render() by sampling pixels. Native graphics mode gives the rendered bitmaps real pixels to
 * read.
 */
package com.valtania.calendar

import android.graphics.Color
import android.os.Bundle
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MonthRendererTest {
    /**
     * A light look with no transparency, so sampled pixels can be compared with its colours.
     */
    private val light = MonthRenderer.look("light", false, 0)

    @Test
    fun lookFollowsThemeAndTransparency() {
        assertTrue(MonthRenderer.look("system", true, 0).dark)
        assertFalse(MonthRenderer.look("system", false, 0).dark)
        assertFalse(MonthRenderer.look("light", true, 0).dark)
        assertTrue(MonthRenderer.look("dark", false, 0).dark)
        // Transparency 0 keeps the background opaque (255) and 30 gives 178, about 70% of 255; 100
        // and 150 both give a fully transparent background.
        assertEquals(listOf(255, 178, 0, 0), listOf(0, 30, 100, 150).map { Color.alpha(MonthRenderer.look("light", false, it).bg) })
    }

    @Test
    fun headerColumnsAreCenteredByTheirWeights() {
        assertEquals(45f, MonthRenderer.headerCenter(870f, 0))
        assertEquals(220f, MonthRenderer.headerCenter(870f, 1))
        // Index 7, one past the last column, returns the full width.
        assertEquals(870f, MonthRenderer.headerCenter(870f, 7))
    }

    @Test
    fun sizesAndScaleFollowTheOptionsAndTheScreen() {
        // Without options, both orientations fall back to 320×320.
        assertEquals(listOf(320 to 320, 320 to 320), FamilyWidgetProvider.orientationSizes(Bundle()))
        val narrow = Bundle().apply { putInt("appWidgetMinWidth", 200); putInt("appWidgetMaxWidth", 100); putInt("appWidgetMinHeight", 90) }
        // A maximum width below the minimum does not shrink the width, and a missing maximum
        // height takes the minimum height, so both orientations are 200×90.
        assertEquals(listOf(200 to 90, 200 to 90), FamilyWidgetProvider.orientationSizes(narrow))
        val sizes = listOf(320 to 320, 320 to 320)
        // At density 2.75 the scale is the density itself. At density 5 on the same screen it is
        // held to about 3.977, and at 10 on a 4000×4000 screen to 6.25, so a high density does not
        // always scale fully.
        assertEquals(2.75f, FamilyWidgetProvider.renderScale(sizes, 2.75f, 1080, 2400))
        assertEquals(3.977f, FamilyWidgetProvider.renderScale(sizes, 5f, 1080, 2400), 0.001f)
        assertEquals(6.25f, FamilyWidgetProvider.renderScale(sizes, 10f, 4000, 4000), 0.001f)
    }

    @Test
    fun drawsTodaySpansInLanesAndSkipsTheGridOnError() {
        // 700 x 770 px makes each column and grid row 100 px; the grid starts at y 170.
        val data = JSONObject(
            """{"start": "2026-03-01", "today": "2026-03-04", "spans": [
               {"title": "A", "start": "2026-03-02", "end": "2026-03-03", "color": "#8a6fc4"},
               {"title": "B", "start": "2026-03-03", "end": "2026-03-09", "color": "#3a8f6b"}]}"""
        )
        val month = LocalDate.of(2026, 3, 1)
        // 2026-03-01 is a Sunday, so the first row runs from the 1st to the 7th, and the 4th
        // (today) sits in column 3, x 300 to 400.
        val picture = MonthRenderer.render(700, 770, 1f, month, data, light, null)
        assertEquals(light.today, picture.getPixel(342, 181))
        val softA = Color.rgb(233, 229, 244)
        val softB = Color.rgb(219, 234, 228)
        // A (2nd to 3rd) takes the first lane, at y 197, in column 1; the pixel is a light tint of
        // A's colour.
        assertEquals(softA, picture.getPixel(150, 197))
        // On the 3rd, A already holds the first lane, so B lies in a lower lane, at y 216, in
        // column 2.
        assertEquals(softB, picture.getPixel(250, 216))
        // In the second row, on the 8th, A is absent, so B moves up to the first lane: y 297 is 27
        // px below the row's top at 270, as y 197 is below 170.
        assertEquals(softB, picture.getPixel(50, 297))

        // With an error message, the grid, today's mark and the spans are all left out, so the
        // same pixels show the background.
        val error = MonthRenderer.render(700, 770, 1f, month, data, light, "앱에서 로그인해 주세요")
        assertEquals(light.bg, error.getPixel(342, 181))
        assertEquals(light.bg, error.getPixel(150, 197))
    }
}
