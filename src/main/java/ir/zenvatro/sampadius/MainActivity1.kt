/*
 * Wraps a remote web game in a portrait, screenshot-blocked WebView and runs a second WebView with
 * a bundled voice page alongside it. The main WebView's clients turn each page load into injected
 * scripts: selection blocking, a meta-colour observer, a history lock and a WebSocket listener.
 * They also sort the URL into a PageType that decides what the back button does and when history
 * is wiped. Page scripts call back through the AndroidMeta and AndroidNotifier bridges, which
 * recolour the system bars, slide in a notification card, or fetch tokens on worker threads and
 * pass them to the voice WebView. A draggable menu button opens three action buttons, and all of
 * them dim after a pause in interaction; state shared by these paths is changed on the UI thread,
 * with network threads posting results back through runOnUiThread.
 */
package ir.zenvatro.sampadius

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class MainActivity1 : AppCompatActivity() {

    /**
     * Main-looper handler that both the idle-dim runnable and the notification-hide runnable are
     * posted to, so removeCallbacks with the same field instance cancels a pending run.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Kept as a field so startIdleTimer and cancelIdleTimer remove exactly this instance; a fresh
     * lambda each time could never be cancelled.
     */
    private val idlePeekRunnable = Runnable { peekFabs() }

    /**
     * Time after the last interaction or page finish before peekFabs dims the buttons to 0.4
     * alpha.
     */
    private val idleDelayMs = 2200L

    /**
     * Assigned in onCreate; every later method reads it without a null check, so they rely on
     * setup having reached the findViewById call.
     */
    private lateinit var webView: WebView
    private var menuFab: FloatingActionButton? = null
    private var refreshFab: FloatingActionButton? = null
    private var helpFab: FloatingActionButton? = null
    private var micFab: FloatingActionButton? = null

    /**
     * Second WebView that is configured and loaded with the bundled voice page only after the
     * microphone permission is granted; until then the calls made on it run against an
     * unconfigured view.
     */
    private var voiceWebView: WebView? = null

    private var notificationCard: CardView? = null
    private var notificationText: TextView? = null
    /**
     * Slides the card up by 150 dp converted to pixels and fades it out; at density 2.75 the card
     * moves to translationY -412.5. Posted 4 s after a show animation ends and removed whenever a
     * new message arrives.
     */
    private val hideNotificationRunnable = Runnable {
        val dp150 = -(150 * resources.displayMetrics.density)
        notificationCard?.animate()
            ?.translationY(dp150)
            ?.alpha(0f)
            ?.setDuration(300)
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.start()
    }

    private lateinit var tfFarhang: Typeface
    private lateinit var tfFarhangBold: Typeface

    /**
     * Loading indicator, shown while main-frame progress is below 100 and hidden on page finish or
     * on the offline page.
     */
    private var progress: View? = null
    /**
     * When true the three satellite buttons are visible, follow the menu button while it is
     * dragged, and dim or brighten with it.
     */
    private var isMenuExpanded = false

    /**
     * Switches the mic button from joining a room to toggling mute; set only after a token was
     * received and passed to the voice page.
     */
    private var isConnectedToRoom = false
    /**
     * Blocks repeat taps while a token request is in flight; cleared on the UI thread in the
     * request's finally block, so it resets on success, error and exception alike.
     */
    private var isJoiningRoom = false
    /**
     * Remembered mute state, re-sent to the voice page whenever a non-webinar page loads so
     * leaving a webinar restores it.
     */
    private var isMicMuted = false

    /**
     * Every app-origin, exit-root and stage check compares hosts against this value, and all API,
     * page and socket URLs are built from it.
     */
    private val baseHost = "game-server.example"
    private val baseUrl = "https://$baseHost"
    private val indexUrl = "$baseUrl/index.php"

    /**
     * White is used for the system bars until a page reports its own colours, and as the fallback
     * whenever a reported colour cannot be parsed.
     */
    private val defaultColor = "#FFFFFF"

    /**
     * Matched against the lowercased last path segment, so both forms are listed: ".../stage3.php"
     * gives "stage3.php" and ".../stage3?x=1" gives "stage3", and either counts as a stage page.
     */
    private val stagePages = setOf(
        "stage1.php", "stage2.php", "stage3.php", "stage4.php", "stage5.php", "arius_game.php",
        "stage1", "stage2", "stage3", "stage4", "stage5", "arius_game"
    )

    /**
     * Elapsed-realtime stamp of the last back press on an exit-root page; a second press within
     * DOUBLE_BACK_WINDOW_MS (1.8 s) leaves.
     */
    private var lastBackAt = 0L
    private val DOUBLE_BACK_WINDOW_MS = 1800L

    /**
     * EXIT_ROOT covers the index and game pages where back leaves the screen, STAGE covers pages
     * where back returns to the index, and OFFLINE is the bundled error page where back finishes
     * the activity.
     */
    private enum class PageType { EXIT_ROOT, STAGE, OTHER, OFFLINE }
    private var currentPageType: PageType = PageType.OTHER

    /**
     * Set before loading the index from refresh or from a stage page; clearHistoryHard consumes
     * and resets it the next time it runs.
     */
    private var forceClearOnNextIndex = false

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. On grant the voice chat is set up; on denial a toast is shown and the mic
     * button keeps no click listener.
     */
    private val requestAudioPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            setupVoiceChat()
        } else {
            Toast.makeText(this, "برای صحبت در بازی، دسترسی به میکروفون الزامی است", Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks the screen to portrait; the menu-button snapping maths only reads screen width.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Every setup step sits in one try: if any step throws, the rest of onCreate is skipped
        // and only a toast with the exception message is shown.
        try {
            // FLAG_SECURE stops screenshots and screen recording of this window and blanks it in
            // the recent-apps view.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            WindowCompat.setDecorFitsSystemWindows(window, true)
            // Starts with white bars and matching dark icons before any page has reported its
            // theme colour.
            applySystemBarColors(Color.parseColor(defaultColor), Color.parseColor(defaultColor))

            setContentView(R.layout.activity_main)

            // Falls back to the platform default typefaces when the bundled fonts cannot be
            // loaded, so the dialogs and the notification text always get a typeface.
            tfFarhang = ResourcesCompat.getFont(this, R.font.farhang_regular) ?: Typeface.DEFAULT
            tfFarhangBold = ResourcesCompat.getFont(this, R.font.farhang_bold) ?: Typeface.DEFAULT_BOLD

            webView = findViewById(R.id.webView)
            refreshFab = findViewById(R.id.refreshFab)
            helpFab = findViewById(R.id.helpFab)
            menuFab = findViewById(R.id.menuFab)
            progress = findViewById(R.id.progress)
            voiceWebView = findViewById(R.id.voiceWebView)
            micFab = findViewById(R.id.micFab)
            notificationCard = findViewById(R.id.globalNotificationCard)
            notificationText = findViewById(R.id.notificationText)
            notificationText?.typeface = tfFarhangBold

            // The satellite buttons start fully transparent; openMenu fades them to 1 as they
            // slide out.
            refreshFab?.alpha = 0f
            helpFab?.alpha = 0f
            micFab?.alpha = 0f

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                loadsImagesAutomatically = true
                cacheMode = WebSettings.LOAD_DEFAULT
                useWideViewPort = true
                loadWithOverviewMode = true
                builtInZoomControls = false
                displayZoomControls = false
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            // Native half of the copy blocking; the page half is the CSS and event script added in
            // injectCssAndJs.
            disableCopyUiGestures()

            // Both bridges are visible to every page the main WebView loads; the injected observer
            // and socket scripts call them by these names.
            webView.addJavascriptInterface(MetaBridge(), "AndroidMeta")
            webView.addJavascriptInterface(NotificationBridge(), "AndroidNotifier")

            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // Progress values 0 to 99 show the spinner and 100 hides it; onPageStarted and
                    // onPageFinished also set it directly.
                    progress?.visibility = if (newProgress in 0..99) View.VISIBLE else View.GONE
                }

                // Returning true tells WebView the app owns the dialog, so the page's script waits
                // until result is confirmed or cancelled. showCustomConfirm calls back exactly
                // once, with false if the dialog cannot be built.
                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                    runOnUiThread {
                        showCustomConfirm("تأیید عملیات", message ?: "", "بله", "خیر") { confirmed ->
                            if (confirmed) result.confirm() else result.cancel()
                        }
                    }
                    return true
                }

                // Back-key cancellation of the alert also confirms it through the dialog's cancel
                // listener, so the page never stays blocked.
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                    runOnUiThread {
                        showCustomAlert("پیام سیستم", message ?: " ") {
                            result.confirm()
                        }
                    }
                    return true
                }

                // A null input, from the cancel button, back key or a failed dialog, cancels the
                // prompt; an empty field still confirms with the empty string.
                override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
                    runOnUiThread {
                        showCustomPrompt("ورود اطلاعات", message ?: "", defaultValue ?: "", "ثبت", "لغو") { inputValue ->
                            if (inputValue != null) result.confirm(inputValue) else result.cancel()
                        }
                    }
                    return true
                }

                // Grants every requested resource, such as the microphone or camera, only to https
                // pages on baseHost or one of its subdomains; other origins are denied and a null
                // request is ignored.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    try {
                        if (request != null && isAppOrigin(request.origin)) {
                            request.grant(request.resources)
                        } else {
                            request?.deny()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Returning false lets the WebView load the URL in place; URLs without a
                    // scheme are treated the same way.
                    val uri = request?.url ?: return false
                    val scheme = uri.scheme?.lowercase() ?: return false

                    if (scheme == "retry") {
                        val host = uri.host ?: ""
                        if (host == "reload") {
                            loadMainOrError()
                        } else if (host == "settings") {
                            try {
                                startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))
                            } catch (_: Exception) {}
                        }
                        return true
                    }

                    // Only https links to the app's host or its subdomains stay inside the
                    // WebView. Plain http to the same host fails isAppOrigin and is handed to
                    // safeOpen, as is every other scheme.
                    return when (scheme) {
                        "http", "https" -> if (isAppOrigin(uri)) false else { safeOpen(uri); true }
                        "intent", "market", "geo", "tel", "mailto", "sms" -> {
                            safeOpen(uri)
                            true
                        }
                        else -> {
                            safeOpen(uri)
                            true
                        }
                    }
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // A null request turns into the text "null" here, which matches neither branch
                    // below and falls through to the default handling.
                    val urlString = request?.url.toString()
                    val urlLower = urlString.lowercase()

                    // Any URL containing "farhang" is answered from bundled font files instead of
                    // the network: "bold", "black" or "700" anywhere in it selects the heavier
                    // file, so ".../Farhang-Bold.woff2" gets the Black asset. If the asset cannot
                    // be opened, the URL goes on to the image check.
                    if (urlLower.contains("farhang")) {
                        try {
                            val assetPath = if (urlLower.contains("bold") || urlLower.contains("black") || urlLower.contains("700")) {
                                "fonts/Farhang2FaNum-Black.woff2"
                            } else {
                                "fonts/Farhang2FaNum-Medium.woff2"
                            }
                            val inputStream = assets.open(assetPath)
                            return WebResourceResponse("font/woff2", "UTF-8", inputStream)
                        } catch (_: Exception) {}
                    }

                    // Extensions are matched anywhere in the URL, including the query. The cache
                    // file name is the MD5 hex of the full URL, so the same image requested with a
                    // different query string is stored as a separate file.
                    if (urlLower.contains(".jpg") || urlLower.contains(".jpeg") || urlLower.contains(".png") || urlLower.contains(".webp")) {
                        try {
                            val fileName = md5(urlString)
                            val cachedFile = File(cacheDir, fileName)
                            if (cachedFile.exists()) {
                                val extension = MimeTypeMap.getFileExtensionFromUrl(urlString)
                                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "image/*"
                                return WebResourceResponse(mimeType, "UTF-8", FileInputStream(cachedFile))
                            } else {
                                // This runs on WebView's background request thread, so the
                                // blocking download is allowed here. A non-200 reply disconnects
                                // and falls through to default loading; any exception returns
                                // null, which also makes WebView fetch the image itself.
                                val connection = URL(urlString).openConnection() as HttpURLConnection
                                connection.connectTimeout = 10000
                                connection.connect()
                                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                                    val inputStream = connection.inputStream
                                    // The body is copied into the cache first and then served from
                                    // the cached file, so this request and later ones read the
                                    // same bytes.
                                    saveStreamToFile(inputStream, cachedFile)
                                    val extension = MimeTypeMap.getFileExtensionFromUrl(urlString)
                                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "image/*"
                                    return WebResourceResponse(mimeType, "UTF-8", FileInputStream(cachedFile))
                                }
                                connection.disconnect()
                            }
                        } catch (_: Exception) {
                            return null
                        }
                    }
                    return super.shouldInterceptRequest(view, request)
                }

                // Brings the buttons back to full opacity during loading, and injects the copy
                // blocker early; the script's window flag turns the second call on page finish
                // into a no-op for the same document.
                override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                    progress?.visibility = View.VISIBLE
                    cancelIdleTimer()
                    injectCssAndJs()
                    checkWebinarUrlAndManageFabs(url)
                }

                // Classifies the page as soon as it is first drawn, so the history lock and the
                // history wipe apply before the load finishes. onPageFinished repeats both; the
                // lock script checks __APP_BACK_LOCK__, and clearing again leaves the same
                // history.
                override fun onPageCommitVisible(view: WebView, url: String) {
                    super.onPageCommitVisible(view, url)
                    updatePageType(url)
                    if (currentPageType == PageType.EXIT_ROOT) {
                        injectIndexBackLock()
                        clearHistoryHard()
                    }
                }

                // Every finished load re-injects all scripts. The socket listener also fetches the
                // user's school again on a new thread each time, but its window flag keeps one
                // socket per document.
                override fun onPageFinished(view: WebView?, url: String?) {
                    progress?.visibility = View.GONE
                    startIdleTimer()
                    injectCssAndJs()
                    injectMetaObserver()
                    injectGlobalSocketListener()
                    checkWebinarUrlAndManageFabs(url)
                    // A null URL leaves currentPageType as it was, so back handling follows the
                    // previous classification.
                    if (url != null) {
                        updatePageType(url)
                        if (currentPageType == PageType.EXIT_ROOT) {
                            injectIndexBackLock()
                            clearHistoryHard()
                        }
                    }
                }

                // A null request counts as main frame, since null != false; errors from
                // subresources such as images or scripts are ignored.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request?.isForMainFrame != false) {
                        showOfflinePage()
                    }
                }

                // Any HTTP error status on the main document, 404 or 500 alike, replaces the page
                // with the bundled offline page.
                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    if (request?.isForMainFrame != false) {
                        showOfflinePage()
                    }
                }

                // Certificate errors always abort the load, and the user lands on the offline page
                // with no way to proceed.
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    handler?.cancel()
                    showOfflinePage()
                }
            }

            // Consumes only the key-up event, so handleBackPressed runs once per press while the
            // WebView has focus; the dispatcher callback below covers back gestures and presses
            // that reach the activity.
            webView.isFocusableInTouchMode = true
            webView.requestFocus()
            webView.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    handleBackPressed()
                    true
                } else {
                    false
                }
            }

            // First load: the index when a Wi-Fi, cellular or Ethernet network is active,
            // otherwise the offline page.
            loadMainOrError()

            refreshFab?.setOnClickListener { closeMenu(); loadMainOrError() }
            // Help needs a network; offline, the button opens Wi-Fi settings instead, and a
            // failure to open them is ignored.
            helpFab?.setOnClickListener {
                closeMenu()
                if (isOnline()) webView.loadUrl("$baseUrl/help.php")
                else { try { startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)) } catch (_: Exception) {} }
            }

            // Drag state lives in the listener's closure. dX is the offset between the button's
            // left edge and the finger, so the button moves with the finger without jumping to it.
            var dX = 0f
            var downRawX = 0f
            var isDragging = false

            menuFab?.setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        cancelIdleTimer()
                        dX = view.x - event.rawX
                        downRawX = event.rawX
                        isDragging = false
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Horizontal movement of up to 10 px is tolerated as a tap; past that the
                        // gesture becomes a drag and the release snaps instead of toggling.
                        if (Math.abs(event.rawX - downRawX) > 10) {
                            isDragging = true
                            val newX = event.rawX + dX
                            view.x = newX
                            // Satellites move with the menu button only while expanded; collapsed
                            // they are GONE and get repositioned in openMenu anyway.
                            if (isMenuExpanded) {
                                refreshFab?.x = newX
                                helpFab?.x = newX
                                micFab?.x = newX
                            }
                        }
                        true
                    }
                    // Releasing restarts the dim timer. A drag snaps to the nearer side with a 16
                    // dp margin: screen 1080, button 168 wide, margin 48 at density 3, centre at
                    // 700 is right of 540, so targetX = 1080 - 168 - 48 = 864.
                    MotionEvent.ACTION_UP -> {
                        startIdleTimer()
                        if (!isDragging) {
                            toggleMenu()
                        } else {
                            val screenWidth = resources.displayMetrics.widthPixels
                            val m = dp(16).toFloat()
                            val targetX = if (view.x + view.width / 2 < screenWidth / 2) m else (screenWidth - view.width - m)
                            view.animate().x(targetX).setDuration(200).start()
                            if (isMenuExpanded) {
                                refreshFab?.animate()?.x(targetX)?.setDuration(200)?.start()
                                helpFab?.animate()?.x(targetX)?.setDuration(200)?.start()
                                micFab?.animate()?.x(targetX)?.setDuration(200)?.start()
                            }
                        }
                        true
                    }
                    else -> false
                }
            }

            // The dim countdown starts at launch, and the microphone permission is requested right
            // away rather than on the first mic tap.
            startIdleTimer()
            requestAudioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)

            // Always enabled, so system back never finishes the activity directly; every back
            // press goes through handleBackPressed.
            onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackPressed()
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "خطای راه‌اندازی: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // دریافت مدرسه کاربر و تزریق شنونده WebSocket در WebView اصلی
    private fun injectGlobalSocketListener() {
        // Runs on a worker thread because it makes a blocking request. The WebView's cookies for
        // baseHost are sent so the server sees the logged-in session, and the reply's "school"
        // field, or "" on a non-200 reply, is written into the script. Any exception, such as a 5
        // s timeout or unparsable JSON, switches to the fallback script.
        Thread {
            var userSchool = ""
            try {
                val apiUrl = "https://$baseHost/api_get_user_info.php"
                val url = java.net.URL(apiUrl)
                val conn = url.openConnection() as java.net.HttpURLConnection
                val cookieManager = CookieManager.getInstance()
                val cookies = cookieManager.getCookie("https://$baseHost")
                if (cookies != null) {
                    conn.setRequestProperty("Cookie", cookies)
                }
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.connect()

                if (conn.responseCode == 200) {
                    // optString returns "" when the field is missing, so the success path can also
                    // run with an empty school.
                    userSchool = conn.inputStream.bufferedReader().readText().let { JSONObject(it).optString("school", "") }
                }

                // JSONObject.quote turns the school into a valid double-quoted JS literal; a
                // school of A"B becomes "A\"B". The script routes socket messages by type to the
                // AndroidNotifier methods and passes the school along for filtering.
                val js = """
                    (function(){
                        if(window.__androidSocketInjected) return;
                        window.__androidSocketInjected = true;
                        
                        window.userSchool = ${JSONObject.quote(userSchool)}; 
                        
                        // استفاده از مسیر امن استاندارد پروکسی سرور شما
                        var ws = new WebSocket("wss://$baseHost/ws-game");
                        
                        ws.onmessage = function(event) {
                            try {
                                var data = JSON.parse(event.data);
                                if (data.type === 'global_notification') {
                                    if (window.AndroidNotifier && typeof window.AndroidNotifier.triggerPopup === 'function') {
                                        window.AndroidNotifier.triggerPopup(
                                            data.notification_msg || "",
                                            data.target_school || "",
                                            window.userSchool || ""
                                        );
                                    }
                                } else if (data.type === 'moein_broadcast_start') {
                                    if (window.AndroidNotifier && typeof window.AndroidNotifier.startRadio === 'function') {
                                        window.AndroidNotifier.startRadio(
                                            data.room || "",
                                            data.school || "",
                                            window.userSchool || ""
                                        );
                                    }
                                } else if (data.type === 'moein_broadcast_stop') {
                                    if (window.AndroidNotifier && typeof window.AndroidNotifier.stopRadio === 'function') {
                                        window.AndroidNotifier.stopRadio(
                                            data.school || "",
                                            window.userSchool || ""
                                        );
                                    }
                                }
                            } catch (e) {}
                        };
                    })();
                """.trimIndent()

                // evaluateJavascript must be called on the UI thread, so the built script is
                // handed back from the worker thread here.
                runOnUiThread {
                    webView.evaluateJavascript(js, null)
                }
            } catch (e: Exception) {
                // Same listener with the user's school fixed to "". Because of that, only
                // notifications and broadcasts with an empty target school pass the filters in
                // NotificationBridge.
                val fallbackJs = """
                    (function(){
                        if(window.__androidSocketInjected) return;
                        window.__androidSocketInjected = true;
                        window.userSchool = "";
                        
                        var ws = new WebSocket("wss://$baseHost/ws-game");
                        
                        ws.onmessage = function(event) {
                            try {
                                var data = JSON.parse(event.data);
                                if (data.type === 'global_notification') {
                                    if (window.AndroidNotifier && typeof window.AndroidNotifier.triggerPopup === 'function') {
                                        window.AndroidNotifier.triggerPopup(
                                            data.notification_msg || "",
                                            data.target_school || "",
                                            ""
                                        );
                                    }
                                } else if (data.type === 'moein_broadcast_start') {
                                    if (window.AndroidNotifier && typeof window.AndroidNotifier.startRadio === 'function') {
                                        window.AndroidNotifier.startRadio(
                                            data.room || "",
                                            data.school || "",
                                            ""
                                        );
                                    }
                                } else if (data.type === 'moein_broadcast_stop') {
                                    if (window.AndroidNotifier && typeof window.AndroidNotifier.stopRadio === 'function') {
                                        window.AndroidNotifier.stopRadio(
                                            data.school || "",
                                            ""
                                        );
                                    }
                                }
                            } catch (e) {}
                        };
                    })();
                """.trimIndent()

                runOnUiThread {
                    webView.evaluateJavascript(fallbackJs, null)
                }
            }
        }.start()
    }

    /**
     * Any URL containing "webinar", in any case, hides all buttons, resets the menu state without
     * animating, disables the voice page's microphone and pauses the voice WebView. Other URLs
     * bring back the menu button, resume the voice view and re-send the remembered mic state. The
     * typeof guards turn the calls into no-ops before voice.html has loaded.
     */
    private fun checkWebinarUrlAndManageFabs(url: String?) {
        if (url == null) return
        val isWebinar = url.lowercase().contains("webinar")
        runOnUiThread {
            if (isWebinar) {
                menuFab?.visibility = View.GONE
                refreshFab?.visibility = View.GONE
                helpFab?.visibility = View.GONE
                micFab?.visibility = View.GONE
                isMenuExpanded = false
                voiceWebView?.evaluateJavascript("if(typeof setMicEnabled === 'function') setMicEnabled(false);", null)
                voiceWebView?.onPause()
            } else {
                menuFab?.visibility = View.VISIBLE
                // Satellites stay hidden unless the menu is already open, so returning from a
                // webinar shows only the menu button.
                if (!isMenuExpanded) {
                    refreshFab?.visibility = View.GONE
                    helpFab?.visibility = View.GONE
                    micFab?.visibility = View.GONE
                }
                voiceWebView?.onResume()
                // Mic state is the inverse of isMicMuted: unmuted sends setMicEnabled(true). This
                // is sent on every non-webinar page, even when no room was joined.
                val isMicEnabledJS = !isMicMuted
                voiceWebView?.evaluateJavascript("if(typeof setMicEnabled === 'function') setMicEnabled($isMicEnabledJS);", null)
            }
        }
    }

    private fun toggleMenu() {
        if (isMenuExpanded) closeMenu() else openMenu()
    }

    /**
     * The satellites are shown first, then positioned in a posted block so the menu button's x and
     * y are read after layout. They stack 160 raw pixels apart above it: menu y 1500 places them
     * at 1340, 1180 and 1020.
     */
    private fun openMenu() {
        isMenuExpanded = true
        refreshFab?.visibility = View.VISIBLE
        helpFab?.visibility = View.VISIBLE
        micFab?.visibility = View.VISIBLE
        menuFab?.animate()?.rotation(135f)?.setDuration(200)?.start()

        menuFab?.post {
            val currentX = menuFab?.x ?: 0f
            val currentY = menuFab?.y ?: 0f
            refreshFab?.x = currentX; refreshFab?.y = currentY
            helpFab?.x = currentX; helpFab?.y = currentY
            micFab?.x = currentX; micFab?.y = currentY

            val spacing = 160f
            refreshFab?.animate()?.y(currentY - spacing)?.alpha(1f)?.setDuration(250)?.start()
            helpFab?.animate()?.y(currentY - (2 * spacing))?.alpha(1f)?.setDuration(250)?.start()
            micFab?.animate()?.y(currentY - (3 * spacing))?.alpha(1f)?.setDuration(250)?.start()
        }
    }

    /**
     * Slides the satellites back to the menu button's current y and fades them out; GONE is set
     * only when each fade ends, so they stay on screen during the animation.
     */
    private fun closeMenu() {
        isMenuExpanded = false
        menuFab?.animate()?.rotation(0f)?.setDuration(150)?.start()
        val currentY = menuFab?.y ?: 0f
        refreshFab?.animate()?.y(currentY)?.alpha(0f)?.setDuration(200)?.withEndAction { refreshFab?.visibility = View.GONE }?.start()
        helpFab?.animate()?.y(currentY)?.alpha(0f)?.setDuration(200)?.withEndAction { helpFab?.visibility = View.GONE }?.start()
        micFab?.animate()?.y(currentY)?.alpha(0f)?.setDuration(200)?.withEndAction { micFab?.visibility = View.GONE }?.start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupVoiceChat() {
        voiceWebView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }

        voiceWebView?.webChromeClient = VoiceChatChromeClient()
        voiceWebView?.addJavascriptInterface(VoiceWebAppInterface(), "AndroidInterface")
        voiceWebView?.loadUrl("file:///android_asset/voice.html")

        micFab?.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E53935"))

        micFab?.setOnClickListener {
            // Join path: taps while joining return at once. The request runs on its own thread,
            // and isJoiningRoom is reset in finally, so a failed join can be retried.
            if (!isConnectedToRoom) {
                if (isJoiningRoom) return@setOnClickListener
                isJoiningRoom = true
                displayElegantNotification("⏳ در حال اتصال به شبکه صوتی...")

                Thread {
                    try {
                        val apiUrl = "https://$baseHost/api_get_voice_token.php"
                        val url = java.net.URL(apiUrl)
                        val conn = url.openConnection() as java.net.HttpURLConnection

                        val cookieManager = CookieManager.getInstance()
                        // Cookies are looked up for the API URL itself, so the session cookie for
                        // baseHost is sent. No timeouts are set on this connection.
                        val cookies = cookieManager.getCookie(apiUrl)
                        if (cookies != null) {
                            conn.setRequestProperty("Cookie", cookies)
                        }

                        conn.requestMethod = "GET"
                        conn.connect()

                        if (conn.responseCode == 200) {
                            val response = conn.inputStream.bufferedReader().readText()
                            val json = org.json.JSONObject(response)
                            // A reply without success=true shows the server's "error" text, or a
                            // generic message when that field is missing.
                            if (json.optBoolean("success", false)) {
                                val token = json.getString("token")
                                val wsUrl = "wss://voice-server.example"

                                runOnUiThread {
                                    // The token goes into single-quoted JS arguments of
                                    // connectToRoom. The green tint and the connected flag are set
                                    // as soon as the call is issued, before anything is known
                                    // about the connection.
                                    voiceWebView?.evaluateJavascript("connectToRoom('$wsUrl', '$token');", null)
                                    isConnectedToRoom = true
                                    isMicMuted = false
                                    micFab?.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#43A047"))
                                }
                            } else {
                                val errorMsg = json.optString("error", "خطای نامشخص سرور PHP")
                                runOnUiThread {
                                    displayElegantNotification("خطا: $errorMsg")
                                }
                            }
                        } else {
                            runOnUiThread {
                                displayElegantNotification("خطای ارتباط با سرور: ${conn.responseCode}")
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            displayElegantNotification("خطای اینترنت: ${e.message}")
                        }
                    } finally {
                        runOnUiThread { isJoiningRoom = false }
                    }
                }.start()

            } else {
                // Connected path: each tap flips mute. Going from unmuted to muted gives a red
                // tint and setMicEnabled(false); the next tap gives green and true, each with a
                // notification.
                isMicMuted = !isMicMuted
                val isMicEnabledJS = !isMicMuted

                val color = if (isMicMuted) Color.parseColor("#E53935") else Color.parseColor("#43A047")
                micFab?.backgroundTintList = ColorStateList.valueOf(color)
                voiceWebView?.evaluateJavascript("setMicEnabled($isMicEnabledJS);", null)

                val statusMsg = if (isMicMuted) "🔇 میکروفون شما قطع شد" else "🎙️ میکروفون شما وصل شد"
                displayElegantNotification(statusMsg)
            }
        }
    }

    /**
     * Methods called by the injected WebSocket script. JavaScript bridge calls arrive off the UI
     * thread, so every view change is posted with runOnUiThread. An empty target school means
     * everyone, otherwise it must equal the user's school exactly.
     */
    inner class NotificationBridge {
        @android.webkit.JavascriptInterface
        fun triggerPopup(message: String, targetSchool: String, userSchool: String) {
            // School "B" sees messages targeted at "" or "B" and nothing else; with the fallback
            // script's empty user school, only untargeted messages appear.
            if (targetSchool.isEmpty() || targetSchool == userSchool) {
                runOnUiThread {
                    displayElegantNotification(message)
                }
            }
        }

        /**
         * The toast and the checking message are always shown before the school check, so users of
         * other schools also see them first, followed by the rejection message.
         */
        @android.webkit.JavascriptInterface
        fun startRadio(roomName: String, targetSchool: String, userSchool: String) {
            runOnUiThread {
                Toast.makeText(this@MainActivity1, "📡 سیگنال رادیو دریافت شد!", Toast.LENGTH_LONG).show()
                displayElegantNotification("📡 بررسی هویت برای دریافت بیسیم...")
            }
            if (targetSchool.isNotEmpty() && targetSchool != userSchool) {
                runOnUiThread {
                    displayElegantNotification("⛔ رادیو مختص مدرسه شما نیست")
                }
                return
            }
            // requestBroadcastTokenLogic starts its own thread, so calling it from the bridge
            // thread never blocks the page.
            requestBroadcastTokenLogic(roomName)
        }

        /**
         * Uses the same targeting rule as triggerPopup; the typeof guard makes the stop a no-op
         * when the voice page has no stopBroadcastRoom function.
         */
        @android.webkit.JavascriptInterface
        fun stopRadio(targetSchool: String, userSchool: String) {
            if (targetSchool.isEmpty() || targetSchool == userSchool) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity1, "پایان بیسیم", Toast.LENGTH_SHORT).show()
                    voiceWebView?.evaluateJavascript("if(typeof stopBroadcastRoom === 'function') stopBroadcastRoom();", null)
                }
            }
        }
    }

    /**
     * The room name is URL-encoded into the query, so "room 1" is sent as "room%201". The
     * WebView's cookies authenticate the call, and a success reply's token is passed to
     * connectToBroadcast in the voice page. Non-200 replies, missing success and exceptions each
     * show their own error notice.
     */
    private fun requestBroadcastTokenLogic(roomName: String) {
        Thread {
            try {
                val apiUrl = "https://$baseHost/api_broadcast_token.php?room=${Uri.encode(roomName)}"
                val url = java.net.URL(apiUrl)
                val conn = url.openConnection() as java.net.HttpURLConnection

                val cookieManager = CookieManager.getInstance()
                val cookies = cookieManager.getCookie(apiUrl)
                if (cookies != null) conn.setRequestProperty("Cookie", cookies)

                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.connect()

                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().readText()
                    val json = org.json.JSONObject(response)
                    if (json.optBoolean("success", false)) {
                        val token = json.getString("token")
                        runOnUiThread {
                            displayElegantNotification("🔑 اتصال تایید شد! پخش رادیو...")
                            voiceWebView?.evaluateJavascript("connectToBroadcast('wss://voice-server.example', '$token');", null)
                        }
                    } else {
                        val err = json.optString("error", "نامشخص")
                        runOnUiThread { displayElegantNotification("❌ خطا در ورود به رادیو: $err") }
                    }
                } else {
                    runOnUiThread { displayElegantNotification("❌ خطای سرور: ${conn.responseCode}") }
                }
            } catch (e: Exception) {
                runOnUiThread { displayElegantNotification("❌ خطای اینترنت در دریافت رادیو") }
            }
        }.start()
    }

    /**
     * Callable from any thread. The text is replaced at once, and a pending hide is removed before
     * the show animation, so a burst of messages keeps the card up; the hide is scheduled 4 s
     * after the latest show animation finishes. Each message also vibrates for 100 ms, with
     * failures ignored.
     */
    private fun displayElegantNotification(message: String) {
        runOnUiThread {
            notificationText?.text = message
            uiHandler.removeCallbacks(hideNotificationRunnable)

            notificationCard?.animate()
                ?.translationY(0f)
                ?.alpha(1f)
                ?.setDuration(400)
                ?.setInterpolator(OvershootInterpolator(1.2f))
                ?.withEndAction {
                    uiHandler.postDelayed(hideNotificationRunnable, 4000)
                }
                ?.start()

            try {
                val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } catch (_: Exception) {}
        }
    }

    /**
     * Bridge exposed to the bundled voice page as AndroidInterface. onConnected does nothing,
     * errors and popups go to the notification card, and requestBroadcastToken runs the same token
     * flow as a radio start from the socket.
     */
    inner class VoiceWebAppInterface {
        @android.webkit.JavascriptInterface
        fun onConnected() {
        }

        @android.webkit.JavascriptInterface
        fun onError(error: String) {
            runOnUiThread { displayElegantNotification("خطای صوتی: $error") }
        }

        @android.webkit.JavascriptInterface
        fun showPopup(message: String) {
            runOnUiThread { displayElegantNotification(message) }
        }

        @android.webkit.JavascriptInterface
        fun requestBroadcastToken(roomName: String) {
            requestBroadcastTokenLogic(roomName)
        }
    }

    /**
     * Only the voice WebView is paused and resumed with the activity; the main WebView keeps
     * running, and webinar pages pause the voice view on their own.
     */
    override fun onPause() {
        super.onPause()
        voiceWebView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        voiceWebView?.onResume()
    }

    /**
     * A null, blank or unparsable colour returns the fallback; "#12" throws inside parseColor and
     * becomes white. Color.parseColor accepts #RRGGBB, #AARRGGBB and a few colour names.
     */
    private fun safeParseColor(colorString: String?, fallback: String): Int {
        if (colorString.isNullOrBlank()) return Color.parseColor(fallback)
        return try { Color.parseColor(colorString) } catch (e: Exception) { Color.parseColor(fallback) }
    }

    /**
     * Sets both bar colours and picks dark icons on light backgrounds. On Android 11 and later the
     * mask covers both appearance flags, so each one is explicitly set or cleared; older versions
     * set or clear the matching systemUiVisibility bits. White makes both flags set, giving dark
     * icons.
     */
    private fun applySystemBarColors(statusColor: Int, navColor: Int) {
        try {
            window.statusBarColor = statusColor
            window.navigationBarColor = navColor
            val statusIsLightBg = isColorLight(statusColor)
            val navIsLightBg = isColorLight(navColor)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val controller = window.insetsController
                if (controller != null) {
                    var appearance = 0
                    if (statusIsLightBg) appearance = appearance or WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    if (navIsLightBg) appearance = appearance or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
                }
            } else {
                @Suppress("DEPRECATION")
                var visibility = window.decorView.systemUiVisibility
                visibility = if (statusIsLightBg) visibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else visibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                visibility = if (navIsLightBg) visibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else visibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                window.decorView.systemUiVisibility = visibility
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Converts an sRGB channel from 0..1 to linear light; values at or below 0.03928 use the
     * linear segment, larger ones the 2.4 power curve.
     */
    private fun linearChannel(c: Double): Double = if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)

    /**
     * Weighted linear luminance above 0.5 counts as light. Mid grey #808080 gives 0.502 per
     * channel, about 0.216 linear, so it is dark and gets light icons. Pure green gives 0.7152 and
     * is treated as light.
     */
    private fun isColorLight(color: Int): Boolean {
        val r = linearChannel(Color.red(color) / 255.0)
        val g = linearChannel(Color.green(color) / 255.0)
        val b = linearChannel(Color.blue(color) / 255.0)
        return (0.2126 * r + 0.7152 * g + 0.0722 * b) > 0.5
    }

    /**
     * Skipped on the offline page. Installed once per document: CSS turns off selection, the touch
     * callout and the tap highlight except in inputs, textareas and contenteditable elements.
     * Capture-phase listeners cancel copy, cut, context menu, selection start and drag start
     * unless the target lies inside such an element.
     */
    private fun injectCssAndJs() {
        if (currentPageType == PageType.OFFLINE) return
        val js = """(function(){ try{ if(window.__customCssInstalled)return; window.__customCssInstalled=true; var css='html,body,body *:not(input):not(textarea):not([contenteditable="true"]){-webkit-user-select:none;user-select:none;-webkit-touch-callout:none;-webkit-tap-highlight-color:transparent!important;}'; var style=document.createElement('style'); style.type='text/css'; style.appendChild(document.createTextNode(css)); (document.head||document.documentElement).appendChild(style); function isEditable(t){if(!t)return false;if(t.closest)return!!t.closest('input,textarea,[contenteditable="true"]');return false;} function block(e){if(isEditable(e.target))return;e.preventDefault();e.stopPropagation();return false;} ['copy','cut','contextmenu','selectstart','dragstart'].forEach(function(evt){document.addEventListener(evt,block,{capture:true});}); }catch(e){} })();"""
        webView.evaluateJavascript(js, null)
    }

    /**
     * readAndSendColors is redefined on every call and reports the theme-color and nav-color meta
     * values, with nav falling back to theme. The first run installs a MutationObserver that
     * re-reports on any DOM or content change; later runs only report again. Empty strings become
     * white through safeParseColor.
     */
    private fun injectMetaObserver() {
        val js = """(function(){ try{ window.readAndSendColors=function(){try{var themeMeta=document.querySelector('meta[name="theme-color"]');var navMeta=document.querySelector('meta[name="nav-color"]');var themeColor=themeMeta?(themeMeta.content||'').trim():'';var navColor=navMeta?(navMeta.content||'').trim():'';if(!navColor&&themeColor)navColor=themeColor;if(window.AndroidMeta&&AndroidMeta.onColors){AndroidMeta.onColors(themeColor,navColor);}}catch(e){}}; if(window.__metaColorObserverInstalled){window.readAndSendColors();return;} window.__metaColorObserverInstalled=true; window.readAndSendColors(); var observer=new MutationObserver(function(muts){window.readAndSendColors();}); observer.observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['content']}); if(document.head)observer.observe(document.head,{childList:true,subtree:true,attributes:true,attributeFilter:['content']}); }catch(e){} })();"""
        webView.evaluateJavascript(js, null)
    }

    /**
     * EXIT_ROOT wipes history and needs a double press to leave; STAGE loads the index instead of
     * going back; OFFLINE closes the activity; other pages step back in WebView history or close
     * when none is left.
     */
    private fun handleBackPressed() {
        when {
            currentPageType == PageType.EXIT_ROOT -> {
                clearHistoryHard()
                handleDoubleBackToExit()
            }
            currentPageType == PageType.STAGE -> {
                forceClearOnNextIndex = true
                webView.loadUrl(indexUrl)
            }
            currentPageType == PageType.OFFLINE -> {
                finish()
            }
            else -> {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        }
    }

    /**
     * The order of checks matters: bundled asset pages are OFFLINE before any host test.
     * "/arius_game.php" has a last segment that does not start with "game", so it is not
     * exit-root, but it is in stagePages and becomes STAGE.
     */
    private fun updatePageType(url: String) {
        currentPageType = when {
            url.startsWith("file:///android_asset/") -> PageType.OFFLINE
            isExitRootUrl(url) -> PageType.EXIT_ROOT
            isStageUrl(url) -> PageType.STAGE
            else -> PageType.OTHER
        }
    }

    /**
     * The host check is a bare suffix match, without the dot boundary isAppOrigin uses. The root
     * path, index.php, index, or a last segment starting with "game" count as exit root. For "/"
     * the last segment is null and becomes "", but the path check already matches. Parse failures
     * give false.
     */
    private fun isExitRootUrl(url: String): Boolean {
        return runCatching {
            val u = Uri.parse(url)
            val host = (u.host ?: "").lowercase()
            if (!host.endsWith(baseHost)) return false
            val path = (u.path ?: "/").lowercase()
            val seg = (u.lastPathSegment ?: "").lowercase()
            val isIndex = path == "/" || path.endsWith("/index.php") || path.endsWith("/index")
            val isGame = seg.startsWith("game")
            isIndex || isGame
        }.getOrElse { false }
    }

    /**
     * Same host suffix check as isExitRootUrl, then an exact match of the lowercased last segment
     * against stagePages; "/stage6.php" is OTHER.
     */
    private fun isStageUrl(url: String): Boolean {
        return runCatching {
            val u = Uri.parse(url)
            val host = (u.host ?: "").lowercase()
            if (!host.endsWith(baseHost)) return false
            val seg = (u.lastPathSegment ?: "").lowercase()
            seg in stagePages
        }.getOrElse { false }
    }

    /**
     * Runs only on exit-root pages or right after a forced index load, and resets the force flag.
     * clearHistory runs once on the next turn of the message loop and again 50 ms later.
     */
    private fun clearHistoryHard() {
        if (currentPageType == PageType.EXIT_ROOT || forceClearOnNextIndex) {
            forceClearOnNextIndex = false
            webView.post {
                webView.clearHistory()
                webView.postDelayed({ webView.clearHistory() }, 50)
            }
        }
    }

    /**
     * Adds a duplicate history entry for the current URL and adds another on every popstate, so
     * script-driven history back never leaves the index page. The native back key is handled by
     * handleBackPressed.
     */
    private fun injectIndexBackLock() {
        if (currentPageType != PageType.EXIT_ROOT) return
        val js = """(function(){ try{ if(window.__APP_BACK_LOCK__)return; window.__APP_BACK_LOCK__=1; history.pushState({__lock:1},"",location.href); window.addEventListener("popstate",function(){try{history.pushState({__lock:1},"",location.href);}catch(e){}}); }catch(e){} })();"""
        runCatching { webView.evaluateJavascript(js, null) }
    }

    /**
     * Presses at 10000 and 11200 ms are 1200 apart, which is under 1800, so the second one exits.
     * Presses at 10000 and 12000 are 2000 apart, so the second only shows the hint again and
     * restarts the window.
     */
    private fun handleDoubleBackToExit() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastBackAt < DOUBLE_BACK_WINDOW_MS) goToHomeOrExit() else {
            lastBackAt = now
            Toast.makeText(this, "برای خروج یکبار دیگر برگشت را بزنید", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts HomeActivity with CLEAR_TOP and SINGLE_TOP so an existing instance is reused, then
     * finishes this screen; if that throws, finishAffinity closes every activity in the task.
     */
    private fun goToHomeOrExit() {
        runCatching {
            val i = Intent(this, HomeActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
            startActivity(i); finish()
        }.onFailure { finishAffinity() }
    }

    /**
     * Turns off long-press, its haptic feedback and the context menu on the WebView itself, which
     * removes the native text-selection and link menus.
     */
    private fun disableCopyUiGestures() {
        webView.isLongClickable = false
        webView.setOnLongClickListener { true }
        webView.isHapticFeedbackEnabled = false
        try { unregisterForContextMenu(webView) } catch (_: Exception) {}
        webView.setOnCreateContextMenuListener { _, _, _ -> }
    }

    /**
     * Truncates toward zero: 16 dp at density 2.75 is 44.0, and 15 dp is 41.25, which becomes 41.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Not cancelable, so only a button closes it, and each button dismisses before calling back;
     * onResult therefore runs exactly once, with false if building the dialog throws. The layout
     * runs right to left, placing the cancel button after the confirm button in reading order.
     */
    private fun showCustomConfirm(title: String, message: String, positiveText: String, negativeText: String, onResult: (Boolean) -> Unit) {
        try {
            val dialog = Dialog(this)
            dialog.setCancelable(false)
            val root = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                setPadding(dp(20), dp(18), dp(20), dp(12))
                background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = dp(16).toFloat(); setColor(Color.WHITE); setStroke(dp(1), Color.parseColor("#E0E0E0")) }
            }
            val tvTitle = TextView(this).apply { text = title; typeface = tfFarhangBold; setTextColor(Color.parseColor("#2E7D32")); textSize = 18f }
            val tvMsg = TextView(this).apply { text = message; typeface = tfFarhang; setTextColor(Color.parseColor("#424242")); textSize = 15.5f; setPadding(0, dp(8), 0, dp(12)) }
            val btnRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END }
            val btnCancel = Button(this).apply { text = negativeText; typeface = tfFarhangBold; textSize = 14.5f; setTextColor(Color.parseColor("#546E7A")); stateListAnimator = null; elevation = 0f; background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(Color.parseColor("#ECEFF1")) }; setPadding(dp(14), dp(10), dp(14), dp(10)); setOnClickListener { dialog.dismiss(); onResult(false) } }
            val space = View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(8), dp(1)) }
            val btnOk = Button(this).apply { text = positiveText; typeface = tfFarhangBold; textSize = 14.5f; setTextColor(Color.WHITE); background = GradientDrawable(GradientDrawable.Orientation.BL_TR, intArrayOf(Color.parseColor("#43A047"), Color.parseColor("#2E7D32"))).apply { cornerRadius = dp(12).toFloat() }; setPadding(dp(16), dp(10), dp(16), dp(10)); setOnClickListener { dialog.dismiss(); onResult(true) } }
            btnRow.addView(btnCancel); btnRow.addView(space); btnRow.addView(btnOk)
            root.addView(tvTitle); root.addView(tvMsg); root.addView(btnRow)
            dialog.setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.show()
        } catch (_: Exception) { onResult(false) }
    }

    /**
     * Cancelable, with both the back key and the button leading to onOk. The button uses dismiss,
     * which does not fire the cancel listener, so onOk runs once either way.
     */
    private fun showCustomAlert(title: String, message: String, onOk: () -> Unit) {
        try {
            val dialog = Dialog(this).apply { setCancelable(true); setOnCancelListener { onOk() } }
            val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(dp(20), dp(18), dp(20), dp(12)); background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = dp(16).toFloat(); setColor(Color.WHITE); setStroke(dp(1), Color.parseColor("#E0E0E0")) } }
            val tvTitle = TextView(this).apply { text = title; typeface = tfFarhangBold; setTextColor(Color.parseColor("#2E7D32")); textSize = 18f }
            val tvMsg = TextView(this).apply { text = message; typeface = tfFarhang; setTextColor(Color.parseColor("#424242")); textSize = 15.5f; setPadding(0, dp(8), 0, dp(12)) }
            val btnOk = Button(this).apply { text = "متوجه شدم"; typeface = tfFarhangBold; textSize = 14.5f; setTextColor(Color.WHITE); background = GradientDrawable(GradientDrawable.Orientation.BL_TR, intArrayOf(Color.parseColor("#43A047"), Color.parseColor("#2E7D32"))).apply { cornerRadius = dp(12).toFloat() }; setPadding(dp(16), dp(10), dp(16), dp(10)); setOnClickListener { dialog.dismiss(); onOk() } }
            val btnRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END; addView(btnOk) }
            root.addView(tvTitle); root.addView(tvMsg); root.addView(btnRow)
            dialog.setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.show()
        } catch (_: Exception) { onOk() }
    }

    /**
     * The confirm button returns the field's current text, even when empty; the cancel button, the
     * back key or a build failure return null. The field starts with the page's default value.
     */
    private fun showCustomPrompt(title: String, message: String, defaultValue: String, positiveText: String, negativeText: String, onResult: (String?) -> Unit) {
        try {
            val dialog = Dialog(this).apply { setCancelable(true); setOnCancelListener { onResult(null) } }
            val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(dp(20), dp(18), dp(20), dp(16)); background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = dp(16).toFloat(); setColor(Color.WHITE); setStroke(dp(1), Color.parseColor("#E0E0E0")) } }
            val tvTitle = TextView(this).apply { text = title; typeface = tfFarhangBold; setTextColor(Color.parseColor("#2E7D32")); textSize = 18f }
            val tvMsg = TextView(this).apply { text = message; typeface = tfFarhang; setTextColor(Color.parseColor("#424242")); textSize = 14.5f; setPadding(0, dp(8), 0, dp(12)) }
            val input = EditText(this).apply { setText(defaultValue); typeface = tfFarhang; textSize = 16f; setTextColor(Color.BLACK); background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = dp(10).toFloat(); setColor(Color.parseColor("#F5F5F5")); setStroke(dp(1), Color.parseColor("#BDBDBD")) }; setPadding(dp(12), dp(12), dp(12), dp(12)); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(16)) } }
            val btnRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END }
            val btnCancel = Button(this).apply { text = negativeText; typeface = tfFarhangBold; textSize = 14.5f; setTextColor(Color.parseColor("#546E7A")); stateListAnimator = null; elevation = 0f; background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(Color.parseColor("#ECEFF1")) }; setPadding(dp(14), dp(10), dp(14), dp(10)); setOnClickListener { dialog.dismiss(); onResult(null) } }
            val space = View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(8), dp(1)) }
            val btnOk = Button(this).apply { text = positiveText; typeface = tfFarhangBold; textSize = 14.5f; setTextColor(Color.WHITE); background = GradientDrawable(GradientDrawable.Orientation.BL_TR, intArrayOf(Color.parseColor("#43A047"), Color.parseColor("#2E7D32"))).apply { cornerRadius = dp(12).toFloat() }; setPadding(dp(16), dp(10), dp(16), dp(10)); setOnClickListener { dialog.dismiss(); onResult(input.text.toString()) } }
            btnRow.addView(btnCancel); btnRow.addView(space); btnRow.addView(btnOk)
            root.addView(tvTitle); root.addView(tvMsg); root.addView(input); root.addView(btnRow)
            dialog.setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.show()
        } catch (_: Exception) { onResult(null) }
    }

    /**
     * Whatever linkIntent builds for the URI is started; any exception is swallowed and the
     * WebView stays on its current page.
     */
    private fun safeOpen(uri: Uri) { try { startActivity(linkIntent(uri)) } catch (_: Exception) {} }

    /**
     * Requires https, and the host must equal baseHost or end with "." plus baseHost. A host that
     * ends with the same letters but has no dot boundary does not match, and a missing host
     * returns false.
     */
    private fun isAppOrigin(uri: Uri?): Boolean {
        val host = uri?.host?.lowercase() ?: return false
        if (uri.scheme?.lowercase() != "https") return false
        return host == baseHost || host.endsWith(".$baseHost")
    }

    /**
     * Online: raises the force flag and loads the index. Offline: goes straight to the bundled
     * error page without a network request.
     */
    private fun loadMainOrError() { if (isOnline()) { forceClearOnNextIndex = true; webView.loadUrl(indexUrl) } else showOfflinePage() }

    /**
     * currentPageType is set before the load, so the copy-blocking script and MetaBridge colour
     * updates are skipped for the error page, which keeps white bars.
     */
    private fun showOfflinePage() { progress?.visibility = View.GONE; currentPageType = PageType.OFFLINE; webView.loadUrl("file:///android_asset/error.html"); applySystemBarColors(Color.WHITE, Color.WHITE) }

    /**
     * A network counts as online when it carries Wi-Fi, cellular or Ethernet transport; there is
     * no check that the internet is actually reachable. Any exception means offline.
     */
    private fun isOnline(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } catch (_: Exception) { false }
    }

    /**
     * Gives 32 lowercase hex characters, with each digest byte formatted as two digits. If MD5
     * cannot be created, the decimal String.hashCode is used instead, which can be negative.
     */
    private fun md5(s: String): String {
        return try { val digest = MessageDigest.getInstance("MD5"); val bytes = digest.digest(s.toByteArray()); bytes.joinToString("") { "%02x".format(it) } } catch (_: Exception) { s.hashCode().toString() }
    }

    private fun saveStreamToFile(inputStream: java.io.InputStream, file: File) {
        // Written aside and renamed whole, so a request for the same image never reads a part-written file.
        val part = File.createTempFile(file.name, ".part", file.parentFile)
        // A copy error deletes the temp file and leaves no cached file, so the interceptor's
        // FileInputStream then throws and it returns null. The input stream is closed in every
        // case.
        try { FileOutputStream(part).use { output -> inputStream.copyTo(output) }; part.renameTo(file) } catch (e: Exception) { part.delete() } finally { try { inputStream.close() } catch (_: Exception) {} }
    }

    /**
     * Dims the menu button to 0.4 alpha, and the satellites too when the menu is open, as a
     * reminder that the controls sit over the page.
     */
    private fun peekFabs() { menuFab?.animate()?.alpha(0.4f)?.setDuration(200)?.start(); if (isMenuExpanded) { refreshFab?.animate()?.alpha(0.4f)?.setDuration(200)?.start(); helpFab?.animate()?.alpha(0.4f)?.setDuration(200)?.start(); micFab?.animate()?.alpha(0.4f)?.setDuration(200)?.start() } }

    /**
     * Restarts the countdown: any pending dim is removed before posting, so only the most recent
     * call's 2.2 s delay counts.
     */
    private fun startIdleTimer() { uiHandler.removeCallbacks(idlePeekRunnable); uiHandler.postDelayed(idlePeekRunnable, idleDelayMs) }

    /**
     * Cancels a pending dim and brings back full opacity quickly; it runs on each touch-down on
     * the menu button and on each page start.
     */
    private fun cancelIdleTimer() { uiHandler.removeCallbacks(idlePeekRunnable); menuFab?.animate()?.alpha(1f)?.setDuration(120)?.start(); if (isMenuExpanded) { refreshFab?.animate()?.alpha(1f)?.setDuration(120)?.start(); helpFab?.animate()?.alpha(1f)?.setDuration(120)?.start(); micFab?.animate()?.alpha(1f)?.setDuration(120)?.start() } }

    /**
     * Destroys both WebViews after the idle callback is removed and the buttons are restored.
     */
    override fun onDestroy() { super.onDestroy(); cancelIdleTimer(); webView.destroy(); voiceWebView?.destroy() }

    /**
     * Receives colours from the injected meta observer on a bridge thread. Updates are ignored
     * while the offline page is shown, and any failure falls back to white for both bars.
     */
    inner class MetaBridge {
        @android.webkit.JavascriptInterface
        fun onColors(theme: String?, nav: String?) {
            runOnUiThread {
                if (currentPageType == PageType.OFFLINE) return@runOnUiThread
                try { val tColor = safeParseColor(theme, defaultColor); val nColor = safeParseColor(nav, defaultColor); applySystemBarColors(tColor, nColor) } catch (e: Exception) { applySystemBarColors(Color.parseColor(defaultColor), Color.parseColor(defaultColor)) }
            }
        }
        /**
         * Lets pages vibrate for a given duration; a zero or negative value makes createOneShot
         * throw, which is caught and only printed.
         */
        @android.webkit.JavascriptInterface
        fun vibrate(milliseconds: Long) { try { val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator; v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE)) } catch (e: Exception) { e.printStackTrace() } }
    }

}
