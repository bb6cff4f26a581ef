package mu.controlautomation.cadigit.mobile.data.session

/**
 * Session opératoire active.
 *
 * La session est bornée à 8 h : au-delà de [DURATION_MS] depuis [loginAt],
 * elle est terminée.
 */
data class Session(
    val serverUrl: String,
    val login: String,
    val token: String,
    val operatorId: String,
    val operatorName: String,
    val expired: Boolean,
    val loginAt: Long,
) {
    /**
     * The bound is inclusive: exactly 28,800,000 ms after loginAt, the session already counts as
     * over.
     */
    fun isOver(now: Long = System.currentTimeMillis()): Boolean = now - loginAt >= DURATION_MS

    val authorization: String
        get() = "Bearer $token"

    companion object {
        /** Durée d'une session opératoire : 8 heures. */
        const val DURATION_MS = 8L * 60 * 60 * 1000
    }
}
