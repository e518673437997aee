// The host's part of ActivityManager that Robolectric leaves out: the memory of a process, here
// this JVM's heap in use, where a device's system service would answer.
package com.beltelix.stubs

import android.app.ActivityManager
import android.os.Debug
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

@Implements(ActivityManager::class)
class HostActivityManager : ShadowActivityManager() {
    @Implementation
    protected fun getProcessMemoryInfo(pids: IntArray): Array<Debug.MemoryInfo> = Array(pids.size) {
        Debug.MemoryInfo().apply {
            val rt = Runtime.getRuntime()
            dalvikPss = ((rt.totalMemory() - rt.freeMemory()) / 1024).toInt()
        }
    }
}
