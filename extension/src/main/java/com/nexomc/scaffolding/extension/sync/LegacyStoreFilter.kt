/*
 * Matches a path only when Files reports a directory.
 */
package com.nexomc.scaffolding.extension.sync

import java.nio.file.Files
import java.nio.file.Path

internal object LegacyStoreFilter : (Path) -> Boolean {
    override fun invoke(path: Path): Boolean = Files.isDirectory(path)
}
