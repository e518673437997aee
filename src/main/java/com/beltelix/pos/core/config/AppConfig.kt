package com.beltelix.pos.core.config

/** App configuration: activation values, WhatsApp API mode and local printing preferences. */
data class AppConfig(
    val co: String,
    val host: String,
    val branchId: Int = 0,
    val whatsappMode: WhatsappMode = WhatsappMode.LOCAL,
    val remoteApiBaseUrl: String? = null,
    val defaultPrinter: PrinterRef? = null,
    val printScale: Int = DEFAULT_PRINT_SCALE,
    val posZoom: Int = DEFAULT_POS_ZOOM,
) {
    /**
     * EMPTY fails this check because both CO and host are required.
     */
    val isActivated: Boolean get() = co.isNotBlank() && host.isNotBlank()

    val posBaseUrl: String get() = "https://$host/Dev"

    val posUrl: String get() = "$posBaseUrl/?CO=$co"

    val healthUrl: String get() = "$posBaseUrl/connection.php?CO=$co"

    /**
     * WhatsApp API target. When [whatsappMode] is [WhatsappMode.LOCAL], this always returns
     * the on-device Node server. In [WhatsappMode.REMOTE] mode, uses [remoteApiBaseUrl].
     */
    val apiBaseUrl: String
        get() = when (whatsappMode) {
            WhatsappMode.LOCAL -> "http://127.0.0.1:$LOCAL_NODE_PORT"
            // Trailing slashes are removed so callers can append paths. A missing remote URL
            // yields an empty string.
            WhatsappMode.REMOTE -> remoteApiBaseUrl?.trimEnd('/').orEmpty()
        }

    companion object {
        const val LOCAL_NODE_PORT = 3001
        const val MIN_PRINT_SCALE = 50
        const val MAX_PRINT_SCALE = 800
        const val DEFAULT_PRINT_SCALE = 100
        const val MIN_POS_ZOOM = 50
        const val MAX_POS_ZOOM = 150
        const val DEFAULT_POS_ZOOM = 63
        val EMPTY = AppConfig(co = "", host = "")
    }
}
