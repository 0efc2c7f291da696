package ir.zenvatro.sampadius

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

// WebChromeClient برای چت صوتی که درخواست‌های دسترسی صفحه را تایید می‌کند
class VoiceChatChromeClient() : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest?) {
        request?.let {
            try {
                // تمام دسترسی‌های خواسته شده توسط سایت (Resources) را تایید کن
                it.grant(it.resources)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
