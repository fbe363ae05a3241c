/*
 * Calls AlertEngine.evaluate directly for one BTC asset. pass() feeds each returned state into the
 * next call, so a test reads as a series of price checks. cfg() splices extra JSON into a fixed
 * EUR template. Tests set state back to null where they need a fresh start. Times start at t0 and
 * move in steps of min, which is one minute in milliseconds.
 */
package org.calnotec.app.alerts

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 9 and the alert rules: one BTC asset, the state carried from pass to pass. */
class AlertEngineTest {
    private var state: JSONObject? = null
    private val t0 = 1_700_000_000_000L
    private val min = 60_000L

    /**
     * The asset text is inserted after the name, so it must begin with a comma. The top text is
     * inserted before "assets", so it must end with one.
     */
    private fun cfg(asset: String = "", top: String = "") = JSONObject(
        """{"currency": "EUR", $top "assets": [{"sym": "BTC", "name": "Bitcoin" $asset}]}""")

    /**
     * chg is the 24 h change in percent, or null when no change is known.
     */
    private fun pass(cfg: JSONObject, price: Double, chg: Double? = null, now: Long = t0) =
        AlertEngine.evaluate(cfg, state, mapOf("BTC" to Quote(price, chg)), now).also { state = it.state }

    private fun kinds(r: AlertEngine.Result) = r.alerts.map { it.kind }

    @Test
    fun levelCrossingSendsOneAlert() {
        // The default level step for a price of 1234 is 200.
        assertEquals(200.0, AlertEngine.niceStep(1234.0), 0.0)
        // With no state, the first pass only records the price.
        assertEquals(emptyList<PriceAlert>(), pass(cfg(), 1000.0).alerts)
        // Going from 1000 to 1210 crosses the 1200 line upward, giving dir 1 and level 1200.
        val al = pass(cfg(), 1210.0).alerts.single()
        assertEquals(listOf("level", "BTC", "Bitcoin", 1, 1200.0), listOf(al.kind, al.sym, al.name, al.dir, al.level))
    }

    @Test
    fun levelReportsTheCrossedLineAndKeepsItsGrid() {
        val c = cfg(""", "level": {"step": 200, "cd": 0}""")
        // With step 200: 390 is the baseline and 410 crosses 400 upward. Falling back to 390
        // through the line just reported sends nothing. 190 then crosses 200 downward.
        assertEquals(emptyList<PriceAlert>(), pass(c, 390.0).alerts)
        assertEquals(400.0 to 1, pass(c, 410.0).alerts.single().let { it.level to it.dir })
        assertEquals(emptyList<PriceAlert>(), pass(c, 390.0).alerts)
        assertEquals(200.0 to -1, pass(c, 190.0).alerts.single().let { it.level to it.dir })
        // Changing the step to 100 while the price stays at 190 sends nothing.
        assertEquals(emptyList<PriceAlert>(), pass(cfg(""", "level": {"step": 100, "cd": 0}"""), 190.0).alerts)
        state = null
        pass(cfg(), 1000.0)
        // One jump from 1000 to 3000 passes many lines but sends a single alert, reported at 3000.
        assertEquals(3000.0, pass(cfg(), 3000.0).alerts.single().level)
    }

    @Test
    fun fastAndMoveThresholdsReanchorOnSend() {
        // With the level rule off, 6.9 % stays below the fast threshold and −7 % reaches it.
        // Sending the fast alert re-anchors the move reference to 109. 119 is 9.2 % above 109 and
        // sends nothing, while 120 is 10.1 % above and sends a move from ref 109.
        val c = cfg(""", "level": {"on": false}""")
        assertEquals(emptyList<PriceAlert>(), pass(c, 100.0, 6.9).alerts)
        assertEquals(listOf("fast" to -7.0), pass(c, 109.0, -7.0).alerts.map { it.kind to it.pct })
        assertEquals(emptyList<PriceAlert>(), pass(c, 119.0).alerts)
        val move = pass(c, 120.0).alerts.single()
        assertEquals(listOf("move", 109.0, 1), listOf(move.kind, move.ref, move.dir))
    }

    @Test
    fun priorityIsLevelThenFastThenMoveOnePerPass() {
        // When a pass qualifies for several kinds, only one alert is sent, chosen in the order
        // level, fast, move. At 250 both the 200 line and +20 % apply, and only the level alert
        // goes out.
        val c = cfg(""", "level": {"step": 100}""")
        pass(c, 100.0, 0.0)
        assertEquals(listOf("level"), kinds(pass(c, 250.0, 20.0)))
        assertEquals(listOf("fast"), kinds(pass(c, 251.0, 20.0)))
        assertEquals(listOf("move"), kinds(pass(c, 300.0, 0.0)))
    }

