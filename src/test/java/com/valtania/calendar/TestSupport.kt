package com.valtania.calendar

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import familyserver.FamilyCalendarServer
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val TOKEN = "token-mom"

/** This month's first day; the stand-in's events below lie in this month. */
val first: LocalDate = LocalDate.now().withDayOfMonth(1)

/** The stand-in server of stubs/ on a free loopback port, with an account and events this month. */
fun startServer(appVersion: Int = 1, port: Int = 0, token: String = TOKEN): FamilyCalendarServer {
    val data = File.createTempFile("family", ".txt").apply { deleteOnExit() }
    data.writeText(
        """
        account $token mom
        app $appVersion 9.$appVersion https://calendar.example/app-$appVersion.apk
        event ${first.plusDays(2)} ${first.plusDays(2)} #5d7fa3 - 치과
        event ${first.plusDays(9)} ${first.plusDays(9)} #e0609a birthday 엄마 생일
        event ${first.plusDays(9)} ${first.plusDays(9)} #e0609a birthday 아빠 생일
        event ${first.plusDays(4)} ${first.plusDays(4)} #d9534f red 휴일
        event ${first.plusDays(20)} ${first.plusDays(24)} #8a6fc4 outline 여행
        """.trimIndent()
    )
    return FamilyCalendarServer.start(port, data.toPath())
}

/** A test against the stand-in server, with the app pointed at it and logged in with [token]. */
abstract class ServerTest(private val token: String = TOKEN) {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var server: FamilyCalendarServer

    @Before
    fun startTheServer() {
        server = startServer()
        CompanionConfig.save(app, server.url(), token)
    }

    @After
    fun stopTheServer() = server.stop()
}

/** Runs [action], then waits for the threads it started and the main looper's work they posted. */
fun <T> awaitWork(action: () -> T): T {
    val before = Thread.getAllStackTraces().keys
    val result = action()
    do {
        shadowOf(Looper.getMainLooper()).idle()
        val started = Thread.getAllStackTraces().keys.filter { it !in before && !it.isDaemon }
        started.forEach { it.join(10_000) }
    } while (started.isNotEmpty())
    return result
}

fun webView(activity: Activity): WebView =
    (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** Places a widget as the home screen does and waits for its first update. */
fun placeWidget(context: Context): Int = awaitWork {
    shadowOf(AppWidgetManager.getInstance(context)).createWidget(FamilyWidgetProvider::class.java, R.layout.family_widget)
}

fun widgetImage(context: Context, widgetId: Int): Bitmap? =
    (shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId)
        ?.findViewById<ImageView>(R.id.widget_image)?.drawable as? BitmapDrawable)?.bitmap
