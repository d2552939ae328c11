/*
 * Parses the HTTP sync role by trimming and ignoring case; null or unknown text yields null.
 */
package com.nexomc.scaffolding.extension.config

import java.util.Locale

enum class SyncHttpType {
    PROXY,
    BACKEND;

    companion object {
        fun parse(raw: String?): SyncHttpType? {
            val value = raw?.trim()?.uppercase(Locale.ROOT)
            return entries.firstOrNull { it.name == value }
        }
    }
}
