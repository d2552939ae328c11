package com.nexomc.scaffolding.extension.packs

/** A player's choice for one optional pack group. */
enum class PackChoice {
    /** The group's default/primary variant. */
    PRIMARY,
    /** The lighter, simplified variant. */
    ALTERNATIVE,
    /** Neither variant is served to this player. */
    NONE;

    /**
     * Input is trimmed and lowercased first, so " On " gives PRIMARY; null, blank or unlisted
     * words give null, and "static" means NONE.
     */
    companion object {
        /** Parses a `packs.yml` default/answer value; returns null for unknown values. */
        fun parse(value: String?): PackChoice? = when (value?.trim()?.lowercase()) {
            "primary", "full", "animated", "on", "true", "yes" -> PRIMARY
            "alternative", "alt", "simple", "light", "reduced" -> ALTERNATIVE
            "none", "off", "false", "no", "static" -> NONE
            else -> null
        }
    }
}
