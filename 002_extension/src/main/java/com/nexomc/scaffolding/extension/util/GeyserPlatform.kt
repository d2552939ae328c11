/*
 * Decides once whether Geyser runs on a proxy-type platform; any failure during the lookup counts
 * as not a proxy.
 */
package com.nexomc.scaffolding.extension.util

import org.geysermc.geyser.GeyserImpl

object GeyserPlatform {

    private val PROXY_PLATFORMS = setOf("VELOCITY", "BUNGEECORD", "STANDALONE", "VIAPROXY")

    val isProxy by lazy {
        runCatching { GeyserImpl.getInstance().platformType().platformName().uppercase() in PROXY_PLATFORMS }.getOrDefault(false)
    }
}
