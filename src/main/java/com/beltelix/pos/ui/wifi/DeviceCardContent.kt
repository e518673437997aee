/*
 * Draws one scanned LAN device as a padded full-width row, with its IP and name stacked on the
 * left and its open ports, or a plain reachability note, on the right. Muted and brand colours
 * separate the secondary text from the bold IP.
 */
package com.beltelix.pos.ui.wifi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.beltelix.pos.ui.theme.brandLight
import com.beltelix.pos.ui.theme.muted

internal class DeviceCardContent(
    private val device: LanDevice,
) {
    @Composable
    fun ColumnScope.Content() = Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(device.ip, fontWeight = FontWeight.Bold)
            // A name that is empty or only whitespace falls back to "Unknown device".
            Text(device.name.ifBlank { "Unknown device" }, color = muted, style = MaterialTheme.typography.bodySmall)
        }
        // With ports 22 and 80 this shows "22, 80"; with an empty list it shows "reachable".
        Text((device.openPorts.ifEmpty { listOf("reachable") }).joinToString(", "), color = brandLight, style = MaterialTheme.typography.bodySmall)
    }
}
