/*
 * Exercises AlertStore's log and its reading of stored values directly, along with
 * AlertRunner.process under a weekly cap of one.
 */
package org.calnotec.app.alerts

import android.content.Context
import org.calnotec.app.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** AlertStore's log and stored values, and AlertRunner's cap marker. */
class StoreRunnerTest : AppTest() {
    private fun log() = JSONObject(AlertStore.logJson(app)).getJSONArray("log")

    @Test
    fun logKeepsTheNewestTenAndTheCapMarker() {
        AlertStore.appendLog(app, (1..9).map { JSONObject().put("n", it) })
        AlertStore.appendLog(app, (10..12).map { JSONObject().put("n", it) })
        // Of twelve entries only the newest ten remain. The later batch comes first in its own
        // order, followed by 1 to 7, so 8 and 9 are dropped.
        assertEquals(listOf(10, 11, 12, 1, 2, 3, 4, 5, 6, 7), (0 until log().length()).map { log().getJSONObject(it).getInt("n") })
        settings(BOTH.replace("{\"enabled\"", "{\"weeklyCap\": 1, \"enabled\""))
        val q = mapOf("BTC" to Quote(60000.0, 10.0), "ETH" to Quote(3000.0, 10.0))
        // Both assets qualify with +10 %, but a cap of 1 lets only BTC through. A marker entry
        // counting one capped alert is logged just below it.
        assertEquals(1, AlertRunner.process(app, q))
        assertEquals("BTC", log().getJSONObject(0).getString("sym"))
        assertEquals("""{"capped":1,"via":"app"}""", log().getJSONObject(1).apply { remove("ts") }.toString())
        assertEquals(1, notes().size)
    }

    @Test
    fun unreadableValuesReadAsAbsent() {
        // Values in "ocp_alerts" that fail to parse read as absent, so process has no config and
        // sends nothing. appendLog starts a new list in place of the unreadable one.
        app.getSharedPreferences("ocp_alerts", Context.MODE_PRIVATE).edit()
            .putString("cfg", "{").putString("state", "x").putString("log", "x").putString("lastCheck", "x").commit()
        assertNull(AlertStore.config(app))
        assertNull(AlertStore.state(app))
        assertEquals("""{"log":[],"lastCheck":null}""", AlertStore.logJson(app))
        assertEquals(0, AlertRunner.process(app, mapOf("BTC" to Quote(60000.0, 10.0))))
        AlertStore.appendLog(app, listOf(JSONObject().put("n", 1)))
        assertEquals(1, log().length())
    }
}
