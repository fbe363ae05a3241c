package org.calnotec.app.alerts

import android.content.Context
import org.json.JSONObject

/**
 * Ties evaluation, dedup/cap and notification together.
 * Used by both the foreground "check now" path and the background worker.
 * The whole evaluate/persist/log sequence runs under [AlertStore.locked] so a
 * manual check can never interleave with a background one; notifications are
 * posted after the lock is released.
 */
object AlertRunner {

    /** @return number of alert notifications emitted. */
    fun process(ctx: Context, quotes: Map<String, Quote>, via: String = "app"): Int {
        val emitted = AlertStore.locked {
            val cfg = AlertStore.config(ctx)
            // A missing, unreadable or disabled config returns an empty list, so nothing is saved,
            // logged or noted and the call returns 0.
            if (cfg == null || !cfg.optBoolean("enabled", false)) return@locked emptyList()
            val now = System.currentTimeMillis()
            val result = AlertEngine.evaluate(
                cfg, AlertStore.state(ctx), quotes, now
            )
            // State is saved before the log is written, and every log entry from this run shares
            // the same `now` timestamp.
            AlertStore.saveState(ctx, result.state)
            result.alerts.map { a -> a.sym to AlertEngine.text(a, cfg.optString("currency", "EUR")) }
                .also { alerts ->
                    val entries = alerts.map { (sym, t) ->
                        JSONObject().put("ts", now).put("sym", sym)
                            .put("title", t.first).put("body", t.second).put("via", via)
                    }.toMutableList()
                    // Cap marker: records how many alerts were suppressed this run.
                    if (result.suppressed > 0) {
                        entries.add(
                            JSONObject().put("ts", now).put("capped", result.suppressed).put("via", via)
                        )
                    }
                    AlertStore.appendLog(ctx, entries)
                    AlertStore.noteCheck(ctx, via, quotes.size, alerts.size)
                }
        }
        // The tag "ocp-$sym" means a newer alert for the same symbol replaces that symbol's
        // earlier notification.
        for ((sym, t) in emitted) {
            Notifier.show(ctx, "ocp-$sym", t.first, t.second)
        }
        // Suppressed alerts and the cap marker are not counted.
        return emitted.size
    }
}
