/*
 * Runs AlertWorker synchronously with KEY_REPORT set, so each run posts an "ocp-check" report.
 * Each test checks the worker's Result together with the report text after " | ". friendlyError is
 * tested separately for the message each kind of failure gets.
 */
package org.calnotec.app.alerts

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.io.IOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.calnotec.app.AppTest
import org.calnotec.stubs.PriceStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** AlertWorker's branches, in report mode. */
class AlertWorkerTest : AppTest() {
    private fun work() = TestListenableWorkerBuilder.from(app, AlertWorker::class.java)
        .setInputData(workDataOf(AlertWorker.KEY_REPORT to true)).build().doWork()

    private fun report() = notes()["ocp-check"]!!.substringAfter(" | ")

    @Test
    fun disabledSettingsAreANoOpSuccess() {
        // With alerts disabled the run succeeds without asking PriceStandIn for anything.
        settings(BTC.replace("true", "false"))
        assertEquals(Result.success(), work())
        assertEquals("alertes désactivées dans Paramètres — rien n'a été vérifié", report())
        assertTrue(PriceStandIn.served.isEmpty())
    }

    @Test
    fun noPricesSkipProcessing() {
        // The price file has no "dogecoin", so no quote comes back. The run still succeeds, and
        // lastCheck stays null because nothing was processed.
        settings(BTC.replace("bitcoin", "dogecoin"))
        prices(60000)
        assertEquals(Result.success(), work())
        assertTrue(report().startsWith("Cours non récupérés"))
        assertEquals(JSONObject.NULL, JSONObject(AlertStore.logJson(app)).get("lastCheck"))
    }

    @Test
    fun errorAsksForRetry() {
        // No prices() call leaves the file unreadable, so PriceStandIn answers 500 and the worker
        // asks to retry.
        settings(BTC)
        assertEquals(Result.retry(), work())
        assertTrue(report().startsWith("Le service des cours ne répond pas"))
    }

    @Test
    fun friendlyErrorTexts() {
        // An UnknownHostException is still recognised when wrapped as a cause. An SSLException
        // gets the same offline text even when its message reads "HTTP 500". An IOException with
        // an HTTP status gets the service text, and anything else gets the generic one.
        val offline = AlertWorker.friendlyError(RuntimeException(UnknownHostException("x")))
        assertTrue(offline.startsWith("Cours non récupérés"))
        assertEquals(offline, AlertWorker.friendlyError(SSLException("HTTP 500")))
        assertTrue(AlertWorker.friendlyError(IOException("HTTP 503 pour x")).startsWith("Le service des cours"))
        assertTrue(AlertWorker.friendlyError(IllegalStateException("x")).startsWith("Vérification impossible"))
    }
}
