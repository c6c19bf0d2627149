package com.valbeno.storage

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

class SafWriterModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ValbeNoSafWriter"

    @ReactMethod
    fun writeFile(treeUri: String, fileName: String, mimeType: String, content: String, promise: Promise) {
        // Folder I/O runs on its own thread, and the promise is settled from that thread.
        Thread {
            try {
                val uri = Uri.parse(treeUri)
                val dir = DocumentFile.fromTreeUri(reactApplicationContext, uri)
                    ?: throw IllegalStateException("Backup folder is no longer accessible")

                // The new backup is written beside any existing file with this name, which is removed
                // only once the new one is complete, so a failed write keeps the previous backup.
                val existing = dir.findFile(fileName)
                val created = dir.createFile(mimeType, fileName)
                    ?: throw IllegalStateException("Could not create file in the backup folder")

                try {
                    // The elvis fires only when no stream is returned; the use block yields Unit,
                    // which is non-null.
                    reactApplicationContext.contentResolver.openOutputStream(created.uri)?.use { output ->
                        OutputStreamWriter(output, StandardCharsets.UTF_8).use { writer ->
                            writer.write(content)
                        }
                    } ?: throw IllegalStateException("Could not open the backup folder for writing")
                } catch (error: Exception) {
                    created.delete()
                    throw error
                }

                // While the old file stood, the folder may have given the new one another name; it now
                // takes the old one's place rather than sitting beside it under another name.
                if (existing != null) {
                    existing.delete()
                    created.renameTo(fileName)
                }

                promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("ERR_SAF_WRITE", error.message ?: "Failed to write to the backup folder", error)
            }
        }.start()
    }

    @ReactMethod
    fun deleteFile(treeUri: String, fileName: String, promise: Promise) {
        Thread {
            try {
                val uri = Uri.parse(treeUri)
                val dir = DocumentFile.fromTreeUri(reactApplicationContext, uri)
                val target = dir?.findFile(fileName)
                // A missing folder or file resolves false instead of rejecting.
                promise.resolve(target?.delete() ?: false)
            } catch (error: Exception) {
                promise.reject("ERR_SAF_DELETE", error.message ?: "Failed to delete from the backup folder", error)
            }
        }.start()
    }
}
