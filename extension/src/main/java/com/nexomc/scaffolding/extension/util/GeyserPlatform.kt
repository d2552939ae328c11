/*
 * Reports whether Geyser is running on a proxy or standalone platform rather than on a server.
 */
package com.nexomc.scaffolding.extension.util

import org.geysermc.geyser.GeyserImpl
import java.util.Locale

object GeyserPlatform {
    private val PROXY_PLATFORMS = setOf("VELOCITY", "BUNGEECORD", "STANDALONE", "VIAPROXY")

    /**
     * The check runs once, on first access, and any exception counts as not a proxy.
     */
    val isProxy: Boolean by lazy {
        runCatching {
            GeyserImpl.getInstance().platformType().platformName().uppercase(Locale.ROOT) in PROXY_PLATFORMS
        }.getOrDefault(false)
    }
}
