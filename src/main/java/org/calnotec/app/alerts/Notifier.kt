package org.calnotec.app.alerts

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.calnotec.app.MainActivity
import org.calnotec.app.R

/** Channel + best-effort notification delivery. No-op when not permitted. */
object Notifier {
    private const val CHANNEL_ID = "price_alerts"
    private const val TAG = "OcpNotifier"

    /** Intent extra carrying the asset symbol a notification's tag refers to. */
    const val EXTRA_ASSET = "ocp_asset"

    // Validate a tag-derived symbol before it reaches an intent extra.
    val ASSET_RE = Regex("^[A-Z0-9]{1,16}$")

    fun canNotify(ctx: Context): Boolean {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33. Below that, only the
        // app-level enabled switch is checked.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Name and importance are set only when the channel is created. Once it exists, later
        // changes here do not reach users who already have it.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            ctx.getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = ctx.getString(R.string.notif_channel_desc) }
        nm.createNotificationChannel(ch)
    }

    /**
     * Post a notification keyed by (tag, 1). A notification with the same tag
     * replaces the previous one.
     */
    fun show(ctx: Context, tag: String, title: String, body: String) {
        if (!canNotify(ctx)) return
        ensureChannel(ctx)
        // Only upper-case letters and digits, 1 to 16 characters, survive. "ocp-check" gives
        // "check", which is rejected.
        val sym = tag.removePrefix("ocp-").takeIf { it.matches(ASSET_RE) }
        // SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of stacking a new
        // one.
        val launch = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (sym != null) launch.putExtra(EXTRA_ASSET, sym)
        // tag.hashCode() keeps one distinct PendingIntent per tag so extras
        // don't collide across tags.
        val pi = PendingIntent.getActivity(
            ctx,
            tag.hashCode(),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The title is capped at 120 characters and the body at 300.
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ocp)
            .setContentTitle(title.take(120))
            .setContentText(body.take(300))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(300)))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        try {
            // The id is always 1, so the tag alone decides which notification is replaced.
            NotificationManagerCompat.from(ctx).notify(tag, 1, n)
        } catch (e: SecurityException) {
            // Permission can be revoked between canNotify() and notify():
            // delivery is best-effort, so log-and-drop instead of crashing.
            Log.w(TAG, "Permission de notification retiree entre-temps", e)
        }
    }
}
