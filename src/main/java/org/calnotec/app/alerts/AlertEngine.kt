package org.calnotec.app.alerts

import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

/**
 * Moteur de déclenchement côté appareil : « Alertes prix » à 3 types indépendants.
 *
 *   • Palier      — grille de pas fixe (réglé, sinon automatique) : une alerte
 *                   par palier franchi.
 *   • Variation 24 h — mouvement sur 24 h (chg24) dans la devise d'affichage.
 *   • Mouvement de fond — % depuis l'ancre, baseline auto (1er relevé), s'ancre
 *                   sur tout déclenchement ET sur la prise en compte d'un
 *                   changement de réglage (rev).
 *
 * Par actif, 3 cooldowns indépendants ; plafond hebdomadaire global d'envois ;
 * priorité fixe (palier → 24h → fond), un seul envoi par actif et par passe.
 *
 * 🔒 Invariant : aucun calcul ne dépend de la quantité détenue.
 */
object AlertEngine {

    private const val WEEKLY_CAP = 7
    private const val WEEK_MS = 7L * 86_400_000L

    data class Result(
        val alerts: List<PriceAlert>,
        val suppressed: Int,
        val state: JSONObject,
    )

    private data class Cand(
        val kind: String,
        val dir: Int,
        val pct: Double? = null,
        val ref: Double? = null,
        val level: Double? = null,
    )

    private val TYPES = listOf("level", "fast", "move")

    /** Défauts d'un type, pour les clés absentes (toujours actif tant qu'on
     *  n'a rien coupé). */
    private fun defaults(type: String): JSONObject = when (type) {
        "level" -> JSONObject().put("on", true).put("step", 0).put("cd", 360)
        "fast"  -> JSONObject().put("on", true).put("pct", 7).put("cd", 1440)
        else    -> JSONObject().put("on", true).put("pct", 10).put("cd", 1440)
    }

    /** Réglage effectif courant d'un type, défauts + surcharges du bloc `type`
     *  (les clés absentes du bloc gardent les défauts). Sert l'évaluation et le
     *  calcul du `rev` (invalidation = changement effectif de réglage). */
    fun typeCfg(asset: JSONObject, type: String): JSONObject {
        val base = defaults(type)
        val blk = asset.optJSONObject(type) ?: return base
        for (k in blk.keys()) base.put(k, blk.get(k))
        return base
    }

    /** Grille « élégante » (1/2/5×10^p) la plus proche de price natif × 15 %
     *  (en échelle log). Sens financier ET valeur neutres : porte une magnitude,
     *  non une devise, non une unité. */
    fun niceStep(price: Double): Double {
        // Zero, negative or NaN prices give 0.0.
        if (!(price > 0)) return 0.0
        val target = price * 0.15
        val p10 = Math.pow(10.0, Math.floor(Math.log10(target)))
        var best = p10
        var bestD = kotlin.math.abs(Math.log(best / target))
        // For price 1234 the target is 185.1 and p10 is 100. Candidate 200 is closest in log
        // distance (about 0.08 against 0.62 for 100), so the step is 200.
        for (m in doubleArrayOf(2.0, 5.0, 10.0)) {
            val cand = m * p10
            val d = kotlin.math.abs(Math.log(cand / target))
            if (d < bestD) { bestD = d; best = cand }
        }
        return best
    }

    /** Migre un bloc par actif à référence plate vers le sous-bloc `move`.
     *  Idempotent, pur, sans effet de bord. */
    private fun upgrade(s: JSONObject?): JSONObject {
        if (s == null) return JSONObject()
        // Input without a flat `ref`, or already holding `move`, is returned unchanged.
        if (!s.has("ref") || s.has("move")) return s
        return JSONObject().put(
            "move", JSONObject()
                .put("ref", s.optDouble("ref", 0.0))
                .put("refAt", s.optLong("refAt", 0L))
                .put("lastAt", s.optLong("lastAt", 0L))
        )
    }

    /** Prêt = jamais déclenché, ou (non désactivé après unique) cooldown écoulé. */
    private fun ready(c: JSONObject, s: JSONObject, now: Long): Boolean {
        if (s.optBoolean("done", false)) return false
        val cd = c.optDouble("cd", 0.0)
        val lastAt = s.optLong("lastAt", 0L)
        // `cd` is in minutes (360 gives 21,600,000 ms). A negative `cd` means one-shot: it is
        // ready until the first send, then `done` blocks it.
        return (cd < 0 || lastAt <= 0) || (now - lastAt) >= (cd * 60_000).toLong()
    }

