/*
 * Draws a month calendar into a new ARGB bitmap. The bitmap holds a header with navigation labels
 * and three drawn icons, a weekday row, and a six-by-seven date grid. The caller builds a Look
 * with look() and passes it to render() along with a JSON payload; the payload's optional "start",
 * "today", "days" and "spans" entries drive the grid. Inside render, segments() cuts each span
 * into per-week pieces and gives each piece a lane. The lanes are counted per cell so that each
 * day's own cards stack below the span bars, and the spans are painted in a last pass over the
 * finished grid. One Paint is reused throughout, so later steps depend on the alignment, style and
 * stroke width that earlier steps leave set.
 */
package com.valtania.calendar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders a month calendar bitmap (day numbers, red days, birthdays, per-day items and
 * multi-day spans), themed by [Look]. Sizes scale with the pixel density.
 */
object MonthRenderer {

    /**
     * bg is the only color with variable alpha. dark picks the dark variants in wkInk and the dark
     * tinting of cards and spans.
     */
    data class Look(val bg: Int, val ink: Int, val muted: Int, val line: Int, val today: Int, val dark: Boolean)

    fun look(theme: String, systemDark: Boolean, transparency: Int): Look {
        val dark = theme == "dark" || (theme == "system" && systemDark)
        /**
         * Transparency is clamped to 0..100 and inverted into an alpha. For example, 30 gives (70
         * * 255 / 100f).toInt() = 178, 0 gives 255 (opaque) and 100 gives 0.
         */
        val a = ((100 - transparency.coerceIn(0, 100)) * 255 / 100f).toInt()
        return if (dark) Look(
            Color.argb(a, 31, 36, 35), Color.rgb(248, 250, 249), Color.rgb(192, 201, 196),
            Color.argb(60, 255, 255, 255), Color.rgb(236, 239, 237), true
        ) else Look(
            Color.argb(a, 255, 254, 250), Color.rgb(27, 39, 33), Color.rgb(84, 98, 89),
            Color.argb(40, 37, 49, 45), Color.rgb(37, 49, 45), false
        )
    }

    /**
     * The sunday flag picks the ink for Sunday and red days; false picks the Saturday ink. Each
     * has a light and a dark variant.
     */
    private fun wkInk(dark: Boolean, sunday: Boolean): Int = when {
        dark && sunday -> Color.rgb(255, 156, 143)
        dark -> Color.rgb(143, 190, 248)
        sunday -> Color.rgb(180, 55, 42)
        else -> Color.rgb(43, 91, 151)
    }

    /**
     * Moves each RGB channel the fraction keep of the way from color toward onto. keep 0 returns
     * color and keep 1 returns onto; for example, a channel of 200 mixed onto 0 with keep 0.4
     * becomes 120. The result is always opaque because the alpha is dropped.
     */
    private fun mix(color: Int, onto: Int, keep: Float): Int = Color.rgb(
        (Color.red(color) + (Color.red(onto) - Color.red(color)) * keep).toInt(),
        (Color.green(color) + (Color.green(onto) - Color.green(color)) * keep).toInt(),
        (Color.blue(color) + (Color.blue(onto) - Color.blue(color)) * keep).toInt()
    )

    /**
     * One week-row piece of a span. c0..c1 are inclusive columns within row. contL and contR mark
     * ends that continue past the piece, which get no inset and no rounded corner. lane is the
     * vertical slot assigned during packing.
     */
    private class Seg(
        val title: String, val color: Int, val outline: Boolean,
        val row: Int, val c0: Int, val c1: Int, val contL: Boolean, val contR: Boolean,
        var lane: Int = 0
    )

