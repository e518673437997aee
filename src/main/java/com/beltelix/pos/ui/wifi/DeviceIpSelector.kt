/*
 * Maps a LanDevice to its ip, returned as an untyped value.
 */
package com.beltelix.pos.ui.wifi

private object DeviceIpSelector : (LanDevice) -> Any? {
    override fun invoke(it: LanDevice): Any? = it.ip
}
