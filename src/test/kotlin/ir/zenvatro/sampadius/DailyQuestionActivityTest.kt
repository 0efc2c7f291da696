/*
 * Robolectric tests for DailyQuestionActivity that call its WebView client and chrome client
 * callbacks directly, then check what the shadow WebView recorded: the last loaded URL, evaluated
 * JavaScript, goBack calls, started activities, permission requests and dialogs. Each test builds
 * a new activity through start, which passes an optional TARGET_URL extra. The a, web and sw
 * getters re-read the controller, so assertions always see the most recent activity. setUp marks
 * the network online before each test, and tests that need offline behaviour switch it off before
 * calling start.
 */
package ir.zenvatro.sampadius

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import ir.zenvatro.sampadius.stubs.Device
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DailyQuestionActivityTest {
    /**
     * Host prefix the activity treats as its own site; the login page and target URLs in the
     * assertions are built from it.
     */
    private val base = "https://app.example/"
    /**
     * Every start call replaces this controller. The getters below read it each time, so they
     * never hold on to an older activity.
     */
    private lateinit var c: ActivityController<DailyQuestionActivity>
    private val a get() = c.get()
    private val web get() = a.findViewById<WebView>(R.id.webView)
    /**
     * Robolectric shadow of the current WebView. It exposes lastLoadedUrl,
     * lastEvaluatedJavascript, the installed clients and the goBack count.
     */
    private val sw get() = shadowOf(web)

    @Before
    fun setUp() { Device.bootProcess(); Device.network(true) }

    /**
     * Runs the activity through setup (create, start, resume). A null target leaves the extra
     * absent, so the activity's default page is tested.
     */
    private fun start(target: String?) {
        val i = Intent(Device.app, DailyQuestionActivity::class.java)
        if (target != null) i.putExtra("TARGET_URL", target)
        c = Robolectric.buildActivity(DailyQuestionActivity::class.java, i).setup()
    }

    /**
     * main = false builds a subresource request; the offline test relies on this to show that only
     * main-frame errors replace the page.
     */
    private fun req(url: String, main: Boolean = true) = Device.request(url, main)

    /**
     * Returns the client's override verdict: true means the activity handled the URL itself, false
     * lets the WebView load it.
     */
    private fun go(url: String) = sw.webViewClient.shouldOverrideUrlLoading(web, req(url))
    private fun started(url: String) = sw.webViewClient.onPageStarted(web, url, null)
    /**
     * Infix and binds tighter than !=, so the mask is applied before comparing with zero; true
     * means screenshots are blocked.
     */
    private fun secure() = a.window.attributes.flags and FLAG_SECURE != 0
    private fun back() = a.onBackPressedDispatcher.onBackPressed()
    private fun assertAsset(url: String) = Device.app.assets.open(url.removePrefix("file:///android_asset/")).use { assertTrue(it.read() > 0) }

    @Test
    fun loadsTargetOrLoginAndOpensLinksThroughLoadingPage() {
        start(null)
        assertEquals("${base}login_register.php", sw.lastLoadedUrl)
        start("intent://x")
        assertEquals("${base}login_register.php", sw.lastLoadedUrl)
        start("${base}messages.php")
        assertEquals("${base}messages.php", sw.lastLoadedUrl)
        Device.finishPage(web)
        // A link that differs only by its fragment stays inside the WebView.
        assertFalse(go("${base}messages.php#top"))
        // A foreign scheme is handed to an external activity, with the URL as the intent data.
        assertTrue(go("tg://resolve?domain=x"))
        assertEquals(Uri.parse("tg://resolve?domain=x"), shadowOf(a).nextStartedActivity.data)
        // Another same-site page is intercepted and the bundled loading page is shown first. Once
        // that page finishes and 800 ms of main-looper time pass, the real URL is reached through
        // window.location.replace with a JSON-quoted string.
        assertTrue(go("${base}scoreboard.php"))
        assertAsset(sw.lastLoadedUrl)
        assertTrue(sw.lastLoadedUrl.endsWith("/loading.html"))
        Device.finishPage(web)
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        assertEquals("window.location.replace(${JSONObject.quote("${base}scoreboard.php")})", sw.lastEvaluatedJavascript)
    }

    @Test
    fun offlineOrMainFrameErrorShowsOfflinePage() {
        // With the network off, start loads a bundled asset instead of the login URL. That URL is
        // kept so later errors can be compared against it.
        Device.network(false)
        start(null)
        assertAsset(sw.lastLoadedUrl)
        val offline = sw.lastLoadedUrl
        Device.network(true)
        start(null)
        // An error on a subresource leaves the login page in place, but the same error on the
        // main-frame request swaps in the offline page.
        sw.webViewClient.onReceivedError(web, req("${base}x.js", false), null)
        assertEquals("${base}login_register.php", sw.lastLoadedUrl)
        sw.webViewClient.onReceivedError(web, req("${base}login_register.php"), null)
        assertEquals(offline, sw.lastLoadedUrl)
        start(null)
        // An SSL error, even with a null handler and a null error, also lands on the offline page.
        sw.webViewClient.onReceivedSslError(web, null, null)
        assertEquals(offline, sw.lastLoadedUrl)
    }

    @Test
    fun screenshotsOnlyOnListedPages() {
        // FLAG_SECURE follows the page, not the lifecycle. dailyquestion.php sets it,
        // onPageStarted for another page clears it, a pause/resume cycle does not restore it, and
        // returning to dailyquestion.php sets it again.
        start("${base}dailyquestion.php")
        assertTrue(secure())
        started("${base}myfriends.php")
        assertFalse(secure())
        c.pause().resume()
        assertFalse(secure())
        started("${base}dailyquestion.php")
        assertTrue(secure())
    }

    @Test
    fun backGoesHomeFromDailyQuestionElseBackOrReloadOrClose() {
        // On dailyquestion.php, back starts HomeActivity and finishes this activity.
        start("${base}dailyquestion.php")
        Device.finishPage(web)
        back()
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        start("${base}messages.php")
        Device.finishPage(web)
        // A same-site link shows the loading page. Back with no history then reloads the page that
        // was current before it, messages.php, rather than closing.
        go("${base}scoreboard.php")
        sw.setCanGoBack(false)
        back()
        assertEquals("${base}messages.php", sw.lastLoadedUrl)
        Device.finishPage(web)
        // With history, back calls goBack once. Without history on an ordinary page, it finishes
        // the activity.
        sw.setCanGoBack(true)
        back()
        assertEquals(1, sw.goBackInvocations)
        sw.setCanGoBack(false)
        back()
        assertTrue(a.isFinishing)
    }

    @Test
    fun pageDialogsAnswerTheJsResult() {
        start(null)
        val chrome = sw.webChromeClient
        // Each JsResult built with r appends its outcome: the string for a prompt, otherwise the
        // boolean. Under the shadow, cancelled results never reach r, so answers collects only
        // confirmations.
        var answers = listOf<Any?>()
        val r = { res: JsResult -> answers += if (res is JsPromptResult) res.stringResult else res.result }
        // Depth-first search of a view tree that returns the first view matching p.
        fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }
        // Searches the latest dialog's decor view; the !! makes a missing view fail the test at
        // once.
        fun view(p: (View) -> Boolean) = find(ShadowDialog.getLatestDialog().window!!.decorView, p)!!
        fun click(text: String) = view { it is Button && it.text == text }.performClick()
        // onJsAlert returns true, which tells the WebView the app is showing its own dialog.
        assertTrue(chrome.onJsAlert(web, null, "m", JsResult(r)))
        click("باشه")
        val confirm = JsResult(r)
        chrome.onJsConfirm(web, null, "m", confirm)
        click("بی‌خیال")
        assertTrue(shadowOf(confirm).wasCancelled())
        // The prompt's default text "1" is replaced by "42" before confirming, so the result must
        // come from the EditText.
        chrome.onJsPrompt(web, null, "m", "1", JsPromptResult(r))
        (view { it is EditText } as EditText).setText("42")
        click("تایید")
        // Each dialog is dismissed by cancel. The alert still counts as confirmed (the final true
        // in answers), while the confirm and prompt results are cancelled.
        val dismissed = listOf(JsResult(r), JsResult(r), JsPromptResult(r))
        for (show in listOf({ chrome.onJsAlert(web, null, "m", dismissed[0]) }, { chrome.onJsConfirm(web, null, "m", dismissed[1]) },
                { chrome.onJsPrompt(web, null, "m", "1", dismissed[2] as JsPromptResult) })) {
            show()
            ShadowDialog.getLatestDialog().cancel()
            // Dialog.cancel posts its cancel message to the main looper, so idling is needed
            // before the listener runs.
            ShadowLooper.idleMainLooper()
        }
        assertEquals(listOf(true, "42", true), answers)
        assertTrue(dismissed.drop(1).all { shadowOf(it).wasCancelled() })
    }

    @Test
    fun fileChooserAsksPermissionsThenAnswersWithPickPhotoOrNone() {
        // Registers a camera app for ACTION_IMAGE_CAPTURE so the chooser can include a capture
        // intent.
        shadowOf(Device.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.A" } })
        start(null)
        // Set by the chooser callback; each choose overwrites it, so every check reads the latest
        // answer.
        var got: Array<Uri>? = arrayOf()
        fun choose() = sw.webChromeClient.onShowFileChooser(web, { got = it }, null)
        choose()
        // The first choose asks for CAMERA and RECORD_AUDIO together; Robolectric records the
        // request as a started permission activity.
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(CAMERA, RECORD_AUDIO)))
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivityForResult.intent.action)
        shadowOf(a).grantPermissions(*asked.requestedPermissions)
        // All grant results are 0, which is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser's first initial intent is the camera capture intent. Its EXTRA_OUTPUT is a
        // content URI under the app's own FileProvider authority.
        @Suppress("DEPRECATION")
        val photo = (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://${Device.app.packageName}.fileprovider", "${photo.scheme}://${photo.authority}")
        // RESULT_OK with no data means the camera wrote the file, so the callback receives the
        // pre-made output URI.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), got)
        val picked = Uri.parse("content://media/1")
        choose()
        // A result that carries data delivers the picked URI instead; a cancelled result delivers
        // null or an empty array.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), got)
        choose()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(got.isNullOrEmpty())

        // Builds a new activity, refuses the given permissions (-1 denied, 0 granted) and returns
        // the chooser intent the activity opens afterwards.
        fun refuse(vararg denied: String): Intent {
            start(null)
            shadowOf(a).denyPermissions(*denied)
            choose()
            val ask = shadowOf(a).lastRequestedPermission
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivityForResult.intent.action)
            a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, ask.requestedPermissions.map { if (it in denied) -1 else 0 }.toIntArray())
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        // Refusing only audio still leaves one initial intent, the camera. Refusing the camera as
        // well drops EXTRA_INITIAL_INTENTS, and plain picking still returns the picked URI.
        assertEquals(1, refuse(RECORD_AUDIO).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        val plain = refuse(RECORD_AUDIO, CAMERA)
        assertEquals(null, plain.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        shadowOf(a).receiveResult(plain, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), got)
    }

    @Test
    fun webPermissionGrantedWhenHeldAskedOtherwiseDeniedOnRefusal() {
        start(null)
        val log = mutableListOf<String>()
        // A page request for a single resource that logs whether the activity granted or denied
        // it.
        fun ask(res: String) = sw.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(base)
            override fun getResources() = arrayOf(res)
            override fun grant(r: Array<out String>?) { log += "grant $res" }
            override fun deny() { log += "deny $res" }
        })
        // CAMERA is already held, so video capture is granted without a prompt. Only RECORD_AUDIO
        // is requested, and refusing it denies the audio request and shows a toast.
        shadowOf(a).grantPermissions(CAMERA)
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), asked.requestedPermissions)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertEquals(listOf("grant ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}", "deny ${PermissionRequest.RESOURCE_AUDIO_CAPTURE}"), log)
        assertEquals("برای استفاده از این قابلیت باید دسترسی را تایید کنید", ShadowToast.getTextOfLatestToast())
    }
}
