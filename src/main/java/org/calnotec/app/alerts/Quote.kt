package org.calnotec.app.alerts

/** Un prix courant + sa variation 24h (null si inconnue). */
data class Quote(val price: Double, val chg24: Double?)
