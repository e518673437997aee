/*
 * Downloads a scales file from the configured POS server and stores it as JHSCALE/A_000.TMS in a
 * document tree the user has granted through the Storage Access Framework. exportTo runs on the IO
 * dispatcher and downloads first, so nothing is created in the tree if the download fails. It then
 * finds or creates the folder and the file through findChild, which scans a children query by
 * display name. Any exception, including failed check calls, becomes Result.Error with its
 * message. On success, exportTo returns the path relative to the tree.
 */
package com.beltelix.pos.scales

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.beltelix.pos.core.config.ConfigStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the scales file (`scales.php`) and writes it as
 * `JHSCALE/A_000.TMS` under a document tree the user picks.
 */
@Singleton
class ScalesExporter @Inject constructor(
    @ApplicationContext private val context: Context,
    client: OkHttpClient,
    private val configStore: ConfigStore,
) {
    /**
     * Outcome of an export: Ok carries the path written relative to the picked tree, and Error
     * carries a message text.
     */
    sealed interface Result {
        data class Ok(val fileName: String) : Result
        data class Error(val message: String) : Result
    }

    /**
     * A copy of the injected client with its own longer timeouts, so one download may take up to
     * two minutes in total.
     */
    private val downloadClient = client.newBuilder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .callTimeout(2, TimeUnit.MINUTES)
        .build()

    suspend fun exportTo(treeUri: Uri): Result = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = downloadScales()
            val jhscale = findOrCreateFolder(treeUri, "JHSCALE")
            val file = findOrCreateFile(treeUri, jhscale, "A_000.TMS")
            // Mode "wt" truncates an existing file, so a shorter download leaves no old bytes at
            // the end. A null stream is turned into an error.
            context.contentResolver.openOutputStream(file, "wt")?.use { out ->
                out.write(bytes)
            } ?: error("Cannot write A_000.TMS")
            "JHSCALE/A_000.TMS"
        }.fold(
            onSuccess = { Result.Ok(it) },
            onFailure = { Result.Error(it.message ?: "Scale export failed") },
        )
    }

    private fun downloadScales(): ByteArray {
        val cfg = configStore.current
        // Fails before any network call when the configuration is not activated; the message ends
        // up in Result.Error.
        check(cfg.isActivated) { "BelteLix is not activated" }
        // Trailing slashes are trimmed so the path does not get a double slash. CO is
        // form-encoded, so a value such as "A B" is sent as "A+B".
        val url = cfg.posBaseUrl.trimEnd('/') +
            "/scales.php?CO=" + URLEncoder.encode(cfg.co, Charsets.UTF_8.name())
        val request = Request.Builder().url(url).get().build()
        downloadClient.newCall(request).execute().use { resp ->
            check(resp.isSuccessful) { "Scales server HTTP ${resp.code}" }
            val bytes = resp.body?.bytes()
            // A null or zero-length body is rejected, so an empty file is never written over an
            // existing one.
            check(bytes != null && bytes.isNotEmpty()) { "Scales server returned an empty file" }
            return bytes
        }
    }

    private fun findOrCreateFolder(treeUri: Uri, name: String): Uri {
        // The tree URI is not itself a document URI, so the root document URI is built from the
        // tree's document id before listing or creating children.
        val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocId)
        findChild(treeUri, rootUri, name)?.let { return it }
        return DocumentsContract.createDocument(
            context.contentResolver, rootUri, DocumentsContract.Document.MIME_TYPE_DIR, name,
        ) ?: error("Cannot create $name folder")
    }

    private fun findOrCreateFile(treeUri: Uri, parentDir: Uri, name: String): Uri {
        findChild(treeUri, parentDir, name)?.let { return it }
        return DocumentsContract.createDocument(
            context.contentResolver, parentDir, "application/octet-stream", name,
        ) ?: error("Cannot create $name")
    }

    private fun findChild(treeUri: Uri, parentDir: Uri, displayName: String): Uri? {
        val parentDocId = DocumentsContract.getDocumentId(parentDir)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        )
        context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            while (cursor.moveToNext()) {
                // The display name must match exactly, including case. The first matching row
                // wins, so with duplicate names the provider's row order decides.
                if (cursor.getString(nameCol) == displayName) {
                    val docId = cursor.getString(idCol)
                    return DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                }
            }
        }
        // Null means no child matched or the provider returned no cursor; the callers then create
        // a new document.
        return null
    }
}
