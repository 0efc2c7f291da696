/*
 * Robolectric tests for MainActivity1, which holds a game WebView and a separate voice WebView,
 * with StubServer answering game data and voice token requests. setUp starts the server, marks the
 * network online, sets the session cookie on the game host, grants RECORD_AUDIO and moves the
 * system clock an hour forward. tearDown restores the server's data path and stub directory, since
 * single tests change them. start builds a new activity and rebinds web and voice, so client, card
 * and notifier always follow the latest instance. Assertions read the shadow WebViews' loaded URLs
 * and evaluated scripts, the notification card text, toasts and started activities.
 */
package ir.zenvatro.sampadius

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import ir.zenvatro.sampadius.stubs.Device
import ir.zenvatro.sampadius.stubs.RecordingWebView
import ir.zenvatro.sampadius.stubs.StubServer
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivity1Test {
    private val app = Device.app
    private val host = "https://game-server.example"
    private val index = "$host/index.php"
    private val offline = "file:///android_asset/error.html"
    /**
     * Session id and display name joined by |. Voice tokens are expected to be the SHA-256 hex of
     * this string, with |room appended for broadcasts.
     */
    private val ali = "sid-ali-0001|Ali Rezaei"
    /**
     * Mic button tints: red when muted or failed, green when live.
     */
    private val red = Color.parseColor("#E53935")
    private val green = Color.parseColor("#43A047")
    private lateinit var a: MainActivity1
    private lateinit var web: WebView
    private lateinit var voice: WebView
    private val client get() = shadowOf(web).webViewClient
    /**
     * Text currently shown in the in-app notification card.
     */
    private val card get() = a.findViewById<TextView>(R.id.notificationText).text.toString()
    /**
     * Bridge the game page reaches as AndroidNotifier.
     */
    private val notifier get() = shadowOf(web).getJavascriptInterface("AndroidNotifier") as MainActivity1.NotificationBridge

    @Before
    fun setUp() {
        StubServer.start()
        Device.network(true)
        CookieManager.getInstance().setCookie(host, "${StubServer.COOKIE}=sid-ali-0001")
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
    }

    @After
    fun tearDown() { StubServer.dataPath = "stubs/data.json"; StubServer.stubDir = "stubs" }

    private fun start() {
        a = Robolectric.buildActivity(MainActivity1::class.java, Intent(app, MainActivity1::class.java)).setup().get()
        web = a.findViewById(R.id.webView)
        voice = a.findViewById(R.id.voiceWebView)
    }

    private fun req(url: String) = Device.request(url)

    private fun loaded(v: WebView = web) = shadowOf(v).lastLoadedUrl
    /**
     * Checks existence only: read() returns -1 for an empty asset, which still passes.
     */
    private fun assertAsset(url: String) = app.assets.open(url.removePrefix("file:///android_asset/")).use { assertTrue(it.read() >= 0) }
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Lowercase hex digest of the UTF-8 bytes, two digits per byte.
     */
    private fun hash(alg: String, s: String) = MessageDigest.getInstance(alg).digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Waits until a script evaluated in the voice WebView contains js.
     */
    private fun voiceRan(js: String) = Device.waitFor { Device.scripts(voice).any { js in it } }
    private fun tint(id: Int) = a.findViewById<FloatingActionButton>(id).backgroundTintList!!.defaultColor
    /**
     * Flattens a view tree depth-first, parent before children, so the dialog test can compare
     * texts in on-screen order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun pagesLoadOnlineOrOfflineAndBackDependsOnThePage() {
        start()
        assertEquals(index, loaded())
        val errors = listOf({ client.onReceivedError(web, req(index), null) },
            { client.onReceivedHttpError(web, req(index), null) },
            { client.onReceivedSslError(web, SslErrorHandler(), null) })
        for (error in errors) {
            error()
            assertEquals(offline, loaded())
            assertTrue(client.shouldOverrideUrlLoading(web, req("retry://reload")))
            assertEquals(index, loaded())
        }
        client.shouldOverrideUrlLoading(web, req("retry://settings"))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(web, req("tel:123")))
        assertEquals(Uri.parse("tel:123"), shadowOf(a).nextStartedActivity.data)
        assertFalse(client.shouldOverrideUrlLoading(web, req("$host/shop.php")))
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://other.example/x")))
        assertEquals(Uri.parse("https://other.example/x"), shadowOf(a).nextStartedActivity.data)

        val back = { a.onBackPressedDispatcher.onBackPressed() }
        // What back does depends on the last finished page: on shop.php with history, it calls
        // goBack.
        client.onPageFinished(web, "$host/shop.php")
        shadowOf(web).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
        // After an error and a finished stage3 page, back reloads index.php instead of going back.
        errors[0]()
        client.onPageFinished(web, "$host/stage3")
        back()
        assertEquals(index, loaded())
        // On game_lobby.php the first back only toasts. A second press 1.9 s later toasts again,
        // so it is still treated as a first press. The immediate third press starts HomeActivity
        // and finishes.
        client.onPageFinished(web, "$host/game_lobby.php")
        back()
        ShadowSystemClock.advanceBy(Duration.ofMillis(1900))
        back()
        assertEquals("برای خروج یکبار دیگر برگشت را بزنید", ShadowToast.getTextOfLatestToast())
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(a.isFinishing)
        back()
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)

        // When the activity starts offline it shows the offline asset, and back on that page
        // finishes at once.
        Device.network(false)
        start()
        assertEquals(offline, loaded())
        assertAsset(offline)
        back()
        assertTrue(a.isFinishing)
    }

    @Test
    fun floatingMenuOpensClosesAndHidesOnWebinars() {
        start()
        // Kotlin destructuring takes the first four entries of the list.
        val (menu, refresh, help, mic) = listOf(R.id.menuFab, R.id.refreshFab, R.id.helpFab, R.id.micFab).map { a.findViewById<View>(it) }
        // Taps the menu button with a raw down/up pair, then lets 300 ms of looper time pass
        // before visibility is checked.
        val tap = {
            for (act in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 5f, 5f, 0))
            idle(300)
        }
        // single() requires all three sub-buttons to share one visibility.
        val shown = { listOf(refresh, help, mic).map { it.visibility }.distinct().single() }
        // The menu stays hidden until a page starts.
        assertEquals(View.GONE, menu.visibility)
        client.onPageStarted(web, index, null)
        assertEquals(View.VISIBLE, menu.visibility)
        assertEquals(View.GONE, shown())
        tap()
        assertEquals(View.VISIBLE, shown())
        tap()
        assertEquals(View.GONE, shown())
        // Online, help loads help.php and refresh reloads index.php. Offline, help opens Wi-Fi
        // settings instead.
        tap(); help.performClick()
        assertEquals("$host/help.php", loaded())
        tap(); refresh.performClick()
        assertEquals(index, loaded())
        Device.network(false)
        tap(); help.performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).nextStartedActivity.action)

        // The menu is opened before a webinar page starts. The page still hides the menu and every
        // sub-button and mutes the voice WebView; a normal page brings the menu back.
        tap()
        client.onPageStarted(web, "$host/webinar.php", null)
        assertTrue(listOf(menu, refresh, help, mic).all { it.visibility == View.GONE })
        assertTrue("setMicEnabled(false)" in Device.scripts(voice).last())
        client.onPageStarted(web, index, null)
        assertEquals(View.VISIBLE, menu.visibility)
    }

    @Test
    fun pageDialogsAnswerThePage() {
        start()
        val chrome = shadowOf(web).webChromeClient
        val results = mutableListOf<String>()
        // Shows a page dialog and compares every TextView in its content, in order: title,
        // message, any input, buttons. It can type into the single EditText, presses the button
        // with the given label, then logs ok through the receiver or cancel from the shadow.
        fun answer(texts: List<String>, press: String, typed: String? = null, show: (JsPromptResult) -> Unit): JsPromptResult {
            val r = JsPromptResult { results += "ok" }
            show(r)
            val d = ShadowDialog.getLatestDialog()
            val shown = views(d.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).filterIsInstance<TextView>()
            assertEquals(texts, shown.map { it.text.toString() })
            typed?.let { t -> shown.filterIsInstance<EditText>().single().setText(t) }
            shown.single { it.text.toString() == press }.performClick()
            if (shadowOf(r).wasCancelled()) results += "cancel"
            return r
        }
        answer(listOf("پیام سیستم", "a", "متوجه شدم"), "متوجه شدم") { chrome.onJsAlert(web, index, "a", it) }
        answer(listOf("تأیید عملیات", "c", "خیر", "بله"), "خیر") { chrome.onJsConfirm(web, index, "c", it) }
        answer(listOf("تأیید عملیات", "c", "خیر", "بله"), "بله") { chrome.onJsConfirm(web, index, "c", it) }
        answer(listOf("ورود اطلاعات", "p", "d", "لغو", "ثبت"), "لغو") { chrome.onJsPrompt(web, index, "p", "d", it) }
        val r = answer(listOf("ورود اطلاعات", "p", "d", "لغو", "ثبت"), "ثبت", "typed") { chrome.onJsPrompt(web, index, "p", "d", it) }
        // Alert OK, negative confirm, positive confirm, prompt cancel and prompt submit give this
        // order, and the typed text becomes the prompt result.
        assertEquals(listOf("ok", "cancel", "ok", "cancel", "ok"), results)
        assertEquals("typed", r.stringResult)
        val p = JsPromptResult { results += "back" }
        // Cancelling a dialog confirms the alert, which logs back, but cancels the prompt, so
        // exactly one back entry follows.
        for (show in listOf({ chrome.onJsAlert(web, index, "a", JsPromptResult { results += "back" }) }, { chrome.onJsPrompt(web, index, "p", "d", p) })) {
            show()
            ShadowDialog.getLatestDialog().cancel()
            idle(0)
        }
        assertEquals(listOf("back"), results.drop(5))
        assertTrue(shadowOf(p).wasCancelled())
    }

    @Test
    fun noticesForTheUsersSchoolAndBarColours() {
        start()
        // A finished page receives window.userSchool from the server; without a cookie, it becomes
        // an empty string.
        Device.finishPage(web)
        assertTrue(Device.waitFor { Device.scripts(web).any { "window.userSchool = \"Sampad Tehran 1\";" in it } })
        CookieManager.getInstance().removeAllCookies(null)
        Device.finishPage(web)
        assertTrue(Device.waitFor { Device.scripts(web).any { "window.userSchool = \"\";" in it } })

        // A popup with an empty second argument reaches everyone and slides the card to
        // translationY 0. A different value from the third argument is ignored, and a matching
        // value replaces the text.
        notifier.triggerPopup("all", "", "S")
        idle(500)
        assertEquals("all", card)
        assertEquals(0f, a.findViewById<View>(R.id.globalNotificationCard).translationY)
        notifier.triggerPopup("other", "X", "S")
        assertEquals("all", card)
        notifier.triggerPopup("mine", "S", "S")
        assertEquals("mine", card)

        val meta = shadowOf(web).getJavascriptInterface("AndroidMeta") as MainActivity1.MetaBridge
        val bars = { listOf(a.window.statusBarColor, a.window.navigationBarColor) }
        // onColors sets the status and navigation bar colours. A blank or unparsable value falls
        // back to white.
        meta.onColors("#123456", " ")
        assertEquals(listOf(Color.parseColor("#123456"), Color.WHITE), bars())
        meta.onColors("bad", "#00FF00")
        assertEquals(listOf(Color.WHITE, Color.GREEN), bars())
        // After a load error, both bars stay white whatever colours the page reports.
        client.onReceivedError(web, req(index), null)
        meta.onColors("#123456", "#123456")
        assertEquals(listOf(Color.WHITE, Color.WHITE), bars())
        // vibrate passes its milliseconds to the system Vibrator.
        meta.vibrate(70)
        assertEquals(70L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun voiceChatConnectsMutesAndUnmutes() {
        start()
        // The voice WebView runs JavaScript, autoplays media without a user gesture and loads the
        // bundled voice.html.
        assertTrue(voice.settings.javaScriptEnabled && !voice.settings.mediaPlaybackRequiresUserGesture)
        assertEquals("file:///android_asset/voice.html", loaded(voice))
        assertAsset(loaded(voice))
        val chrome = shadowOf(voice).webChromeClient
        assertTrue(chrome is VoiceChatChromeClient)
        val granted = mutableListOf<List<String>?>()
        // A request from another origin is denied. The voice page's own request is granted audio
        // capture only, and video is dropped.
        for (origin in listOf("https://other.example/", "file:///android_asset/voice.html")) chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(r: Array<String>) { granted += r.toList() }
            override fun deny() { granted += null }
        })
        assertEquals(listOf(null, listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)), granted)

        val mic = a.findViewById<View>(R.id.micFab)
        // The first tap fetches a token and connects with the SHA-256 of the session string,
        // turning the button green. Later taps toggle setMicEnabled, with red or green tints and a
        // muted notice on the card.
        mic.performClick()
        assertTrue(voiceRan("connectToRoom('wss://voice-server.example', '${hash("SHA-256", ali)}');"))
        assertEquals(green, tint(R.id.micFab))
        mic.performClick()
        assertEquals("setMicEnabled(false);", Device.scripts(voice).last())
        assertEquals(red, tint(R.id.micFab))
        assertEquals("🔇 میکروفون شما قطع شد", card)
        mic.performClick()
        assertEquals("setMicEnabled(true);", Device.scripts(voice).last())
        assertEquals(green, tint(R.id.micFab))

        // Callbacks from voice.html: errors and popups show on the card, and requestBroadcastToken
        // connects to the broadcast with a room-specific token.
        val bridge = shadowOf(voice).getJavascriptInterface("AndroidInterface") as MainActivity1.VoiceWebAppInterface
        bridge.onError("e")
        assertEquals("خطای صوتی: e", card)
        bridge.showPopup("p")
        assertEquals("p", card)
        bridge.requestBroadcastToken("r1")
        assertTrue(voiceRan("connectToBroadcast('wss://voice-server.example', '${hash("SHA-256", "$ali|r1")}');"))
    }

    @Test
    fun voiceRefusedOrTokenDenied() {
        // Refusing the startup microphone request shows a toast and leaves voice.html unloaded.
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        start()
        val asked = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("برای صحبت در بازی، دسترسی به میکروفون الزامی است", ShadowToast.getTextOfLatestToast())
        assertNull(loaded(voice))

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        start()
        // Without the cookie, a mic tap reports an invalid session. With a missing data file, the
        // server answers 500, the code appears on the card and the button turns red.
        CookieManager.getInstance().removeAllCookies(null)
        a.findViewById<View>(R.id.micFab).performClick()
        assertTrue(Device.waitFor { card == "خطا: نشست نامعتبر است؛ لطفاً دوباره وارد شوید" })
        StubServer.dataPath = "missing.json"
        a.findViewById<View>(R.id.micFab).performClick()
        assertTrue(Device.waitFor { card == "خطای ارتباط با سرور: 500" })
        assertEquals(red, tint(R.id.micFab))
    }

    @Test
    fun radioPlaysForTheUsersSchoolOnly() {
        start()
        // startRadio connects only when the second and third arguments match, and a matching call
        // issues exactly one connectToBroadcast with the room token. An empty room name reports an
        // error, and stopRadio runs stopBroadcastRoom in the voice WebView.
        notifier.startRadio("r2", "Other", "S")
        assertEquals("⛔ رادیو مختص مدرسه شما نیست", card)
        notifier.startRadio("r1", "S", "S")
        assertTrue(voiceRan("connectToBroadcast('wss://voice-server.example', '${hash("SHA-256", "$ali|r1")}');"))
        assertEquals(1, Device.scripts(voice).count { "connectToBroadcast" in it })
        notifier.startRadio("", "", "S")
        assertTrue(Device.waitFor { card == "❌ خطا در ورود به رادیو: نام اتاق مشخص نشده است" })
        notifier.stopRadio("S", "S")
        assertTrue("stopBroadcastRoom()" in Device.scripts(voice).last())
    }

    @Test
    fun imagesAreCachedAndFontsComeFromAssets() {
        start()
        val url = "$host/img/placeholder.png"
        val png = File("stubs/images/placeholder.png").readBytes()
        // Intercepted image responses come from the server and are also written to cacheDir, named
        // by the MD5 hex of the URL.
        val body = { client.shouldInterceptRequest(web, req(url))!!.data.readBytes() }
        assertArrayEquals(png, body())
        assertArrayEquals(png, File(a.cacheDir, hash("MD5", url)).readBytes())
        // The server now serves from the cache directory, and the same bytes still come back.
        StubServer.stubDir = a.cacheDir.path
        assertArrayEquals(png, body())
        // Requests under /fonts/ are answered from bundled assets as font/woff2: the bold file
        // maps to the Black weight, the plain one to Medium.
        for ((font, asset) in listOf("Farhang-Bold.woff2" to "Black", "farhang.woff2" to "Medium")) {
            val r = client.shouldInterceptRequest(web, req("$host/fonts/$font"))!!
            assertEquals("font/woff2", r.mimeType)
            assertArrayEquals(app.assets.open("fonts/Farhang2FaNum-$asset.woff2").readBytes(), r.data.readBytes())
        }
    }
}
