/*
 * Copies bundled default resources from the classpath's defaults/ folder into the extension's data
 * folder, and recursively gathers files by name suffix. createFiles writes a file only when it is
 * absent, optionally passing its text through a transform first. getAllFiles walks subdirectories
 * depth-first and shares no state with createFiles.
 */
package com.nexomc.scaffolding.extension.util

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object FileUtils {

    fun createFiles(
        extension: ScaffoldingExtension,
        fileName: String,
        transform: ((String) -> String)? = null
    ) {
        val config = extension.dataFolder().resolve(fileName)
        // Existing files are left alone, so a user's edits survive restarts.
        if (Files.exists(config))
            return

        try {
            val parentDirectory = config.parent
            if (parentDirectory != null && !Files.exists(parentDirectory))
                Files.createDirectories(parentDirectory)

            val stream = extension.javaClass.classLoader.getResourceAsStream("defaults/$fileName")
            if (stream == null) {
                Logs.warn("Bundled default $fileName is missing")
                return
            }

            stream.use {
                // With a transform, the bytes are decoded as UTF-8, rewritten and then saved as
                // text.
                if (transform == null) Files.copy(it, config)
                else Files.writeString(config, transform(it.readBytes().decodeToString()))
            }
        } catch (err: IOException) {
            // Any I/O failure is rethrown unchecked, so callers get no partial result silently.
            throw RuntimeException(err)
        }
    }

    fun getAllFiles(
        folder: File?,
        fileType: String
    ): List<File> {
        val files = ArrayList<File>()
        if (folder == null || !folder.exists())
            return files

        // listFiles gives null if the path isn't a directory or can't be read; that yields an
        // empty result.
        val list = folder.listFiles() ?: return files
        for (f in list) {
            // Matching is a plain endsWith check, so ".json" matches "a.json" but not "a.JSON".
            if (f.isDirectory) files.addAll(getAllFiles(f, fileType))
            else if (f.name.endsWith(fileType)) files.add(f)
        }
        return files
    }
}
