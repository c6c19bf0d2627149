// Stand-in for the system's documents provider, which serves the folder that the user picks for
// backups on a phone and which Robolectric lacks. Each document's id is its file's path, so a tree
// URI built with DocumentsContract.buildTreeDocumentUri(authority, folder.path) serves that folder.
// It keeps only what androidx.documentfile's calls reach; a run or a test registers it.
package com.valbeno.documents

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException

class FolderDocumentsProvider : DocumentsProvider() {

  override fun onCreate(): Boolean = true

  // No roots are offered: a tree URI names its folder directly.
  override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID))

  override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
    rows(projection, listOf(File(documentId)))

  override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
    rows(projection, File(parentDocumentId).listFiles()?.toList().orEmpty())

  override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

  // A name already taken gets a number, "backup (1).json", as on a phone.
  override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
    val base = displayName.substringBeforeLast('.')
    var file = File(parentDocumentId, displayName)
    var copy = 0
    while (file.exists()) file = File(parentDocumentId, "$base (${++copy})${displayName.removePrefix(base)}")
    if (!file.createNewFile()) throw FileNotFoundException("Could not create $file")
    return file.path
  }

  override fun renameDocument(documentId: String, displayName: String): String {
    val target = File(File(documentId).parent, displayName)
    if (target.exists() || !File(documentId).renameTo(target)) throw FileNotFoundException("Could not rename $documentId")
    return target.path
  }

  override fun deleteDocument(documentId: String) {
    if (!File(documentId).delete()) throw FileNotFoundException("Could not delete $documentId")
  }

  override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean =
    documentId.startsWith("$parentDocumentId/")

  private fun rows(projection: Array<String>?, files: List<File>): Cursor {
    val cursor = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME))
    for (file in files) {
      cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.path).add(Document.COLUMN_DISPLAY_NAME, file.name)
    }
    return cursor
  }
}
