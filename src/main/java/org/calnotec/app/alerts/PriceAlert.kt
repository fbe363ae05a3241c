package org.calnotec.app.alerts

/** Données nécessaires au déclenchement d'une alerte. */
data class PriceAlert(
    val sym: String,
    val name: String,
    val kind: String,
    val dir: Int,
    val price: Double,
    val pct: Double?,
    val ref: Double?,
    val level: Double?,
    val refAt: Long? = null,
)
