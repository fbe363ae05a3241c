/*
 * Runs the whole app once from the command line rather than testing it. It saves the settings file
 * through the bridge and grants any permission the activity asked for. It then runs a foreground
 * check for each price file in turn, every periodic work item, and the one-off background check.
 * Finally it prints the log and taps the newest alert notification. Each step prints its answer,
 * and posted() prints only the notifications that have changed since its last call. With
 * -Dstandin=off, PriceStandIn is not started.
 */
package org.calnotec.app

import android.app.Notification
import android.app.NotificationManager
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.calnotec.app.alerts.AlertsBridge
import org.calnotec.stubs.PriceStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command, not a test (see README): runs the app in its host, Robolectric, with the
 * price stand-in, and does what the page, the user and Android would do, printing each answer.
 *   mvn -q test -Dtest=Start -Dsettings=FILE -Dprices=FILE[,FILE...] [-Dstandin=off]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Each file named in -Dprices is copied over this one before its check. PriceStandIn
        // rereads the file on every request.
        val prices = File("target/stand-in-prices.json")
        if (System.getProperty("standin") != "off") PriceStandIn.start(prices)
        val main = Robolectric.buildActivity(
            MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val web = shadowOf(main.get().findViewById<WebView>(R.id.webview))
        val bridge = web.getJavascriptInterface("Alerts") as AlertsBridge
        println("page: ${web.lastLoadedUrl}")

        bridge.save(File(System.getProperty("settings")).readText())
        fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
        // Read once, right after saving, so the loop further down runs only the periodic items
        // that existed at that moment.
        val work = work("ocp-price-alerts")
        println("saved; work ocp-price-alerts: ${work.map { it.state }}")
        // This is null when the activity asked for no permission, for example with alerts
        // disabled, and then nothing is granted.
        shadowOf(main.get()).lastRequestedPermission?.let {
            println("permission asked and granted: ${it.requestedPermissions.toList()}")
            shadowOf(app).grantPermissions(*it.requestedPermissions)
        }

        val nm = app.getSystemService(NotificationManager::class.java)!!
        val seen = HashMap<String, Notification>()
        var lastAlert: Notification? = null
        // seen maps each tag to the Notification object last printed under it. put returns the
        // previous value, so a tag is printed again only when the object now under it is a
        // different one.
        fun posted() = nm.activeNotifications.filter { seen.put(it.tag, it.notification) !== it.notification }.forEach {
            val x = it.notification.extras
            println("  notification ${it.tag}: ${x.getString(Notification.EXTRA_TITLE)} | ${x.getString(Notification.EXTRA_TEXT)}")
            // "ocp-check" is the check report, so lastAlert only ever holds a real alert.
            if (it.tag != "ocp-check") lastAlert = it.notification
        }
        for (file in System.getProperty("prices").split(',')) {
            File(file).copyTo(prices, overwrite = true)
            println("check now with $file: ${bridge.checkNow()}")
            posted()
        }
        for (w in work) {
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(w.id)
            println("periodic background check run: ${work("ocp-price-alerts").map { "${it.state}, attempts ${it.runAttemptCount}" }}")
            posted()
        }
        bridge.testBackground()
        // testBackground leaves its run under the separate unique name "ocp-price-alerts-now".
        println("test background check run: ${work("ocp-price-alerts-now").map { it.state }}")
        posted()
        println("log: ${bridge.log()}")
        lastAlert?.let {
            it.contentIntent.send()
            // send() records the intent as Robolectric's next started activity. Handing it to
            // newIntent shows which fragment the tap opens.
            main.newIntent(shadowOf(app).nextStartedActivity)
            println("tapped the newest alert; MainActivity shows ${web.lastLoadedUrl.substringAfter('#')} (${web.lastLoadedUrl})")
        }
        PriceStandIn.stop()
    }
}
