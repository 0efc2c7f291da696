package ir.zenvatro.sampadius

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.view.WindowCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class HomeActivity : BaseActivity() {

    companion object {
        /**
         * ID of the channel that ensureNotificationChannel creates and
         * postAnnouncementNotification posts to; onCreate creates it before any page can ask for a
         * notification.
         */
        private const val ANN_CHANNEL_ID = "sampadius_announcements"
        /**
         * Root of every server request and of the pages opened in DailyQuestionActivity.
         * handleNavigation and beginApkDownload compare hosts against a separate literal, so
         * changing this value means changing those checks too.
         */
        private const val BASE_URL = "https://app.example"
    }

    /**
     * Assigned inside onCreate's try block. Code that can run after a failed setup checks
     * isInitialized before using it.
     */
    private lateinit var webView: WebView

    // Announcements
    private val requestPostNotiPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore */ }

    // Update & Download
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Id returned by the latest DownloadManager.enqueue, or -1 before any download. The receiver
     * compares against it, so completions of other or earlier downloads are ignored.
     */
    private var lastDownloadId: Long = -1

    // Polling Logic
    private val updateHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper. Each run starts one background check and then reposts itself 10
     * seconds later, so the loop continues until removeCallbacks is called.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            checkUnreadMessages()
            // Poll every 10 seconds
            updateHandler.postDelayed(this, 10000)
        }
    }

    /**
     * Window styling is done before setContentView. Everything after it sits in one try block, so
     * a failing step shows a toast instead of crashing, but the steps after it are skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // مخفی کردن نوار بالا + جعل تم دارک
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With setDecorFitsSystemWindows(false), transparent bars let content draw behind the
        // status and navigation bars, and the dark decor background shows there.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        window.decorView.setBackgroundColor(Color.parseColor("#05060e"))

        // آیکون‌های روشن برای نوار وضعیت و نوار ناوبری
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // False requests light icons, which stand out against the dark background set above.
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // غیرفعال کردن کنتراست اجباری
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without this, Android 10 and later may draw a contrast scrim behind the navigation
            // bar.
            window.isNavigationBarContrastEnforced = false
        }

        setContentView(R.layout.activity_home)
        try {
            // The channel must exist before postAnnouncementNotification can show anything in it.
            ensureNotificationChannel()
            webView = findViewById(R.id.homeWebView)
            setupWebViewSettings()
            setupWebViewClient()

            // Load Local Home HTML with Version Param
            val currentVersion = getAppVersionCode()
            // The version code travels in the URL fragment, so the page can read it locally; for
            // example, version 42 loads home.html#vc=42.
            webView.loadUrl("file:///android_asset/home.html#vc=${currentVersion}")

            // Registered at startup, so the completion of a download started from this page
            // reaches installApk.
            registerDownloadReceiver()
            checkNotificationPermission()
            scheduleBackgroundWork()

        } catch (t: Throwable) {
            t.printStackTrace()
            Toast.makeText(this, "خطا در راه‌اندازی خانه", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupWebViewSettings() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setSupportZoom(false)
            builtInZoomControls = false
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            mediaPlaybackRequiresUserGesture = false
            loadsImagesAutomatically = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Lets the WebView darken the page automatically. It is only set on Android 10+,
                // where the setting exists.
                forceDark = android.webkit.WebSettings.FORCE_DARK_AUTO
            }
        }
        // A transparent WebView lets the dark decor background show wherever the page does not
        // paint.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        // JS Bridge
        webView.addJavascriptInterface(AnncBridge(), "AndroidAnnc")

        // Cookies
        val cm = CookieManager.getInstance()
        // CookieManager stores the cookies that server pages set. fetchAndInjectCurrentUser,
        // checkUnreadMessages and beginApkDownload read them back, so native requests carry the
        // same session as the page.
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(webView, true)

        // Every download the WebView starts goes to beginApkDownload, which drops it unless the
        // host is the app server. The user agent, content disposition and length arguments are not
        // passed on.
        webView.setDownloadListener { url, _, _, mime, _ ->
            beginApkDownload(url, mime)
        }
    }

    private fun setupWebViewClient() {
        webView.webViewClient = object : WebViewClient() {
            // Both overloads end in handleNavigation. Returning true means the app handled the URL
            // and the WebView must not load it; false lets the WebView load it.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                return handleNavigation(uri)
            }

            // Older WebView versions call only this String overload, so it is kept next to the
            // request-based one.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false
                val uri = Uri.parse(url)
                return handleNavigation(uri)
            }

            // Runs after every page load, so the user, badge, changelog and update checks can run
            // many times in one session.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                fetchAndInjectCurrentUser()
                checkUnreadMessages()
                // Must run before checkForUpdates, because that method's thread may overwrite
                // saved_changelog. This call reads, on the UI thread, the notes saved before the
                // update was installed.
                checkFirstRunAfterUpdate() // Check if we just updated
                checkForUpdates() // Check for new version from server
                // requestAnimationFrame delays the call until the next frame. The try block and
                // the && guard keep it silent when the page has no adjustScrollTail.
                webView.evaluateJavascript("try{ requestAnimationFrame(()=>adjustScrollTail&&adjustScrollTail()); }catch(e){}", null)
            }
        }
    }

    private fun handleNavigation(uri: Uri): Boolean {
        val urlStr = uri.toString()

        // Checked first and always consumed, so an APK link is never loaded in the WebView, even
        // when beginApkDownload then rejects its host.
        if (isApkUrl(urlStr)) {
            beginApkDownload(urlStr, null)
            return true
        }

        if (uri.scheme.equals("app", ignoreCase = true)) {
            val host = uri.host?.lowercase(Locale.ROOT)
            return when (host) {
                "play" -> {
                    startActivityWithFade(Intent(this, MainActivity1::class.java))
                    true
                }
                "portal" -> {
                    startActivityWithFade(Intent(this, WebViewActivity::class.java))
                    true
                }
                "archive", "event" -> {
                    startActivityWithFade(Intent(this, UpcomingEventActivity::class.java))
                    true
                }

                // صفحاتی که داخل DailyQuestionActivity باز می‌شوند
                "profile", "friends", "messages", "scoreboard", "daily", "dashboard" -> {
                    // Each host maps to one server page; daily and dashboard share the same page.
                    // True is returned either way, so the link is always consumed.
                    val targetUrl = when (host) {
                        "friends" -> "$BASE_URL/myfriends.php"
                        "messages" -> "$BASE_URL/messages.php"
                        "scoreboard" -> "$BASE_URL/scoreboard.php"
                        "profile" -> "$BASE_URL/account_daily.php"
                        "daily", "dashboard" -> "$BASE_URL/dailyquestion.php"
                        else -> null
                    }
                    if (targetUrl != null) {
                        openInDailyActivity(targetUrl)
                    }
                    true
                }
                else -> false
            }
        }
        // Only links off the app server host go to other apps; links on that host fall through to
        // false and load in the WebView. If no app can take the intent, false lets the WebView
        // try.
        if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
            if (!uri.host.equals("app.example", ignoreCase = true)) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                    return true
                } catch (e: Exception) {
                    return false
                }
            }
        }
        return false
    }

    private fun openInDailyActivity(targetUrl: String) {
        val intent = Intent(this, DailyQuestionActivity::class.java)
        // The target page is passed in the TARGET_URL extra.
        intent.putExtra("TARGET_URL", targetUrl)
        startActivityWithFade(intent)
    }

    private fun startActivityWithFade(intent: Intent) {
        startActivity(intent)
        // Must follow startActivity so that the fade applies to that transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The isInitialized guard covers an onCreate that failed before assigning webView. Back
        // walks the WebView history before leaving the activity.
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    private fun getAppVersionCode(): Int {
        return try {
            // Falls back to 1 if the package lookup throws, so the version comparisons in
            // checkFirstRunAfterUpdate and checkForUpdates still have a number to use.
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: Exception) {
            1
        }
    }

    // Checks if app was just updated and triggers JS Changelog
    private fun checkFirstRunAfterUpdate() {
        // Uses the same preferences file as checkForUpdates, which writes saved_changelog there.
        val prefs = getSharedPreferences("SampadiusPrefs", Context.MODE_PRIVATE)
        val lastVersion = prefs.getInt("last_run_version", 0)
        // The changelog shows only when a nonzero stored version is below the current one. Stored
        // 0 shows nothing, stored 41 with current 42 shows it, stored 42 with current 42 shows
        // nothing, and a downgrade shows nothing.
        val currentVersion = getAppVersionCode()

        // If stored version is older than current, show changelog
        if (lastVersion in 1..<currentVersion) {
            // Retrieve saved text from when we found the update
            val savedChangelog = prefs.getString("saved_changelog", "بهبود عملکرد برنامه و رفع مشکلات.\nاز امکانات جدید لذت ببرید!") ?: ""

            // Encode as a JS string literal
            val changelogLiteral = JSONObject.quote(
                savedChangelog
                    .replace("\n", "<br>")
                    .replace("\r", "")
            )

            // Newlines become <br> and the text is quoted as a JS string literal; for example,
            // "Fix\nNew" arrives as "Fix<br>New". The call happens only if the page defines
            // showChangelog.
            webView.evaluateJavascript("if(window.showChangelog) window.showChangelog($changelogLiteral);", null)
        }
        // Update stored version
        if (lastVersion != currentVersion) {
            // The version is stored on any change, downgrades included, so each upgrade shows the
            // changelog at most once.
            prefs.edit { putInt("last_run_version", currentVersion) }
        }
    }

    // Checks the server for a newer version
    private fun checkForUpdates() {
        if (!isOnline()) {
            Log.d("UpdateCheck", "Device is offline.")
            return
        }

        // Network I/O is not allowed on the main thread, so the request runs on a plain thread and
        // reaches the WebView only through runOnUiThread.
        Thread {
            try {
                // Cache Buster
                val urlStr = "$BASE_URL/api/check_update.php?_t=${System.currentTimeMillis()}"
                Log.d("UpdateCheck", "Connecting to: $urlStr")

                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                // Any status other than 200 ends the check with no message. This request sends no
                // cookies, unlike the other server calls.
                if (conn.responseCode == 200) {
                    val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                    Log.d("UpdateCheck", "Response: $jsonStr")

                    val json = JSONObject(jsonStr)
                    // A missing or non-numeric version_code gives -1, so a malformed reply never
                    // opens the update dialog.
                    val latestVersion = json.optInt("version_code", -1)
                    val currentVersion = getAppVersionCode()

                    if (latestVersion > currentVersion) {
                        val downloadUrl = json.optString("download_url")
                        // Define defaults if missing
                        val releaseNotes = json.optString("release_notes", "نسخه جدید...")
                        val isForce = json.optBoolean("force_update", false)

                        // Save changelog text so it can be shown after the update is installed
                        val prefs = getSharedPreferences("SampadiusPrefs", Context.MODE_PRIVATE)
                        // Saved every time a newer version is offered. After installation,
                        // checkFirstRunAfterUpdate on the new version shows the notes from the
                        // last offer.
                        prefs.edit { putString("saved_changelog", releaseNotes) }

                        // Prepare strings for JS injection
                        val releaseNotesLiteral = JSONObject.quote(
                            releaseNotes
                                .replace("\n", "<br>")
                                .replace("\r", "")
                        )
                        // JSONObject.quote turns each server value into a JS string literal.
                        // isForce is a Kotlin Boolean and is written as true or false.
                        val downloadUrlLiteral = JSONObject.quote(downloadUrl)

                        runOnUiThread {
                            // Call JS function
                            Log.d("UpdateCheck", "Attempting to call window.showUpdateDialog")
                            webView.evaluateJavascript(
                                "if(window.showUpdateDialog) { " +
                                        "window.showUpdateDialog($downloadUrlLiteral, $releaseNotesLiteral, $isForce); " +
                                        "} else { console.error('showUpdateDialog not found in JS'); }",
                                null
                            )
                        }
                    } else {
                        Log.d("UpdateCheck", "App is up to date.")
                    }
                }
            } catch (e: Exception) {
                Log.e("UpdateCheck", "Error: ${e.message}")
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Matches a .apk suffix, or the APK MIME type anywhere in the URL. For example, .../Update.APK
     * matches after lowercasing, but .../update.apk?x=1 does not because the query follows the
     * suffix.
     */
    private fun isApkUrl(url: String): Boolean {
        val u = url.lowercase(Locale.ROOT)
        return u.endsWith(".apk") || u.contains("application/vnd.android.package-archive")
    }

    /**
     * Runs in order: host check, connectivity, install permission, then enqueue. Every early
     * return leaves lastDownloadId unchanged.
     */
    private fun beginApkDownload(url: String, mime: String?) {
        // Only the app's own server hands out updates.
        if (!Uri.parse(url).host.equals("app.example", ignoreCase = true)) return
        if (!isOnline()) {
            Toast.makeText(this, "اینترنت متصل نیست", Toast.LENGTH_SHORT).show()
            return
        }

        // Without the unknown-sources permission, the user is sent to its settings screen and no
        // download starts; the link has to be opened again after the permission is granted.
        if (!packageManager.canRequestPackageInstalls()) {
            Toast.makeText(this, "لطفاً مجوز نصب را فعال کنید", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }

        try {
            // The fixed name is shared with installApk, which finds the file by that name.
            // Deleting a previous copy first keeps installApk from opening a stale file.
            val fileName = "Sampadius_Update.apk"
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
            if (file.exists()) file.delete()

            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(url))
            // The WebView's cookies for this URL and the system user agent are sent, so the server
            // sees the same session as the page.
            CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
            req.addRequestHeader("User-Agent", System.getProperty("http.agent"))
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

            val finalMime = if (isApkUrl(url)) "application/vnd.android.package-archive" else (mime ?: "*/*")
            req.setMimeType(finalMime)

            req.setTitle("درحال دانلود آپدیت...")
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // Stored so the receiver can tell this download's completion from any other.
            lastDownloadId = dm.enqueue(req)
            Toast.makeText(this, "دانلود شروع شد...", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "خطا در شروع دانلود", Toast.LENGTH_SHORT).show()
        }
    }

    private fun registerDownloadReceiver() {
        // Prevents a second registration if this is called again.
        if (downloadReceiver != null) return

        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1
                // Only the completion of the most recent enqueue starts an install.
                if (id == lastDownloadId && intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    installApk(id)
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, a receiver must be registered as exported or not exported; this one
            // is registered as exported.
            registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * Finds the file by the fixed name used in beginApkDownload, in the public Downloads folder,
     * and hands it to the installer through a FileProvider content URI.
     */
    private fun installApk(downloadId: Long) {
        try {
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sampadius_Update.apk")
            if (!file.exists()) {
                Toast.makeText(this, "فایل نصب پیدا نشد", Toast.LENGTH_SHORT).show()
                return
            }
            // The authority must match a FileProvider declared for packageName plus .fileprovider.
            // If getUriForFile throws, the catch block tells the user to install from Downloads.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "فایل دانلود شد، لطفا از پوشه دانلودها نصب کنید", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sends the session cookie so the server answers for the signed-in user. When logged_in is
     * true, the name and score go to updateUser; otherwise the page is left unchanged.
     */
    private fun fetchAndInjectCurrentUser() {
        if (!isOnline()) return
        Thread {
            try {
                val urlStr = "$BASE_URL/api/current_user.php?_t=${System.currentTimeMillis()}"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                val cookies = CookieManager.getInstance().getCookie(BASE_URL)
                if (!cookies.isNullOrEmpty()) conn.setRequestProperty("Cookie", cookies)
                conn.setRequestProperty("User-Agent", System.getProperty("http.agent"))

                if (conn.responseCode == 200) {
                    val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(jsonStr)
                    if (json.optBoolean("logged_in")) {
                        // Newlines become spaces before quoting; for example, name "A\nB" with
                        // score 7 gives updateUser("A B", 7). A missing score is sent as 0.
                        val name = JSONObject.quote(json.optString("name").replace("\n", " "))
                        val score = json.optInt("score")
                        runOnUiThread {
                            if (::webView.isInitialized) {
                                webView.evaluateJavascript("if(window.updateUser) window.updateUser($name, $score);", null)
                            }
                        }
                    }
                }
                conn.disconnect()
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }

    /**
     * The status code is not checked. An error status makes inputStream throw, the empty catch
     * drops it, and the badge keeps its last value.
     */
    private fun checkUnreadMessages() {
        if (!isOnline()) return
        Thread {
            try {
                val url = URL("$BASE_URL/dm_api.php?action=check_notifications&_t=${System.currentTimeMillis()}")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                val cookies = CookieManager.getInstance().getCookie(BASE_URL)
                if (cookies != null) conn.setRequestProperty("Cookie", cookies)
                val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val json = JSONObject(jsonStr)
                if (json.optBoolean("ok")) {
                    // unread_count defaults to 0, so an ok reply without it sets the badge to 0.
                    val count = json.optInt("unread_count", 0)
                    runOnUiThread {
                        if (::webView.isInitialized) {
                            webView.evaluateJavascript("if(window.updateUnreadBadge) window.updateUnreadBadge($count);", null)
                        }
                    }
                }
            } catch (e: Exception) { }
        }.start()
    }

    /**
     * Fixed unique names with the KEEP policy leave existing schedules untouched on every launch.
     * Changing the intervals here has no effect where the work is already queued.
     */
    private fun scheduleBackgroundWork() {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val messageWork = PeriodicWorkRequestBuilder<AnnouncementWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .addTag("message_checker")
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "SampadiusMessageWork",
            ExistingPeriodicWorkPolicy.KEEP,
            messageWork
        )
        val dailyReminderWork = PeriodicWorkRequestBuilder<DailyReminderWorker>(3, TimeUnit.HOURS)
            .setConstraints(constraints)
            .addTag("daily_reminder")
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "SampadiusDailyReminder",
            ExistingPeriodicWorkPolicy.KEEP,
            dailyReminderWork
        )
    }

    override fun onResume() {
        super.onResume()
        // Refreshes once right away and then restarts the poll, whose first run checks messages
        // again. Removing the callback first stops a second loop from starting when onResume
        // repeats.
        fetchAndInjectCurrentUser()
        checkUnreadMessages()
        updateHandler.removeCallbacks(updateRunnable)
        updateHandler.post(updateRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the activity is hidden, so this activity makes no repeated network
        // calls in the background.
        updateHandler.removeCallbacks(updateRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        updateHandler.removeCallbacks(updateRunnable)
        // Unregisters only if registerDownloadReceiver actually created the receiver.
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver)
    }

    // ---------- Notifications & Bridge ----------
    private fun ensureNotificationChannel() {
        // Creates the channel only once; later calls find it and leave its name and description as
        // they are.
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(ANN_CHANNEL_ID) == null) {
            val ch = NotificationChannel(ANN_CHANNEL_ID, "اعلان‌های عمومی", NotificationManager.IMPORTANCE_DEFAULT)
            ch.description = "اخبار و رویدادهای سمپادیوس"
            nm.createNotificationChannel(ch)
        }
    }

    private fun checkNotificationPermission() {
        // Only Android 13 and later need the runtime POST_NOTIFICATIONS grant. The result is
        // ignored, and postAnnouncementNotification checks the grant again each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                requestPostNotiPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun postAnnouncementNotification(
        title: String,
        message: String,
        level: String,
        actionLabel: String?,
        actionUrl: String?,
        annId: String
    ) {
        // Without the grant on Android 13 and later, the method returns and nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // Tapping the notification brings HomeActivity up; CLEAR_TOP closes any activities above
        // it in the task.
        val intent = Intent(this, HomeActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with an identical intent every time, so all announcements share one
        // PendingIntent.
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val b = NotificationCompat.Builder(this, ANN_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pi)
            .setAutoCancel(true)

        // The action button is added only when both the label and the URL are non-empty.
        if (!actionUrl.isNullOrEmpty() && !actionLabel.isNullOrEmpty()) {
            val actionIntent = Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl))
            val actionPi = PendingIntent.getActivity(
                this, 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            b.addAction(0, actionLabel, actionPi)
        }
        // The notification id is annId.hashCode(), so reposting the same annId replaces the
        // earlier notification instead of adding another.
        NotificationManagerCompat.from(this).notify(annId.hashCode(), b.build())
    }

    /**
     * Returns false when there is no active network or no capabilities. Otherwise it returns
     * whether the network claims internet capability, which does not prove that the server can be
     * reached.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(net) ?: return false
        return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Exposed to the page as window.AndroidAnnc. Its methods run on a WebView background thread,
     * so those that post notifications or start downloads switch to runOnUiThread; getVersionCode
     * only reads package info.
     */
    inner class AnncBridge {
        @JavascriptInterface
        fun notify(
            title: String?,
            message: String?,
            level: String?,
            actionLabel: String?,
            actionUrl: String?,
            annId: String?
        ) {
            runOnUiThread {
                // Null arguments get defaults; for example, notify with all nulls posts the
                // default title, an empty message and a timestamp id, so repeated calls do not
                // replace each other.
                val t = title ?: "اعلان جدید"
                val m = message ?: ""
                val lvl = level ?: "info"
                val id = annId ?: System.currentTimeMillis().toString()
                postAnnouncementNotification(t, m, lvl, actionLabel, actionUrl, id)
            }
        }

        @JavascriptInterface
        fun startUpdateDownload(url: String?) {
            // A null or empty URL is ignored; beginApkDownload still applies its host check to
            // whatever the page passes.
            if (!url.isNullOrEmpty()) {
                runOnUiThread {
                    // Force APK MIME type
                    beginApkDownload(url, "application/vnd.android.package-archive")
                }
            }
        }

        @JavascriptInterface
        fun getVersionCode(): Int {
            return getAppVersionCode()
        }
    }
}
