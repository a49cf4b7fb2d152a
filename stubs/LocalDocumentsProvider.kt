/*
 * Serves files under files/documents, using path ids. Unlike the platform's storage provider,
 * createDocument here ignores the MIME type and reuses an existing file with the same name instead
 * of making a unique name or a folder. Listing roots or children throws.
 */
package com.brivilix.transfer.stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.net.URLConnection

/**
 * Stand-in for the phone's storage documents provider, which Robolectric lacks: the documents are the
 * files under the app's files/documents folder, and a document's id is its path below it. Only what the
 * app calls is served: name, size and type, opening to read or write, and creating a document in a tree
 * (which opening it through the tree checks).
 * Tests register it under Robolectric, so picked, shared and chosen `content://` URIs are real.
 */
class LocalDocumentsProvider : DocumentsProvider() {
    private fun file(id: String) = File(File(context!!.filesDir, "documents"), id)

    override fun onCreate() = true

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val f = file(documentId)
        val type = if (f.isDirectory) Document.MIME_TYPE_DIR else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
        return MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE))
            .apply { addRow(arrayOf(documentId, f.name, f.length(), type)) }
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val id = "$parentDocumentId/$displayName"
        file(id).createNewFile()
        return id
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")

    override fun queryRoots(projection: Array<out String>?): Cursor = throw UnsupportedOperationException()

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        throw UnsupportedOperationException()
}
