/*
 * Lets Bedrock players pick one variant per optional resource pack group from packs.yml, and drops
 * the unchosen packs when a session loads. load reads the settings and groups, then reloads stored
 * preferences. applyTo runs at each session load: it unregisters grouped packs that don't match
 * the player's choice and records, by XUID, which grouped packs the player shipped. The prompt
 * methods use that record to offer only relevant groups, so they should follow applyTo; without a
 * record, every group is offered. Form answers go through saveAnswer into PackPreferences, which
 * keeps session answers in memory and, when rememberChoice is on, in playerPacks.yml.
 */
package com.nexomc.scaffolding.extension.packs

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.config.YamlConfig
import org.spongepowered.configurate.CommentedConfigurationNode
import org.spongepowered.configurate.yaml.YamlConfigurationLoader
import com.nexomc.scaffolding.extension.util.Logs
import org.geysermc.cumulus.form.ModalForm
import org.geysermc.cumulus.form.SimpleForm
import org.geysermc.geyser.api.connection.GeyserConnection
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent
import org.geysermc.geyser.api.pack.option.PriorityOption
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * Bedrock resource pack options: pack *groups* where the player picks a variant once and Geyser
 * ships only that variant. Driven by `packs.yml`; disabled (no behavior change) when the file is
 * absent.
 */
class OptionalPackManager(private val extension: ScaffoldingExtension) {

    /**
     * Keyed by group name in packs.yml order, since load fills a linkedMapOf. An empty map turns
     * the feature off, because applyTo then returns at once.
     */
    var packs: Map<String, OptionalPack> = emptyMap()
        private set
    var promptOnJoin = true
        private set
    private var rememberChoice = true
    private var promptTitle = "Resource pack options"
    private var rejoinMessage = "Rejoin the server to apply your resource pack choice."

    private val preferences = PackPreferences()

    /** Resource pack names each player ships (by XUID), recorded at session load. */
    private val presentPacks = ConcurrentHashMap<String, Set<String>>()

    /**
     * Initializers run in declaration order, so preferences is already built when load calls
     * preferences.reload().
     */
    init {
        load()
    }

    fun load() {
        // When the file is missing, only packs is reset; the other settings keep their values and
        // preferences are not reloaded.
        if (!Files.exists(extension.dataFolder().resolve("packs.yml"))) {
            packs = emptyMap()
            return
        }

        val config = YamlConfig("packs.yml")
        // An absent key counts as true; a present key uses its value, so "promptOnJoin: false"
        // gives false.
        promptOnJoin = !config.contains("promptOnJoin") || config.getBoolean("promptOnJoin")
        rememberChoice = !config.contains("rememberChoice") || config.getBoolean("rememberChoice")
        promptTitle = config.getString("promptTitle") ?: promptTitle
        rejoinMessage = config.getString("rejoinMessage") ?: rejoinMessage

        val loaded = linkedMapOf<String, OptionalPack>()
        val section = config.getConfigurationSection("optionalPacks")
        // Child keys that are not sections are skipped by the continue below.
        if (section != null) for (key in section.rootNode.childrenMap().keys.map { it.toString() }) {
            val entry = section.getConfigurationSection(key) ?: continue
            val explicitAlternative = entry.getString("alternative")?.trim()
            // Priority "200" is clamped to 100, and "abc" falls back to 50; an unknown default
            // falls back to PRIMARY.
            loaded[key] = OptionalPack(
                name = key,
                default = PackChoice.parse(entry.getString("default")) ?: PackChoice.PRIMARY,
                priority = entry.getString("priority")?.toIntOrNull()?.coerceIn(-100, 100) ?: 50,
                prompt = entry.getString("prompt") ?: "Do you want the optional pack '$key'?",
                note = entry.getString("note") ?: "You can change this any time with /scaffoldingextension packs.",
                yesButton = entry.getString("yesButton") ?: "Yes",
                noButton = entry.getString("noButton") ?: "No",
                // "none" disables the alternative; an unset value falls back to "<name> Simple".
                alternative = when {
                    // The ignoreCase equals accepts null and returns false, so an unset value
                    // reaches the else branch, while "NONE" disables the alternative.
                    explicitAlternative.equals("none", true) -> null
                    !explicitAlternative.isNullOrBlank() -> explicitAlternative
                    else -> "$key Simple"
                },
                alternativeButton = entry.getString("alternativeButton") ?: "Lighter version",
            )
        }
        this.packs = loaded
        preferences.reload()
    }

    fun applyTo(event: SessionLoadResourcePacksEvent) {
        if (packs.isEmpty()) return
        val xuid = event.connection().xuid()
        val present = mutableSetOf<String>()
        // toList iterates a copy, so unregistering packs inside the loop does not change the
        // collection being looped over.
        for (pack in event.resourcePacks().toList()) {
            val name = pack.manifest().header().name()
            // Packs that belong to no group are left registered with no options added.
            val group = packs.values.find { name in it.members } ?: continue
            // Names are recorded before any unregister, so prompts still see that the player ships
            // every variant of the group.
            present += name
            // A session answer wins, then the saved one, then the group default.
            val choice = preferences.choice(xuid, group.name) ?: group.default
            if (group.packFor(choice) != name) {
                event.unregister(pack.uuid())
                continue
            }
            // Register the group's priority for the pack that is kept.
            event.registerOptions(pack.uuid(), PriorityOption.priority(group.priority))
        }
        // Each load replaces the player's previous record; entries are never removed.
        presentPacks[xuid] = present
    }

