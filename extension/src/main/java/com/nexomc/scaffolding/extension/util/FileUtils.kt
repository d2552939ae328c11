/*
 * Copies bundled defaults into the extension's data folder the first time they are needed, and
 * recursively collects the files in a directory tree whose names end with a given suffix.
 */
package com.nexomc.scaffolding.extension.util

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.io.path.createDirectories

object FileUtils {

    fun createFiles(extension: ScaffoldingExtension, fileName: String, transform: ((String) -> String)? = null) {
        val config = extension.dataFolder().resolve(fileName)
        // An existing file is never overwritten, so edits kept in the data folder survive
        // restarts.
        if (Files.exists(config)) return

        try {
            config.parent?.takeUnless(Files::exists)?.createDirectories()
            // The default is loaded from the classpath under defaults/ with the same relative
            // name; if it is absent, a warning is logged and nothing is written.
            val resource = extension::class.java.classLoader.getResourceAsStream("defaults/$fileName")
            ?: run {
                Logs.warn("Bundled default $fileName is missing")
                return
            }

            resource.use {
                // Without a transform, the bytes are copied unchanged; with one, the content is
                // decoded as UTF-8 text, rewritten and then stored.
                if (transform == null) Files.copy(it, config)
                else Files.writeString(config, transform(it.readBytes().decodeToString()))
            }
        } catch (err: IOException) {
            throw RuntimeException(err)
        }
    }

    fun getAllFiles(folder: File?, fileType: String): MutableList<File> {
        val files = mutableListOf<File>()
        if (folder == null || !folder.exists()) return files

        folder.listFiles()?.forEach {
            if (it.isDirectory) files.addAll(getAllFiles(it, fileType))
            else if (it.name.endsWith(fileType)) files.add(it)
        }

        return files
    }
}
