/*
 * Hosts a website inside a WebView, starting at the site's index page. Non-web links are handed to
 * other apps, failed main-frame loads swap in a bundled offline page, and back navigation is
 * controlled by page type. Each load is classified into a PageType that the back handler reads,
 * and on the index, injected script plus repeated clearHistory calls stop back from leaving it.
 * File inputs pass through a one-time consent dialog and an optional camera permission request to
 * a system chooser, whose result is returned to the stored WebView callback. Scripts injected
 * after each load report page colors and copy permission through AndroidBridge, which recolors the
 * system bars and sets the flag that onActionModeStarted reads, while two draggable buttons fade
 * after idle time.
 */
package ir.zenvatro.sampadius

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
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
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.ActionMode
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var refreshFab: FloatingActionButton
    private lateinit var helpFab: FloatingActionButton
    private lateinit var progress: View

    /**
     * The main-thread handler runs the fade runnable, which the idle timer posts and touch or page
     * start cancels.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val idlePeekRunnable = Runnable { peekFabs() }
    /**
     * Delay in milliseconds, counted from the last button release or finished page load, before
     * both buttons fade.
     */
    private val idleDelayMs = 2200L

    private val baseHost = "portal.example"
    private val baseUrl = "https://$baseHost"
    private val indexUrl = "$baseUrl/index.php"
    private val helpUrl  = "$baseUrl/help.php"

    /**
     * Pending WebView upload callback; it is answered once with URIs or null and then cleared, so
     * the page's file input can be used again.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by buildCameraIntentsOrNull before the chooser opens, and read when the chooser result
     * carries no data, which is the camera case.
     */
    private var cameraPhotoUri: Uri? = null

    /**
     * Volatile because the bridge writes it from the JavaScript interface thread, while
     * onActionModeStarted reads it on the main thread.
     */
    @Volatile private var allowCopyInActionMode: Boolean = false

    /**
     * Set when the chooser has to wait for the camera permission answer; the permission callback
     * opens it and clears this flag.
     */
    private var pendingChooserAfterCameraPerm = false
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    private val PREFS_FILE = "wv_prefs"
    private val KEY_USER_CONSENT_FILE_ACCESS = "consent_file_access"

    private val cameraPermission = Manifest.permission.CAMERA
    /**
     * A denied permission still opens the picker, only without the camera entry; the camera is
     * offered only if it is both granted and resolvable.
     */
    private val cameraPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val includeCamera = granted && canUseCameraApp()
            if (pendingChooserAfterCameraPerm) {
                openSystemPicker(pendingFileChooserParams, includeCamera)
                pendingChooserAfterCameraPerm = false
            }
        }

    /**
     * The callback and params are cleared before answering, so a chooser opened later cannot reuse
     * or answer them a second time.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = filePathCallback
            filePathCallback = null
            pendingFileChooserParams = null
            if (cb == null) return@registerForActivityResult

            // A cancelled chooser answers null and drops the prepared photo URI, so a stale camera
            // file is not returned by the next pick.
            if (result.resultCode != RESULT_OK) {
                cb.onReceiveValue(null)
                cameraPhotoUri = null
                return@registerForActivityResult
            }

            // No returned data means the camera wrote to cameraPhotoUri
            val data = result.data
            // clipData is checked before data because multi-select returns its picks there; for
            // example, three picked files give an array of three URIs, one pick gives a single
            // URI, and a camera shot without data gives the photo URI.
            val uris: Array<Uri>? = when {
                data == null -> cameraPhotoUri?.let { arrayOf(it) }
                data.clipData != null -> {
                    val cd = data.clipData!!
                    Array(cd.itemCount) { cd.getItemAt(it).uri }
                }
                data.data != null -> arrayOf(data.data!!)
                else -> cameraPhotoUri?.let { arrayOf(it) }
            }
            cb.onReceiveValue(uris)
            cameraPhotoUri = null
        }

    /**
     * OFFLINE marks the bundled asset page; STAGE and INDEX drive the special back handling.
     */
    private enum class PageType { INDEX, STAGE, OTHER, OFFLINE }
    private var currentPageType: PageType = PageType.OTHER

    /**
     * Elapsed-realtime stamp of the last back press on the index, compared against the 1800 ms
     * window to decide whether a second press exits.
     */
    private var lastBackAt: Long = 0L
    private val doubleBackWindowMs = 1800L
    /**
     * Raised before the index is loaded, and consumed the next time injectIndexLockAndNukeHistory
     * runs.
     */
    private var forceClearOnNextIndex = false

    /**
     * Compared against the lowercased last path segment, so both the ".php" and extensionless
     * forms match, and the query string is ignored.
     */
    private val stagePages = setOf(
        "stage1.php","stage2.php","stage3.php","stage4.php","stage5.php",
        "arius_game.php","stage1","stage2","stage3","stage4","stage5","arius_game"
    )

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_main)

        // Keeps the WebView laid out between the bars; they start black with light icons until the
        // page reports its own colors.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        setStatusIcons(lightIcons = true)
        setNavIcons(lightIcons = true)

        webView = findViewById(R.id.webView)
        refreshFab = findViewById(R.id.refreshFab)
        helpFab = findViewById(R.id.helpFab)
        progress = findViewById(R.id.progress)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT

            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            // Audio and video wait for a user tap instead of autoplaying.
            mediaPlaybackRequiresUserGesture = true
            setSupportZoom(false)

            // With multiple windows off, window.open and target=_blank links load in this same
            // WebView instead of creating a new one.
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true

            allowContentAccess = true
            allowFileAccess = true
        }
        // Exposed as the global AndroidBridge object on every page this WebView loads; the
        // injected scripts below call it.
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")

        relaxWebViewForCopy()

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar shows for 0 to 99 and hides at 100, in addition to the explicit toggles
                // in onPageStarted and onPageFinished.
                progress.isVisible = newProgress in 0..99
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A still-pending earlier callback is answered with null before it is replaced, so
                // the earlier input is not left waiting forever.
                this@WebViewActivity.filePathCallback?.onReceiveValue(null)
                this@WebViewActivity.filePathCallback = filePathCallback
                this@WebViewActivity.pendingFileChooserParams = fileChooserParams

                // Consent is stored in private preferences; once it is true, this dialog is
                // skipped on every later upload.
                val prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE)
                val granted = prefs.getBoolean(KEY_USER_CONSENT_FILE_ACCESS, false)

                if (granted) {
                    val wantCamera = canUseCameraApp()
                    // The permission is requested only when a camera app exists; the permission
                    // callback then opens the chooser.
                    if (wantCamera && !hasCameraPermission()) {
                        pendingChooserAfterCameraPerm = true
                        cameraPermissionRequest.launch(cameraPermission)
                    } else {
                        openSystemPicker(fileChooserParams, includeCamera = wantCamera)
                    }
                    // Returning true tells the WebView that the app owns the callback and will
                    // answer it later.
                    return true
                }

                // One-time consent before accessing files and camera
                AlertDialog.Builder(this@WebViewActivity)
                    .setTitle("انتخاب فایل")
                    .setMessage("اجازه می‌دهید اپ برای بارگذاری (تصویر یا PDF) به فایل‌ها و دوربین دستگاه شما دسترسی داشته باشد؟ این پیام فقط یک‌بار نمایش داده می‌شود.")
                    .setPositiveButton("بله") { _, _ ->
                        prefs.edit().putBoolean(KEY_USER_CONSENT_FILE_ACCESS, true).apply()
                        // Same camera decision as the already-consented path, run right after
                        // consent is saved.
                        val wantCamera = canUseCameraApp()
                        if (wantCamera && !hasCameraPermission()) {
                            pendingChooserAfterCameraPerm = true
                            cameraPermissionRequest.launch(cameraPermission)
                        } else {
                            openSystemPicker(fileChooserParams, includeCamera = wantCamera)
                        }
                    }
                    .setNegativeButton("خیر") { _, _ ->
                        this@WebViewActivity.filePathCallback?.onReceiveValue(null)
                        // Declining answers null, so the page sees an empty selection.
                        this@WebViewActivity.filePathCallback = null
                        this@WebViewActivity.pendingFileChooserParams = null
                    }
                    .setCancelable(true)
                    .setOnCancelListener {
                        // Back or an outside tap answers null too, so the file input never waits.
                        this@WebViewActivity.filePathCallback?.onReceiveValue(null)
                        this@WebViewActivity.filePathCallback = null
                        this@WebViewActivity.pendingFileChooserParams = null
                    }
                    .show()

                // True is returned even while the dialog is showing, because the answer arrives
                // later through the stored callback.
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Only http and https stay in the WebView; every other scheme, listed or not, is
            // passed to safeOpen and the load is blocked. For example, "tel:123" goes to safeOpen
            // and returns true. A missing URL or scheme returns false, which leaves the load to
            // the WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                val scheme = uri.scheme?.lowercase() ?: return false
                return when (scheme) {
                    "intent", "mailto", "market", "geo", "sms", "tel" -> { safeOpen(uri); true }
                    "http", "https" -> false
                    else -> { safeOpen(uri); true }
                }
            }

            // The idle fade is cancelled so the buttons stay as they are while a page is loading.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progress.isVisible = true
                cancelIdleTimer()
            }

            // Classifying at commit time, earlier than onPageFinished, lets the index lock go in
            // as soon as the index is visible. onPageFinished repeats the step, and the script's
            // window guard keeps a second run in the same document from pushing again.
            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
                updatePageType(url)
                if (currentPageType == PageType.INDEX) injectIndexLockAndNukeHistory()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progress.isVisible = false
                // Runs on every finished load, so each new document gets the selection rules, the
                // copy guard and the bar color scripts.
                webView.evaluateJavascript(selectiveSelectionCSS, null)
                webView.evaluateJavascript(selectiveCopyJS, null)
                webView.evaluateJavascript(readBarsJS, null)
                webView.evaluateJavascript(barsObserverJS, null)
                url?.let {
                    updatePageType(it)
                    if (currentPageType == PageType.INDEX) injectIndexLockAndNukeHistory()
                }
                // Starts the fade countdown once loading ends.
                startIdleTimer()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // "!= false" treats a null request as main-frame too; errors for subresources such
                // as images are ignored.
                if (request?.isForMainFrame != false) showOfflinePage()
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                // HTTP error statuses on the main document, such as 404 or 500, also replace the
                // page with the offline page.
                if (request?.isForMainFrame != false) showOfflinePage()
            }

            // Any certificate error cancels the request and shows the offline page; there is no
            // way to proceed past it.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
                showOfflinePage()
            }
        }

        loadMainOrError()

        refreshFab.setOnClickListener { webView.reload() }
        // Offline, the help button opens Wi-Fi settings instead of loading the help page.
        helpFab.setOnClickListener {
            if (isOnline()) webView.loadUrl(helpUrl)
            else startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        enableDraggableFab(refreshFab)
        enableDraggableFab(helpFab)

        // The callback is always enabled, so every back press goes to handleBackPressedHard rather
        // than to the default behavior.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { handleBackPressedHard() }
        })
    }

    /**
     * Both the stored type and the live URL are checked, because currentPageType updates only at
     * commit or finish and can lag behind the URL. Index is tested first, then stage, which sends
     * the user to the index and flags it for a history wipe. The offline page closes the activity,
     * and any other page steps back or finishes.
     */
    private fun handleBackPressedHard() {
        val url = webView.url.orEmpty()
        val atIndex = (currentPageType == PageType.INDEX) || isIndexUrl(url)
        val atStage = (currentPageType == PageType.STAGE) || isStageUrl(url)

        when {
            atIndex -> { clearHistoryHard(); handleDoubleBackToExit() }
            atStage -> { forceClearOnNextIndex = true; webView.loadUrl(indexUrl) }
            currentPageType == PageType.OFFLINE -> finish()
            webView.canGoBack() -> webView.goBack()
            else -> finish()
        }
    }

    /**
     * The first press stamps the time and shows a toast; a second press within 1800 ms opens
     * HomeActivity. For example, presses at 10000 and 11500 ms exit (1500 < 1800), while presses
     * at 10000 and 12000 ms show the toast again and restart the window.
     */
    private fun handleDoubleBackToExit() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastBackAt < doubleBackWindowMs) {
            try {
                val homeIntent = Intent(this, HomeActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity below this one
                    // instead of stacking a new copy.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(homeIntent)
                finish()
            } catch (_: Throwable) {
                // If HomeActivity cannot be started, every activity in the task is closed instead.
                finishAffinity()
            }
        } else {
            lastBackAt = now
            Toast.makeText(this, "برای خروج یکبار دیگر برگشت را بزنید", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The asset check comes first, so the local error page is never taken for a site page.
     */
    private fun updatePageType(url: String) {
        currentPageType = when {
            url.startsWith("file:///android_asset/") -> PageType.OFFLINE
            isIndexUrl(url) -> PageType.INDEX
            isStageUrl(url) -> PageType.STAGE
            else -> PageType.OTHER
        }
    }

    private fun isIndexUrl(url: String): Boolean = try {
        val u = Uri.parse(url)
        val schemeOk = u.scheme?.lowercase() in listOf("http","https")
        val hostOk   = (u.host ?: "").lowercase().endsWith(baseHost)
        val path = (u.path ?: "/").lowercase()
        val pathOk   = path == "/" || path.endsWith("/index.php") || path.endsWith("/index")
        schemeOk && hostOk && pathOk
    } catch (_: Throwable) { false }

    private fun isStageUrl(url: String): Boolean = try {
        val u = Uri.parse(url)
        val schemeOk = u.scheme?.lowercase() in listOf("http","https")
        val hostOk   = (u.host ?: "").lowercase().endsWith(baseHost)
        val last     = (u.lastPathSegment ?: "").lowercase()
        schemeOk && hostOk && (last in stagePages)
    } catch (_: Throwable) { false }

    // Traps the page's own history on the index so back cannot leave it, then wipes WebView history
    private fun injectIndexLockAndNukeHistory() {
        // Callers run this only on the index, so the forced flag is mostly just consumed here.
        if (currentPageType != PageType.INDEX && !forceClearOnNextIndex) return
        forceClearOnNextIndex = false
        // Pushes a duplicate entry for the current URL, and pushes it again on every popstate, so
        // the page's own back lands on the same URL. The window flag keeps the listener from being
        // installed twice in one document.
        val js = """
            (function(){
              try{
                if (window.__APP_BACK_LOCK__) return;
                window.__APP_BACK_LOCK__ = 1;
                history.pushState({__lock:1}, "", location.href);
                window.addEventListener("popstate", function(){
                  try{ history.pushState({__lock:1}, "", location.href); }catch(e){}
                });
              }catch(e){}
            })();
        """.trimIndent()
        runCatching { webView.evaluateJavascript(js, null) }
        clearHistoryHard()
    }

    /**
     * clearHistory is posted so it runs after the current navigation callback returns. It is
     * repeated 60 ms later so that entries added after the first pass, such as those from the
     * injected pushState, may also be removed.
     */
    private fun clearHistoryHard() {
        webView.post {
            webView.clearHistory()
            webView.postDelayed({ webView.clearHistory() }, 60)
        }
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, cameraPermission) == PackageManager.PERMISSION_GRANTED

    /**
     * Both a camera feature and an app that resolves the image-capture intent are required.
     */
    private fun canUseCameraApp(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(packageManager) != null

    /**
     * The intent from the WebView's own params is tried first, wrapped in a chooser with the
     * camera as an extra entry. A null intent or any exception falls through to the hand-built
     * OPEN_DOCUMENT chooser below.
     */
    private fun openSystemPicker(params: WebChromeClient.FileChooserParams?, includeCamera: Boolean) {
        try {
            val contentIntent = params?.createIntent()
            if (contentIntent != null) {
                val chooser = Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, contentIntent)
                    putExtra(Intent.EXTRA_TITLE, "انتخاب فایل")
                    buildCameraIntentsOrNull(params, includeCamera)?.let { arr ->
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, arr)
                    }
                }
                fileChooserLauncher.launch(chooser)
                return
            }
        } catch (_: Throwable) {}

        // Fallback: build an OPEN_DOCUMENT chooser from the accept types
        val acceptTypes = (params?.acceptTypes ?: emptyArray()).filter { it.isNotBlank() }
        val allowMultiple = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        val openDoc = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            type = when (acceptTypes.size) {
                1 -> acceptTypes[0]
                else -> "*/*"
            }
            if (acceptTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            }
        }

        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, openDoc)
            putExtra(Intent.EXTRA_TITLE, "انتخاب فایل")
            buildCameraIntentsOrNull(params, includeCamera)?.let { arr ->
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arr)
            }
        }

        fileChooserLauncher.launch(chooser)
    }

    private fun buildCameraIntentsOrNull(params: WebChromeClient.FileChooserParams?, includeCamera: Boolean): Array<Intent>? {
        if (!includeCamera) return null

        val accepts = (params?.acceptTypes ?: emptyArray()).map { it.lowercase() }
        val wantsImage = accepts.isEmpty() || accepts.any {
            it == "image/*" || it.startsWith("image/") || it == "*/*"
        }
        if (!wantsImage) return null

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) == null) return null

        val photoFile: File? = try { createImageFile() } catch (_: IOException) { null }
        if (photoFile == null) return null

        // The authority must match a FileProvider declared with "$packageName.fileprovider", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
        cameraPhotoUri = uri
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // The grant flags let the camera app write the photo into the content URI.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return arrayOf(takePictureIntent)
    }

    /**
     * Names look like "JPEG_yyyyMMdd_HHmmss_" plus the unique suffix createTempFile adds. The file
     * goes in the app-specific external Pictures folder, or internal files if that is unavailable.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * The flag is inverted: lightIcons = true sets the bar appearance to non-light, which gives
     * light icons for a dark bar.
     */
    private fun setStatusIcons(lightIcons: Boolean) {
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightStatusBars = !lightIcons
    }

    private fun setNavIcons(lightIcons: Boolean) {
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightNavigationBars = !lightIcons
    }

    // Relative luminance below 0.5 counts as dark
    private fun isDarkBackground(color: Int) =
        (0.2126 * linearize(Color.red(color) / 255.0) +
         0.7152 * linearize(Color.green(color) / 255.0) +
         0.0722 * linearize(Color.blue(color) / 255.0)) < 0.5

    /**
     * sRGB channel linearization. For example, mid-gray 128 gives 0.502, then about 0.216, so the
     * luminance is about 0.216, below 0.5, so it counts as dark and gets light icons; white gives
     * 1.0, so it gets dark icons.
     */
    private fun linearize(v: Double) = if (v <= 0.03928) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)

    /**
     * Accepts rgb()/rgba(), #rgb, #rgba, #rrggbb, #rrggbbaa (CSS order) and names known to
     * Color.parseColor. rgb() parts that are missing or not integers become 0, and rgba alpha 0.5
     * becomes 127.
     */
    private fun parseWebColor(input: String): Int {
        val s = input.trim().lowercase()
        if (s.startsWith("rgb(") || s.startsWith("rgba(")) {
            // For example, "rgb(10, 20, 30)" splits into ["10","20","30"] and, with no fourth
            // part, gets alpha 255.
            val nums = s.substringAfter("(").substringBefore(")").split(",").map { it.trim() }
            val r = nums.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 255) ?: 0
            val g = nums.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 255) ?: 0
            val b = nums.getOrNull(2)?.toIntOrNull()?.coerceIn(0, 255) ?: 0
            val a = (nums.getOrNull(3)?.toFloatOrNull() ?: 1f)
            val alpha = (a * 255).toInt().coerceIn(0, 255)
            return Color.argb(alpha, r, g, b)
        } else if (s.startsWith("#")) {
            return when (s.length) {
                // For example, "#abc" expands to "#aabbcc".
                4 -> {
                    val r = s[1].toString().repeat(2)
                    val g = s[2].toString().repeat(2)
                    val b = s[3].toString().repeat(2)
                    Color.parseColor("#$r$g$b")
                }
                // The four-digit form is CSS's RGBA, so "#abc8" becomes "#88aabbcc".
                5 -> {
                    val a = s[4].toString().repeat(2)
                    val r = s[1].toString().repeat(2)
                    val g = s[2].toString().repeat(2)
                    val b = s[3].toString().repeat(2)
                    Color.parseColor("#$a$r$g$b")
                }
                7 -> Color.parseColor(s)
                // CSS's "#rrggbbaa" becomes Android's "#aarrggbb".
                9 -> Color.parseColor("#" + s.substring(7) + s.substring(1, 7))
                else -> Color.BLACK
            }
        }
        // Names such as "red" go through Color.parseColor; anything it rejects becomes black.
        return try { Color.parseColor(s) } catch (_: Exception) { Color.BLACK }
    }

    /**
     * The WebView calls these methods off the main thread, so window changes are posted with
     * runOnUiThread. A blank color means black, and the icon shade follows the luminance of the
     * parsed color, ignoring alpha.
     */
    inner class AndroidBridge {
        @JavascriptInterface
        fun setStatusBar(colorStr: String) {
            runOnUiThread {
                val c = parseWebColor(colorStr.ifBlank { "#000000" })
                window.statusBarColor = c
                setStatusIcons(lightIcons = isDarkBackground(c))
            }
        }
        @JavascriptInterface
        fun setNavigationBar(colorStr: String) {
            runOnUiThread {
                val c = parseWebColor(colorStr.ifBlank { "#000000" })
                window.navigationBarColor = c
                // The divider color setter exists only from API 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    window.setNavigationBarDividerColor(c)
                }
                setNavIcons(lightIcons = isDarkBackground(c))
            }
        }
        @JavascriptInterface
        fun setAllowCopy(allow: Boolean) { allowCopyInActionMode = allow }
    }

    /**
     * The status color comes from the theme-color meta, else the computed body background, else
     * '#000'; the nav color comes from the nav-color meta, else the status color.
     */
    private val readBarsJS = """
        (function(){
          function val(sel){
            var el = document.querySelector(sel);
            return el && el.content ? el.content : '';
          }
          function bodyBg(){
            try { return getComputedStyle(document.body).backgroundColor || ''; } catch(e){ return ''; }
          }
          var top = val('meta[name="theme-color"]') || bodyBg() || '#000';
          var bottom = val('meta[name="nav-color"]') || top || '#000';
          try {
            if (AndroidBridge && AndroidBridge.setStatusBar) AndroidBridge.setStatusBar(top);
            if (AndroidBridge && AndroidBridge.setNavigationBar) AndroidBridge.setNavigationBar(bottom);
          } catch(e){}
        })();
    """.trimIndent()

    /**
     * Installed once per document. It watches the content attribute of each meta tag, or, when a
     * tag is absent, watches the head subtree until the tag appears, then pushes the colors and
     * switches to watching that tag's attribute.
     */
    private val barsObserverJS = """
        (function(){
          if (window.__barsObserverInstalled) return;
          window.__barsObserverInstalled = true;
          function cur(){
            var t = document.querySelector('meta[name="theme-color"]');
            var n = document.querySelector('meta[name="nav-color"]');
            var top = t && t.content ? t.content : '';
            var bottom = n && n.content ? n.content : (top || '');
            return {top: top || '#000', bottom: bottom || '#000'};
          }
          function push(){
            try {
              var c = cur();
              if (AndroidBridge && AndroidBridge.setStatusBar) AndroidBridge.setStatusBar(c.top);
              if (AndroidBridge && AndroidBridge.setNavigationBar) AndroidBridge.setNavigationBar(c.bottom);
            } catch(e){}
          }
          function watch(name){
            var sel = 'meta[name="' + name + '"]';
            var el = document.querySelector(sel);
            if (el){
              new MutationObserver(push).observe(el, {attributes:true, attributeFilter:['content']});
            } else {
              var headObs = new MutationObserver(function(){
                var e2 = document.querySelector(sel);
                if (e2){
                  push();
                  headObs.disconnect();
                  new MutationObserver(push).observe(e2, {attributes:true, attributeFilter:['content']});
                }
              });
              headObs.observe(document.head || document.documentElement, {childList:true, subtree:true});
            }
          }
          watch('theme-color'); watch('nav-color'); push();
        })();
    """.trimIndent()

    /**
     * Turns off text selection and the long-press callout everywhere except inputs, textareas and
     * contenteditable elements; the !important rules override the page's own styles.
     */
    private val selectiveSelectionCSS = """
        (function() {
          try {
            var style = document.createElement('style');
            style.type = 'text/css';
            style.textContent =
              'html, body { -webkit-touch-callout: none !important; }' +
              ' * { -webkit-user-select: none !important; user-select: none !important; }' +
              ' input, textarea, [contenteditable=""], [contenteditable="true"] {' +
              '   -webkit-user-select: text !important; user-select: text !important; ' +
              '   -webkit-touch-callout: default !important;' +
              ' }';
            document.documentElement.appendChild(style);
          } catch(e){}
        })();
    """.trimIndent()

    /**
     * Reports on each selection and focus change whether the focused element is editable; inputs
     * of type button or submit do not count. A capture-phase copy listener cancels copies made
     * outside editable fields.
     */
    private val selectiveCopyJS = """
        (function(){
          try {
            function inEditable(){
              var ae = document.activeElement;
              if(!ae) return false;
              var tag = (ae.tagName||'').toUpperCase();
              var editable = (ae.isContentEditable === true) ||
                             tag === 'TEXTAREA' ||
                             (tag === 'INPUT' && (ae.type||'text').toLowerCase() !== 'button' && ae.type.toLowerCase() !== 'submit');
              return !!editable;
            }
            function sync(){
              try { if (AndroidBridge && AndroidBridge.setAllowCopy) AndroidBridge.setAllowCopy(inEditable()); } catch(e){}
            }
            document.addEventListener('selectionchange', sync, {passive:true});
            document.addEventListener('focusin', sync, {passive:true});
            document.addEventListener('focusout', sync, {passive:true});
            document.addEventListener('copy', function(e){
              if(!inEditable()){ e.preventDefault(); e.stopPropagation(); return false; }
            }, {capture:true});
            sync();
          } catch(e){}
        })();
    """.trimIndent()

    // Removes the copy action from the selection menu unless an editable field has focus
    override fun onActionModeStarted(mode: ActionMode) {
        super.onActionModeStarted(mode)
        // android.R.id.copy is removed first, then titles are scanned in case copy appears under
        // another id. The loop stops right after one removal, so the shifted indices are never
        // used.
        if (!allowCopyInActionMode) {
            try {
                mode.menu.removeItem(android.R.id.copy)
                val size = mode.menu.size()
                for (i in 0 until size) {
                    val item = mode.menu.getItem(i)
                    val title = item.title?.toString()?.trim()?.lowercase()
                    if (title == "copy" || title == "کپی") {
                        mode.menu.removeItem(item.itemId)
                        break
                    }
                }
            } catch (_: Throwable) {}
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun relaxWebViewForCopy() {
        webView.isLongClickable = true
        webView.isHapticFeedbackEnabled = true
        webView.setOnLongClickListener(null)
        webView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN ||
                event.action == MotionEvent.ACTION_UP) {
                if (!v.hasFocus()) v.requestFocus()
            }
            false
        }
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.requestFocus(View.FOCUS_DOWN)
    }

    /**
     * Failures such as having no app to handle the URI are swallowed, and the WebView stays where
     * it is.
     */
    private fun safeOpen(uri: Uri) { try { startActivity(linkIntent(uri)) } catch (_: Exception) {} }
    /**
     * The flag is raised before the index load so that its history wipe runs once the index
     * appears.
     */
    private fun loadMainOrError() { if (isOnline()) { forceClearOnNextIndex = true; webView.loadUrl(indexUrl) } else showOfflinePage() }
    /**
     * The type is set to OFFLINE right away, so a back press closes the activity even before the
     * asset page commits.
     */
    private fun showOfflinePage() { progress.isVisible = false; currentPageType = PageType.OFFLINE; webView.loadUrl("file:///android_asset/error.html") }

    /**
     * Only the transport type of the active network is checked, not whether the internet is
     * actually reachable.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val nw = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(nw) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
               caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
               caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun enableDraggableFab(fab: View) {
        var dX = 0f; var dY = 0f
        var startX = 0f; var startY = 0f
        var downTime = 0L
        // Posted so the sizes are known after layout before clamping, and so the first fade is
        // scheduled.
        fab.post { startIdleTimer(); clampIntoParent(fab) }
        fab.setOnTouchListener { v, event ->
            val parent = v.parent as View
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    cancelIdleTimer()
                    // A touch restores full opacity, undoing the fade from peekFabs.
                    v.animate().alpha(1f).setDuration(120).start()
                    dX = v.x - event.rawX; dY = v.y - event.rawY
                    startX = v.x; startY = v.y; downTime = System.currentTimeMillis()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val newX = event.rawX + dX
                    val newY = event.rawY + dY
                    val maxX = parent.width - v.width
                    val maxY = parent.height - v.height
                    v.x = min(max(0f, newX), maxX.toFloat())
                    v.y = min(max(0f, newY), maxY.toFloat())
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A short, nearly stationary touch counts as a click
                    val moveDist = hypot(v.x - startX, v.y - startY)
                    val isClick = moveDist < dp(6f) && (System.currentTimeMillis() - downTime) < 250
                    if (isClick) v.performClick()
                    startIdleTimer()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Pulls the view back inside the parent's bounds, for example after a layout change.
     */
    private fun clampIntoParent(v: View) {
        val p = v.parent as View
        val maxX = p.width - v.width
        val maxY = p.height - v.height
        v.x = min(max(0f, v.x), maxX.toFloat())
        v.y = min(max(0f, v.y), maxY.toFloat())
    }

    private fun peekFabs() {
        refreshFab.animate().alpha(0.4f).setDuration(200).start()
        helpFab.animate().alpha(0.4f).setDuration(200).start()
    }
    /**
     * Removing before posting keeps at most one pending fade, so the delay always counts from the
     * latest call.
     */
    private fun startIdleTimer() { uiHandler.removeCallbacks(idlePeekRunnable); uiHandler.postDelayed(idlePeekRunnable, idleDelayMs) }
    private fun cancelIdleTimer() { uiHandler.removeCallbacks(idlePeekRunnable) }
    private fun dp(v: Float): Float = resources.displayMetrics.density * v
}
