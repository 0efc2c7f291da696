/*
 * Hosts one WebView that loads a start page, or an http/https URL passed in the intent, and
 * connects it to the platform. A main-frame link to a new URL is first sent to a local loading
 * page. After a minimum delay, script on that page replaces it with the real target. The fields
 * currentUrl, isLoadingPage, pendingUrl and isOfflinePage hold the state that the WebView
 * callbacks, back handling and error paths read and reset. JS dialogs become native dialogs, and
 * file inputs and camera or microphone requests go through runtime permissions. Images are cached
 * on disk, and page meta colors reach the system bars through a JavaScript bridge.
 */
package ir.zenvatro.sampadius

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import org.json.JSONObject

/**
 * Most members run on the main thread. The exceptions are shouldInterceptRequest, which the
 * WebView calls off the UI thread, and MetaBridge.onColors, which runs on the JavaScript bridge
 * thread and posts its work back to the UI thread.
 */
class DailyQuestionActivity : BaseActivity() {

    /**
     * Assigned in initViews. Any use before onCreate reaches initViews throws because the property
     * is still uninitialized.
     */
    private lateinit var webView: WebView
    /**
     * Overlay made visible just before each webView.goBack(). It is hidden 300 ms after the next
     * onPageFinished.
     */
    private lateinit var backLoadingLayout: LinearLayout

    /**
     * Callback from the page's file input. It is held until onActivityResult or the chooser
     * failure path hands it a value, and then it is cleared. A newer chooser request first answers
     * the older callback with null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the temporary file the camera app writes into. It becomes the chooser result
     * when a successful result intent carries no data URI.
     */
    private var cameraPhotoUri: Uri? = null

    /**
     * Last URL seen by onPageStarted or onPageFinished. It is used to skip rerouting the same
     * page, for fragment comparison and for back handling. It also drives the per-page screenshot,
     * copy and long-press rules.
     */
    private var currentUrl: String? = null
    /**
     * Set when a navigation is diverted to the loading page. It is cleared when onPageStarted sees
     * any other URL, or by the error, back and reload paths. While it is true, further main-frame
     * links load directly and bridge color updates are ignored.
     */
    private var isLoadingPage = false
    private lateinit var tfFarhang: Typeface

    /**
     * True only while error.html is the current page. It stops script injection and color changes
     * on that page.
     */
    private var isOfflinePage = false
    /**
     * Target the loading page will replace itself with. It is always cleared together with
     * isLoadingPage.
     */
    private var pendingUrl: String? = null

    private lateinit var tfFarhangBold: Typeface

/**
 * Main-looper handler used for the delayed overlay, script and color steps after page events.
 */
private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Default first page. onCreate replaces it only with an http or https TARGET_URL extra.
     */
    private var startUrl = "https://app.example/login_register.php"

    /**
     * Compared by exact string equality in the client callbacks and in back handling.
     */
    private val LOADING_URL = "file:///android_asset/loading.html"
    private val FILE_CHOOSER_RESULT_CODE = 1
    /**
     * The same code serves both the web permission request and the permissions requested before
     * the file chooser. A single result callback therefore settles whichever of them is pending.
     */
    private val REQUEST_PERMISSIONS_CODE = 2001
    /**
     * The loading page stays visible at least this long after it finishes before the script swaps
     * in pendingUrl.
     */
    private val LOADING_MIN_MS = 800L

    /**
     * WebView permission request waiting on the runtime permission dialog.
     * onRequestPermissionsResult grants or denies it and then drops it.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * Set when the file chooser had to wait for permissions. The chooser is launched after the
     * permission result whether or not the permissions were granted.
     */
    private var pendingChooserAfterPerm = false

    /**
     * Fallback colors for the status and navigation bars whenever a page supplies no color or an
     * unparsable one.
     */
    private val fixedThemeColor = "#F7FAFF"
    private val fixedNavColor = "#F7FAFF"

    override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Hardware acceleration for the whole window. It matches the hardware layer set on the WebView
    // in setupWebView.
    window.setFlags(
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
    )
    window.setBackgroundDrawableResource(android.R.color.white)

    setContentView(R.layout.activity_daily_question)
    // The content root gets the theme color because the WebView background is made transparent.
    // Whatever shows through before the page paints therefore matches the bars.
    findViewById<View>(android.R.id.content)?.setBackgroundColor(Color.parseColor(fixedThemeColor))

    // If the font resource cannot be loaded, the default typeface is used instead. These typefaces
    // are used only by the native dialogs built below.
    tfFarhang = ResourcesCompat.getFont(this, R.font.farhang_regular) ?: Typeface.DEFAULT
    tfFarhangBold = ResourcesCompat.getFont(this, R.font.farhang_bold) ?: Typeface.DEFAULT_BOLD

    // The decor fits system windows, so content sits between the bars and the bars keep their own
    // color.
    WindowCompat.setDecorFitsSystemWindows(window, true)
    applySystemBarColors(
        safeParseColor(fixedThemeColor, "#FFFFFF"),
        safeParseColor(fixedNavColor, "#FFFFFF")
    )

    // Order is required here: setupWebView and the later loads use webView, which initViews
    // assigns.
    initViews()
    setupWebView()
    setupBackPress()

    if (intent.hasExtra("TARGET_URL")) {
        val targetUrl = intent.getStringExtra("TARGET_URL")
        if (!targetUrl.isNullOrBlank()) {
            val targetScheme = Uri.parse(targetUrl).scheme?.lowercase(Locale.ROOT)
            if (targetScheme == "http" || targetScheme == "https") {
                startUrl = targetUrl
            }
        }
    }

