/*
 * Runs the real app in Robolectric, against a FamilyCalendarServer on a free port that serves the
 * data file under stubs/server. It launches MainActivity as the launcher would, logs the widget in
 * through the bridge as the page does, places a widget, and writes its portrait and landscape
 * pictures as PNG files under target. Each step is guarded by check(), so a failed step throws and
 * stops the run.
 */
package com.valtania.calendar

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import familyserver.FamilyCalendarServer
import java.io.File
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, against the calendar stand-in of stubs/server:
 * `mvn test -Dtest=StartExample`. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Port 0 makes the server pick a free port, and url() reports the one it got.
        val server = FamilyCalendarServer.start(0, Path.of("stubs/server/familyserver/family.txt"))
        CompanionConfig.save(app, server.url(), "")

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        // The activity is set up inside awaitWork, so the update check and page setup finish
        // before the loaded URL is read.
        val activity = awaitWork { Robolectric.buildActivity(MainActivity::class.java, launch).setup().get() }
        val opened = shadowOf(webView(activity)).lastLoadedUrl
        println("The WebView opened $opened")
        check(opened == server.url() + "/")

        // What the server's page does after a login.
        val bridge = shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge") as MainActivity.Bridge
        awaitWork { bridge.connectWidget("mom", "family-token-mom") }
        check(bridge.widgetUser() == "mom")

        // With the token saved, placing the widget fetches a month.
        val widget = placeWidget(app)
        check(server.requests().any { it.startsWith("/api/widget-month") })
        for (orientation in listOf("port", "land")) {
            // The qualifier switch plus the rebuild makes the widget draw its picture for that
            // orientation before it is saved.
            RuntimeEnvironment.setQualifiers("+$orientation")
            shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(widget)
            val file = File("target/widget-$orientation.png")
            file.outputStream().use { checkNotNull(widgetImage(app, widget)).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("The widget ($orientation): ${file.absolutePath}")
        }
        server.stop()
    }
}
