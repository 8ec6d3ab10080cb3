/*
 * Builds in code a settings screen for one home-screen widget's transparency and theme. Without a
 * widget id, as when MainActivity finds no server, it shows only the intro and an open-app button.
 * The controls update local vars. These are written to CompanionConfig only when the done button
 * is pressed, which then refreshes all widgets and reports the result to the widget host.
 */
package com.valtania.calendar

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * 위젯 설정(투명도 슬라이더 + 테마 토글 + 완료 버튼).
 */
class WidgetConfigActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        )
        // 취소/백버튼 시 시스템도 "캔슬"로 받아 미배치 위젯을 정리하게 함
        setResult(RESULT_CANCELED)

        val dp = resources.displayMetrics.density
        // Converts dp to pixels; at density 2.75, 20dp is 55 px.
        val pad = (20 * dp).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        // Adds topDp of space above and 4dp below each label; the title passes 0 so it sits at the
        // top edge.
        fun label(text: String, size: Float = 13f, topDp: Int = 18) = TextView(this).apply {
            this.text = text; textSize = size
            setPadding(0, (topDp * dp).toInt(), 0, (4 * dp).toInt())
        }

        root.addView(label("우리집 위젯 설정", 24f, topDp = 0))
        root.addView(label("앱에 로그인한 계정으로 자동 연결됩니다."))
        root.addView(Button(this).apply {
            text = "앱 열기"
            setOnClickListener {
                startActivity(Intent(
                    this@WidgetConfigActivity, MainActivity::class.java
                ))
            }
        })

        // 기존 배치 위젯을 재설정할 때만 저장된 값을 불러오고, 새 앱 화면에서는 완전한 기본값으로 시작합니다.
        val hasWidgetId = widgetId != AppWidgetManager.INVALID_APPWIDGET_ID
        // A fresh screen starts at 0% transparency and the "system" theme instead of reading
        // stored values.
        var transparency =
            if (hasWidgetId) CompanionConfig.transparency(this, widgetId) else 0
        var selectedTheme =
            if (hasWidgetId) CompanionConfig.theme(this, widgetId) else "system"

        // ── 투명도 슬라이더 ──
        val alphaLabel = label("투명도 ${transparency}%", 15f)
        val slider = SeekBar(this).apply {
            // Percent from 0 to 100, shown live in the label; the value is saved only on done.
            max = 100; progress = transparency
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    transparency = progress; alphaLabel.text = "투명도 $progress%"
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }

        // ── 테마 토글 ──
        val radios = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        listOf(
            "system" to "시스템",
            "light" to "라이트",
            "dark" to "다크"
        ).forEachIndexed { i, (value, text) ->
            radios.addView(RadioButton(this).apply {
                // Ids run 1000 to 1002 by list position. A stored theme outside the three values
                // leaves no button checked.
                id = i + 1000; this.text = text; isChecked = (value == selectedTheme)
                setOnClickListener { selectedTheme = value }
            })
        }

        // The slider and theme controls appear only for a real widget id, since there is no widget
        // to save them for otherwise.
        if (hasWidgetId) {
            root.addView(alphaLabel); root.addView(slider)
            root.addView(label("테마", 15f)); root.addView(radios)
        }

        val done = Button(this).apply { text = "저장하고 위젯 새로고침" }
        root.addView(done)

        done.setOnClickListener {
            // Without a widget id, this only refreshes widgets and finishes, so the result stays
            // RESULT_CANCELED.
            if (hasWidgetId) {
                CompanionConfig.saveLook(this, widgetId, transparency, selectedTheme)
            }
            FamilyWidgetProvider.refreshAll(this)
            if (hasWidgetId) {
                // RESULT_OK with the widget id tells the host that setup finished for that widget.
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
            }
            finish()
        }
        setContentView(ScrollView(this).apply { addView(root) })
    }

}