    /**
     * Évalue une passe. `quotes` est un map sym → (price, chg24) dans la devise
     * d'affichage, toutes quantités ignorées. Retourne les déclenchements, le nb
     * supprimé (anti-rafale) et le `state` à réintégrer dans la graine. Pur et
     * déterministe.
     */
    fun evaluate(
        cfg: JSONObject, state: JSONObject?,
        quotes: Map<String, Quote>, now: Long,
    ): Result {
        val currency = cfg.optString("currency", "").uppercase(Locale.ROOT)
        // A stored state kept under another display currency is discarded whole: every baseline,
        // anchor, cooldown and the weekly send window restart from empty, since prices in one
        // currency cannot be compared with another.
        val st = if (state != null &&
            state.optString("currency", "").uppercase(Locale.ROOT) == currency)
            state else null

        val prevAssets = st?.optJSONObject("assets") ?: JSONObject()

        // Fenêtre hebdo des envois (purge > 7 j), avant l'anti-rafale.
        val sent = ArrayList<Long>()
        st?.optJSONArray("sent")?.let { sa ->
            for (i in 0 until sa.length()) {
                val t = sa.optLong(i)
                // Only sends newer than 604,800,000 ms are kept.
                if (now - t < WEEK_MS) sent.add(t)
            }
        }
        // An absent or null `weeklyCap` gives 7.
        val cap = if (!cfg.has("weeklyCap") || cfg.isNull("weeklyCap"))
            WEEKLY_CAP else cfg.optInt("weeklyCap", WEEKLY_CAP)

        val nextSt = JSONObject()
        val out = ArrayList<PriceAlert>()
        var suppressed = 0

        val assets = cfg.optJSONArray("assets") ?: JSONArray()
        for (i in 0 until assets.length()) {
            val a = assets.optJSONObject(i) ?: continue
            val sym = a.optString("sym", "")
            if (sym.isEmpty()) continue

            val prevA = upgrade(prevAssets.optJSONObject(sym))
            val newA = JSONObject()
            // Normalise chaque type (invalidation par rev, défauts inchangés).
            for (t in TYPES) {
                val eff = typeCfg(a, t)
                val rev = eff.optInt("rev", 0)
                val pb = prevA.optJSONObject(t)
                // A type whose `rev` differs from the stored one restarts empty. A matching block
                // is copied through toString so the previous state is never mutated.
                newA.put(t, if (pb != null && pb.optInt("rev", 0) == rev)
                    JSONObject(pb.toString())
                else JSONObject().put("rev", rev))
            }
            // State is written for every configured symbol before the quote check, so a symbol
            // without a quote keeps its memory. Symbols no longer in `assets` are dropped.
            nextSt.put(sym, newA)

            val q = quotes[sym] ?: continue
            val cur = q.price
            if (!cur.isFinite() || cur <= 0) continue

            val cands = mutableListOf<Cand>()

            // Palier : franchissement de la grille.
            run {
                val lc = typeCfg(a, "level")
                val lt = newA.getJSONObject("level")
                var step = lc.optDouble("step", 0.0)
                val prevStep = lt.optDouble("step", 0.0)
                // An explicit step wins. Otherwise the previously stored grid is reused, so an
                // automatic grid stays fixed instead of being recomputed from each new price.
                if (!(step > 0)) step = if (prevStep > 0) prevStep else niceStep(cur)
                val band = Math.floor(cur / step).toLong()
                // A first pass or a new step only records the band; a crossing needs two passes on
                // the same grid.
                if (!lt.has("band") || prevStep != step) {
                    // Ligne de base (ou changement de grille) : aucun envoi.
                    lt.put("step", step); lt.put("band", band)
                } else {
                    val lastBand = lt.getLong("band")
                    if (band != lastBand) {
                        val up = band > lastBand
                        // The reported level is the grid line actually crossed. With step 200,
                        // going from 390 to 410 moves band 1 to 2 and reports 400, and going from
                        // 410 to 390 moves band 2 to 1 and reports (1+1)×200 = 400. A jump over
                        // several bands reports only the line nearest the new price.
                        val lvl = (if (up) band.toDouble() else (band + 1).toDouble()) * step
                        // The band advances even when the type is off or cooling down, so a
                        // crossing that is not sent is never replayed later.
                        lt.put("band", band)
                        if (lc.optBoolean("on", true)) {
                            val last = if (lt.has("last")) lt.optDouble("last", Double.NaN)
                            else Double.NaN
                            // Comparing with `last` stops a price that oscillates around one line
                            // from re-alerting on that same line.
                            if (lvl != last && ready(lc, lt, now)) {
                                cands.add(Cand("level", if (up) 1 else -1, level = lvl))
                            }
                        }
                    }
                }
            }

            // Variation 24 h.
            run {
                val fc = typeCfg(a, "fast")
                val ft = newA.getJSONObject("fast")
                val c24 = q.chg24
                if (fc.optBoolean("on", true) && c24 != null && c24.isFinite() &&
                    kotlin.math.abs(c24) >= fc.optDouble("pct", 10.0) &&
                    ready(fc, ft, now)) {
                    cands.add(Cand("fast", if (c24 >= 0) 1 else -1, pct = c24))
                }
            }

            // Mouvement de fond : amorçage (baseline auto au 1er relevé).
            run {
                val mc = typeCfg(a, "move")
                val mt = newA.getJSONObject("move")
                val prevRef = mt.optDouble("ref", 0.0)
                if (!(prevRef > 0)) {
                    mt.put("ref", cur); mt.put("refAt", now)
                } else {
                    // With a reference of 100 and a price of 112 this gives +12.
                    val changePct = (cur / prevRef - 1.0) * 100.0
                    if (mc.optBoolean("on", true) &&
                        kotlin.math.abs(changePct) >= mc.optDouble("pct", 10.0) &&
                        ready(mc, mt, now)) {
                        cands.add(Cand("move", if (changePct >= 0) 1 else -1,
                            pct = changePct, ref = prevRef))
                    }
                }
            }

            if (cands.isEmpty()) continue
            // A cap of 0 or below disables the limit. A suppressed pass changes no cooldown and no
            // anchor.
            if (cap > 0 && sent.size >= cap) { suppressed++; continue }

            // Un seul envoi par passe par actif ; le plus prioritaire d'abord.
            val c = cands[0]
            val ct = newA.getJSONObject(c.kind)
            ct.put("lastAt", now)
            val cc = typeCfg(a, c.kind)
            if (cc.optDouble("cd", 0.0) < 0) ct.put("done", true)
            if (c.kind == "level" && c.level != null) ct.put("last", c.level)

            // Contexte avant ré-ancrage.
            val mt = newA.getJSONObject("move")
            val prevMv = mt.optDouble("ref", 0.0)
            // Level alerts show this as their percentage.
            val pctSinceAnchor = if (prevMv > 0) (cur / prevMv - 1.0) * 100.0 else null
            val preRefAt = mt.optLong("refAt", 0L).let { if (it > 0) it else null }

            // Réarmement par envoi : la transmission devient la mémoire.
            mt.put("ref", cur); mt.put("refAt", now)
            sent.add(now)

            out.add(
                PriceAlert(
                    sym = sym,
                    name = a.optString("name", sym),
                    kind = c.kind, dir = c.dir, price = cur,
                    pct = c.pct ?: if (c.kind == "level") pctSinceAnchor else null,
                    ref = c.ref,
                    level = c.level,
                    refAt = if (c.kind == "fast") null else preRefAt,
                )
            )
        }

        val outState = JSONObject().put("currency", currency)
        outState.put("sent", JSONArray(sent))
        outState.put("assets", nextSt)
        return Result(out, suppressed, outState)
    }

