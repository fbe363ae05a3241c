/*
 * Fetches current prices and 24h changes for the assets listed in a JSON config and returns them
 * keyed by asset symbol. fetch first queries LibreMonero (the onion endpoint when torOnly is set)
 * for the two mapped coins in a supported fiat, deriving the 24h change from a history series
 * through chg24. Assets still without a quote are then sent to CoinGecko in one batched request,
 * unless torOnly is set. Every request goes through get, which throws on non-2xx codes:
 * LibreMonero failures are caught, while a CoinGecko failure reaches the caller.
 */
package org.calnotec.app.alerts

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Récupération des prix pour l'évaluation des alertes :
 * - cours via LibreMonero pour les cryptos / fiats prises en charge,
 *   variation 24h sur l'historique LibreMonero ;
 * - repli CoinGecko (prix + change 24h) pour les actifs restants, sauf si
 *   alertes Tor uniquement (torOnly).
 * Appels synchrones à lancer depuis un thread de fond.
 */
object PriceFetcher {

    private const val LM_URL = "https://libremonero.com/api/v1/price"
    private const val LM_ONION = "http://yz63nea37zpknh4q6rhj2yzzpe7q5r5gdyes52eats7eksn2h22bgwid.onion/api/v1/price"
    private val LM_IDS = mapOf("bitcoin" to "btc", "monero" to "xmr")
    private val LM_FIATS = setOf("eur", "usd", "chf", "gbp", "jpy", "brl", "mxn", "amd")
    private const val TAG = "OcpPriceFetcher"

    fun fetch(cfg: JSONObject): Map<String, Quote> {
        // Lowercased so that "EUR" becomes "eur", matching both LM_FIATS and the currency keys in
        // the response JSON.
        val cur = cfg.optString("currency", "EUR").lowercase()
        val assets = cfg.optJSONArray("assets") ?: return emptyMap()
        val list = (0 until assets.length()).mapNotNull { assets.optJSONObject(it) }
            .filter { it.optString("cgId", "").isNotEmpty() && it.optString("cgId") != "null" }
        val out = LinkedHashMap<String, Quote>()
        val torOnly = cfg.optBoolean("torOnly", false)
        // torOnly forces the onion endpoint; otherwise it is used only when lmBase equals it
        // exactly.
        val lmBase = if (torOnly || cfg.optString("lmBase") == LM_ONION) LM_ONION else LM_URL

        // 1) LibreMonero sauf si la source est CoinGecko seul (hors Tor-only).
        if (!torOnly && cfg.optString("source") == "coingecko") {
            // CoinGecko-only : on saute LibreMonero.
        } else if (cur in LM_FIATS) {
            val lmAssets = list.filter { LM_IDS.containsKey(it.optString("cgId")) }
            if (lmAssets.isNotEmpty()) {
                try {
                    val json = JSONObject(get(lmBase))
                    for (a in lmAssets) {
                        // The !! cannot fail, because lmAssets only keeps cgIds present in LM_IDS.
                        val coin = LM_IDS[a.optString("cgId")]!!
                        val coinObj = json.optJSONObject(coin) ?: continue
                        val price = coinObj.optDouble(cur, Double.NaN)
                        if (!price.isFinite() || price <= 0) continue
                        // Variation 24h vs historique LibreMonero (7d, point le plus proche de -24h).
                        val chg24 = try {
                            // The history is always fetched in USD and compared with the coin's
                            // USD price, so the change is measured in USD whatever cur is. This
                            // costs one extra request per asset.
                            val hist = JSONObject(get("$lmBase/history/$coin/7d?currency=usd"))
                            chg24(hist.optJSONArray("prices"), coinObj.optDouble("usd", Double.NaN))
                        } catch (e: Exception) {
                            // A history failure keeps the price and only leaves the change null.
                            null
                        }
                        out[a.optString("sym")] = Quote(price, chg24)
                    }
                } catch (e: Exception) {
                    // A failure of the main request drops the rest of this stage. Quotes already
                    // stored stay, and the others fall through to CoinGecko.
                    Log.w(TAG, "LibreMonero indisponible, repli CoinGecko", e)
                }
            }
        }

        // 2) Repli CoinGecko pour les actifs encore sans cours (non Tor-only).
        val rest = list.filter { !out.containsKey(it.optString("sym")) }
        if (rest.isNotEmpty() && !torOnly) {
            // Ids are deduplicated and sorted, so "monero,bitcoin,monero" becomes
            // "bitcoin,monero", and the comma is URL-encoded.
            val ids = URLEncoder.encode(
                rest.map { it.optString("cgId") }.distinct().sorted().joinToString(","), "UTF-8",
            )
            val json = JSONObject(get(
                "https://api.coingecko.com/api/v3/simple/price?ids=$ids&vs_currencies=$cur&include_24hr_change=true",
            ))
            for (a in rest) {
                val o = json.optJSONObject(a.optString("cgId")) ?: continue
                val price = o.optDouble(cur, Double.NaN)
                // With cur "eur", the key read is "eur_24h_change".
                val chg = o.optDouble(cur + "_24h_change", Double.NaN).let { if (it.isFinite()) it else null }
                if (price.isFinite() && price > 0) out[a.optString("sym")] = Quote(price, chg)
            }
        }
        return out
    }

    /** Cours de la série d'historique le plus proche de (now - 24h) → variation en %. */
    private fun chg24(points: JSONArray?, cur: Double): Double? {
        if (points == null || points.length() == 0 || !(cur > 0)) return null
        val target = System.currentTimeMillis() - 86_400_000L
        var best = 0.0; var bestDiff = Long.MAX_VALUE; var found = false
        for (i in 0 until points.length()) {
            val p = points.optJSONArray(i) ?: continue
            val t = p.optLong(0)
            val v = p.optDouble(1, Double.NaN)
            val d = abs(t - target)
            // Keeps the point with the smallest absolute distance to the target; on a tie, the
            // earlier point wins.
            if (!found || d < bestDiff) { bestDiff = d; best = v; found = true }
        }
        // The nearest point must lie within 3 hours of the target. Example: cur 110 and best 100
        // give (110/100 − 1)·100 = 10.0.
        if (!found || bestDiff > 3L * 3_600_000L || !(best > 0)) return null
        return (cur / best - 1) * 100
    }

    private fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            // Non-2xx status codes become an IOException, which the callers rely on for their
            // fallback paths.
            if (code !in 200..299) throw java.io.IOException("HTTP $code pour $url")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