    @Test
    fun cooldownInMinutesAndNegativeIsOneShot() {
        // cd is in minutes. After a send, 59 minutes later is still blocked and 60 minutes later
        // sends again.
        val c = cfg(""", "level": {"on": false}, "fast": {"cd": 60}""")
        assertEquals(1, pass(c, 100.0, 10.0).alerts.size)
        assertEquals(0, pass(c, 100.0, 10.0, t0 + 59 * min).alerts.size)
        assertEquals(1, pass(c, 100.0, 10.0, t0 + 60 * min).alerts.size)
        state = null
        // A negative cd makes the rule fire once and then stay silent, even 100 000 minutes later.
        val once = cfg(""", "level": {"on": false}, "fast": {"cd": -1}""")
        assertEquals(1, pass(once, 100.0, 10.0).alerts.size)
        assertEquals(0, pass(once, 100.0, 10.0, t0 + 100_000 * min).alerts.size)
    }

    @Test
    fun weeklyCapSuppressesAndZeroMeansNone() {
        val c = cfg(""", "level": {"on": false}, "fast": {"cd": 0}""")
        // With no weeklyCap set, eight qualifying passes send seven alerts. The eighth is counted
        // as suppressed.
        val sent = (0 until 8).map { pass(c, 100.0, 10.0, t0 + it) }
        assertEquals(7, sent.sumOf { it.alerts.size })
        assertEquals(1, sent.last().suppressed)
        // A full week later (7 × 1440 minutes) sending is allowed again.
        assertEquals(1, pass(c, 100.0, 10.0, t0 + 7 * 1440 * min).alerts.size)
        state = null
        // weeklyCap 0 removes the cap, so all nine passes send.
        val none = cfg(""", "level": {"on": false}, "fast": {"cd": 0}""", """"weeklyCap": 0,""")
        assertEquals(9, (0 until 9).sumOf { pass(none, 100.0, 10.0, t0 + it).alerts.size })
    }

    @Test
    fun currencyAndRevChangesResetState() {
        pass(cfg(), 1000.0)
        // Changing the currency drops the stored state, so 1000 to 1500 sends nothing. The state
        // then holds the currency in upper case.
        val usd = JSONObject(cfg().toString()).put("currency", "usd")
        assertEquals(emptyList<PriceAlert>(), pass(usd, 1500.0).alerts)
        assertEquals("USD", state!!.getString("currency"))
        val once = cfg(""", "level": {"on": false}, "fast": {"cd": -1}""", """"currency": "USD",""")
        assertEquals(1, pass(once, 100.0, 10.0).alerts.size)
        assertEquals(0, pass(once, 100.0, 10.0).alerts.size)
        // Raising the rule's rev resets the one-shot fast rule, so it fires again.
        val rev = cfg(""", "level": {"on": false}, "fast": {"cd": -1, "rev": 1}""", """"currency": "USD",""")
        assertEquals(1, pass(rev, 100.0, 10.0).alerts.size)
    }

    @Test
    fun flatRefIsMigratedToMove() {
        // An older state that keeps ref and refAt directly on the asset is still read as the move
        // reference: 100 to 120 is +20 %, and refAt 5 is carried over.
        state = JSONObject("""{"currency": "EUR", "assets": {"BTC": {"ref": 100, "refAt": 5, "lastAt": 0}}}""")
        val al = pass(cfg(""", "level": {"on": false}"""), 120.0).alerts.single()
        // Rounding to nine decimals removes floating-point error, since (120 / 100 − 1) × 100 is
        // not exactly 20.
        assertEquals(listOf("move", 100.0, 20.0, 5L), listOf(al.kind, al.ref, al.pct!!.let { Math.round(it * 1e9) / 1e9 }, al.refAt))
    }

    @Test
    fun frenchTextsForEachKind() {
        // A no-break space and a narrow no-break space, the separators used in the French number
        // texts.
        val nb = "\u00a0"
        val g = "\u202f"
        // 1234.6 rounds to a whole 1 235, with a narrow no-break space grouping the thousands.
        // Lower-case "eur" is accepted as well.
        assertEquals("1${g}235$nb€", AlertEngine.money(1234.6, "eur"))
        // A fraction is kept with a comma, as in 12,5. An unknown currency code is written after
        // the amount with two decimals.
        assertEquals("12,5$nb€", AlertEngine.money(12.5, "EUR"))
        assertEquals("5,00 XYZ", AlertEngine.money(5.0, "XYZ"))
        fun text(kind: String, price: Double, pct: Double?, dir: Int = 1, level: Double? = null) =
            AlertEngine.text(PriceAlert("BTC", "Bitcoin", kind, dir, price, pct, null, level), "EUR")
        assertEquals("Bitcoin a augmenté de 17,5$nb%" to "📈 Palier de 70${g}000$nb€ franchi · 70${g}500$nb€",
            text("level", 70500.0, 17.5, level = 70000.0))
        // A fall is shown with the minus sign U+2212, not a hyphen.
        assertEquals("Bitcoin a baissé de 7,0$nb%" to "📉 \u22127,0$nb% sur 24 h · 95,5$nb€", text("fast", 95.5, -7.0, -1))
        assertEquals("Bitcoin : 120$nb€" to "📈 Mouvement de fond · 120$nb€", text("move", 120.0, null))
    }
}
