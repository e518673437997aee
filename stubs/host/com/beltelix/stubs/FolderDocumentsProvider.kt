// Stand-in for the system's document tree (the folder picker and the storage provider behind it
// are not on this host): a DocumentsProvider over a folder of the run, registered by the start and
// the tests with [register]; the picker's answer is [treeUri].
package com.beltelix.stubs

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class FolderDocumentsProvider : DocumentsProvider() {

    override fun onCreate(): Boolean = true

    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS)).apply {
            newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT)
                .add(Root.COLUMN_TITLE, folder.name).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE)
        }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: DEFAULT_PROJECTION).apply { addRow(this, documentId) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: DEFAULT_PROJECTION).apply {
            file(parentDocumentId).listFiles().orEmpty().sortedBy { it.name }.forEach { addRow(this, docId(it)) }
        }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val file = File(file(parentDocumentId), displayName)
        // Throws when the name is already taken. Android's file-backed storage providers instead
        // create a unique name such as "x (1)".
        if (file.exists()) throw IllegalStateException("$displayName exists")
        if (mimeType == Document.MIME_TYPE_DIR) file.mkdirs() else file.createNewFile()
        return docId(file)
    }

    // As Android's own file providers do since Android 10, only a mode with "t" truncates.
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode).let {
            if ('t' in mode) it else it and ParcelFileDescriptor.MODE_TRUNCATE.inv()
        })

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean =
        documentId == parentDocumentId || documentId.startsWith("$parentDocumentId/")

    private fun addRow(cursor: MatrixCursor, documentId: String) {
        val file = file(documentId)
        if (!file.exists()) throw FileNotFoundException(documentId)
        // Every file is reported as application/octet-stream, whereas Android's storage provider
        // derives the type from the file's extension.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
            .add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_FLAGS, if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
    }

    private fun file(documentId: String): File {
        require(documentId == ROOT || documentId.startsWith("$ROOT/")) { "Unknown document $documentId" }
        return File(folder, documentId.removePrefix(ROOT).trimStart('/'))
    }

    private fun docId(file: File): String = ROOT + file.absolutePath.removePrefix(folder.absolutePath)

    companion object {
        const val AUTHORITY = "com.beltelix.stubs.documents"
        private const val ROOT = "root"
        private val DEFAULT_PROJECTION = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS)
        lateinit var folder: File

        /** Registers the provider over [root] and returns the tree the picker would answer. */
        fun register(root: File): Uri {
            folder = root.apply { mkdirs() }
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
            return treeUri()
        }

        fun treeUri(): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
    }
}
