/*
 * Builds File paths for PNG images, either under a named folder in external storage (optionally in
 * a subfolder) or in the app's private files directory. The folder getters create missing
 * directories on each access, but the returned PNG File itself is not created. File names default
 * to the current millisecond time. The companion deletes single files or whole directory trees.
 */
package com.solranix.core

import android.content.Context
import android.os.Environment

import java.io.File

open class PngFiles(private val folderName: String) {
    /**
     * Recomputed on every access, so each read checks and creates the directories again.
     */
    protected val baseFolder: File
        get() {
            val basePath = Environment.getExternalStorageDirectory()
            basePath.ensureDirectory()
            return basePath.getOrCreateFolder(folderName)
        }

    /**
     * A null subFolder resolves to baseFolder itself.
     */
    protected fun getFolder(subFolder: String?): File =
        subFolder?.let { baseFolder.getOrCreateFolder(it) } ?: baseFolder

    protected fun getPngFile(parentDir: File, fileName: String?): File {
        return File(parentDir, buildPngName(fileName))
    }

    fun getPublicPng(
        subFolder: String? = null, fileName: String? = null
    ): File {
        return getPngFile(getFolder(subFolder), fileName)
    }

    fun getPrivatePng(context: Context, fileName: String? = null): File {
        return getPngFile(context.filesDir, fileName)
    }

    // Falls back to the current time when no file name is given
    protected fun buildFileName(ext: String, fileName: String?) =
        fileName?.let { "$it.$ext" } ?: "${System.currentTimeMillis()}.$ext"

    /**
     * "photo" gives "photo.png", and null gives the current millis followed by ".png".
     */
    protected fun buildPngName(fileName: String?) = buildFileName("png", fileName)

    companion object DirectoryHelper {
        // Makes a second attempt if the first deletion fails
        fun deleteFile(file: File?) {
            if (file != null && !deleteEntry(file)) deleteEntry(file)
        }

        // Returns false for a missing file, so deleteFile retries once and gets the same result.
        private fun deleteEntry(file: File?): Boolean = file?.takeIf { it.exists() }?.let {
            if (it.isDirectory) deleteRecursively(it) else it.delete()
        } ?: false

        // Deletes children depth-first, since File.delete fails on a non-empty directory; child
        // failures show up only through the final delete result.
        private fun deleteRecursively(file: File): Boolean {
            if (file.exists()) {
                file.listFiles()?.forEach { v ->
                    if (v.isDirectory) deleteRecursively(v)
                    else v.delete()
                }
            }
            return file.delete()
        }

        private fun File.ensureDirectory(): File {
            // mkdirs also creates missing parents.
            if (!exists()) mkdirs()
            return this
        }

        protected fun File.getOrCreateFolder(folderName: String): File =
            File(this, folderName).ensureDirectory()
    }
}
