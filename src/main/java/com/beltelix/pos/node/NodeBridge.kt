package com.beltelix.pos.node

import android.util.Log
import kotlin.concurrent.thread

/**
 * JNI bridge to the embedded node runtime.
 *
 * node runs in-process on its own thread; the native libraries are loaded
 * on that thread right before node is started.
 */
object NodeBridge {

    private const val TAG = "BelteLixNode"

    @Volatile private var started = false

    /** Fire-and-forget; returns immediately. Safe to call repeatedly. */
    @Synchronized
    fun start(scriptPath: String) {
        // Checked and set under @Synchronized before the thread is created, so concurrent callers
        // cannot launch two node threads.
        if (started) return
        started = true
        thread(
            start = true,
            isDaemon = false,
            name = "node-main"
        ) {
            try {
                System.loadLibrary("node")
                System.loadLibrary("beltelix-node")
                Log.i(TAG, "booting node: $scriptPath")
                // argv[0] is synthesized; node treats the rest as the script path.
                val exit = startNodeWithArguments(arrayOf("node", scriptPath))
                Log.w(TAG, "node exited code=$exit")
            } catch (t: Throwable) {
                Log.e(TAG, "node start failed", t)
            } finally {
                // Cleared once node exits or fails to load, so a later start() will boot it again.
                started = false
            }
        }
    }

    private external fun startNodeWithArguments(arguments: Array<String>): Int
}
