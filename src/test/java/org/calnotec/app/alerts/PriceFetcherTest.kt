/*
 * Calls PriceFetcher.fetch against PriceStandIn with BOTH or variants of it. Each test checks the
 * quotes returned and, through PriceStandIn.served, which hosts and paths were requested and in
 * what order.
 */
package org.calnotec.app.alerts

import java.io.IOException
import org.calnotec.app.AppTest
import org.calnotec.stubs.PriceStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 8: PriceFetcher reaching the stand-in through the hosts file and truststore. */
class PriceFetcherTest : AppTest() {
    private val onion = "yz63nea37zpknh4q6rhj2yzzpe7q5r5gdyes52eats7eksn2h22bgwid.onion"

    /**
     * The extra text goes right after the first "{", so it must end with a comma.
     */
    private fun fetch(extra: String = "", json: String = BOTH) =
        PriceFetcher.fetch(JSONObject(json.replaceFirst("{", "{$extra")))

    /**
     * Hosts are listed in the order first asked, each only once.
     */
    private fun hosts() = PriceStandIn.served.map { it.substringBefore(' ') }.distinct()

    @Test
    fun libreMoneroWithHistoryThenCoinGecko() {
        // BTC's change comes from the LibreMonero history: (60000 / 50000 − 1) × 100 = 20. ETH is
        // not among LibreMonero's coins here, so it comes from CoinGecko, also at +20.
        prices(60000, 3000, btcAgo = 50000, ethAgo = 2500)
        val q = fetch()
        assertEquals(60000.0, q["BTC"]!!.price, 0.0)
        assertEquals(20.0, q["BTC"]!!.chg24!!, 1e-9)
        assertEquals(3000.0, q["ETH"]!!.price, 0.0)
        assertEquals(20.0, q["ETH"]!!.chg24!!, 1e-9)
        assertEquals(listOf("libremonero.com /api/v1/price", "libremonero.com /api/v1/price/history/btc/7d",
            "api.coingecko.com /api/v3/simple/price"), PriceStandIn.served)
    }

    @Test
    fun onionForTorOnlyAndForLmBase() {
        prices(60000)
        // torOnly asks only the onion host, so ETH, which needs CoinGecko, is missing.
        assertEquals(setOf("BTC"), fetch(""""torOnly": true, "lmBase": "https://libremonero.com/api/v1/price",""").keys)
        assertEquals(listOf(onion), hosts())
        PriceStandIn.served.clear()
        // An onion lmBase sends the LibreMonero requests there, while ETH still goes to CoinGecko.
        assertEquals(setOf("BTC", "ETH"), fetch(""""lmBase": "http://$onion/api/v1/price",""").keys)
        assertEquals(listOf(onion, "api.coingecko.com"), hosts())
    }

    @Test
    fun coinGeckoAloneForItsSourceOrAnotherCurrency() {
        prices(60000)
        assertEquals(setOf("BTC", "ETH"), fetch(""""source": "coingecko",""").keys)
        assertEquals(listOf("api.coingecko.com"), hosts())
        PriceStandIn.served.clear()
        // With CAD, only CoinGecko is asked.
        fetch(json = BOTH.replace("EUR", "CAD"))
        assertEquals(listOf("api.coingecko.com"), hosts())
    }

    @Test
    fun httpErrorReachesTheCaller() {
        // No price file was written, so PriceStandIn answers 500.
        val e = assertThrows(IOException::class.java) { fetch() }
        assertTrue(e.message!!.startsWith("HTTP 500"))
    }

    @Test
    fun changeComesFromTheHistoryPointNearest24hAgo() {
        // chg24 is private, so it is reached through reflection.
        val chg24 = PriceFetcher::class.java.getDeclaredMethod(
            "chg24", JSONArray::class.java, Double::class.javaPrimitiveType).apply { isAccessible = true }
        val ago = System.currentTimeMillis() - 86_400_000L
        fun chg(vararg points: Pair<Long, Double>) =
            chg24.invoke(PriceFetcher, JSONArray(points.map { JSONArray().put(it.first).put(it.second) }), 110.0)
        // Of the two points, the one a minute from 24 h ago (100) is nearer than the one two hours
        // off (50). The change is therefore (110 / 100 − 1) × 100 = 10.
        assertEquals(10.0, chg(ago - 7_200_000L to 50.0, ago + 60_000L to 100.0) as Double, 1e-9)
        // A single point four hours off is not used, and the result is null.
        assertNull(chg(ago - 4 * 3_600_000L to 100.0))
    }
}