    // The screenshot flag is decided before the first load, so the first page is covered from the
    // start.
    updateSecurityState(startUrl)
    loadMainOrError()
}

/**
 * Clears FLAG_SECURE only for URLs that isScreenshotAllowedUrl matches. A null or blank URL keeps
 * screenshots blocked. It runs on every page start and finish and on resume, so the flag follows
 * navigation.
 */
private fun updateSecurityState(url: String?) {
    if (isScreenshotAllowedUrl(url)) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    } else {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }
}


    private fun initViews() {
        webView = findViewById(R.id.webView)
        backLoadingLayout = findViewById(R.id.backLoadingLayout)
    }

    /**
     * Configures the WebView and installs both clients. It must run once before the first loadUrl,
     * because the routing, interception and error handling all live in these clients.
     */
    private fun setupWebView() {
        // A transparent page background lets the themed content root show until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isScrollbarFadingEnabled = true

        // Cookies, including third-party ones, are accepted here. onPause and onStop flush them to
        // storage.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            // With LOAD_CACHE_ELSE_NETWORK, any cached copy is used even if it is stale, and the
            // network is used only on a cache miss.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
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
            // Pages loaded from file URLs cannot read other files or cross origins, yet the local
            // loading and error pages still load normally.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            offscreenPreRaster = true
        }
                        // Installs long-press and context-menu blocking. Both listeners check
                        // currentUrl when the event fires, not when they are installed.
                        disableCopyUiGestures()

        // The name "AndroidMeta" must match the object that the injectMetaObserver script calls.
        webView.addJavascriptInterface(MetaBridge(), "AndroidMeta")

        webView.webChromeClient = object : WebChromeClient() {
            // JS alerts/confirms/prompts -> custom styled dialogs
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                // Returning true tells the WebView the app handles the alert. The page script
                // stays blocked on the JsResult until the native dialog calls confirm.
                runOnUiThread {
                    // A null message is shown as a single space.
                    showDailyQAlert("پیام", message ?: " ") { result.confirm() }
                }
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                runOnUiThread {
                    // The dialog reports false for the cancel button, the back key or an outside
                    // tap, and each of these maps to result.cancel().
                    showDailyQConfirm("تأیید عملیات", message ?: "", "باشه", "بی‌خیال") { ok ->
                        if (ok) result.confirm() else result.cancel()
                    }
                }
                return true
            }

            override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
                runOnUiThread {
                    // A null input means the prompt was cancelled. Any other text, including an
                    // empty string, confirms the prompt with that text.
                    showDailyQPrompt("ورود اطلاعات", message ?: "", defaultValue ?: "", "تایید", "لغو") { input ->
                        if (input != null) result.confirm(input) else result.cancel()
                    }
                }
                return true
            }
            // Progress is ignored. The loading UI is driven by the page start and finish events
            // instead.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Answers any earlier callback with null before storing the new one, so an older
                // file input is not left waiting.
                this@DailyQuestionActivity.filePathCallback?.onReceiveValue(null)
                this@DailyQuestionActivity.filePathCallback = filePathCallback

                // If camera, microphone or (below API 33) storage permission is missing, all of
                // them are requested and the chooser waits for onRequestPermissionsResult.
                // Returning true in both branches claims the callback.
                if (!hasAllPermissions()) {
                    pendingChooserAfterPerm = true
                    requestAllPermissions()
                    return true
                }
                launchFileChooser()
                return true
            }

            // Maps requested web resources to runtime permissions. For example, resources
            // [AUDIO_CAPTURE, VIDEO_CAPTURE] with only CAMERA already held gives need =
            // [RECORD_AUDIO]. Any other resource is granted as requested when nothing
            // runtime-related is missing.
            override fun onPermissionRequest(request: PermissionRequest?) {
                // A null request or null resource list returns without a grant or a deny.
                if (request == null || request.resources == null) return
                val need = mutableListOf<String>()

                request.resources.forEach { res ->
                    if (res == PermissionRequest.RESOURCE_AUDIO_CAPTURE &&
                        ContextCompat.checkSelfPermission(this@DailyQuestionActivity, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                    ) need.add(Manifest.permission.RECORD_AUDIO)

                    if (res == PermissionRequest.RESOURCE_VIDEO_CAPTURE &&
                        ContextCompat.checkSelfPermission(this@DailyQuestionActivity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                    ) need.add(Manifest.permission.CAMERA)
                }

                // Every needed permission is already held, so all requested resources are granted
                // immediately.
                if (need.isEmpty()) request.grant(request.resources)
                else {
                    // Kept so onRequestPermissionsResult can grant or deny it after the system
                    // dialog closes.
                    pendingWebPermissionRequest = request
                    ActivityCompat.requestPermissions(
                        this@DailyQuestionActivity,
                        need.toTypedArray(),
                        REQUEST_PERMISSIONS_CODE
                    )
                }
            }

        }

        webView.webViewClient = object : WebViewClient() {

            // Returning true means the app takes over the navigation, and false lets the WebView
            // load the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request == null) return false
                val uri = request.url ?: return false
                val scheme = uri.scheme?.lowercase() ?: return false
                val isMain = request.isForMainFrame
                val newUrl = uri.toString()

                // Subframe navigations always take the default behavior.
                if (!isMain) return super.shouldOverrideUrlLoading(view, request)

                // Non-web schemes go to safeOpen, and the WebView never loads them.
                if (scheme != "http" && scheme != "https") {
                    safeOpen(uri)
                    return true
                }

                // A new main-frame URL is sent through the loading page unless a loading cycle is
                // already running, the URL equals currentUrl, only the fragment differs, or it is
                // the loading page itself. The loading page's own location.replace arrives while
                // isLoadingPage is still true, so it returns false and loads normally.
                if (!isLoadingPage &&
                    newUrl != currentUrl &&
                    !isSamePageWithFragment(newUrl) &&
                    newUrl != LOADING_URL
                ) {
                    showLoadingThenReplaceWith(newUrl)
                    return true
                }
                return false
            }
            // Called on a WebView worker thread, so the blocking network and disk work here does
            // not stall the UI. It serves matching fonts from assets and images from a disk cache.
            // Everything else goes to the default handling.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): android.webkit.WebResourceResponse? {
    // With a null request this produces the text "null", which matches nothing and falls through
    // to super.
    val url = request?.url.toString()
    val lowerUrl = url.lowercase(Locale.ROOT)
    // Any URL containing the substring "farhang", case-insensitive, is answered from assets. For
    // example, ".../Farhang-Bold.woff2" gets the Black file and ".../farhang-regular.woff" gets
    // the Medium file, regardless of the format actually requested.
    if (lowerUrl.contains("farhang")) {
        try {
            val fontAssetPath = when {
                lowerUrl.contains("bold") || lowerUrl.contains("black") || 
                lowerUrl.contains("700") || lowerUrl.contains("900") || 
                lowerUrl.contains("extra") -> {
                    "fonts/Farhang2FaNum-Black.woff2"
                }
                else -> {
                    "fonts/Farhang2FaNum-Medium.woff2"
                }
            }
            // If the asset is missing, the IOException is swallowed and the request continues to
            // the image check and then the default handling.
            val inputStream = assets.open(fontAssetPath)
            return android.webkit.WebResourceResponse("font/woff2", "UTF-8", inputStream)
        } catch (e: IOException) {
        }
    }
    // The extension test is a substring match anywhere in the URL, so a query like "?f=a.png" also
    // counts as an image.
    if (lowerUrl.contains(".jpg") || lowerUrl.contains(".jpeg") || 
        lowerUrl.contains(".png") || lowerUrl.contains(".webp")) {
        try {
            // The cache file name is the MD5 hex of the full URL, so URLs that differ only in
            // their query get separate entries.
            val cacheFile = java.io.File(cacheDir, md5(url))
            if (cacheFile.exists()) {
                val extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(url)
                val mimeType = android.webkit.MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension) ?: "image/*"
                return android.webkit.WebResourceResponse(
                    mimeType, "UTF-8", FileInputStream(cacheFile)
                )
            } else {
                // On a miss, the image is fetched with 10-second connect and read timeouts. Only
                // status 200 is cached and served. Any other status disconnects and falls through
                // to super.
                val connection = URL(url).openConnection() as java.net.HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.connect()
                if (connection.responseCode == 200) {
                    val stream = connection.inputStream
                    // saveStreamToFile closes the stream. If saving failed, cacheFile does not
                    // exist, the FileInputStream below throws, and the catch returns null.
                    saveStreamToFile(stream, cacheFile)
                    val extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(url)
                    val mimeType = android.webkit.MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension) ?: "image/*"
                    return android.webkit.WebResourceResponse(
                        mimeType, "UTF-8", FileInputStream(cacheFile)
                    )
                }
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Returning null lets the WebView load the resource itself.
            return null
        }
    }
    return super.shouldInterceptRequest(view, request)
}
			
			
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Reaching any page other than the loading page ends the loading cycle. The
                // loading page itself keeps pendingUrl for onPageFinished.
                if (url != LOADING_URL) {
                    isLoadingPage = false
                    pendingUrl = null
                }
                currentUrl = url
                // isOfflinePage survives only while error.html is the page being started.
                if (url != "file:///android_asset/error.html") isOfflinePage = false
                updateSecurityState(url)
                applyFixedColors()              
            // Copy blocking is injected at both start and finish. The script's own flag keeps it
            // to one install per document.
            if (!isLoginRegisterUrl(url)) injectNoCopyJS()
                // On login and register pages, the color observer is injected after 300 ms, but
                // only if the page is neither the offline page nor in a loading cycle at that
                // time.
                if (isLoginRegisterUrl(url)) {
                    uiHandler.postDelayed({
                        if (!isOfflinePage && !isLoadingPage) injectMetaObserver()
                    }, 300L)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // The back overlay is hidden 300 ms after any page finishes, including the loading
                // and error pages.
                uiHandler.postDelayed({ backLoadingLayout.visibility = View.GONE }, 300)
                // Falls back to webView.url when the callback passes no URL.
                currentUrl = url ?: webView.url

                // The error page gets no scripts and no color reading.
                if (isOfflinePage) return
                        updateSecurityState(currentUrl)

                if (!isLoginRegisterUrl(currentUrl)) injectNoCopyJS()
                               // On the loading page with a target, the target is swapped in after
                               // LOADING_MIN_MS. location.replace swaps out the loading page's
                               // history entry, and JSONObject.quote turns the URL into a valid JS
                               // string literal. The delayed check skips the swap if the user left
                               // the loading page or the activity is destroyed.
                               if (currentUrl == LOADING_URL && !pendingUrl.isNullOrBlank()) {
                    val js = "window.location.replace(${JSONObject.quote(pendingUrl)})"
                    uiHandler.postDelayed({ if (currentUrl == LOADING_URL && !isDestroyed) webView.evaluateJavascript(js, null) }, LOADING_MIN_MS)
                    return
                }
                // On ordinary pages the observer is installed and the colors are read again after
                // 500 ms. This picks up meta tags that scripts set after load.
                injectMetaObserver()
                uiHandler.postDelayed({
                    if (!isOfflinePage && !isLoadingPage) {
                        webView.evaluateJavascript("if(typeof readAndSendColors === 'function') readAndSendColors();", null)
                    }
                }, 500)
            }

            // Only main-frame failures, or failures with no request, switch to the error page.
            // Failed subresources are ignored.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request == null || request.isForMainFrame) handleLoadError()
            }

            // Any HTTP error status on the main document, such as 404 or 500, shows the error
            // page.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, error: WebResourceResponse?) {
                if (request == null || request.isForMainFrame) handleLoadError()
            }

            // Every SSL error cancels that load and shows the error page. This applies even when
            // the error comes from a subresource.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
                handleLoadError()
            }
        }
    }

	/**
	 * Returns the fallback for null, blank or unparsable input. For example, "#12" makes
	 * parseColor throw, so the fallback is used. The fallback itself must always be a valid color.
	 */
	private fun safeParseColor(colorString: String?, fallback: String): Int {
        if (colorString.isNullOrBlank()) return Color.parseColor(fallback)
        return try {
            Color.parseColor(colorString)
        } catch (e: Exception) {
            Color.parseColor(fallback)
        }
    }

    /**
     * Clears any loading cycle before showing the offline page, so the deferred location.replace
     * never fires.
     */
    private fun handleLoadError() {
        isLoadingPage = false
        pendingUrl = null
        showOfflinePage()
    }

    /**
     * Records the target before loading the asset, because onPageFinished for LOADING_URL reads
     * pendingUrl.
     */
    private fun showLoadingThenReplaceWith(targetUrl: String) {
        isLoadingPage = true
        pendingUrl = targetUrl
        applyFixedColors()
        webView.loadUrl(LOADING_URL)
    }

    private fun isSamePageWithFragment(url: String): Boolean {
        val cur = currentUrl ?: return false
        return cur.substringBefore('#') == url.substringBefore('#')
    }

    /**
     * The callback is always enabled, so the system back key never finishes the activity on its
     * own. handleBackPressed decides everything.
     */
    private fun setupBackPress() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBackPressed()
        })
    }

    /**
     * Checks run in priority order: a daily-question page goes home, a running loading cycle is
     * cancelled, the loading page is skipped, and otherwise the WebView goes back or the activity
     * closes.
     */
    private fun handleBackPressed() {
        val urlNow = currentUrl ?: webView.url ?: ""
        // Any URL containing "dailyquestion" or "daily_question" leaves for HomeActivity, whatever
        // history exists.
        if (isDailyQuestionPage(urlNow)) {
            navigateToHomeActivity()
            return
        }

        // Drops the pending target and steps back. With no history it reloads startUrl, or the
        // error page when offline.
        if (isLoadingPage) {
            isLoadingPage = false
            pendingUrl = null
            if (webView.canGoBack()) {
                backLoadingLayout.visibility = View.VISIBLE
                webView.goBack()
            } else {
                loadMainOrError()
            }
            return
        }

        // The loading page reached without an active cycle, for example by going back onto it, is
        // skipped over the same way.
        if (urlNow == LOADING_URL) {
            if (webView.canGoBack()) {
                backLoadingLayout.visibility = View.VISIBLE
                webView.goBack()
            } else {
                loadMainOrError()
            }
            return
        }

        if (webView.canGoBack()) {
            backLoadingLayout.visibility = View.VISIBLE
            webView.goBack()
        } else {
            // With no history left, the activity closes with a fade.
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP removes the activities above an existing HomeActivity and
     * delivers the intent to that instance instead of stacking a new one.
     */
    private fun navigateToHomeActivity() {
        val intent = Intent(this, HomeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    /**
     * Case-insensitive substring test. A blank URL is never treated as a daily-question page.
     */
    private fun isDailyQuestionPage(url: String): Boolean {
        if (url.isBlank()) return false
        val u = url.lowercase()
        return u.contains("dailyquestion") || u.contains("daily_question")
    }

    /**
     * CAMERA and RECORD_AUDIO are always checked. READ_EXTERNAL_STORAGE is checked only below API
     * 33.
     */
    private fun hasAllPermissions(): Boolean {
        val perms = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        return perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Requests the same set as hasAllPermissions. On API 28 and lower it also adds
     * WRITE_EXTERNAL_STORAGE.
     */
    private fun requestAllPermissions() {
        val perms = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        ActivityCompat.requestPermissions(this, perms.toTypedArray(), REQUEST_PERMISSIONS_CODE)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile adds a random part after this prefix, so two photos taken in the same
        // second still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        // Uses the app's external pictures directory, or internal filesDir when external storage
        // is unavailable.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Builds a chooser around a GET_CONTENT picker for any openable type. A camera capture is
     * added as an extra option only when a camera app exists, CAMERA is granted and the temp file
     * could be created.
     */
    private fun launchFileChooser() {
        try {
            val intentList = ArrayList<Intent>()

            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent.resolveActivity(packageManager) != null &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                val photoFile: File? = try {
                    createImageFile()
                } catch (_: IOException) {
                    null
                }
                if (photoFile != null) {
                    // The authority is the package name plus ".fileprovider". If no provider
                    // matches it, getUriForFile throws, and the outer catch falls back to the
                    // plain picker.
                    cameraPhotoUri = FileProvider.getUriForFile(
                        this,
                        packageName + ".fileprovider",
                        photoFile
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
                    // These grants let the camera app write the photo into the URI.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intentList.add(takePictureIntent)
                }
            }

            val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }

            val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                putExtra(Intent.EXTRA_TITLE, "انتخاب فایل یا عکس")
                if (intentList.isNotEmpty()) {
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
                }
            }
            // The result returns through onActivityResult under FILE_CHOOSER_RESULT_CODE.
            startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE)
        } catch (_: Exception) {
            // The fallback is a plain picker without the camera option.
            try {
                val fallback = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                startActivityForResult(fallback, FILE_CHOOSER_RESULT_CODE)
            } catch (_: Exception) {
                // Answers with null so the page's file input is not left waiting, then resets the
                // chooser state.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
                cameraPhotoUri = null
                Toast.makeText(this, "باز کردن انتخاب‌گر فایل ممکن نشد.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @Deprecated("Deprecated in AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != FILE_CHOOSER_RESULT_CODE) return

        // With RESULT_OK, the returned data URI is used first, then the camera file URI. Any other
        // result gives null.
        val results: Array<Uri>? = if (resultCode == RESULT_OK) {
            if (data != null && data.data != null) arrayOf(data.data!!)
            else cameraPhotoUri?.let { arrayOf(it) }
        } else null

        // A null result is passed on as an empty array, and both fields are cleared so the next
        // chooser starts fresh.
        filePathCallback?.onReceiveValue(results ?: emptyArray())
        filePathCallback = null
        cameraPhotoUri = null
    }

    /**
     * Handles permissions for both web requests and the file chooser. An empty grantResults, as
     * when the dialog is interrupted, counts as denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_PERMISSIONS_CODE) return
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            // On success, the stored web request gets all its requested resources and the deferred
            // chooser launches.
            pendingWebPermissionRequest?.let { it.grant(it.resources); pendingWebPermissionRequest = null }
            if (pendingChooserAfterPerm) {
                launchFileChooser()
                pendingChooserAfterPerm = false
            }
        } else {
            // On denial, the web request is denied. The chooser still opens, and launchFileChooser
            // omits the camera when CAMERA is not held.
            pendingWebPermissionRequest?.deny()
            pendingWebPermissionRequest = null
            if (pendingChooserAfterPerm) launchFileChooser()
            pendingChooserAfterPerm = false
            Toast.makeText(this, "برای استفاده از این قابلیت باید دسترسی را تایید کنید", Toast.LENGTH_SHORT).show()
        }
    }

    private fun isScreenshotAllowedUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    val u = url.lowercase()
    return u.contains("login_register") ||
        u.contains("login") ||
        u.contains("register") ||
        u.contains("messages") ||
        u.contains("scoreboard") ||
        u.contains("accountdaily") ||
        u.contains("userdaily") ||
        u.contains("myfriends") ||
        u.contains("problem") ||
        u.contains("add_scoredaily")
}

    /**
     * Login and register pages keep text selection, long press and the context menu, and get the
     * color observer at page start.
     */
    private fun isLoginRegisterUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val u = url.lowercase()
        return u.contains("login_register") || u.contains("login") || u.contains("register")
    }

    /**
     * Resets both bars to the fixed colors, for example before the loading and error pages.
     */
    private fun applyFixedColors() = applySystemBarColors(fixedThemeColor, fixedNavColor)

	/**
	 * Redefines readAndSendColors on every call, so the current document always has it. The
	 * MutationObserver is installed once per document, guarded by a window flag. It watches for
	 * added meta nodes or content changes on theme-color or nav-color and reports 10 ms later. The
	 * nav color falls back to the theme color before the values are sent to AndroidMeta.onColors.
	 */
	private fun injectMetaObserver() {
    val js = """
        (function(){
            try {
                window.readAndSendColors = function(){
                    try{
                        var themeMeta = document.querySelector('meta[name="theme-color"]');
                        var navMeta = document.querySelector('meta[name="nav-color"]');
                        
                        var themeColor = themeMeta ? (themeMeta.content || '').trim() : ''; 
                        var navColor = navMeta ? (navMeta.content || '').trim() : ''; 
                        
                        if(!navColor && themeColor) navColor = themeColor;
                        
                        if(window.AndroidMeta && AndroidMeta.onColors){ 
                            AndroidMeta.onColors(themeColor, navColor); 
                        }
                    }catch(e){}
                };

                if (window.__metaColorObserverInstalled) {
                    window.readAndSendColors();
                    return;
                }
                window.__metaColorObserverInstalled = true;
                
                window.readAndSendColors(); 

                var observer = new MutationObserver(function(muts){
                    var need = false;
                    for(var i=0; i<muts.length; i++){
                        var m = muts[i];
                        if(m.type === 'childList'){
                            for(var j=0; j<m.addedNodes.length; j++){
                                var n = m.addedNodes[j];
                                if(n.nodeType === 1 && (n.nodeName === 'META' || (n.querySelector && n.querySelector('meta[name="theme-color"], meta[name="nav-color"]')))){ need = true; break; }
                            }
                            if(need) break;
                        }
                        if(m.type === 'attributes'){
                            var t = m.target;
                            if(t.nodeName === 'META' && (t.getAttribute('name') === 'theme-color' || t.getAttribute('name') === 'nav-color') && m.attributeName === 'content'){ need = true; break; }
                        }
                    }
                    if(need) setTimeout(window.readAndSendColors, 10);
                });
                
                observer.observe(document.documentElement, {childList:true, subtree:true, attributes:true, attributeFilter:['content']});
                if(document.head) observer.observe(document.head, {childList:true, subtree:true, attributes:true, attributeFilter:['content']});
            }catch(e){}
        })();
    """.trimIndent()
    webView.evaluateJavascript(js, null)
}
    /**
     * An invalid hex string falls back to the fixed colors through safeParseColor.
     */
    private fun applySystemBarColors(themeHex: String, navHex: String) {
        val statusColor = safeParseColor(themeHex, fixedThemeColor)
        val navColor = safeParseColor(navHex, fixedNavColor)
        applySystemBarColors(statusColor, navColor)
    }

    /**
     * Sets both bar colors, then picks dark icons for light backgrounds and light icons for dark
     * ones, each bar separately.
     */
    private fun applySystemBarColors(statusColor: Int, navColor: Int) {
        @Suppress("DEPRECATION")
        run {
            window.statusBarColor = statusColor
            window.navigationBarColor = navColor
        }

        val statusIsLightBg = isColorLight(statusColor)
        val navIsLightBg = isColorLight(navColor)

        // On API 30 and up, the mask covers both light-appearance bits, so a false flag actively
        // clears the previous setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { ic ->
                var appearance = 0
                if (statusIsLightBg) appearance = appearance or WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                if (navIsLightBg) {
                    appearance = appearance or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                }
                ic.setSystemBarsAppearance(
                    appearance,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
            }
        } else {
            // Before API 30, each bit is set or cleared on the existing visibility flags, so the
            // other flags are preserved.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility.let { f ->
                val f1 = if (statusIsLightBg) f or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        else f and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                if (navIsLightBg) f1 or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        else f1 and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        }
    }

    /**
     * Standard sRGB-to-linear conversion. Values at or below 0.03928 are divided by 12.92. Above
     * that, the value is offset by 0.055, scaled by 1.055 and raised to the power 2.4.
     */
    private fun channelToLinear(c: Double): Double = if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    /**
     * Computes relative luminance. For #F7FAFF the linear channels are about 0.93, 0.956 and 1.0,
     * giving roughly 0.954, which is light. For #808080 it is about 0.216, which is dark and gets
     * light icons.
     */
    private fun isColorLight(color: Int): Boolean {
        val r = channelToLinear(Color.red(color) / 255.0)
        val g = channelToLinear(Color.green(color) / 255.0)
        val b = channelToLinear(Color.blue(color) / 255.0)
        return (0.2126 * r + 0.7152 * g + 0.0722 * b) > 0.5
    }

    /**
     * When online, the loading and offline state is reset and startUrl loads. Otherwise the error
     * page is shown. Both the start of the activity and back handling with no history use this.
     */
    private fun loadMainOrError() {
        applyFixedColors()
        if (isOnline()) {
            isOfflinePage = false
            isLoadingPage = false
            pendingUrl = null
            webView.loadUrl(startUrl)
        } else showOfflinePage()
    }

    private fun showOfflinePage() {
        // The flag is set before loadUrl so that the page callbacks for error.html already see it.
        isOfflinePage = true
        isLoadingPage = false
        pendingUrl = null
        webView.loadUrl("file:///android_asset/error.html")
        applyFixedColors()
    }

    /**
     * Looks only at the active network's transport type, so a connected network without internet
     * still counts as online. An active network with only other transports counts as offline.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nw = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(nw) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Any exception from building or starting the intent is swallowed, so a scheme that no app
     * handles simply does nothing.
     */
    private fun safeOpen(uri: Uri) {
        try {
            startActivity(linkIntent(uri))
        } catch (_: Exception) {
        }
    }

    

    override fun onResume() { 
        super.onResume() 
        // Recomputes the screenshot flag from currentUrl, or from startUrl before any page has
        // started.
        updateSecurityState(currentUrl ?: startUrl)
    }
    override fun onPause() {
        super.onPause()
        // Writes cookies to persistent storage so the session survives the process being killed.
        CookieManager.getInstance().flush()
    }

    override fun onStop() {
        super.onStop()
        CookieManager.getInstance().flush()
    }

    /**
     * Loads a blank page, clears history and destroys the WebView. Any error during teardown is
     * ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.removeAllViews()
            webView.destroy()
        } catch (_: Throwable) {
        }
    }

    /**
     * Builds a rounded, right-to-left dialog in code. onResult fires exactly once: dismiss() does
     * not trigger the cancel listener, so each button reports its own value, and back or an
     * outside tap reports false.
     */
    private fun showDailyQConfirm(
        title: String,
        message: String,
        positiveText: String = "باشه",
        negativeText: String = "بی‌خیال",
        onResult: (Boolean) -> Unit
    ) {
        val dialog = Dialog(this)
        dialog.setCancelable(true)
        dialog.setOnCancelListener { onResult(false) }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // In RTL layout the button row mirrors, so with END gravity the buttons sit on the
            // left and the first child appears rightmost.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(20), dp(18), dp(20), dp(12))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(Color.WHITE)
                setStroke(dp(1), Color.parseColor("#e6edff"))
            }
        }

        val tvTitle = TextView(this).apply {
            text = title
            typeface = tfFarhangBold
            setTextColor(Color.parseColor("#152a5a"))
            textSize = 18f
        }

        val tvMsg = TextView(this).apply {
            text = message
            typeface = tfFarhang
            setTextColor(Color.parseColor("#2b3a64"))
            textSize = 15.5f
            setPadding(0, dp(8), 0, dp(4))
        }

        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dp(10), 0, 0)
        }

        val btnCancel = Button(this).apply {
            text = negativeText
            typeface = tfFarhangBold
            textSize = 14.5f
            setTextColor(Color.parseColor("#1d3366"))
            stateListAnimator = null
            elevation = 0f
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(Color.parseColor("#f1f5ff"))
                setStroke(dp(1), Color.parseColor("#dbe6ff"))
            }
            setPadding(dp(14), dp(10), dp(14), dp(10))
            setOnClickListener {
                dialog.dismiss()
                onResult(false)
            }
        }

        // Fixed 8 dp gap between the two buttons.
        val space = View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(8), dp(1)) }

        val btnOk = Button(this).apply {
            text = positiveText
            typeface = tfFarhangBold
            textSize = 14.5f
            setTextColor(Color.WHITE)
            background = GradientDrawable(
                GradientDrawable.Orientation.BL_TR,
                intArrayOf(Color.parseColor("#2a6bff"), Color.parseColor("#1a52de"))
            ).apply {
                cornerRadius = dp(12).toFloat()
            }
            setPadding(dp(16), dp(10), dp(16), dp(10))
            setOnClickListener {
                dialog.dismiss()
                onResult(true)
            }
        }

        btnRow.addView(btnCancel)
        btnRow.addView(space)
        btnRow.addView(btnOk)

        root.addView(tvTitle)
        root.addView(tvMsg)
        root.addView(btnRow)

        // Full-width content with a transparent window background, so only the rounded drawable
        // shows.
        dialog.setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Same layout as the confirm dialog plus a text field. Cancel, back or an outside tap report
     * null, while OK reports the field text, which may be empty.
     */
    private fun showDailyQPrompt(
        title: String,
        message: String,
        defaultValue: String,
        positiveText: String,
        negativeText: String,
        onResult: (String?) -> Unit
    ) {
        val dialog = Dialog(this)
        dialog.setCancelable(true)
        dialog.setOnCancelListener { onResult(null) }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(20), dp(18), dp(20), dp(16))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(Color.WHITE)
                setStroke(dp(1), Color.parseColor("#e6edff"))
            }
        }

        val tvTitle = TextView(this).apply {
            text = title
            typeface = tfFarhangBold
            setTextColor(Color.parseColor("#152a5a"))
            textSize = 18f
        }

        val tvMsg = TextView(this).apply {
            text = message
            typeface = tfFarhang
            setTextColor(Color.parseColor("#2b3a64"))
            textSize = 14.5f
            setPadding(0, dp(8), 0, dp(12))
        }

        // Prefilled with the page's default value.
        val input = EditText(this).apply {
            setText(defaultValue)
            typeface = tfFarhang
            textSize = 16f
            setTextColor(Color.BLACK)
            setHintTextColor(Color.GRAY)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(10).toFloat()
                setColor(Color.parseColor("#F5F7FA"))
                setStroke(dp(1), Color.parseColor("#D1D9E6"))
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, dp(16)) }
            inputType = android.text.InputType.TYPE_CLASS_NUMBER // ست کردن روی اعداد‌پد گوشی
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }

        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }

        val btnCancel = Button(this).apply {
            text = negativeText
            typeface = tfFarhangBold
            textSize = 14.5f
            setTextColor(Color.parseColor("#1d3366"))
            stateListAnimator = null
            elevation = 0f
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(Color.parseColor("#f1f5ff"))
                setStroke(dp(1), Color.parseColor("#dbe6ff"))
            }
            setPadding(dp(14), dp(10), dp(14), dp(10))
            setOnClickListener {
                dialog.dismiss()
                onResult(null)
            }
        }

        val space = View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(8), dp(1)) }

        val btnOk = Button(this).apply {
            text = positiveText
            typeface = tfFarhangBold
            textSize = 14.5f
            setTextColor(Color.WHITE)
            background = GradientDrawable(
                GradientDrawable.Orientation.BL_TR,
                intArrayOf(Color.parseColor("#2a6bff"), Color.parseColor("#1a52de"))
            ).apply { cornerRadius = dp(12).toFloat() }
            setPadding(dp(16), dp(10), dp(16), dp(10))
            setOnClickListener {
                dialog.dismiss()
                onResult(input.text.toString())
            }
        }

        btnRow.addView(btnCancel)
        btnRow.addView(space)
        btnRow.addView(btnOk)

        root.addView(tvTitle)
        root.addView(tvMsg)
        root.addView(input)
        root.addView(btnRow)

        dialog.setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Opens the soft keyboard as soon as the dialog appears.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        dialog.show()
    }

    /**
     * Every way of closing the dialog calls onOk, so the page script waiting on the alert always
     * resumes.
     */
    private fun showDailyQAlert(title: String, message: String, onOk: () -> Unit) {
        val dialog = Dialog(this)
        dialog.setCancelable(true)
        dialog.setOnCancelListener { onOk() }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(20), dp(18), dp(20), dp(12))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(Color.WHITE)
                setStroke(dp(1), Color.parseColor("#e6edff"))
            }
        }

        val tvTitle = TextView(this).apply {
            text = title
            typeface = tfFarhangBold
            setTextColor(Color.parseColor("#152a5a"))
            textSize = 18f
        }

        val tvMsg = TextView(this).apply {
            text = message
            typeface = tfFarhang
            setTextColor(Color.parseColor("#2b3a64"))
            textSize = 15.5f
            setPadding(0, dp(8), 0, dp(12))
        }

        val btnOk = Button(this).apply {
            text = "باشه"
            typeface = tfFarhangBold
            textSize = 14.5f
            setTextColor(Color.WHITE)
            background = GradientDrawable(
                GradientDrawable.Orientation.BL_TR,
                intArrayOf(Color.parseColor("#2a6bff"), Color.parseColor("#1a52de"))
            ).apply { cornerRadius = dp(12).toFloat() }
            setPadding(dp(16), dp(10), dp(16), dp(10))
            setOnClickListener {
                dialog.dismiss()
                onOk()
            }
        }

        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            addView(btnOk)
        }

        root.addView(tvTitle)
        root.addView(tvMsg)
        root.addView(btnRow)

        dialog.setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

	
	/**
	 * Blocks the native text-selection and copy gestures on every page except login and register
	 * pages.
	 */
	private fun disableCopyUiGestures() {
    // جلوگیری از لانگ‌پرس انتخاب متن و منوی کپی/پیست سیستمی
    webView.setOnLongClickListener {
        // Returning true consumes the long press, which stops text selection. The page is judged
        // by currentUrl when the press happens.
        !isLoginRegisterUrl(currentUrl) // اگر صفحه ورود/ثبت‌نام بود، اجازه بده
    }

    // غیرفعال‌کردن هپتیک هنگام لانگ‌پرس
    webView.isHapticFeedbackEnabled = false

     // Any failure to unregister is ignored.
     try { unregisterForContextMenu(webView) } catch (_: Exception) {}

    // پاک کردن منوی سیستم (WebView ContextMenu) در صفحات غیر ورود/ثبت‌نام
    webView.setOnCreateContextMenuListener { menu, _, _ ->
        if (!isLoginRegisterUrl(currentUrl)) {
            // An empty menu is never shown.
            menu?.clear()
        }
    }
}

