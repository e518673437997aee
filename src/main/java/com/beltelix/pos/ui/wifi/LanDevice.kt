package com.beltelix.pos.ui.wifi

/** A host found by the LAN sweep, with its open ports. */
internal data class LanDevice(
    val ip: String,
    val name: String,
    val openPorts: List<String>
)
