/*
 * Joins a scan result's SSID and BSSID with a hyphen into one value.
 */
package com.beltelix.pos.ui.wifi

import android.net.wifi.ScanResult

private object ScanResultLabel : (ScanResult) -> Any? {
    override fun invoke(it: ScanResult): Any? = "${it.SSID}-${it.BSSID}"
}