/**
 * Runs once per document, guarded by a window flag, and never on the offline page. The injected
 * style turns off selection everywhere except inputs, textareas and contenteditable elements.
 * Capture-phase listeners cancel copy, cut, context menu, selection start and drag start unless
 * the target is inside an editable element.
 */
private fun injectNoCopyJS() {
    if (isOfflinePage) return
    val js = """
      (function(){
        try{
          if (window.__noCopyInstalled) return;
          window.__noCopyInstalled = true;

          var css = 'html,body,body *:not(input):not(textarea):not([contenteditable="true"])' +
                    '{-webkit-user-select:none;user-select:none;-webkit-touch-callout:none}';
          var style = document.createElement('style');
          style.type = 'text/css';
          style.appendChild(document.createTextNode(css));
          (document.head||document.documentElement).appendChild(style);

          function isEditable(target){
            if (!target) return false;
            if (target.closest) {
              return !!target.closest('input, textarea, [contenteditable="true"]');
            }
            return false;
          }

          function block(e){
            if (isEditable(e.target)) return;
            e.preventDefault();
            e.stopPropagation();
            return false;
          }

          ['copy','cut','contextmenu','selectstart','dragstart'].forEach(function(evt){
            document.addEventListener(evt, block, {capture:true});
          });
        }catch(e){}
      })();
    """.trimIndent()
    webView.evaluateJavascript(js, null)
}

    /**
     * Converts dp to pixels, truncating toward zero. For example, at density 2.75, dp(16) is 44
     * and dp(1) is 2.
     */
    private fun dp(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Produces 32 lowercase hex characters, each byte padded to two digits, so 0x0A becomes "0a".
     * If MD5 is unavailable, it falls back to the decimal hashCode, which may start with "-".
     */
    private fun md5(s: String): String {
    return try {
        val digest: java.security.MessageDigest = java.security.MessageDigest.getInstance("MD5")
        digest.update(s.toByteArray(Charsets.UTF_8))
        val hash = digest.digest()
        val hexString = StringBuilder()
        for (byte in hash) {
            var h = Integer.toHexString(0xFF and byte.toInt())
            while (h.length < 2) h = "0$h"
            hexString.append(h)
        }
        hexString.toString()
    } catch (e: Exception) {
        s.hashCode().toString()
    }
}

/**
 * The part file is created in the target's own directory, so the rename stays on one file system.
 * On any failure the part file is deleted and the target is never created.
 */
private fun saveStreamToFile(inputStream: InputStream, file: File) {
    var outputStream: FileOutputStream? = null
    // Written aside and renamed whole, so a request for the same image never reads a part-written file.
    val part = File.createTempFile(file.name, ".part", file.parentFile)
    try {
        outputStream = FileOutputStream(part)
        val buffer = ByteArray(1024)
        var len: Int
        // Copies in 1 KB chunks until read returns -1.
        while (inputStream.read(buffer).also { len = it } > 0) {
            outputStream.write(buffer, 0, len)
        }
        // Closed before the rename so all bytes are on disk first. The finally block closes both
        // streams again, ignoring any error.
        outputStream.close()
        part.renameTo(file)
    } catch (e: Exception) {
        if (part.exists()) {
            part.delete()
        }
    } finally {
        try { outputStream?.close() } catch (ex: Exception) {}
        try { inputStream.close() } catch (ex: Exception) {}
    }
}

    /**
     * Receives colors from the injected page script and tints the system bars.
     */
    inner class MetaBridge {
        @android.webkit.JavascriptInterface
        fun onColors(theme: String?, nav: String?) {
            // Posts the work to the UI thread because window changes must happen there.
            runOnUiThread {
                // Updates are dropped on the offline page and during a loading cycle, so those
                // pages keep the fixed colors.
                if (!isOfflinePage && !isLoadingPage) {
                    try {
                        val targetTheme = if (!theme.isNullOrBlank()) theme else fixedThemeColor
                        // The nav color falls back to the theme color, then to the fixed color.
                        // For example, ("#102040", "") tints both bars #102040, and since that
                        // color is dark the icons turn light.
                        val targetNav = if (!nav.isNullOrBlank()) nav else if (!theme.isNullOrBlank()) theme else fixedNavColor
                        
                        val tColor = safeParseColor(targetTheme, fixedThemeColor)
                        val nColor = safeParseColor(targetNav, fixedNavColor)
                        applySystemBarColors(tColor, nColor)
                    } catch (e: Exception) {
                        // Any unexpected error restores both fixed colors.
                        applySystemBarColors(Color.parseColor(fixedThemeColor), Color.parseColor(fixedNavColor))
                    }
                }
            }
        }
    }
}
