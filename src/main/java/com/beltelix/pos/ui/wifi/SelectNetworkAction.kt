/*
 * When invoked, marks one scan result as the chosen network and empties the shared password state.
 */
package com.beltelix.pos.ui.wifi

import android.net.wifi.ScanResult
import androidx.compose.runtime.MutableState

private class SelectNetworkAction(
    private val network: ScanResult,
    private val selected: MutableState<ScanResult?>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selected.value = network
        // Clearing stops a password typed for an earlier network from carrying over.
        password.value = ""
    }
}
