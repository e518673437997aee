/*
 * JSON shape of one terminal entry from GetECRSettings.php, decoded by Moshi in EcrManager.
 */
package com.beltelix.pos.ecr

import com.squareup.moshi.Json

/**
 * EcrManager skips entries whose enabled is 0 and picks the probe from connection_type; it never
 * reads protocol or icon.
 */
data class EcrTerminalDto(
    @Json(name = "id") val id: Long = 0,
    @Json(name = "pay_method") val payMethod: String? = null,
    @Json(name = "connection_type") val connectionType: String? = null,
    @Json(name = "terminal_ip") val terminalIp: String? = null,
    @Json(name = "terminal_port") val terminalPort: Int? = null,
    @Json(name = "serial_port") val serialPort: String? = null,
    @Json(name = "protocol") val protocol: String? = null,
    @Json(name = "icon") val icon: String? = null,
    @Json(name = "enabled") val enabled: Int = 1,
)
