/*
 * Lists Wi-Fi security modes, of which only WPA2 and WPA3 set requiresPassword to true.
 */
package com.beltelix.pos.ui.wifi

internal enum class WifiSecurity(val requiresPassword: Boolean = false) {
    OPEN,
    WPA2(true),
    WPA3(true),
    OWE,
    SYSTEM_SETTINGS
}
