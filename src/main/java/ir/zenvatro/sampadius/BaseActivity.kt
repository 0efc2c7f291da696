/*
 * Gives every activity that extends BaseActivity slide transitions when it opens another page or
 * closes. linkIntent separately turns a link from a page into the intent that opens it outside the
 * app.
 */
package ir.zenvatro.sampadius

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

// The intent that opens a page's link outside the app: an intent: link is parsed, and may only
// reach an activity that accepts browser links.
fun linkIntent(uri: Uri): Intent =
    if (uri.scheme == "intent") Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null }
    else Intent(Intent.ACTION_VIEW, uri)

open class BaseActivity : AppCompatActivity() {

    // تابع کمکی برای پرش به صفحه بعد
    protected fun startActivitySlide(intent: Intent) {
        // overridePendingTransition must follow startActivity directly to apply to this
        // transition.
        startActivity(intent)
        // انیمیشن ورود از راست، خروج به چپ
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    // تابع کمکی برای بستن صفحه (اختیاری)
    protected fun finishSlide() {
        // Called right after finish, so the reversed slide applies to the closing page.
        finish()
        // انیمیشن ورود از چپ، خروج به راست (وقتی برمی‌گردی عقب)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
