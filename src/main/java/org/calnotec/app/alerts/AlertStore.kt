package org.calnotec.app.alerts

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * All alert persistence behind one mutex accessor, stored in SharedPreferences
 * for the small config/state/log payloads.
 */
object AlertStore {
    private const val PREFS = "ocp_alerts"
    private const val KEY_CFG = "cfg"
    private const val KEY_STATE = "state"
    private const val KEY_LOG = "log"
    private const val KEY_LAST_CHECK = "lastCheck"
    const val LOG_MAX = 10

    /**
     * This is a JVM monitor, so it serializes callers within one process only.
     */
    private val lock = Any()

    /**
     * Runs [block] with the process-wide lock held. The check path
     * (evaluate → persist state → append log) must be one atomic unit: the
     * foreground "check now" and a background tick could otherwise interleave,
     * both reading the old state and both notifying.
     */
    fun <T> locked(block: () -> T): T = synchronized(lock) { block() }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Null, empty and malformed JSON all read as absent. A corrupt config therefore behaves as
     * disabled.
     */
    private fun parse(s: String?): JSONObject? = try {
        if (s.isNullOrEmpty()) null else JSONObject(s)
    } catch (e: Exception) {
        null
    }

    fun config(ctx: Context): JSONObject? = parse(prefs(ctx).getString(KEY_CFG, null))

    fun state(ctx: Context): JSONObject? = parse(prefs(ctx).getString(KEY_STATE, null))

    fun saveConfig(ctx: Context, cfg: JSONObject) {
        prefs(ctx).edit().putString(KEY_CFG, cfg.toString()).apply()
    }

    fun saveState(ctx: Context, state: JSONObject?) {
        prefs(ctx).edit().apply {
            // A null state removes the key, so the next evaluation starts with no state.
            if (state == null) remove(KEY_STATE) else putString(KEY_STATE, state.toString())
        }.apply()
    }

    /** Prepend [entries] to the stored log, keeping at most [LOG_MAX] entries. */
    fun appendLog(ctx: Context, entries: List<JSONObject>) {
        // No entries means no write, so the stored log is left as it is.
        if (entries.isEmpty()) return
        val cur = try {
            // An unreadable stored log is discarded and replaced by this run's entries.
            JSONArray(prefs(ctx).getString(KEY_LOG, "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        val out = JSONArray()
        // New entries come first in the given order, then the older ones. With LOG_MAX 10, 3 new
        // entries and 9 stored ones keep the 3 new and the 7 most recent stored. More than 10 new
        // entries drops the extra new ones.
        for (e in entries) if (out.length() < LOG_MAX) out.put(e)
        for (i in 0 until cur.length()) if (out.length() < LOG_MAX) out.put(cur.opt(i))
        prefs(ctx).edit().putString(KEY_LOG, out.toString()).apply()
    }

    fun noteCheck(ctx: Context, via: String, assets: Int, sent: Int) {
        prefs(ctx).edit().putString(
            KEY_LAST_CHECK,
            JSONObject().put("ts", System.currentTimeMillis())
                .put("via", via).put("assets", assets).put("sent", sent).toString()
        ).apply()
    }

    fun logJson(ctx: Context): String {
        val obj = JSONObject()
        val log = try {
            JSONArray(prefs(ctx).getString(KEY_LOG, "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        obj.put("log", log)
        // A missing or unreadable last check is written as JSON null.
        obj.put("lastCheck", parse(prefs(ctx).getString(KEY_LAST_CHECK, null)) ?: JSONObject.NULL)
        return obj.toString()
    }
}
