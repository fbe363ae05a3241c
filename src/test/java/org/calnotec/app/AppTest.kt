/*
 * Base class for the Robolectric tests. Before each test it installs a test WorkManager whose
 * synchronous executor runs work on the calling thread, grants the notification permission, and
 * restarts PriceStandIn on an empty target/test-prices.json. After each test it stops
 * PriceStandIn. Subclasses then write quotes with prices(), store settings with settings() and
 * read posted notifications with notes(). BTC and BOTH are enabled EUR settings for one and two
 * assets.
 */
package org.calnotec.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.calnotec.app.alerts.AlertStore
import org.calnotec.stubs.PriceStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as its host runs it: test WorkManager, notifications allowed, the price stand-in up. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()!!
    private val priceFile = File("target/test-prices.json")

    @Before
    fun up() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Deleting the file means a test that never calls prices() leaves the file unreadable.
        // PriceStandIn answers such requests with HTTP 500, which errorAsksForRetry and
        // httpErrorReachesTheCaller depend on.
        priceFile.delete()
        PriceStandIn.served.clear()
        PriceStandIn.start(priceFile)
    }

    @After
    fun down() = PriceStandIn.stop()

    /** Bitcoin and ethereum prices in EUR and USD, with the USD price 24 h ago. */
    fun prices(btc: Int, eth: Int = 3000, btcAgo: Int = btc, ethAgo: Int = eth) = priceFile.writeText(
        """{"bitcoin": {"eur": $btc, "usd": $btc, "usd_24h_ago": $btcAgo},
           "ethereum": {"eur": $eth, "usd": $eth, "usd_24h_ago": $ethAgo}}""")

    fun settings(json: String) = AlertStore.saveConfig(app, JSONObject(json))

    /** Active notifications: tag to "title | text". */
    fun notes() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.associate {
        // Keyed by notification tag, for example "ocp-BTC" for an alert and "ocp-check" for a
        // check report. A later notification under the same tag replaces the earlier entry.
        it.tag to "${it.notification.extras.getString(Notification.EXTRA_TITLE)} | ${it.notification.extras.getString(Notification.EXTRA_TEXT)}"
    }

    companion object {
        const val BTC = """{"enabled": true, "currency": "EUR", "assets": [{"sym": "BTC", "name": "Bitcoin", "cgId": "bitcoin"}]}"""
        const val BOTH = """{"enabled": true, "currency": "EUR", "assets": [{"sym": "BTC", "name": "Bitcoin", "cgId": "bitcoin"},
            {"sym": "ETH", "name": "Ethereum", "cgId": "ethereum"}]}"""
    }
}
