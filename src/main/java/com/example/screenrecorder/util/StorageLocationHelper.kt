package com.example.screenrecorder.util

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File

/** Copies finished files into the storage folder that the user picked. */
object StorageLocationHelper {
    /**
     * Copies [file] into the document tree [treeUri]; nothing when it is null. With
     * [deleteOriginal] the app's own copy is removed afterwards. False when the copy failed.
     */
    fun exportRecording(context: Context, file: File, treeUri: String?, deleteOriginal: Boolean): Boolean {
        if (treeUri == null) return false
        return try {
            val tree = Uri.parse(treeUri)
            val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            val target = DocumentsContract.createDocument(context.contentResolver, parent, "video/mp4", file.name)
                ?: return false
            context.contentResolver.openOutputStream(target)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            if (deleteOriginal) file.delete()
            true
        } catch (e: Exception) {
            android.util.Log.w("StorageLocationHelper", "export failed: ${e.message}")
            false
        }
    }
}
