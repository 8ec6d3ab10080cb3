/*
 * Tests MainActivity, the WebView host for the calendar page. The tests cover which URL it loads
 * for each intent, how it routes links and downloads, the photo chooser, the back button,
 * reloading on resume, the AndroidBridge JavaScript interface for the widget login and push
 * permission, and the app update dialog. ServerTest("") saves the server address with an empty
 * token, so each test starts with the widget logged out. open() runs setup inside awaitWork, so
 * the update-check thread and anything it posts finish before the assertions.
 */
package com.valtania.calendar

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest("") {
    private fun open(intent: Intent? = null): ActivityController<MainActivity> =
        awaitWork { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }

    /**
     * A main-frame GET request in which only the URL varies, enough for shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensTheCalendarAtTheServer() {
        val activity = open().get()
        val web = webView(activity)
        // With no extras, the server root with its trailing "/" is loaded. The notification
        // channel already exists after start-up.
        assertEquals(server.url() + "/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && web.settings.supportZoom())
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(MainActivity.CHANNEL_ID) != null)
    }

    @Test
    fun blankServerOpensTheSettingsInstead() {
        // A blank server address cannot load anything, so the activity starts the settings screen
        // and finishes itself.
        CompanionConfig.save(app, "", "")
        val activity = open().get()
        assertEquals(WidgetConfigActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensAtAPathALinkOrANewIntent() {
        val intent = Intent(app, MainActivity::class.java)
        assertEquals(server.url() + "/?date=2026-12-03",
            shadowOf(webView(open(Intent(intent).putExtra("path", "/?date=2026-12-03")).get())).lastLoadedUrl)
        // A path that does not start with "/" is ignored, and the root is loaded instead.
        assertEquals(server.url() + "/", shadowOf(webView(open(Intent(intent).putExtra("path", "x")).get())).lastLoadedUrl)
        val controller = open(Intent(intent).putExtra("link", "a b&c"))
        val web = shadowOf(webView(controller.get()))
        // A link extra is percent-encoded into ?link=, a space as %20 and "&" as %26, so it cannot
        // split the query.
        assertEquals(server.url() + "/?link=a%20b%26c", web.lastLoadedUrl)
        controller.newIntent(Intent(intent).putExtra("path", "/?action=add-event"))
        assertEquals(server.url() + "/?action=add-event", web.lastLoadedUrl)
        controller.newIntent(Intent(intent).putExtra("path", "/"))
        // A new intent whose path is the root leaves the last loaded URL unchanged.
        assertEquals(server.url() + "/?action=add-event", web.lastLoadedUrl)
    }

    @Test
    fun keepsSameOriginLinksAndSendsTheRestToABrowser() {
        val activity = open().get()
        val web = webView(activity)
        val client = shadowOf(web).webViewClient
        // A same-origin URL returns false, so the WebView loads it itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, request(server.url() + "/?date=2026-12-01")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Any other origin is handed to an ACTION_VIEW intent in the BROWSABLE category, and
        // returning true stops the WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/map")))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("https://example.org/map", browser.dataString)

        // Downloads go out the same way, as a view intent for the URL.
        shadowOf(web).downloadListener.onDownloadStart("http://example.org/a.pdf", "", "", "application/pdf", 1)
        assertEquals("http://example.org/a.pdf", shadowOf(activity).nextStartedActivity.dataString)

        // A mailto link is consumed but starts nothing, and the toast is shown instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:mom@example.org")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("다운로드 주소를 열 수 없어요", ShadowToast.getTextOfLatestToast())

        // With activity checking on, an intent that nothing resolves fails, which reaches
        // openDownload's no-browser toast.
        shadowOf(app).checkActivities(true)
        activity.openDownload("https://example.org/app.apk")
        assertEquals("다운로드할 브라우저가 없어요. 크롬에서 다운로드해 주세요", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun givesThePickedPhotoOrNullToThePageOnce() {
        val controller = open()
        val activity = controller.get()
        val web = webView(activity)
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }

        // Returning true tells the WebView that the activity now owns the callback and must answer
        // it.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, callback, null))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val photo = Uri.parse("content://media/photo/1")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        // A picked photo reaches the page as a one-element array.
        assertEquals(listOf(photo), answers.single()?.toList())

        shadowOf(web).webChromeClient.onShowFileChooser(web, callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        controller.pause().stop().destroy()
        // The cancel answered null. Destroying the activity afterwards calls the callback no
        // further time, so each chooser is answered exactly once.
        assertEquals(2, answers.size)
        assertNull(answers[1])
    }

    @Test
    fun noPickerAppAnswersNullWithAToast() {
        val activity = open().get()
        val web = webView(activity)
        val answers = mutableListOf<Array<Uri>?>()
        // Nothing can resolve the picker intent, so the callback gets null at once and the page is
        // never left waiting.
        shadowOf(app).checkActivities(true)
        shadowOf(web).webChromeClient.onShowFileChooser(web, { answers.add(it) }, null)
        assertEquals(listOf<Array<Uri>?>(null), answers)
        assertEquals("사진 선택창을 열 수 없어요", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = open().get()
        val web = shadowOf(webView(activity))
        // Two history entries make canGoBack true for the first press only.
        web.pushEntryToHistory(server.url() + "/")
        web.pushEntryToHistory(server.url() + "/?date=2026-12-03")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        // Once there is no history to go back to, a press finishes the activity instead of calling
        // goBack.
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    // Instrumenting the app's classes puts their System.currentTimeMillis on Robolectric's clock.
    @Test
    @Config(instrumentedPackages = ["com.valtania.calendar"])
    fun resumingAfterTenMinutesReloadsAndConnectsTheWidget() {
        val controller = open()
        val web = shadowOf(webView(controller.get()))
        // The first page load already calls fConnectWidget().
        assertTrue(web.lastEvaluatedJavascript.contains("fConnectWidget()"))
        // The pause is 9 minutes, too short to reload; the later 11-minute pause reloads and calls
        // fConnectWidget() again.
        awaitWork { controller.pause(); ShadowSystemClock.advanceBy(Duration.ofMinutes(9)); controller.resume() }
        assertEquals(0, web.reloadInvocations)
        awaitWork { controller.pause(); ShadowSystemClock.advanceBy(Duration.ofMinutes(11)); controller.resume() }
        assertEquals(1, web.reloadInvocations)
        assertTrue(web.lastEvaluatedJavascript.contains("fConnectWidget()"))
    }

    @Test
    fun bridgeLinksAndUnlinksTheWidgetAccount() {
        val activity = open().get()
        // The page reaches the bridge under the name "AndroidBridge".
        val bridge = shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge") as MainActivity.Bridge
        assertEquals("", bridge.widgetUser())
        val widget = placeWidget(app)
        // connectWidget saves the token and refreshes the placed widget, which is why a
        // widget-month request and a drawn image follow.
        awaitWork { bridge.connectWidget("mom", TOKEN) }
        assertEquals("mom", bridge.widgetUser())
        assertEquals(TOKEN, CompanionConfig.token(app))
        assertTrue(server.requests().any { it.startsWith("/api/widget-month") })
        assertTrue(widgetImage(app, widget) != null)
        awaitWork { bridge.disconnectWidget() }
        assertEquals("", bridge.widgetUser())
        assertEquals("", CompanionConfig.token(app))
    }

    @Test
    fun pushAsksForPermissionThenHandsTheTokenToThePage() {
        val activity = open().get()
        val web = webView(activity)
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as MainActivity.Bridge
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission denied, the status reads "off" and requestPush asks for
        // POST_NOTIFICATIONS.
        assertEquals("off", bridge.pushStatus())
        awaitWork { bridge.requestPush() }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        awaitWork {
            // 0 is PERMISSION_GRANTED. The grant saves a push token, and the token is handed to
            // the page through onAndroidPushToken.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        }
        val token = CompanionConfig.pushToken(app)
        assertTrue(token.isNotBlank())
        assertEquals("granted", bridge.pushStatus())
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onAndroidPushToken(\"$token\")"))
        // Another script is evaluated first, so the assertion below can only pass if a later page
        // load sends the token again.
        web.evaluateJavascript("other()", null)
        awaitWork { shadowOf(web).performSuccessfulPageLoadClientCallbacks(); web.loadUrl(server.url() + "/") }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onAndroidPushToken(\"$token\")"))
    }

    @Test
    fun offersANewerVersionOnceAndOpensItsDownload() {
        server.stop()
        // The server is restarted to report a version code one above the build's.
        server = startServer(appVersion = BuildConfig.VERSION_CODE + 1)
        CompanionConfig.save(app, server.url(), "")
        val controller = open()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        awaitWork { controller.pause(); controller.resume() }
        // The pause and resume falls inside the 24-hour interval since the forced check, so there
        // is no second request and no second dialog.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        assertEquals(1, server.requests().count { it == "/api/app-version" })
        // The positive button opens the version's download URL from the server in a view intent.
        awaitWork { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        val download = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("https://calendar.example/app-2.apk", download.dataString)
    }

    @Test
    fun offersNothingWhenTheServerHasNoNewerVersion() {
        // The server's default app version is 1, which this test expects not to be newer than the
        // build, so one check is made and no dialog shows.
        open()
        assertEquals(1, server.requests().count { it == "/api/app-version" })
        assertNull(ShadowDialog.getLatestDialog())
    }
}
