// Stand-in for the two price services that PriceFetcher calls, LibreMonero and CoinGecko, which no
// machine here reaches. It answers HTTPS on 127.0.0.1:443 for libremonero.com and api.coingecko.com
// and HTTP on 127.0.0.1:80 for the onion name, telling them apart by the Host header; stubs/hosts
// and the truststore that android.sh makes point the app's requests here. Every answer is computed
// from the price file, read again on each request: coin id -> price per currency and the USD price
// 24 h ago, e.g. {"bitcoin": {"eur": 61000, "usd": 66000, "usd_24h_ago": 60000}}.
package org.calnotec.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object PriceStandIn {
    private const val AGO = "usd_24h_ago"
    private val LM_COINS = mapOf("btc" to "bitcoin", "xmr" to "monero")
    private val HISTORY = Regex("/api/v1/price/history/(btc|xmr)/7d")
    private var servers = emptyList<HttpServer>()
    private var prices = File("")

    /** "host path" of each request answered, oldest first. */
    val served = ArrayList<String>()

    fun start(priceFile: File) {
        prices = priceFile
        if (servers.isNotEmpty()) return
        val pass = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("target/stand-in.p12").inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, pass)
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        servers = listOf(https, HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0))
        for (s in servers) { s.createContext("/", ::answer); s.start() }
    }

    fun stop() {
        for (s in servers) s.stop(0)
        servers = emptyList()
    }

    private fun answer(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        served.add("$host $path")
        val libre = host == "libremonero.com" || host.endsWith(".onion")
        val history = HISTORY.matchEntire(path)
        var code = 200
        val body = try {
            val p = JSONObject(prices.readText())
            when {
                libre && path == "/api/v1/price" -> JSONObject().apply {
                    for ((coin, id) in LM_COINS) p.optJSONObject(id)?.let { c ->
                        put(coin, JSONObject(c.toString()).apply { remove(AGO) })
                    }
                }
                libre && history != null && query["currency"] == "usd" -> {
                    val c = p.getJSONObject(LM_COINS[history.groupValues[1]]!!)
                    val now = System.currentTimeMillis()
                    JSONObject().put("prices", JSONArray()
                        .put(JSONArray().put(now - 86_400_000L).put(c.getDouble(AGO)))
                        .put(JSONArray().put(now).put(c.getDouble("usd"))))
                }
                host == "api.coingecko.com" && path == "/api/v3/simple/price" -> JSONObject().apply {
                    for (id in query["ids"].orEmpty().split(',')) {
                        val c = p.optJSONObject(id) ?: continue
                        val o = JSONObject()
                        for (cur in query["vs_currencies"].orEmpty().split(',')) {
                            if (!c.has(cur)) continue
                            o.put(cur, c.getDouble(cur))
                            if (query["include_24hr_change"] == "true" && c.has(AGO))
                                // Every currency's change is worked out here from the USD prices:
                                // usd 66000 against usd_24h_ago 60000 gives 10 for eur_24h_change
                                // as well. CoinGecko reports each currency's change from that
                                // currency's own prices.
                                o.put("${cur}_24h_change", (c.getDouble("usd") / c.getDouble(AGO) - 1) * 100)
                        }
                        put(id, o)
                    }
                }
                else -> { code = 404; "unknown path" }
            }.toString()
        } catch (e: Exception) {
            code = 500
            "price file unreadable: $e"
        }
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
