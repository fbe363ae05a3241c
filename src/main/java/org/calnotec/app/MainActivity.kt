/*
 * Shows the alerts page in a WebView whose JavaScript reaches the alert code through AlertsBridge,
 * registered as "Alerts". The first start and every later intent both reload the page, with the
 * asset symbol from an alert notification as the URL fragment.
 */
package org.calnotec.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import org.calnotec.app.alerts.AlertsBridge
import org.calnotec.app.alerts.Notifier

/** Shows the alerts page; an alert notification brings it back with its asset as the URL's fragment. */
class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById<WebView>(R.id.webview)!!
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(AlertsBridge(this), "Alerts")
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        show(intent)
    }

    /**
     * A launcher intent carries no asset extra, so the URL ends in a bare "#". An alert tap
     * carrying "BTC" loads index.html#BTC instead.
     */
    private fun show(intent: Intent) =
        web.loadUrl("file:///android_asset/index.html#" + (intent.getStringExtra(Notifier.EXTRA_ASSET) ?: ""))
}
