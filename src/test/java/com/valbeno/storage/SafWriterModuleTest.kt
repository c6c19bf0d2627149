/*
 * Registers a folder-backed documents provider under a test authority, then drives the storage
 * module's writeFile and deleteFile against a tree URI for that folder and checks the files on
 * disk. The tests fix that a write replaces a file of the same name and that a failed write leaves
 * the old file as it was. They also fix which calls answer false and which reject.
 */
package com.valbeno.storage

import android.Manifest
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import com.valbeno.call
import com.valbeno.documents.FolderDocumentsProvider
import com.valbeno.module
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.io.OutputStream

private const val AUTHORITY = "com.valbeno.test.documents"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DocumentsContentResolver::class])
class SafWriterModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val folder = File(app.filesDir, "backups").apply { mkdirs() }
    /**
     * The provider uses file paths as document ids, so a tree built on folder.path serves the
     * backups folder.
     */
    private val treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.path).toString()
    private val writer = module<SafWriterModule>("ValbeNoSafWriter")

    init {
        // Registered as the system registers a documents provider, which insists on all four.
        val info = ProviderInfo().apply {
            authority = AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
    }

    private fun write(name: String, content: String) =
        call { writer.writeFile(treeUri, name, "application/json", content, it) }

    @Test
    fun writeFilePutsTheContentInTheNamedFileReplacingAnyOfThatName() {
        // The non-ASCII text checks that the content is written as UTF-8.
        assertEquals(true, write("backup.json", "{\"café\":\"crème brûlée €5\"}").value)
        assertEquals("{\"café\":\"crème brûlée €5\"}", File(folder, "backup.json").readText(Charsets.UTF_8))

        assertEquals(true, write("backup.json", "{}").value)
        // Still one file after the second write: the old one is replaced, not kept beside a
        // numbered copy.
        assertEquals(listOf("backup.json"), folder.list()!!.toList())
        assertEquals("{}", File(folder, "backup.json").readText())

        // The folder names the new file apart from the old one until it is written; a full disk fails that write.
        val next = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(treeUri), File(folder, "backup (1).json").path)
        shadowOf(app.contentResolver).registerOutputStream(next, object : OutputStream() {
            override fun write(b: Int) = throw IOException("No space left on device")
        })
        assertEquals("ERR_SAF_WRITE", write("backup.json", "{\"new\":1}").code)
        // The failed write leaves neither the numbered file nor any change to the old file's
        // content.
        assertEquals(listOf("backup.json"), folder.list()!!.toList())
        assertEquals("{}", File(folder, "backup.json").readText())
    }

    @Test
    fun deleteFileRemovesItAndIsFalseForAMissingName() {
        write("backup.json", "{}")

        assertEquals(true, call { writer.deleteFile(treeUri, "backup.json", it) }.value)
        assertEquals(0, folder.list()!!.size)
        // A second delete finds no file of that name and answers false instead of rejecting.
        assertEquals(false, call { writer.deleteFile(treeUri, "backup.json", it) }.value)
    }

    @Test
    fun writingRejectsWhenTheFoldersProviderIsGone() {
        val gone = DocumentsContract.buildTreeDocumentUri("com.valbeno.gone", folder.path).toString()

        // No provider is registered for this authority, so the write rejects.
        assertEquals("ERR_SAF_WRITE", call { writer.writeFile(gone, "backup.json", "application/json", "{}", it) }.code)
    }
}
