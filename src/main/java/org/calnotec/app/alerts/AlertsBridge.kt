/*
 * Gives the page's JavaScript the stored alert settings, an immediate price check, a one-off
 * background run and the alert log. Each call is passed to AlertStore, AlertScheduler,
 * PriceFetcher or AlertRunner, and settings travel as JSON text in both directions.
 */
package org.calnotec.app.alerts

import android.Manifest
import android.app.Activity
import android.os.Build
import android.webkit.JavascriptInterface
import org.json.JSONObject

/** JavaScript bridge of the alerts page ("Alerts"): each call hands on to the alert code. */
class AlertsBridge(private val activity: Activity) {
    private val ctx = activity.applicationContext

    @JavascriptInterface
    fun config(): String = AlertStore.config(ctx)?.toString() ?: ""

    @JavascriptInterface
    fun save(json: String) {
        val cfg = JSONObject(json)
        AlertStore.saveConfig(ctx, cfg)
        val enabled = cfg.optBoolean("enabled", false)
        // A missing "enabled" reads as false, so saving settings without it turns the scheduled
        // checks off.
        AlertScheduler.apply(ctx, enabled)
        // Notifier.canNotify needs this runtime permission from Android 13 on.
        if (enabled && Build.VERSION.SDK_INT >= 33) activity.runOnUiThread {
            // Bridge methods are called on a WebView thread rather than the main one, so the
            // permission request is posted to the UI thread.
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /** Foreground check: the number of alerts sent, or the worker's text for an error. */
    @JavascriptInterface
    fun checkNow(): String = try {
        // The config is read under AlertStore.locked, and with nothing stored an empty object goes
        // to the fetcher. Any exception from fetching or processing becomes the worker's message
        // text, so the page always gets a string back.
        val cfg = AlertStore.locked { AlertStore.config(ctx) } ?: JSONObject()
        AlertRunner.process(ctx, PriceFetcher.fetch(cfg)).toString()
    } catch (e: Exception) {
        AlertWorker.friendlyError(e)
    }

    @JavascriptInterface
    fun testBackground() = AlertScheduler.runOnce(ctx)

    @JavascriptInterface
    fun log(): String = AlertStore.logJson(ctx)
}