    /** Montant formaté dans la devise (sans décimales à partir de 100). */
    fun money(v: Double, currency: String): String {
        return try {
            val nf = NumberFormat.getCurrencyInstance(Locale.FRANCE)
            nf.currency = Currency.getInstance(currency.uppercase(Locale.ROOT))
            nf.maximumFractionDigits = if (v >= 100) 0 else 2
            nf.minimumFractionDigits = 0
            nf.format(v)
        } catch (e: Exception) {
            // Currency.getInstance throws on an unknown or empty code; the fallback prints two
            // decimals followed by the raw code.
            String.format(Locale.FRANCE, "%.2f %s", v, currency)
        }
    }

    /** Titre [et ligne 2] d'après les faits du moteur. */
    fun text(al: PriceAlert, currency: String): Pair<String, String> {
        // Nombre de décimales fixé par le prix courant, pour tous les montants.
        val digits = if (al.price >= 100) 0 else 2
        val price = { v: Double ->
            try {
                val nf = NumberFormat.getCurrencyInstance(Locale.FRANCE)
                nf.currency = Currency.getInstance(currency.uppercase(Locale.ROOT))
                nf.maximumFractionDigits = digits
                nf.minimumFractionDigits = 0
                nf.format(v)
            } catch (e: Exception) {
                String.format(Locale.FRANCE, "%.2f %s", v, currency)
            }
        }
        val pct = if (al.pct != null && al.pct.isFinite()) al.pct else null
        // When no finite percentage exists, the direction comes from `dir`.
        val up = if (pct != null) pct >= 0 else al.dir >= 0
        val glyph = if (up) "📈" else "📉"
        val name = al.name.ifEmpty { al.sym }
        val mag = if (pct != null) String.format(Locale.FRANCE, "%.1f", kotlin.math.abs(pct)) + "\u00a0%" else ""
        val pctStr = if (pct != null) (if (up) "+" else "\u2212") + mag + " " else ""
        val curStr = price(al.price)

        val title = if (pct != null)
            "$name a ${if (up) "augmenté" else "baissé"} de $mag"
        else "$name : $curStr"

        val tail = if (al.refAt != null && al.refAt > 0) {
            // The date is formatted in the device's default time zone.
            val d = SimpleDateFormat("d MMM", Locale.FRANCE).format(Date(al.refAt))
            "depuis le $d"
        } else ""

        val l2 = when (al.kind) {
            "fast" -> "$glyph $pctStr" + "sur 24 h · $curStr"
            "level" -> {
                val lvl = price(al.level ?: 0.0)
                val extra = if (tail.length > 0) " · $tail" else ""
                "$glyph Palier de $lvl franchi · $curStr" + extra
            }
            else -> {
                val tail2 = if (tail.isEmpty()) "Mouvement de fond" else tail
                "$glyph $pctStr$tail2 · $curStr"
            }
        }
        return title to l2
    }
}
