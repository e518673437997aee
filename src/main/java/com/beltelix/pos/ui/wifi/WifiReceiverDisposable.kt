/*
 * Unregisters the Wi-Fi scan receiver from its context when the disposable effect is disposed.
 */
package com.beltelix.pos.ui.wifi

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class WifiReceiverDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: WifiScanReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows the IllegalArgumentException Android throws for a receiver that is
        // not registered.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
