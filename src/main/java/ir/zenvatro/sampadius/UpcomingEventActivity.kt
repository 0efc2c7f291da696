/*
 * Shows the events site in a full-window WebView. Each outgoing http(s) navigation first loads a
 * local loading asset, and then JavaScript replaces it with the real target. When the device is
 * offline or a main-frame load fails, a local error asset is shown instead. The client callbacks
 * and helpers coordinate through four shared fields: isLoadingPage, pendingUrl, currentUrl and
 * isOfflinePage. Fullscreen video swaps the WebView for a black container on the decor view, and
 * fixed bar colours are reapplied only when no video is fullscreen. Back first leaves fullscreen,
 * then either closes the screen or walks back through the WebView history.
 */
package ir.zenvatro.sampadius

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat

import org.json.JSONObject

class UpcomingEventActivity : BaseActivity() {

    private lateinit var webView: WebView
    /**
     * Main-thread handler used only for the delayed redirect off the loading page. The posted
     * block checks isDestroyed itself before touching the WebView.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    // صفحهٔ شروع رویدادها
    private val startUrl = "https://app.portal.example/events.php"

    // منطق لودینگ داخلی
    private val LOADING_URL = "file:///android_asset/loading.html"
    /**
     * The redirect is posted this many milliseconds after the loading asset finishes, so that page
     * stays visible for at least 800 ms plus its own load time.
     */
    private val LOADING_MIN_MS = 800L

    /**
     * Set by showLoadingThenReplaceWith and cleared when pendingUrl starts loading, or by an error
     * or offline reset. While it is true, shouldOverrideUrlLoading lets navigations through
     * unchanged, so the JavaScript redirect to pendingUrl does not start another loading cycle.
     */
    private var isLoadingPage = false
    private var pendingUrl: String? = null

    /**
     * Updated both when a page starts and when it finishes. It drives the duplicate-URL and
     * fragment checks, and it tells the back handler which page is showing.
     */
    private var currentUrl: String? = null
    private var isOfflinePage = false

    // رنگ‌ها
    private val fixedThemeColor = "#F7FAFF"
    private val fixedNavColor   = "#F7FAFF"

    // فول‌اسکرین ویدیو
    private var customView: View? = null
    /**
     * Held until onHideCustomView, which must call onCustomViewHidden so the WebView can take its
     * video back.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var fullscreenContainer: FrameLayout? = null
    /**
     * Bars visibility flags saved before entering immersive mode and restored when the video
     * leaves fullscreen.
     */
    private var originalSystemUiVisibility: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // رفع فلش سیاه قبل از inflate سبک
        window.setBackgroundDrawableResource(android.R.color.white)
        setContentView(R.layout.activity_upcoming_event)
        findViewById<View>(android.R.id.content)?.setBackgroundColor(Color.parseColor(fixedThemeColor))

        // محتوا داخل اینست‌های سیستمی
        WindowCompat.setDecorFitsSystemWindows(window, true)
        applyFixedColors()

