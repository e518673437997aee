/*
 * Bridges Wi-Fi broadcasts into Compose state by handing the shared network list and status text
 * to refreshWifiResults on each broadcast.
 */
package com.beltelix.pos.ui.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class WifiScanReceiver(
    private val wifiManager: WifiManager,
    private val networks: SnapshotStateList<ScanResult>,
    private val status: MutableState<String>,
) : BroadcastReceiver() {
    /**
     * The intent is never read, so every delivered broadcast triggers the same refresh.
     */
    override fun onReceive(context: Context, intent: Intent) = refreshWifiResults(wifiManager, networks, status)
}