    /** Options shown to this player: only groups whose members they actually ship. */
    private fun presentFor(connection: GeyserConnection): Collection<OptionalPack> {
        val present = presentPacks[connection.xuid()] ?: return packs.values
        return packs.values.filter { group -> group.members.any { it in present } }
    }

    /** Prompt only for groups the player has not answered yet. Used on first join. */
    fun promptUnanswered(connection: GeyserConnection) {
        for (group in presentFor(connection)) {
            // With rememberChoice off, every present group is prompted again, even ones answered
            // this session.
            if (rememberChoice && preferences.choice(connection.xuid(), group.name) != null) continue
            prompt(connection, group)
        }
    }

    /** Prompt for every option, including those already answered. Used by the reopen command. */
    fun promptAll(connection: GeyserConnection) {
        val present = presentFor(connection)
        if (present.isEmpty()) {
            connection.sendMessage("No optional resource packs are configured.")
            return
        }
        for (pack in present) prompt(connection, pack)
    }

    private fun prompt(connection: GeyserConnection, group: OptionalPack) {
        // Captured when the form is sent; saveAnswer compares against it to decide whether to ask
        // for a rejoin.
        val current = preferences.choice(connection.xuid(), group.name) ?: group.default
        val body = listOf(group.prompt, group.note).filter { it.isNotBlank() }.joinToString("\n\n")
        // Offer the lighter option only when it exists and this player ships it (or nothing is recorded).
        val present = presentPacks[connection.xuid()]
        // If the alternative is "X Simple" but the player shipped only "X", the two-button modal
        // is used instead.
        val alternative = group.alternative?.takeIf { present == null || it in present }

        if (alternative == null) {
            connection.sendForm(
                ModalForm.builder()
                    .title(promptTitle).content(body)
                    .button1(group.yesButton).button2(group.noButton)
                    .validResultHandler { _, response ->
                        saveAnswer(connection, group, current, if (response.clickedButtonId() == 0) PackChoice.PRIMARY else PackChoice.NONE)
                    }.build()
            )
            return
        }

        // The order matches the buttons added below; getOrNull ignores ids outside this list.
        val choices = listOf(PackChoice.PRIMARY, PackChoice.ALTERNATIVE, PackChoice.NONE)
        connection.sendForm(
            SimpleForm.builder()
                .title(promptTitle).content(body)
                .button(group.yesButton).button(group.alternativeButton).button(group.noButton)
                .validResultHandler { _, response ->
                    choices.getOrNull(response.clickedButtonId())?.let { saveAnswer(connection, group, current, it) }
                }.build()
        )
    }

    /**
     * The session answer is stored first, so later prompts and the next applyTo see it even if the
     * file write fails.
     */
    private fun saveAnswer(connection: GeyserConnection, group: OptionalPack, current: PackChoice, choice: PackChoice) {
        preferences.setChoice(connection.xuid(), group.name, choice)
        // A changed answer only applies once the player rejoins.
        if (choice != current) connection.sendMessage(rejoinMessage)
    }

    /** Remembered choices, stored in `playerPacks.yml`. */
    private inner class PackPreferences {

        /**
         * Built once with a fixed path; reload and setChoice share this loader.
         */
        private val loader = YamlConfigurationLoader.builder()
            .path(extension.dataFolder().resolve("playerPacks.yml"))
            .build()

        /**
         * Stays an empty root when rememberChoice is off or the file fails to load.
         */
        private var node: CommentedConfigurationNode = CommentedConfigurationNode.root()

        /** Choices made this session. Kept even with `rememberChoice: false`. */
        private val session = ConcurrentHashMap<String, PackChoice>()

        /**
         * Reads rememberChoice at call time, so load must set it before calling this; a load error
         * silently gives empty preferences.
         */
        fun reload() {
            node = if (!rememberChoice) CommentedConfigurationNode.root()
            else runCatching { loader.load() }.getOrElse { CommentedConfigurationNode.root() }
        }

        fun choice(xuid: String, pack: String): PackChoice? {
            // Session keys join XUID and group name as "xuid/pack".
            session["$xuid/$pack"]?.let { return it }
            // A virtual node means the path is absent from the file; a value that won't parse also
            // yields null.
            val saved = node.node(xuid, pack).takeIf { !it.virtual() } ?: return null
            return PackChoice.parse(saved.raw()?.toString())
        }

        fun setChoice(xuid: String, pack: String, choice: PackChoice) {
            session["$xuid/$pack"] = choice
            if (!rememberChoice) return
            runCatching {
                // Writes the lowercase enum name, such as "alternative", which parse accepts on
                // the next read.
                node.node(xuid, pack).set(choice.name.lowercase())
                // Saves the whole tree on every answer; a failure is only logged.
                loader.save(node)
            }.onFailure { Logs.warn("Could not save playerPacks.yml: ${it.message}") }
        }
    }
}
