package mu.controlautomation.cadigit.mobile.domain.model

/**
 * Delivery state of a Reading, stored next to its optional syncMessage.
 */
enum class SyncStatus {
    /** Se guardó en el teléfono y todavía no se confirmó. */
    PENDING,

    /** Se confirmó que se recibió. */
    SENT,

    /** Se recibió pero se rechazó. */
    REJECTED,
}
