/*
 * Extracts the bundled node project from the app assets into app-private storage and rewrites its
 * bot-config.json from the current settings. ensureInstalled compares a .version stamp with the
 * app's version code and recopies the asset tree only on a mismatch. It always regenerates the
 * config, and it must have run before the mainScript path points to a real file.
 */
package com.beltelix.pos.node

import android.content.Context
import android.os.Build
import com.beltelix.pos.core.config.ConfigStore
import java.io.File
import org.json.JSONObject

/**
 * Copies the bundled nodejs-project out of assets/ into app-private storage,
 * and writes bot-config.json from current settings.
 *
 * Idempotent: re-copies whenever the app version changes.
 */
object NodeAssetsInstaller {

    private const val PROJECT = "nodejs-project"

    /** Extracted project root in app-private storage. */
    fun projectDir(context: Context): File = File(context.filesDir, PROJECT)

    /** node entry script */
    fun mainScript(context: Context): String = File(projectDir(context), "server.js").absolutePath

    fun ensureInstalled(context: Context, configStore: ConfigStore) {
        val dir = projectDir(context)
        val stamp = File(dir, ".version")
        val current = appVersion(context).toString()
        // A missing stamp, or a stored "42" when version 43 is now installed, triggers a full copy
        // over the existing files.
        if (!stamp.exists() || stamp.readText() != current) {
            dir.mkdirs()
            copyAsset(context, PROJECT, dir)
            // The stamp is written last, so if the copy throws, the next call copies again.
            stamp.writeText(current)
        }
        writeBotConfig(dir, configStore)
    }

    /** Generates bot-config.json from the current app config. */
    private fun writeBotConfig(dir: File, configStore: ConfigStore) {
        val cfg = configStore.current
        val json = JSONObject()
            .put("POS_BASE_URL", cfg.posBaseUrl)
            .put("CO", cfg.co)
            .toString()
        File(dir, "bot-config.json").writeText(json)
    }

    private fun copyAsset(context: Context, assetPath: String, dest: File) {
        val am = context.assets
        // A path with no listed children is opened as a file; any other path is made a directory
        // and walked recursively.
        val children = am.list(assetPath)?.toList() ?: emptyList()
        if (children.isEmpty()) {
            // file
            am.open(assetPath).use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
        } else {
            // directory
            dest.mkdirs()
            children.forEach { child ->
                copyAsset(context, "$assetPath/$child", File(dest, child))
            }
        }
    }

    /**
     * Any failure reading package info yields 0, which is then stored as the stamp.
     */
    private fun appVersion(context: Context): Long = runCatching {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION") pi.versionCode.toLong()
        }
    }.getOrDefault(0L)
}
