package com.beltelix.pos.health

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Debug
import android.os.Process
import android.os.StatFs
import com.beltelix.pos.core.net.ConnectivityObserver
import com.beltelix.pos.core.net.HealthRepository
import com.beltelix.pos.core.net.HealthResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * On-device diagnostics for the POS health snapshot.
 *
 * All APIs read only public, unprivileged surfaces (no adb/root):
 *  * **Storage** — `StatFs` on the data partition.
 *  * **RAM** — `ActivityManager.MemoryInfo`.
 *  * **App RAM** — `Debug.MemoryInfo` (this process's PSS).
 *  * **CPU %** — two samples of the aggregate `cpu` line in `/proc/stat`.
 *  * **GPU %** — best-effort read of the GPU busy percentage; returns `null` when the
 *    node isn't readable.
 *  * **Temperature** — `EXTRA_TEMPERATURE` from the sticky battery broadcast.
 */
@Singleton
class HealthMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val connectivity: ConnectivityObserver,
    private val health: HealthRepository,
) {

    /** Point-in-time device + backend health. */
    data class Snapshot(
        val online: Boolean,
        val freeStorageGb: Double,
        val backendReachable: Boolean,
        val backendDetail: String,
        val ramUsedMb: Long,
        val ramTotalMb: Long,
        val appRamMb: Long,
        val cpuPercent: Double,
        /** Null when the GPU node is unreadable. */
        val gpuPercent: Double?,
        val temperatureC: Double?,
    )

    suspend fun snapshot(): Snapshot {
        val backendResult = health.check()
        val (ramUsed, ramTotal) = memorySnapshot()
        return Snapshot(
            online = connectivity.isOnline,
            freeStorageGb = freeInternalStorageGb(),
            backendReachable = backendResult is HealthResult.Reachable,
            backendDetail = when (backendResult) {
                HealthResult.Reachable -> "Reachable"
                is HealthResult.Unreachable -> backendResult.reason
            },
            ramUsedMb = ramUsed,
            ramTotalMb = ramTotal,
            appRamMb = appRamMb(),
            cpuPercent = cpuPercent(),
            gpuPercent = gpuPercent(),
            temperatureC = temperatureC(),
        )
    }

    /** Free space on the data partition, in gigabytes (truncated to 1 decimal). */
    private fun freeInternalStorageGb(): Double {
        val stat = StatFs(android.os.Environment.getDataDirectory().path)
        val freeBytes = stat.availableBlocksLong * stat.blockSizeLong
        // Multiplying by 10, truncating and dividing keeps one decimal without rounding up, e.g.
        // 12.37 GiB gives 12.3.
        return (freeBytes.toDouble() / (1024 * 1024 * 1024) * 10).toLong() / 10.0
    }

    private fun memorySnapshot(): Pair<Long, Long> {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        val totalMb = mi.totalMem / MB
        // Keeps the value at zero or above if availMem ever exceeds totalMem.
        val usedMb = (mi.totalMem - mi.availMem).coerceAtLeast(0) / MB
        return usedMb to totalMb
    }

    /** PSS of this process in MB, via [Debug]. */
    private fun appRamMb(): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info: Debug.MemoryInfo? = am.getProcessMemoryInfo(intArrayOf(Process.myPid())).firstOrNull()
        // totalPss is in KB, and a missing entry gives 0.
        return (info?.totalPss?.toLong() ?: 0L) / 1024 // KB -> MB
    }

    /**
     * Aggregate CPU utilisation across all cores, sampled twice over a short window.
     * Returns 0.0 if `/proc/stat` can't be parsed.
     */
    private suspend fun cpuPercent(): Double {
        val first = readCpuTimes() ?: return 0.0
        // The two samples are 250 ms apart, so every snapshot call suspends at least that long.
        kotlinx.coroutines.delay(250L)
        val second = readCpuTimes() ?: return 0.0
        val totalDelta = second.first - first.first
        val idleDelta = second.second - first.second
        // A zero or negative delta means no ticks elapsed or the counters went backwards, so the
        // division is skipped.
        if (totalDelta <= 0) return 0.0
        val busy = (totalDelta - idleDelta).toDouble()
        return round1(100.0 * busy / totalDelta)
    }

    /** (totalTicks, idleTicks) from the aggregate `cpu ` line, or null on failure. */
    private fun readCpuTimes(): Pair<Long, Long>? {
        return runCatching {
            File("/proc/stat").bufferedReader().use { reader ->
                val line = reader.lineSequence().first().trim()
                // The first line is the aggregate "cpu" line. Dropping its label leaves only tick
                // counters, and a non-numeric field fails the whole read.
                val parts = line.split("\\s+".toRegex()).drop(1).map { it.toLong() }
                // Missing fields count as zero, so a short line still parses.
                val idle = (parts.getOrNull(3) ?: 0L) + (parts.getOrNull(4) ?: 0L) // idle + iowait
                parts.sum() to idle
            }
        }.getOrNull()
    }

    /**
     * Best-effort GPU busy %, or null if unreadable. Tries the known percentage
     * nodes first.
     */
    private fun gpuPercent(): Double? {
        // Nodes that expose the busy percentage directly.
        val candidates = listOf(
            "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
            "/sys/kernel/gpu/gpu_busy",
        )
        for (path in candidates) {
            val value = readPercentFile(File(path))
            if (value != null) return value
        }
        // Fall back to deriving from gpubusy (busy ticks and total ticks).
        return runCatching {
            val text = File("/sys/class/kgsl/kgsl-3d0/gpubusy").readText().trim()
            val parts = text.split("\\s+".toRegex()).map { it.toDouble() }
            // A zero total would divide by zero. For "300 1200" the result is 25.0.
            if (parts.size >= 2 && parts[1] > 0) round1((100.0 * parts[0] / parts[1]).coerceIn(0.0, 100.0))
            else null
        }.getOrNull()
    }

    private fun readPercentFile(file: File): Double? = runCatching {
        // Only the first token is used, so a trailing unit or second value is ignored.
        val raw = file.readText().trim().substringBefore(' ').toDouble()
        round1(raw.coerceIn(0.0, 100.0))
    }.getOrNull()

    /** Device temperature in °C from the sticky battery broadcast, if reported. */
    private fun temperatureC(): Double? {
        // A null receiver only returns the sticky intent and registers nothing, so there is
        // nothing to unregister.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius.
        val tenths = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // Zero or negative readings are reported as null along with a missing extra, so a sub-zero
        // battery reads as unknown. A raw 312 becomes 31.2.
        return if (tenths == null || tenths == Int.MIN_VALUE || tenths <= 0) null else round1(tenths / 10.0)
    }

    /**
     * kotlin.math.round sends ties to the even integer, so 0.25 becomes 0.2.
     */
    private fun round1(value: Double): Double = kotlin.math.round(value * 10) / 10.0

    private companion object {
        const val MB = 1024L * 1024
    }
}
