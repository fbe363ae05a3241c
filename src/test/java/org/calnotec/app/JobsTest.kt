/*
 * Launches MainActivity with the launcher intent, then drives the app only through the
 * AlertsBridge object registered on its WebView. The tests check the loaded page, the stored
 * settings, the unique work "ocp-price-alerts", the posted notifications and the JSON log. Prices
 * come from PriceStandIn through AppTest.prices. Because AppTest's WorkManager is synchronous,
 * periodic work runs the moment the test driver marks its constraints met.
 */
package org.calnotec.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.calnotec.app.alerts.AlertEngine
import org.calnotec.app.alerts.AlertStore
import org.calnotec.app.alerts.AlertsBridge
import org.calnotec.app.alerts.Notifier
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Jobs 1 to 7: MainActivity started by the launcher, driven through its page's bridge. */
class JobsTest : AppTest() {
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var web: ShadowWebView
    private lateinit var bridge: AlertsBridge

    @Before
    fun launch() {
        main = Robolectric.buildActivity(
            MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        web = shadowOf(main.get().findViewById<WebView>(R.id.webview))
        // The bridge is read back from the shadow, so the tests call the same instance the page's
        // JavaScript would.
        bridge = web.getJavascriptInterface("Alerts") as AlertsBridge
    }

    /**
     * The unique name under which save() leaves the periodic check. get() returns at once with the
     * test WorkManager.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ocp-price-alerts").get()

    @Test
    fun startShowsThePageJoinedToTheAlerts() {
        val webView = main.get().findViewById<WebView>(R.id.webview)!!
        assertSame(webView, main.get().findViewById<FrameLayout>(R.id.root_container)!!.getChildAt(0))
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html#", web.lastLoadedUrl)
        // This only checks that the packaged page calls the bridge's checkNow.
        assertTrue(app.assets.open("index.html").reader().readText().contains("Alerts.checkNow()"))
    }

    @Test
    fun saveStoresSettingsAndSchedules() {
        bridge.save(BTC)
        assertEquals("BTC", AlertStore.config(app)!!.getJSONArray("assets").getJSONObject(0).getString("sym"))
        val info = work().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // Fifteen minutes, the shortest repeat interval WorkManager allows for periodic work.
        assertEquals(15 * 60_000L, info.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(main.get()).lastRequestedPermission.requestedPermissions.toList())
        // Replacing "true" switches enabled off, and the same unique work item then reads as
        // cancelled.
        bridge.save(BTC.replace("true", "false"))
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }

    @Test
    fun checkNowNotifiesEachAlert() {
        bridge.save(BTC)
        prices(60000)
        // The first pass only records 60000 as the baseline and sends nothing.
        assertEquals("0", bridge.checkNow())
        prices(70500)
        // 70500 crosses the 70 000 line. (70500 / 60000 − 1) × 100 = 17.5 gives the percentage in
        // the title.
        assertEquals("1", bridge.checkNow())
        assertTrue(notes()["ocp-BTC"]!!.startsWith("Bitcoin a augmenté de 17,5\u00a0% | 📈 Palier de 70"))
        // Entries written through the bridge are marked via "app".
        assertEquals("app", JSONObject(bridge.log()).getJSONArray("log").getJSONObject(0).getString("via"))
    }

    @Test
    fun periodicWorkChecksInTheBackground() {
        bridge.save(BTC)
        prices(60000)
        bridge.checkNow()
        prices(70500)
        // With the synchronous executor, marking the constraints met runs the worker before this
        // call returns, so its notification is already posted on the next line.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work().single().id)
        assertTrue(notes()["ocp-BTC"]!!.contains("Palier de 70"))
        assertEquals("background", JSONObject(bridge.log()).getJSONObject("lastCheck").getString("via"))
    }

    @Test
    fun testCheckReportsPricesAndCount() {
        bridge.save(BTC)
        prices(60000)
        bridge.testBackground()
        // The report names each asset's price. "aucune alerte" follows because this first pass
        // only sets the baseline.
        assertEquals("[TEST] Vérification de fond effectuée | BTC ${AlertEngine.money(60000.0, "EUR")} — aucune alerte",
            notes()["ocp-check"])
    }

    @Test
    fun logListsNewestFirstWithLastCheck() {
        bridge.save(BOTH)
        // ETH at 3600 against 3000 a day ago is +20 %, past the fast threshold that
        // AlertEngineTest shows, so the first check sends an ETH alert while BTC only sets its
        // baseline. In the second check BTC crosses 70 000, and ETH, now flat, sends nothing. The
        // log therefore holds BTC above ETH, and lastCheck shows sent 1.
        prices(60000, 3600, ethAgo = 3000)
        bridge.checkNow()
        prices(70500, 3600, ethAgo = 3600)
        bridge.checkNow()
        val log = JSONObject(bridge.log())
        assertEquals(listOf("BTC", "ETH"), (0..1).map { log.getJSONArray("log").getJSONObject(it).getString("sym") })
        // ts is removed because it holds the run's clock time.
        assertEquals("""{"via":"app","assets":2,"sent":1}""",
            log.getJSONObject("lastCheck").apply { remove("ts") }.toString())
    }

    @Test
    fun alertNotificationOpensItsAsset() {
        Notifier.show(app, "ocp-BTC", "titre", "texte")
        Notifier.show(app, "ocp-check", "titre", "texte")
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("Alertes prix", nm.getNotificationChannel("price_alerts").name)
        val byTag = nm.activeNotifications.associate { it.tag to it.notification }
        assertEquals(listOf("price_alerts", R.drawable.ic_stat_ocp), byTag["ocp-BTC"]!!.let { listOf(it.channelId, it.smallIcon.resId) })
        // The check report is built without an asset, so its tap intent has no fragment to give.
        assertFalse(shadowOf(byTag["ocp-check"]!!.contentIntent).savedIntent.hasExtra(Notifier.EXTRA_ASSET))
        byTag["ocp-BTC"]!!.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("BTC", tap.getStringExtra(Notifier.EXTRA_ASSET))
        assertTrue(tap.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        // newIntent delivers the tap through onNewIntent, which reloads the page with #BTC.
        main.newIntent(tap)
        assertEquals("file:///android_asset/index.html#BTC", web.lastLoadedUrl)
    }
}
