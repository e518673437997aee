/*
 * Both public entry points run on the IO dispatcher and share one piece of state: the APK at a
 * fixed path under filesDir. check() fetches the version record and writes that file, then calls
 * resumePendingInstall(), which installs the file or deletes it. Every decision compares against
 * the installed version code, read afresh each time. A file left from an earlier run is therefore
 * installed only while it is still newer, and removed once it is not.
 */
package com.beltelix.pos.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import com.beltelix.pos.core.config.ConfigStore
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Self-update: asks the POS backend for the newest version, downloads a newer APK into app storage
 * and commits it through PackageInstaller; [UpdateInstallReceiver] gets the status.
 */
@Singleton
class UpdateChecker @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: OkHttpClient,
    private val moshi: Moshi,
    private val configStore: ConfigStore,
) {
    /**
     * Missing fields fall back to these defaults; a missing url ends the check before any
     * download.
     */
    data class VersionDto(
        @Json(name = "versionCode") val versionCode: Long = 0,
        @Json(name = "url") val url: String? = null,
    )

    private val pendingApk: File get() = File(context.filesDir, "updates/pending.apk")

    suspend fun check() = withContext(Dispatchers.IO) {
        val cfg = configStore.current
        if (!cfg.isActivated) return@withContext
        val latest = client.newCall(
            Request.Builder().url("${cfg.posBaseUrl}/AppVersion.php?CO=${cfg.co}").get().build(),
        ).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext
            // A JSON null body parses to null, and a non-2xx reply returns early; both end the
            // check without an error.
            moshi.adapter(VersionDto::class.java).fromJson(resp.body?.string().orEmpty())
        } ?: return@withContext
        val url = latest.url
        /**
         * Example: installed 42 with server 42 stops; server 43 with a blank url stops; only 43
         * with a url is downloaded.
         */
        if (latest.versionCode <= installedVersion() || url.isNullOrBlank()) return@withContext
        /**
         * Unlike the version request, a failed download throws IllegalStateException carrying the
         * HTTP code.
         */
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            check(resp.isSuccessful) { "APK download HTTP ${resp.code}" }
            pendingApk.parentFile?.mkdirs()
            // Any earlier file is overwritten; a copy that fails midway leaves a file that later
            // fails to parse and is deleted.
            pendingApk.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
        }
        resumePendingInstall()
    }

    suspend fun resumePendingInstall() = withContext(Dispatchers.IO) {
        val apk = pendingApk
        if (!apk.exists()) return@withContext
        val apkVersion = runCatching { apkVersion(apk) }.getOrNull()
        // With 43 installed, an APK of 43 left on disk after its own install is deleted here
        // instead of being installed twice.
        if (apkVersion == null || apkVersion <= installedVersion()) {
            apk.delete()
            return@withContext
        }
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(context.packageName) }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("beltelix.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = Intent(context, UpdateInstallReceiver::class.java)
                .setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
            // From Android 12 the installer needs a mutable PendingIntent to add its status
            // extras; the session id as request code keeps sessions apart.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pending = PendingIntent.getBroadcast(context, sessionId, status, flags or PendingIntent.FLAG_UPDATE_CURRENT)
            session.commit(pending.intentSender)
        }
        Log.i(TAG, "Update to version $apkVersion committed")
    }

    @Suppress("DEPRECATION")
    private fun apkVersion(apk: File): Long? {
        val info = context.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    @Suppress("DEPRECATION")
    private fun installedVersion(): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    private companion object {
        const val TAG = "BelteLixUpdate"
    }
}
