package com.nexomc.scaffolding.extension.sync

import java.nio.file.Files
import java.nio.file.Path

internal object SyncApplierMigrateLegacyStoreClosure1x1x1 : (Path) -> Boolean {
    override fun invoke(p0: Path): Boolean = Files.isDirectory(p0)
}
