/*
 * Polls a fixed JSON endpoint as a WorkManager job and turns its active announcement into a system
 * notification. doWork runs on the IO dispatcher. It makes sure the channel exists, then fetches
 * and parses the JSON and reads the announcement fields. It compares them with the id and content
 * hash saved in private preferences, and only when either differs does it post the notification
 * and store the new pair. As a result, an unchanged announcement is shown once, and any thrown
 * error ends the run with a retry.
 */
package ir.zenvatro.sampadius

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AnnouncementWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object {
        private const val API_URL = "https://sampadius.example/storage/latest.json"
        private const val CHANNEL_ID = "sampadius_announcements"
        private const val CHANNEL_NAME = "اعلان‌های سمپادیوس"
        private const val PREFS = "annc_prefs"
        private const val KEY_LAST_ID = "last_ann_id"
        private const val KEY_LAST_BODY_HASH = "last_ann_body_hash"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            ensureChannel()
            val json = fetchJson(API_URL) ?: return@withContext Result.success()

            // بررسی حالت روشن
            val enabled = json.optBoolean("success", false)
            val ann = json.optJSONObject("announcement") ?: return@withContext Result.success()
            // A payload whose success flag is false or absent posts nothing but still reports
            // success, so WorkManager does not retry it.
            if (!enabled) return@withContext Result.success()

            val id = ann.optString("id", "")
            // With no id there is nothing to compare against the stored one, so the run stops
            // here.
            if (id.isBlank()) return@withContext Result.success()

            val title = ann.optString("title", "Announcement")
            val message = ann.optString("message", "")
            val level = ann.optString("level", "info")
            val actionLabel = ann.optJSONObject("action")?.optString("label", null)
            val actionUrl = ann.optJSONObject("action")?.optString("url", null)

            // جلوگیری از تکرار: اگر اعلان فعال تغییر نکرده (id + محتوای اصلی)، دوباره نشان نده
            val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val lastId = prefs.getString(KEY_LAST_ID, null)
            val lastBodyHash = prefs.getString(KEY_LAST_BODY_HASH, null)
            // Null action fields enter the string as the text null, so title A, message B, level
            // info and no action hash the string A|B|info|null|null.
            val newBodyHash = (title + "|" + message + "|" + level + "|" + actionLabel + "|" + actionUrl).hashCode().toString()

            // Both must match, so if the server edits an announcement's text but keeps its id, the
            // hash changes and the announcement is shown again.
            if (lastId == id && lastBodyHash == newBodyHash) {
                // همان اعلان فعلی قبلاً نمایش داده شده
                return@withContext Result.success()
            }

            // State is written only after posting, so if posting throws, nothing is saved and the
            // retried run posts again.
            postNotification(
                annId = id,
                title = title,
                message = message,
                level = level,
                actionLabel = actionLabel,
                actionUrl = actionUrl
            )

            // ذخیرهٔ حالت
            prefs.edit()
                .putString(KEY_LAST_ID, id)
                .putString(KEY_LAST_BODY_HASH, newBodyHash)
                .apply()

            Result.success()
        } catch (t: Throwable) {
            // Catching Throwable hands every failure to WorkManager's retry instead of failing the
            // work.
            Result.retry()
        }
    }

    private fun ensureChannel() {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel with an existing id does not add a second channel, so this can run on
        // every execution.
        nm.createNotificationChannel(ch)
    }

    private fun postNotification(
        annId: String,
        title: String,
        message: String,
        level: String,
        actionLabel: String?,
        actionUrl: String?
    ) {
        // Only danger, in any letter case, raises the priority, while warning and every other
        // level get the default.
        val priority = when (level.lowercase(Locale.ROOT)) {
            "danger" -> NotificationCompat.PRIORITY_HIGH
            "warning" -> NotificationCompat.PRIORITY_DEFAULT
            else -> NotificationCompat.PRIORITY_DEFAULT
        }

        // PendingIntent: باز کردن اپ
        val ctx = applicationContext
        val intent = Intent(ctx, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs.
        val pi = PendingIntent.getActivity(
            ctx,
            2001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(priority)
            .setContentIntent(pi)
            .setAutoCancel(true)

        // دکمه اکشن
        if (!actionUrl.isNullOrBlank() && !actionLabel.isNullOrBlank()) {
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl))
            val actionPi = PendingIntent.getActivity(
                ctx,
                2002,
                viewIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Passing 0 as the icon gives the action button no icon.
            builder.addAction(0, actionLabel, actionPi)
        }

        // The id is keyed by the announcement id's hash, so an edited announcement with the same
        // id replaces its earlier notification.
        NotificationManagerCompat.from(ctx).notify(annId.hashCode(), builder.build())
    }

    private fun fetchJson(urlStr: String): JSONObject? {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            readTimeout = 8000
            connectTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
        return try {
            // A non-2xx response makes inputStream throw, and doWork turns that into a retry.
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }
}
