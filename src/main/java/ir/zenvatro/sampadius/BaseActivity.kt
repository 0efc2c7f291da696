package ir.zenvatro.sampadius

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {

    // تابع کمکی برای پرش به صفحه بعد
    protected fun startActivitySlide(intent: Intent) {
        startActivity(intent)
        // انیمیشن ورود از راست، خروج به چپ
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    // تابع کمکی برای بستن صفحه (اختیاری)
    protected fun finishSlide() {
        finish()
        // انیمیشن ورود از چپ، خروج به راست (وقتی برمی‌گردی عقب)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
