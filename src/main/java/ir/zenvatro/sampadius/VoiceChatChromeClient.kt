/*
 * Answers permission requests from pages in a WebView. Only microphone access is ever granted, and
 * only to pages loaded from file URLs. Every other request is denied.
 */
package ir.zenvatro.sampadius

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

// WebChromeClient برای چت صوتی که درخواست‌های دسترسی صفحه را تایید می‌کند
class VoiceChatChromeClient() : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest?) {
        request?.let {
            try {
                // فقط میکروفون، و فقط برای صفحه‌ی محلی چت صوتی (voice.html) تایید می‌شود
                val audio = it.resources.filter { r -> r == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                // From a request for audio and video, only the audio part is granted.
                if (it.origin?.scheme == "file" && audio.isNotEmpty()) it.grant(audio.toTypedArray()) else it.deny()
            } catch (e: Exception) {
                // An exception here leaves the request neither granted nor denied.
                e.printStackTrace()
            }
        }
    }
}