    /**
     * Span dates are converted to grid indices 0..41 counted from start. Each span is then split
     * at week boundaries, and the pieces are sorted and packed into lanes. A null array yields an
     * empty list.
     */
    private fun segments(spans: JSONArray?, start: LocalDate): List<Seg> {
        if (spans == null) return emptyList()
        val out = mutableListOf<Seg>()
        for (i in 0 until spans.length()) {
            val j = spans.getJSONObject(i)
            // A span whose start or end doesn't parse as an ISO date is skipped rather than
            // failing the render.
            val s = runCatching { LocalDate.parse(j.optString("start")) }.getOrNull() ?: continue
            val e = runCatching { LocalDate.parse(j.optString("end")) }.getOrNull() ?: continue
            // Clamping to the grid keeps spans that run off either edge. A span that lies wholly
            // before the grid gets b < 0 = a, and one wholly after gets a > 41 = b, so both are
            // skipped by the next check.
            val a = ChronoUnit.DAYS.between(start, s).toInt().coerceAtLeast(0)
            val b = ChronoUnit.DAYS.between(start, e).toInt().coerceAtMost(41)
            if (b < a) continue
            val color = runCatching { Color.parseColor(j.optString("color")) }.getOrDefault(Color.rgb(0x5d, 0x7f, 0xa3))
            var idx = a
            while (idx <= b) {
                val row = idx / 7
                // For example, a = 5 and b = 9 give a piece in row 0 covering columns 5..6 with
                // contR true, then a piece in row 1 covering columns 0..2 with contL true.
                val rowEnd = minOf(b, row * 7 + 6)
                out.add(
                    Seg(
                        j.optString("title"), color, j.optBoolean("outline"), row, idx % 7, rowEnd % 7,
                        contL = idx > a || (idx == a && j.optBoolean("cont_left")),
                        contR = rowEnd < b || (rowEnd == b && j.optBoolean("cont_right"))
                    )
                )
                idx = rowEnd + 1
            }
        }
        // Ordering by row, then start column, then longer pieces first lets the greedy loop below
        // place wide pieces in low lanes before narrower ones compete for them.
        out.sortWith(compareBy({ it.row }, { it.c0 }, { -(it.c1 - it.c0) }))
        // Greedy lane packing per row.
        val rows = HashMap<Int, MutableSet<Int>>()
        for (seg in out) {
            var lane = 0
            // A piece gets the lowest lane that is free in every cell it covers. For example, if
            // one piece holds lane 0 on columns 1..3, a piece covering columns 2..4 collides at
            // column 2 and gets lane 1.
            while ((seg.c0..seg.c1).any { rows[seg.row * 7 + it]?.contains(lane) == true }) lane++
            seg.lane = lane
            for (c in seg.c0..seg.c1) rows.getOrPut(seg.row * 7 + c) { mutableSetOf() }.add(lane)
        }
        return out
    }

    /**
     * Builds the eight radii that Path.addRoundRect expects, as x/y pairs for the top-left,
     * top-right, bottom-right and bottom-left corners. left rounds both left corners and right
     * rounds both right corners.
     */
    private fun corners(r: Float, left: Boolean, right: Boolean) = floatArrayOf(
        if (left) r else 0f, if (left) r else 0f,
        if (right) r else 0f, if (right) r else 0f,
        if (right) r else 0f, if (right) r else 0f,
        if (left) r else 0f, if (left) r else 0f
    )

    // Header column weights (prev, title, next, today, sync, settings, add) — each
    // column is centered by its weight, not on an even 7-way split.
    private val WEIGHTS = floatArrayOf(0.9f, 2.6f, 0.9f, 1.0f, 1.1f, 1.1f, 1.1f)

    /**
     * Each column's integer width is its share of the width still unassigned, weighted against the
     * weights not yet used, so rounding leftovers drift to later columns. With width 870 the
     * weights sum to 8.7, so column 0 gets about 90 px (centre near 45) and the title column about
     * 260 px. An index outside 0..6 returns width.
     */
    internal fun headerCenter(width: Float, index: Int): Float {
        var x = 0f
        var remaining = width.toInt()
        var sum = WEIGHTS.sum()
        for (i in 0 until 7) {
            val w = (remaining * WEIGHTS[i] / sum).toInt()
            if (i == index) return x + w / 2f
            x += w
            remaining -= w
            sum -= WEIGHTS[i]
        }
        return width
    }

