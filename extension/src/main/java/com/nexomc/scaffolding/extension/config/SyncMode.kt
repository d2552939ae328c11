/*
 * Lists the sync modes; parse trims and uppercases the input, returning null for null, blank or
 * unknown names.
 */
package com.nexomc.scaffolding.extension.config

import java.util.Locale

enum class SyncMode {
    PLUGIN_MESSAGE,
    HTTP,
    FOLDER,
    OFF;

    companion object {
        fun parse(raw: String?): SyncMode? {
            val value = raw?.trim()?.uppercase(Locale.ROOT)
            return entries.firstOrNull { it.name == value }
        }
    }
}
