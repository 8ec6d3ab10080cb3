/*
 * Hosts the family calendar web app in a WebView pointed at the server stored in CompanionConfig,
 * and hands off to WidgetConfigActivity when no server is stored. The page and native code talk
 * both ways. The page calls the Bridge methods exposed as AndroidBridge, and native code runs page
 * functions through evaluateJavascript after each page load and on every resume. Photo picking
 * goes through one pending file-chooser callback held in photoCallback, which must be answered
 * exactly once. Intent extras choose the first URL and can redirect an already open screen.
 */
package com.valtania.calendar

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_PATH = "path"
        const val CHANNEL_ID = "family_default"
        /**
         * Request code that onRequestPermissionsResult matches to pick out the notification
         * permission reply.
         */
        private const val REQ_NOTIFY = 41
    }

    private lateinit var webView: WebView
    /**
     * Base URL read in onCreate; every page URL is built as this plus a path from startPath, so
     * paths begin with '/'.
     */
    private var server = ""
    /**
     * WebView expects each chooser callback to be answered once, so every path that drops this one
     * first calls onReceiveValue, with null meaning cancel.
     */
    private var photoCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Wall-clock milliseconds at the last onPause; 0 means the screen has not been paused yet,
     * which skips the reload check on the first resume.
     */
    private var pausedAt = 0L

    private val photoPicker =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            photoCallback?.onReceiveValue(if (uri == null) null else arrayOf(uri))
            photoCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        server = CompanionConfig.server(this)
        // With no server there is nothing to load, so setup opens and the WebView is never built;
        // later callbacks check webView.isInitialized for this case.
        if (server.isBlank()) {
            startActivity(Intent(this, WidgetConfigActivity::class.java))
            finish()
            return
        }
        // Makes sure the notification channel exists before any push for this app can be shown.
        ensureChannel()

        val container = FrameLayout(this)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // 사용자 글씨 크기 설정값이 WebView 텍스트만 확대하지 않도록 고정한다.
            settings.textZoom = 100
            // Pinch zoom stays on, but the on-screen zoom buttons are hidden.
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false

            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    callback: ValueCallback<Array<Uri>>?,
                    params: FileChooserParams?
                ): Boolean {
                    // A new request while one is still pending cancels the old one, so it is not
                    // left unanswered.
                    photoCallback?.onReceiveValue(null)
                    photoCallback = callback
                    try {
                        // params is not read; the picker always asks for any image type.
                        photoPicker.launch("image/*")
                    } catch (e: ActivityNotFoundException) {
                        photoCallback?.onReceiveValue(null)
                        photoCallback = null
                        Toast.makeText(
                            this@MainActivity,
                            "사진 선택창을 열 수 없어요",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Returning true tells the WebView that this code owns the callback and will
                    // answer it.
                    return true
                }
            }
            webViewClient = object : WebViewClient() {
                // 서버 오리진 밖의 링크는 WebView 안에서 열지 않고 외부 브라우저로 넘긴다.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // With no request URL, the WebView loads normally.
                    val uri = request?.url ?: return false
                    val server = Uri.parse(server)
                    if (
                        uri.scheme == server.scheme &&
                        uri.host == server.host &&
                        uri.port == server.port
                    ) {
                        return false
                    }
                    // Outside links reuse openDownload, so non-http schemes such as mailto are
                    // refused with a toast.
                    openDownload(uri.toString())
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // Runs after every load, including reloads, because a fresh page has lost any
                    // token it was given earlier.
                    sendPushTokenToPage()
                }
            }
            // Only the URL is used; the browser does the actual download.
            setDownloadListener { href, _, _, _, _ -> openDownload(href) }
            // Exposes Bridge as window.AndroidBridge to pages loaded in this WebView.
            addJavascriptInterface(Bridge(), "AndroidBridge")
            loadUrl(server + startPath(intent))
        }
        container.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(container)

        AppUpdater.check(this, server, true)
    }

    /**
     * Only http and https URLs leave the app. They go out as ACTION_VIEW with CATEGORY_BROWSABLE,
     * so only activities that declare that category can match.
     */
    internal fun openDownload(url: String) {
        val uri = Uri.parse(url)
        if (uri.scheme != "https" && uri.scheme != "http") {
            Toast.makeText(this, "다운로드 주소를 열 수 없어요", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "다운로드할 브라우저가 없어요. 크롬에서 다운로드해 주세요",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * An EXTRA_PATH value wins when it starts with '/'. Otherwise a nonblank link extra becomes a
     * query, so link "a b&c" gives "/?link=a%20b%26c". Anything else gives "/".
     */
    private fun startPath(intent: Intent?): String {
        // '/'로 시작하는 경로만 서버 주소 뒤에 붙인다.
        intent?.getStringExtra(EXTRA_PATH)?.takeIf { it.startsWith("/") }?.let { return it }
        // link 값은 인코딩해 쿼리로 넘긴다.
        intent?.getStringExtra("link")?.takeIf { it.isNotBlank() }?.let {
            return "/?link=" + Uri.encode(it)
        }
        return "/"
    }

    // 이미 떠 있는 화면으로 새 인텐트가 들어올 때
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val path = startPath(intent)
        // A result of "/" means no target was asked for, so the current page is kept rather than
        // reset to home.
        if (this::webView.isInitialized && path != "/") webView.loadUrl(server + path)
    }

    override fun onBackPressed() {
        // Back steps through the WebView history first and only closes the screen when there is
        // none.
        if (this::webView.isInitialized && webView.canGoBack()) webView.goBack()
        else super.onBackPressed()
    }

    override fun onDestroy() {
        // Cancels any chooser still pending so the page is not left waiting on a closed screen.
        photoCallback?.onReceiveValue(null)
        photoCallback = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        pausedAt = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        // 10분 넘게 백그라운드에 있었으면 앱을 새로 시작한 것처럼 새로고침합니다
        if (this::webView.isInitialized && pausedAt > 0 &&
            System.currentTimeMillis() - pausedAt > 10 * 60_000L) {
            webView.reload()
        }
        // The token is fetched again on each resume, so one granted in system settings meanwhile
        // is picked up.
        if (this::webView.isInitialized && notificationsAllowed()) fetchPushToken()
        if (this::webView.isInitialized) {
            // The typeof guard turns the script into a no-op on pages that do not define
            // fConnectWidget.
            webView.evaluateJavascript(
                "typeof fConnectWidget === 'function' && fConnectWidget()", null)
        }
        FamilyWidgetProvider.refreshAll(this)
        if (this::webView.isInitialized) AppUpdater.check(this, server)
    }

    private fun ensureChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        // The channel is created only when it is missing, so resuming or relaunching does not
        // rebuild it.
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "우리집 알림",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply { description = "일정 미리 알림, 수정 요청, 댓글, 정기관리" }
            )
        }
    }

    private fun notificationsAllowed(): Boolean {
        val enabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        // The app-level switch must be on in every case. From API 33 the POST_NOTIFICATIONS
        // runtime grant is also needed; below 33 the switch alone decides.
        return enabled && (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED)
    }

    private fun sendPushTokenToPage() {
        val token = CompanionConfig.pushToken(this)
        // Returns early with no token, no permission, or no WebView, such as when onCreate
        // returned early.
        if (token.isBlank() || !notificationsAllowed() || !this::webView.isInitialized) return
        // JSONObject.quote turns the token into an escaped JS string literal; post runs the script
        // on the view's thread whatever thread called this.
        webView.post {
            webView.evaluateJavascript(
                "window.onAndroidPushToken && window.onAndroidPushToken(${JSONObject.quote(token)})",
                null
            )
        }
    }

    private fun fetchPushToken() {
        // The token is saved before it goes to the page, so pushStatus reports "granted"
        // afterwards; a null token leaves the stored one unchanged.
        PushSupport.fetchToken(this) { token ->
            if (token != null) {
                CompanionConfig.savePushToken(this, token)
                sendPushTokenToPage()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied request does nothing; the token is fetched only if notifications are now
        // allowed.
        if (requestCode == REQ_NOTIFY && notificationsAllowed()) fetchPushToken()
    }

    /**
     * 웹(JS)이 호출하는 브리지. 로그인 계정을 네이티브가 위젯에 연결/해제합니다.
     */
    inner class Bridge {
        /**
         * Bridge methods run on a WebView background thread, not the UI thread. This returns ""
         * when no token is stored; otherwise it returns the stored widget user, or "" if none.
         */
        @JavascriptInterface
        fun widgetUser(): String {
            // 저장 토큰이 없으면 저장된 사용자도 알려주지 않는다.
            if (CompanionConfig.token(this@MainActivity).isBlank()) return ""
            return getSharedPreferences("family_widget", MODE_PRIVATE)
                .getString("widget_user", "") ?: ""
        }

        @JavascriptInterface
        fun connectWidget(userId: String, token: String) {
            // The server comes from this activity, so only the token and the user id come from the
            // page.
            CompanionConfig.save(this@MainActivity, server, token)
            getSharedPreferences("family_widget", MODE_PRIVATE).edit().putString("widget_user", userId).apply()
            FamilyWidgetProvider.refreshAll(this@MainActivity)
        }

        @JavascriptInterface
        fun disconnectWidget() {
            // The token is cleared first, so widgetUser returns "" from now on even before the
            // user id is removed.
            CompanionConfig.save(this@MainActivity, server, "")
            getSharedPreferences("family_widget", MODE_PRIVATE).edit().remove("widget_user").apply()
            FamilyWidgetProvider.refreshAll(this@MainActivity)
        }

        @JavascriptInterface
        fun pushStatus(): String = when {
            !PushSupport.available(this@MainActivity) -> "unavailable"
            notificationsAllowed() &&
                CompanionConfig.pushToken(this@MainActivity).isNotBlank() -> "granted"
            else -> "off"
        }

        @JavascriptInterface
        fun requestPush() = runOnUiThread {
            if (!PushSupport.available(this@MainActivity)) return@runOnUiThread
            if (!notificationsAllowed()) {
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_NOTIFY
                )
            } else fetchPushToken()
        }
    }
}