        // ==== WebView init ====
        webView = findViewById(R.id.webView)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        // کوکی‌ها
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true

            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            javaScriptCanOpenWindowsAutomatically = false

            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }

        // ===== Fullscreen (ویدیو) + رنگ‌ها =====
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // A second fullscreen request while one is showing is refused immediately by
                // reporting it hidden.
                if (customView != null) { callback?.onCustomViewHidden(); return }
                customView = view
                customViewCallback = callback

                webView.visibility = View.GONE

                // The black container is created and attached to the decor view only once. Later
                // videos just make it visible again.
                if (fullscreenContainer == null) {
                    fullscreenContainer = FrameLayout(this@UpcomingEventActivity).apply {
                        setBackgroundColor(Color.BLACK)
                    }
                    (window.decorView as ViewGroup).addView(
                        fullscreenContainer,
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    )
                }
                fullscreenContainer?.visibility = View.VISIBLE
                fullscreenContainer?.addView(view)

                originalSystemUiVisibility = window.decorView.systemUiVisibility
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                        )
            }

            override fun onHideCustomView() {
                // The early return lets both the WebView and the back handler call this without
                // harm when nothing is fullscreen.
                if (customView == null) return
                window.decorView.systemUiVisibility = originalSystemUiVisibility
                fullscreenContainer?.removeView(customView)
                fullscreenContainer?.visibility = View.GONE
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null

                webView.visibility = View.VISIBLE
                applyFixedColors()
            }
        }

        // ⬇️ دانلود
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimetype)
                    // Copies the WebView's cookies for this URL into the request, so the separate
                    // download service sends the same session.
                    addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                    addRequestHeader("User-Agent", userAgent)
                    setDescription("در حال دانلود فایل...")
                    // The content-disposition argument is not used. For example, a URL ending in
                    // /files/a.pdf gives a.pdf, any URL containing "?" gives downloaded_file, and
                    // a URL with no last path segment gives file.
                    val fileName = if (url.contains("?")) "downloaded_file"
                    else Uri.parse(url).lastPathSegment ?: "file"
                    setTitle(fileName)
                    allowScanningByMediaScanner()
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                Toast.makeText(applicationContext, "دانلود شروع شد...", Toast.LENGTH_LONG).show()
            } catch (_: Exception) {
                Toast.makeText(applicationContext, "خطا در دانلود فایل", Toast.LENGTH_SHORT).show()
            }
        }

        // ==== Clients ====
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false for a missing URL or scheme leaves the load to the WebView
                // itself.
                val url = request?.url ?: return false
                val scheme = url.scheme?.lowercase() ?: return false
                val urlStr = url.toString().lowercase()

                // ⛔ Aparat
                if (urlStr.contains("aparat.com") || urlStr.contains("aparat.ir")) {
                    Toast.makeText(this@UpcomingEventActivity, "نمایش لینک‌های آپارات مجاز نیست.", Toast.LENGTH_SHORT).show()
                    return true
                }

                return when (scheme) {
                    "http", "https" -> {
                        val newUrl = url.toString()
                        // جلوگیری از لوپ لودینگ
                        if (isLoadingPage || isOfflinePage || newUrl == currentUrl || isSamePageWithFragment(newUrl)) {
                            false
                        } else {
                            showLoadingThenReplaceWith(newUrl)
                            true
                        }
                    }
                    else -> { safeOpen(url); true }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Only an exact string match with pendingUrl ends the loading phase.
                if (isLoadingPage && url == pendingUrl) {
                    isLoadingPage = false
                    pendingUrl = null
                }
                currentUrl = url
                // Starting the error asset keeps the offline flag, while any other page clears it.
                if (url != "file:///android_asset/error.html") isOfflinePage = false
                applyFixedColors()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                currentUrl = url ?: webView.url
                // On the offline page no redirect is scheduled and the colours are left as
                // showOfflinePage set them.
                if (isOfflinePage) return
                if (isLoadingPage && currentUrl == LOADING_URL && !pendingUrl.isNullOrBlank()) {
                    // JSONObject.quote turns the URL into an escaped JavaScript string literal.
                    // location.replace keeps the loading asset out of the back history.
                    val js = "window.location.replace(${JSONObject.quote(pendingUrl)})"
                    uiHandler.postDelayed({
                        // Re-checked after the delay, so the redirect is dropped if another page
                        // replaced the loading asset or the activity was destroyed meanwhile.
                        if (currentUrl == LOADING_URL && !isDestroyed) webView.evaluateJavascript(js, null)
                    }, LOADING_MIN_MS)
                    return
                }
                applyFixedColors()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // فقط خطاهای main-frame
                if (request == null || request.isForMainFrame) {
                    handleLoadError()
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // Any HTTP error status on the main document also switches to the offline page.
                if (request == null || request.isForMainFrame) {
                    handleLoadError()
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // مدیریت SSL = سقوط سریع
                handler?.cancel()
                handleLoadError()
            }
        }

        // بارگذاری اولیه
        loadMainOrError()

        // Back داخل WebView یا خروج از اکتیویتی
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPressed()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Skipped during fullscreen video so the immersive flags stay in place.
        if (customView == null) applyFixedColors()
    }

    // ---- رفتار Back داخل فعالیت ----
    private fun handleBackPressed() {
        // اگر ویدیو فول‌اسکرین است، اول از فول‌اسکرین بیرون بیا
        if (customView != null) {
            // Calling the chrome client's own hide method runs the same teardown as a
            // WebView-initiated exit.
            webView.webChromeClient?.onHideCustomView()
            return
        }

        // Falls back to the WebView's URL and then to an empty string, which isEventsRoot rejects.
        val urlNow = (currentUrl ?: webView.url ?: "").trim()

        // فقط داخل events.php، یا روی صفحه‌ی آفلاین که برگشتن فقط صفحه‌ی خراب را دوباره باز می‌کند
        if (isEventsRoot(urlNow) || isOfflinePage) {
            finishWithFade()
            return
        }

        // در غیر این صورت تا جایی که می‌رود عقب برو
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finishWithFade()
        }
    }

    /**
     * The host must contain the portal domain, the path must end in events.php and there must be
     * no query. A path of /events.php passes, /events.php?id=3 fails, and an empty string fails on
     * the host.
     */
    private fun isEventsRoot(url: String): Boolean {
        return try {
            val u = Uri.parse(url)
            val path = u.path ?: ""
            val host = u.host ?: ""
            host.contains("portal.example") &&
                    (path.endsWith("events.php")) &&
                    (u.query.isNullOrEmpty())
        } catch (_: Exception) {
            false
        }
    }

    private fun finishWithFade() {
        finish()
        // The fade animation is set after finish so it applies to this activity's exit.
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // --- Helpers ---

    private fun handleLoadError() {
        // Clearing pendingUrl means a later loading-asset finish cannot redirect. The error page
        // then replaces the loading asset, so the delayed block's URL check fails.
        isLoadingPage = false
        pendingUrl = null
        showOfflinePage()
    }

    private fun showLoadingThenReplaceWith(targetUrl: String) {
        isLoadingPage = true
        pendingUrl = targetUrl
        applyFixedColors()
        // The switch to targetUrl continues in onPageFinished once this asset has loaded.
        webView.loadUrl(LOADING_URL) // loading.html داخل assets
    }

    private fun isSamePageWithFragment(url: String): Boolean {
        val cur = currentUrl ?: return false
        // Compares only the parts before "#". With no current page, a link never counts as the
        // same page.
        return cur.substringBefore('#') == url.substringBefore('#')
    }

    private fun safeOpen(uri: Uri) {
        // If starting the activity throws, for example because no app handles the link, the link
        // is silently ignored.
        try { startActivity(linkIntent(uri)) } catch (_: Exception) {}
    }

    private fun loadMainOrError() {
        applyFixedColors()
        // Connectivity is checked only here. Later losses surface through the error callbacks
        // instead.
        if (isOnline()) {
            isOfflinePage = false
            isLoadingPage = false
            pendingUrl = null
            webView.loadUrl(startUrl)
        } else {
            showOfflinePage()
        }
    }

    private fun showOfflinePage() {
        isOfflinePage = true
        isLoadingPage = false
        pendingUrl = null
        // The offline flag is set before this load, so onPageStarted and onPageFinished treat the
        // error asset as offline.
        webView.loadUrl("file:///android_asset/error.html")
        applyFixedColors()
    }

    private fun applyFixedColors() {
        // وقتی فول‌اسکرین است، دست به نوارها نزن
        if (customView != null) return

        val statusColor = Color.parseColor(fixedThemeColor)
        val navColor    = Color.parseColor(fixedNavColor)

        // رنگ بار سیستمی
        window.statusBarColor = statusColor
        window.navigationBarColor = navColor

        // آیکون‌های تیره روی نوارهای روشن
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later both light-appearance bits are passed as mask and value, which
            // turns both on and gives dark icons.
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        } else {
            // Older releases add the light-bar bits to the existing flags, so other bits such as
            // the immersive ones are kept.
            var flags = window.decorView.systemUiVisibility
            // LIGHT_STATUS_BAR (API 23+)
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // LIGHT_NAVIGATION_BAR (API 26+)
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            window.decorView.systemUiVisibility = flags
        }
    }

    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val nw = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(nw) ?: return false
        // The device counts as online only when there is an active network whose capabilities
        // include Wi-Fi, cellular or Ethernet.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is blanked, its history cleared and then destroyed. Any throwable is
        // swallowed, including the one from a webView that was never initialised.
        try {
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.removeAllViews()
            webView.destroy()
        } catch (_: Throwable) { /* ignore */ }
    }
}
