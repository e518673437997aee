package com.beltelix.pos.ui.wifi

/**
 * File-private, so no other file can use this type.
 */
private data class LanDevice(
    val ip: String,
    val name: String,
    val openPorts: List<String>
)
