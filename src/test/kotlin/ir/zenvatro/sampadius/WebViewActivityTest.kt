/*
 * Exercises WebViewActivity with the recording WebView shadow, so the scripts the activity
 * evaluates can be read back. Every test boots the process, then start() sets the network and
 * builds the activity on the portal index. Helpers feed the WebView and chrome clients the calls
 * the engine would make, replay touches on the floating buttons, and answer dialogs and result
 * intents. The tests cover the offline page and its buttons, page colours reaching the system
 * bars, copy control, the back key, and the consented file chooser with and without a camera.
 */
package ir.zenvatro.sampadius

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowInsetsControllerCompat
import ir.zenvatro.sampadius.stubs.Device
import ir.zenvatro.sampadius.stubs.RecordingWebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebViewActivityTest {
    private val index = "https://portal.example/index.php"
    private lateinit var activity: WebViewActivity
    private lateinit var web: WebView
    private val url get() = shadowOf(web).lastLoadedUrl
    /**
     * Holds every value the page's file-chooser callback receives, in order; null means the page
     * was answered with no files.
     */
    private val picked = mutableListOf<Array<Uri>?>()

    /**
     * Advancing the main looper by a minute lets tasks the process start posted, delayed ones
     * included, run before a test builds its activity.
     */
    @Before fun setUp() { Device.bootProcess(); idle(60_000) }

    private fun start(online: Boolean = true) {
        Device.network(online)
        activity = Robolectric.buildActivity(WebViewActivity::class.java, Intent(Device.app, WebViewActivity::class.java)).setup().get()
        web = activity.findViewById(R.id.webView)
    }
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun open(u: String) { web.loadUrl(u); Device.finishPage(web) }
    private fun back() { activity.onBackPressedDispatcher.onBackPressed(); idle(100) }
    private fun assertOffline() {
        assertEquals("file:///android_asset/error.html", url)
        Device.app.assets.open(url.removePrefix("file:///android_asset/")).use { assertTrue(it.read() > 0) }
    }
    private fun req(main: Boolean) = Device.request(index, main)
    /**
     * Sends DOWN at x=300, then MOVE and UP at 300+dx, since the index is capped at 1. So dx=0 is
     * a tap and dx=-100 is a 100-pixel drag to the left.
     */
    private fun touch(v: View, dx: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        .forEachIndexed { i, a -> v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 300f + dx * i.coerceAtMost(1), 300f, 0)) }

    @Test
    fun loadsThePortalOrTheOfflinePageAndTheFabsWork() {
        start()
        assertEquals(index, url)
        val client = shadowOf(web).webViewClient
        // Sub-frame errors of either kind leave the index in place; the same errors on the main
        // frame load the offline page.
        client.onReceivedError(web, req(false), null)
        client.onReceivedHttpError(web, req(false), null)
        assertEquals(index, url)
        client.onReceivedError(web, req(true), null)
        assertOffline()
        web.loadUrl(index)
        client.onReceivedHttpError(web, req(true), null)
        assertOffline()
        web.loadUrl(index)
        var cancelled = false
        // An SSL error is refused through the handler's cancel and also shows the offline page.
        client.onReceivedSslError(web, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        assertTrue(cancelled)
        assertOffline()

        val refresh = activity.findViewById<View>(R.id.refreshFab)
        val help = activity.findViewById<View>(R.id.helpFab)
        // On the offline page only refresh and help are shown; the menu and microphone buttons are
        // hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
            listOf(refresh, help, activity.findViewById(R.id.menuFab), activity.findViewById(R.id.micFab)).map { it.visibility })
        val x = refresh.x
        // A drag moves the button without reloading; only the tap that follows counts as a press.
        touch(refresh, -100f)
        assertNotEquals(x, refresh.x)
        assertEquals(0, shadowOf(web).reloadInvocations)
        touch(refresh, 0f)
        assertEquals(1, shadowOf(web).reloadInvocations)
        touch(help, 0f)
        assertEquals("https://portal.example/help.php", url)
        Device.network(false)
        // Offline, help opens the Wi-Fi settings instead of the help page.
        touch(help, 0f)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        start(online = false)
        assertOffline()
    }

    @Test
    fun pageColoursReachTheBarsAndCopyFollowsThePage() {
        start()
        Device.finishPage(web)
        // After a page finishes, the activity evaluates a script that reports the page's colours
        // to both bar setters of the bridge.
        assertTrue(Device.scripts(web).any { "AndroidBridge.setStatusBar(" in it && "AndroidBridge.setNavigationBar(" in it })
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as WebViewActivity.AndroidBridge
        val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        bridge.setStatusBar("#ffffff")
        bridge.setNavigationBar("navy")
        // Runs whatever the bridge posted to the main looper before the colours are read.
        idle(0)
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        // Light bar icons are switched on for a light colour such as white and off for a dark one
        // such as navy.
        assertTrue(bars.isAppearanceLightStatusBars)
        assertEquals(Color.rgb(0, 0, 128), activity.window.navigationBarColor)
        assertFalse(bars.isAppearanceLightNavigationBars)

        bridge.setAllowCopy(false)
        // With copying disallowed, the Copy item the callback adds is gone from the selection
        // menu.
        assertNull(selectionMenu().findItem(android.R.id.copy))
        bridge.setAllowCopy(true)
        assertEquals("Copy", selectionMenu().findItem(android.R.id.copy).title)
    }

    /**
     * Starts a floating selection mode whose callback adds a Copy item, and returns the menu as it
     * stands once the mode has started. The !! needs startActionMode to return a mode.
     */
    private fun selectionMenu(): Menu = web.startActionMode(object : ActionMode.Callback {
        override fun onCreateActionMode(m: ActionMode, menu: Menu) = menu.add(0, android.R.id.copy, 0, "Copy") != null
        override fun onPrepareActionMode(m: ActionMode, menu: Menu) = false
        override fun onActionItemClicked(m: ActionMode, item: MenuItem) = false
        override fun onDestroyActionMode(m: ActionMode) {}
    }, ActionMode.TYPE_FLOATING)!!.menu

    @Test
    fun webColoursParseByFormatElseBlack() {
        start()
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as WebViewActivity.AndroidBridge
        // Colour strings are read in CSS order. rgba alpha 0.5 gives 127, and a bad rgb part gives
        // 0. #RGB and #RGBA double each digit, so #c0f8 is red cc, green 00, blue ff, alpha 88.
        // #RRGGBBAA puts alpha last, unlike Android's #AARRGGBB. Names are trimmed, so " Red "
        // works, and a five-digit or unknown value falls back to black.
        mapOf(
            "rgba(255, 0, 0, 0.5)" to Color.argb(127, 255, 0, 0), "rgb(1,2,x)" to Color.rgb(1, 2, 0),
            "#0f8" to Color.rgb(0, 255, 136), "#c0f8" to Color.argb(0x88, 0xcc, 0, 0xff),
            "#123456" to Color.rgb(0x12, 0x34, 0x56), "#12345680" to Color.argb(0x80, 0x12, 0x34, 0x56),
            " Red " to Color.RED, "#12345" to Color.BLACK, "transparent-ish" to Color.BLACK,
        ).forEach { (s, c) ->
            bridge.setStatusBar(s)
            idle(0)
            // The input string is the assertion message, so a failure names the colour that parsed
            // wrong.
            assertEquals(s, c, activity.window.statusBarColor)
        }
    }

    @Test
    fun backOnTheIndexNeedsTwoPressesWithinTheWindow() {
        start()
        Device.finishPage(web)
        // On the index the first back only warns with a toast.
        back()
        assertEquals("برای خروج یکبار دیگر برگشت را بزنید", ShadowToast.getTextOfLatestToast())
        // With back()'s 100 ms idle, the second press lands 2000 ms after the first, outside the
        // exit window. It only warns again: one toast since the reset, and no finish.
        idle(1900)
        ShadowToast.reset()
        back()
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
        idle(1500)
        // This press comes 1600 ms after the previous one, inside the window, so the activity
        // finishes and opens HomeActivity. The window therefore lies between 1600 and 2000 ms.
        back()
        assertTrue(activity.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun backFromStageOtherAndOfflinePages() {
        start()
        open("https://portal.example/stage2.php")
        // Back from the stage2 page loads the index rather than going back in history.
        back()
        assertEquals(index, url)
        open("https://portal.example/news.php")
        shadowOf(web).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        back()
        assertTrue(activity.isFinishing)
        start(online = false)
        shadowOf(web).setCanGoBack(true)
        // On the offline page back closes at once, even when the history could go back.
        back()
        assertTrue(activity.isFinishing)
    }

    /**
     * Asks for several images without capture; the lambda stands in for the page's callback and
     * records what the page is finally given.
     */
    private fun choose() = shadowOf(web).webChromeClient.onShowFileChooser(web, { picked += it }, object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    })
    /**
     * Presses a button of the latest consent dialog and runs the work it posted.
     */
    private fun click(which: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick(); idle(0) }
    /**
     * Takes the chooser the activity launched for a result and hands the activity that result code
     * and data.
     */
    private fun answer(code: Int, data: Intent?): Intent {
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, code, data)
        return chooser
    }

    @Test
    fun fileChooserAsksConsentOnceAndAnswersThePage() {
        start()
        assertTrue(choose())
        // A refused consent answers the page with null. The next choose asks again, and cancelling
        // the dialog also answers null without launching any chooser.
        click(BUTTON_NEGATIVE)
        choose()
        ShadowDialog.getLatestDialog().cancel()
        idle(0)
        assertEquals(2, picked.size)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        choose()
        click(BUTTON_POSITIVE)
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        val chooser = answer(RESULT_OK, Intent().setData(a))
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Without a camera the chooser carries no extra initial intents.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        val dialogs = ShadowDialog.getShownDialogs().size
        // After one acceptance, later chooses skip the dialog, which the unchanged dialog count
        // shows.
        choose()
        // Several files arrive through ClipData, a in the first item and b added after it, and
        // reach the page in that order.
        answer(RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        choose()
        // A cancelled chooser answers the page with null.
        answer(RESULT_CANCELED, null)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals(listOf(null, null, listOf(a), listOf(a, b), null), picked.map { it?.toList() })
    }

    @Test
    fun chooserOffersTheCameraOnceItsPermissionIsGranted() {
        val pm = shadowOf(Device.app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Gives the device a camera and an app that resolves the image-capture intent.
        pm.addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Shot" }
        })
        start()
        choose()
        click(BUTTON_POSITIVE)
        // Accepting consent on a device with a camera first requests the CAMERA permission.
        val ask = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), ask.requestedPermissions)
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric records the request without answering it, so the test grants the permission
        // and delivers the result to the activity itself.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = answer(RESULT_OK, null).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera is given a content URI to write to. When the result comes back with no data,
        // that URI is what the page receives.
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", photo.scheme)
        assertEquals(listOf(photo), picked.single()!!.toList())
    }
}