    const val HEADER = 1.2f
    const val WEEKDAY = 0.5f
    /**
     * Height is measured in row units: 1.2 for the header, 0.5 for the weekday labels and 6 for
     * the grid rows, giving 7.7 in total.
     */
    private const val TOTAL = 7.7f

    fun render(
        width: Int,
        height: Int,
        pixelDensity: Float,
        month: LocalDate,
        data: JSONObject?,
        look: Look,
        error: String?
    ): Bitmap {
        // Density scale, capped by the bitmap size so small bitmaps keep everything in view.
        val w = width.toFloat()
        val h = height.toFloat()
        // For example, density 3 with a 700 x 500 bitmap gives min(3, 2.5, 2.27), so all mm-based
        // sizes use 2.27.
        val mm = minOf(pixelDensity, minOf(w / 280f, h / 220f))
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bmp.density = Bitmap.DENSITY_NONE
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        paint.hinting = Paint.HINTING_ON
        val rowH = h / TOTAL
        val pad = 10f * mm

        // Background
        paint.color = look.bg
        // The background carries the Look alpha, so the corners outside this rounded rectangle
        // stay fully transparent.
        canvas.drawRoundRect(RectF(0f, 0f, w, h), 22 * mm, 22 * mm, paint)

        // Header: ‹ title › 오늘, then the sync, settings and add icons.
        val hdmid = rowH * HEADER / 2
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.color = look.ink
        paint.textSize = (rowH * 0.36f).coerceAtMost(19 * mm)
        paint.textAlign = Paint.Align.CENTER
        // Adding 0.35 of the text size to the middle line roughly centres the glyphs vertically,
        // because drawText takes a baseline.
        canvas.drawText("‹", headerCenter(w, 0), paint.textSize * 0.35f + hdmid, paint)

        val baseTitle = paint.textSize
        val title = "${month.year}년 ${month.monthValue}월"
        // 2.6 / 8.7 is the title column's share of the weights. The text size is scaled down in
        // proportion to how far the measured title exceeds that width less 4 mm, and is never
        // enlarged.
        paint.textSize = minOf(baseTitle, (2.6f * w / 8.7f - 4 * mm) * baseTitle / paint.measureText(title))
        canvas.drawText(title, headerCenter(w, 1), hdmid + paint.textSize * 0.35f, paint)
        paint.textSize = baseTitle
        canvas.drawText("›", headerCenter(w, 2), paint.textSize * 0.35f + hdmid, paint)
        paint.textSize = (rowH * 0.28f).coerceAtMost(15 * mm)
        canvas.drawText("오늘", headerCenter(w, 3), paint.textSize * 0.35f + hdmid, paint)

        // Sync icon: open arc with an arrowhead at its upper right end.
        val syncX = headerCenter(w, 4)
        val syncR = minOf(8 * mm, 0.22f * rowH * HEADER)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.7f * mm
        paint.strokeCap = Paint.Cap.ROUND
        val arcTop = hdmid - syncR
        val arcRight = syncX + syncR
        // Starting at 35 degrees and sweeping 290 leaves a 70-degree gap around the right side,
        // where the arrowhead sits.
        canvas.drawArc(RectF(syncX - syncR, arcTop, arcRight, hdmid + syncR), 35f, 290f, false, paint)
        val arrow = Path()
        arrow.moveTo(arcRight, arcTop)
        arrow.lineTo(arcRight, hdmid)
        arrow.lineTo(syncX, hdmid - syncR * 0.2f)
        canvas.drawPath(arrow, paint)
        paint.style = Paint.Style.FILL

        // Settings icon: an eight-toothed gear outline with a centre hole.
        val gearX = headerCenter(w, 5)
        val gr = minOf(9 * mm, 0.24f * rowH * HEADER)
        val gear = Path()
        // The 32 points are spaced 11.25 degrees apart, starting from the top. In each group of
        // four, points 1 and 2 lie at full radius and points 0 and 3 at 0.76 of it, which gives
        // eight teeth.
        for (i in 0 until 32) {
            val ang = i * Math.PI / 16 - Math.PI / 2
            val rr = if (i % 4 == 1 || i % 4 == 2) gr else gr * 0.76f
            val px = cos(ang).toFloat() * rr + gearX
            val py = sin(ang).toFloat() * rr + hdmid
            if (i == 0) gear.moveTo(px, py) else gear.lineTo(px, py)
        }
        gear.close()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.6f * mm
        paint.strokeJoin = Paint.Join.ROUND
        canvas.drawPath(gear, paint)
        canvas.drawCircle(gearX, hdmid, gr * 0.31f, paint)
        paint.style = Paint.Style.FILL

        // Add icon.
        paint.textSize = (rowH * 0.38f).coerceAtMost(21 * mm)
        canvas.drawText("＋", headerCenter(w, 6), hdmid + paint.textSize * 0.35f, paint)

        // Weekday row with a divider line under the labels
        val colW = w / 7f
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        paint.textSize = (rowH * WEEKDAY * 0.5f).coerceAtMost(12 * mm)
        val wd = listOf("일", "월", "화", "수", "목", "금", "토")
        wd.forEachIndexed { i, n ->
            paint.color = when (i) { 0 -> wkInk(look.dark, true); 6 -> wkInk(look.dark, false); else -> look.muted }
            canvas.drawText(n, i * colW + colW / 2, rowH * HEADER + rowH * WEEKDAY * 0.68f, paint)
        }
        paint.color = look.line
        paint.strokeWidth = mm
        val topY = rowH * HEADER + rowH * WEEKDAY
        canvas.drawLine(pad, topY, w - pad, topY, paint)

        // On error the header and weekday row are still drawn; only the grid is replaced by the
        // centred message.
        if (error != null) {
            paint.color = look.muted
            paint.textSize = 13 * mm
            canvas.drawText(error, w / 2, rowH * HEADER + rowH * 3.5f, paint)
            return bmp
        }

        // Grid (42 cells). The payload may carry `start` and `today`; otherwise the grid
        // starts on the Sunday on or before the 1st and today is the current date.
        val gridStart = month.withDayOfMonth(1).let { it.minusDays((it.dayOfWeek.value % 7).toLong()) }
        val start = data?.optString("start")?.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it) } ?: gridStart
        val today = data?.optString("today")?.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it) } ?: LocalDate.now()
        val days = data?.optJSONObject("days")
        // Bar and date sizes follow the row height, clamped by the density scale.
        val barH = (rowH * 0.20f).coerceIn(13 * mm, 17 * mm)
        val pitch = barH + 1.5f * mm
        val spanLetter = barH * 0.76f
        val dayNumSize = (rowH * 0.15f).coerceIn(10 * mm, 13 * mm)
        val numToBars = 3 * mm  // gap between the date number and the bars, also the bar corner radius
        val numRowH = dayNumSize + numToBars  // height taken by the date number at the top of a cell
        // For example, with rowH = 100 and mm = 2, the clamps give dayNumSize 20, barH 26 and
        // pitch 29. numRowH is then 26, and (100 - 26 - 10) / 29 gives 2 bar slots per cell.
        val maxBars = ((rowH - numRowH - 5 * mm) / pitch).toInt().coerceAtLeast(1)

        // Multi-day spans across the grid.
        val segs = segments(data?.optJSONArray("spans"), start)
        val spanLanes = IntArray(42)
        val spanMore = IntArray(42)
        for (sg in segs) for (c in sg.c0..sg.c1) {
            val ci = sg.row * 7 + c
            // spanLanes records how many lane slots visible spans occupy in each cell, so that the
            // day's cards start below them. spanMore counts the span pieces whose lane is too deep
            // to draw there.
            if (sg.lane < maxBars) spanLanes[ci] = maxOf(spanLanes[ci], sg.lane + 1) else spanMore[ci]++
        }

        for (i in 0 until 42) {
            val date = start.plusDays(i.toLong())
            val col = i % 7
            val row = i / 7
            val cx = col * colW
            val cy = topY + row * rowH
            if (row > 0) {
                paint.color = look.line
                canvas.drawLine(cx, cy, cx + colW, cy, paint)
            }
            val day = days?.optJSONObject(date.toString())
            // Red applies to every Sunday and to any day the payload flags with "red". Red days
            // also stop birthdays from being grouped below.
            val red = col == 0 || day?.optBoolean("red") == true
            val out = date.monthValue != month.monthValue
            // Centered date near the top, in a circle when it is today.
            val circleCy = cy + numRowH
            paint.textSize = dayNumSize
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            if (date == today) {
                paint.color = look.today
                // The circle is shifted up by about a third of the text size so that it surrounds
                // the glyphs above the baseline. The number is then drawn in a color close to the
                // background so it stands out.
                canvas.drawCircle(colW / 2 + cx, circleCy - paint.textSize * 0.36f, paint.textSize * 0.95f, paint)
                paint.color = if (look.dark) Color.rgb(31, 36, 35) else Color.WHITE
            } else {
                val num = when {
                    red -> wkInk(look.dark, true)
                    col == 6 -> wkInk(look.dark, false)
                    else -> look.ink
                }
                // Dates from neighbouring months keep their hue but are moved 40% toward the light
                // or dark background color.
                paint.color = if (out) mix(num, if (look.dark) Color.rgb(31, 36, 35) else Color.rgb(255, 254, 250), 0.4f) else num
            }
            // Centered date; schedule bars fill the rows below it.
            canvas.drawText("${date.dayOfMonth}", colW / 2 + cx, circleCy, paint)

            // Per-day cards (multi-day spans are drawn separately after the grid).
            val items = day?.optJSONArray("items") ?: JSONArray()
            val cardStart = circleCy + numToBars
            // The block also runs for days without items so that a "+N" for hidden spans still
            // appears.
            if (items.length() != 0 || spanMore[i] != 0) {
                // On days that aren't red, birthdays go first: one badge per birthday,
                // or a single "생일 N명" badge for two or more.
                val kept = mutableListOf<Triple<String, Int, Boolean>>()
                var pinkCount = 0
                var pinkColor = Color.rgb(224, 96, 154)
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val itemColor = runCatching { Color.parseColor(item.optString("color")) }.getOrDefault(Color.rgb(0x5d, 0x7f, 0xa3))
                    val isBirthday = item.optString("kind") == "birthday"
                    // Only the last birthday's color is remembered, and it is used for the grouped
                    // badge.
                    if (isBirthday && !red) { pinkCount++; pinkColor = itemColor }
                    else kept.add(Triple(item.optString("title"), itemColor, item.optBoolean("outline")))
                }
                if (pinkCount >= 2) kept.add(0, Triple("생일 ${pinkCount}명", pinkColor, false))
                else if (pinkCount == 1) {
                    // With exactly one birthday it is found again and placed first, keeping its
                    // own title. Its color falls back to pinkColor if it doesn't parse.
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        if (item.optString("kind") == "birthday") kept.add(0, Triple(item.optString("title"), runCatching { Color.parseColor(item.optString("color")) }.getOrDefault(pinkColor), false))
                    }
                }
                val baseIdx = spanLanes[i]
                val barsAvail = maxBars - baseIdx
                // barsAvail can be zero or negative when spans fill every slot. In that case no
                // cards are drawn and all of them count toward the overflow.
                val maxRows = minOf(barsAvail, kept.size).coerceAtLeast(0)
                paint.typeface = Typeface.DEFAULT_BOLD
                paint.textSize = spanLetter
                paint.textAlign = Paint.Align.LEFT
                var ty = cardStart + baseIdx * pitch
                for (j in 0 until maxRows) {
                    val (title, color, outline) = kept[j]
                    val inset = 2f * mm
                    val sl = RectF(cx + inset, ty, cx + colW - inset, ty + barH)
                    // Light fills are moved 82% toward white and dark fills 65% toward the dark
                    // background. Text is white on dark, and on light it is the item color moved
                    // 65% toward near-black.
                    val soft = if (look.dark) mix(color, Color.rgb(31, 36, 35), 0.65f) else mix(color, Color.WHITE, 0.82f)
                    val ink = if (look.dark) Color.WHITE else mix(color, Color.rgb(20, 30, 25), 0.65f)
                    if (outline) {
                        // Outlined pill.
                        paint.style = Paint.Style.STROKE
                        // The stroke width is still the one set for the weekday divider, since
                        // nothing resets it before this point.
                        paint.color = color
                        canvas.drawRoundRect(sl, numToBars, numToBars, paint)
                        paint.style = Paint.Style.FILL
                    } else {
                        paint.color = soft
                        canvas.drawRoundRect(sl, numToBars, numToBars, paint)
                    }
                    paint.color = ink
                    canvas.save()
                    canvas.clipRect(sl)
                    val metrics = paint.fontMetrics
                    // The baseline is placed so the text's ascent-to-descent box is centred in the
                    // bar. With ascent -20 and descent 5, the baseline sits 7.5 px below centreY.
                    canvas.drawText(title, sl.left + 2.5f * mm, sl.centerY() - (metrics.ascent + metrics.descent) / 2, paint)
                    canvas.restore()
                    ty += pitch
                }
                // Overflow "+N": cards that didn't fit plus spans beyond the lane limit.
                val moreCount = kept.size - maxRows + spanMore[i]
                if (moreCount > 0) {
                    paint.color = look.muted
                    paint.typeface = Typeface.DEFAULT_BOLD
                    paint.textSize = spanLetter
                    paint.textAlign = Paint.Align.RIGHT
                    canvas.drawText("+$moreCount", cx + colW - numToBars, circleCy - 1 * mm, paint)
                }
                // Resetting to CENTER is needed because the next cell's date number is drawn
                // centred.
                paint.textAlign = Paint.Align.CENTER
            }
        }

        // Multi-day schedule spans, drawn continuously across adjacent cells.
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = spanLetter
        paint.textAlign = Paint.Align.LEFT
        for (sg in segs) {
            // Pieces in lanes past maxBars are counted in spanMore and shown only as "+N".
            if (sg.lane >= maxBars) continue
            // This matches cardStart in the cell loop, so the span lanes line up with the slots
            // that cards skip through baseIdx.
            val sy = topY + sg.row * rowH + numRowH + numToBars + sg.lane * pitch
            // Only ends that don't continue are inset by 2 mm, so continued pieces meet the cell
            // edge and look joined to the piece in the next row.
            val rL = RectF(sg.c0 * colW + (if (sg.contL) 0f else 2f * mm), sy, (sg.c1 + 1) * colW - (if (sg.contR) 0f else 2f * mm), sy + barH)
            val path = Path()
            path.addRoundRect(rL, corners(numToBars, !sg.contL, !sg.contR), Path.Direction.CW)
            val soft = if (look.dark) mix(sg.color, Color.rgb(31, 36, 35), 0.65f) else mix(sg.color, Color.WHITE, 0.82f)
            val ink = if (look.dark) Color.WHITE else mix(sg.color, Color.rgb(20, 30, 25), 0.65f)
            if (sg.outline) {
                paint.style = Paint.Style.STROKE
                paint.color = sg.color
                canvas.drawPath(path, paint)
                paint.style = Paint.Style.FILL
            } else {
                paint.color = soft
                canvas.drawPath(path, paint)
            }
            paint.color = ink
            canvas.save()
            canvas.clipRect(rL)
            val metrics = paint.fontMetrics
            // Text in a piece that continues from the left gets a wider 4 mm margin instead of 2.5
            // mm.
            canvas.drawText(sg.title, rL.left + (if (sg.contL) 4f else 2.5f) * mm, rL.centerY() - (metrics.ascent + metrics.descent) / 2, paint)
            canvas.restore()
        }

        return bmp
    }
}
