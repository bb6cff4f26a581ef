@file:JvmName("ValueValidatorKt")

package mu.controlautomation.cadigit.mobile.domain

import java.math.BigDecimal

/** Formate un nombre borne sans zéros décimaux inutiles (-5.0 → "-5"). */
fun Double.formatNumber(): String = BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()
