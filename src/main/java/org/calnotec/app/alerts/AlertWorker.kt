package org.calnotec.app.alerts

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Background price check. Self-contained: load config under the lock, fetch
 * prices off it, hand off to [AlertRunner] which re-locks before evaluating,
 * so the background path and a foreground "check now" serialize. In the
 * `report` test mode the result is surfaced as a "[TEST]" notification.
 */
class AlertWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    companion object {
        const val KEY_REPORT = "report"
        private const val TAG = "OcpAlertWorker"

        private const val OFFLINE_TEXT =
            "Cours non récupérés : il semble que le téléphone soit hors ligne. " +
                "Nouvel essai à la prochaine vérification."

        /**
         * Translate a worker failure into a user-facing message. Walks the
         * cause chain: offline-shaped failures read as offline, an HTTP
         * status error gets its own line.
         */
        fun friendlyError(e: Throwable): String {
            // The first throwable in the chain that matches wins. The offline types are checked
            // before the message of that same throwable.
            var cur: Throwable? = e
            while (cur != null) {
                if (cur is java.net.UnknownHostException ||
                    cur is java.net.ConnectException ||
                    cur is java.net.NoRouteToHostException ||
                    cur is java.net.SocketTimeoutException ||
                    cur is javax.net.ssl.SSLException
                ) return OFFLINE_TEXT
                val m = cur.message ?: ""
                // Any message beginning with "HTTP " is treated as a service status error.
                if (m.startsWith("HTTP ")) {
                    return "Le service des cours ne répond pas correctement pour " +
                        "le moment. Nouvel essai plus tard."
                }
                cur = cur.cause
            }
            return "Vérification impossible pour le moment, probablement un problème " +
                "de connexion internet. Nouvel essai plus tard."
        }
    }

    override fun doWork(): Result {
        val report = inputData.getBoolean(KEY_REPORT, false)
        // The lock covers only the config read. Fetching happens outside it, so network time never
        // blocks a foreground check.
        val cfg = AlertStore.locked { AlertStore.config(applicationContext) }
        if (cfg == null || !cfg.optBoolean("enabled", false)) {
            if (report) report("alertes désactivées dans Paramètres — rien n'a été vérifié")
            // A disabled run is a successful no-op, not a failure.
            return Result.success()
        }
        return try {
            val quotes = PriceFetcher.fetch(cfg)
            var emitted = 0
            // With no quotes, process() is skipped. No state, log or last-check record is written,
            // and report mode shows the offline text.
            if (quotes.isNotEmpty()) {
                emitted = AlertRunner.process(
                    applicationContext, quotes, "background"
                )
            }
            if (report) {
                report(
                    if (quotes.isEmpty()) OFFLINE_TEXT
                    else quotes.entries.joinToString(" · ") { (sym, q) ->
                        "$sym ${AlertEngine.money(q.price, cfg.optString("currency", "EUR"))}"
                    } + " — " + (if (emitted == 0) "aucune alerte" else "$emitted alerte(s) envoyée(s)")
                )
            }
            // An empty fetch still counts as success and does not trigger a retry.
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "Verification en arriere-plan echouee", e)
            if (report) report(friendlyError(e))
            // Any exception, including one from process(), asks WorkManager to retry with its
            // backoff.
            Result.retry()
        }
    }

    /**
     * The fixed tag makes each test report replace the previous one. "check" fails ASSET_RE, so no
     * asset extra is attached.
     */
    private fun report(text: String) =
        Notifier.show(applicationContext, "ocp-check", "[TEST] Vérification de fond effectuée", text)
}
