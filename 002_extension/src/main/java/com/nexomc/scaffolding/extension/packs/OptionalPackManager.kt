package com.nexomc.scaffolding.extension.packs

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.config.YamlConfig
import org.spongepowered.configurate.CommentedConfigurationNode
import org.spongepowered.configurate.yaml.YamlConfigurationLoader
import com.nexomc.scaffolding.extension.util.Logs
import org.geysermc.cumulus.form.ModalForm
import org.geysermc.geyser.api.connection.GeyserConnection
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent
import org.geysermc.geyser.api.pack.option.PriorityOption
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * Manages the resource packs flagged as "optional" in packs.yml: loading their
 * map, applying a player's saved choice (remember yes/no + priority) per pack,
 * and prompting players with ModalForm.
 *
 * An optional pack is identified by its manifest header name in packs.yml.
 */
class OptionalPackManager(private val extension: ScaffoldingExtension) {
    var packs: Map<String, OptionalPack> = emptyMap()
        private set
    private var promptTitle = "Resource pack options"
    private var rejoinMessage = "Rejoin the server to apply your resource pack choice."
    var promptOnJoin: Boolean = true
        private set

    /** Remembered per-player, per-pack choices, persisted in a separate yml. */
    private val preferences = PackPreferences()

    /**
     * load() runs before presentPacks below is initialized, so it must never touch presentPacks.
     */
    init {
        load()
    }

    fun load() {
        val packsFile = extension.dataFolder().resolve("packs.yml")
        // Without packs.yml the titles and promptOnJoin keep their previous values.
        if (!Files.exists(packsFile)) {
            packs = emptyMap()
            return
        }
        val cfg = YamlConfig("packs.yml")
        // An absent key means true; only an explicit false disables join prompts.
        promptOnJoin = !cfg.contains("promptOnJoin") || cfg.getBoolean("promptOnJoin")
        promptTitle = cfg.getString("promptTitle") ?: promptTitle
        rejoinMessage = cfg.getString("rejoinMessage") ?: rejoinMessage
        val result = linkedMapOf<String, OptionalPack>()
        cfg.getConfigurationSection("optionalPacks")?.let { root ->
            root.rootNode.childrenMap().keys.forEach { key ->
                val name = key.toString()
                // Entries that are not sections are skipped.
                val section = root.getConfigurationSection(name) ?: return@forEach
                result[name] = OptionalPack(
                    name = name,
                    default = if (!section.contains("default") || section.getBoolean("default")) PackChoice.PRIMARY else PackChoice.NONE,
                    priority = (section.getString("priority")?.toIntOrNull() ?: 50).coerceIn(-100, 100),
                    prompt = section.getString("prompt") ?: "Do you want the optional pack '$name'?",
                    note = "",
                    yesButton = section.getString("yesButton") ?: "Yes",
                    noButton = section.getString("noButton") ?: "No",
                    alternative = null,
                    alternativeButton = ""
                )
            }
        }
        packs = result
    }

    /**
     * Applies saved choices for optional packs present in [event]: unregisters
     * unwanted packs and sets the configured priority on wanted ones.
     *
     * Present packs are stashed for [presentFor] so the interactive commands know
     * which packs are available on this particular player's connection.
     */
    fun applyTo(event: SessionLoadResourcePacksEvent) {
        // With no optional packs, presentPacks is left unchanged for this xuid.
        if (packs.isEmpty()) return
        val xuid = event.connection().xuid()
        val present = mutableSetOf<String>()
        // This walks a copy, so unregistering packs inside the loop does not change the collection
        // being iterated.
        event.resourcePacks().toList().forEach { pack ->
            val optional = packs[pack.manifest().header().name()] ?: return@forEach
            present += optional.name
            // A remembered answer wins over the configured default, and false unregisters the pack
            // even when its default is PRIMARY.
            val enabled = preferences.choice(xuid, optional.name) ?: (optional.default == PackChoice.PRIMARY)
            if (!enabled) {
                event.unregister(pack.uuid())
            } else {
                event.registerOptions(pack.uuid(), PriorityOption.priority(optional.priority))
            }
        }
        presentPacks[xuid] = present
    }

    private val presentPacks = ConcurrentHashMap<String, Set<String>>()
    private fun presentFor(connection: GeyserConnection): Collection<OptionalPack> {
        // With no recorded set for this xuid, every configured pack is offered, including ones
        // absent from this session.
        val names = presentPacks[connection.xuid()] ?: return packs.values
        return packs.values.filter { it.name in names }
    }

    /**
     * On-join prompts: only for present optional packs the player has never answered,
     * so a player is never re-prompted about a choice they already remember.
     */
    fun promptUnanswered(connection: GeyserConnection) {
        presentFor(connection).filter { preferences.choice(connection.xuid(), it.name) == null }
            .forEach { prompt(connection, it) }
    }

    /** Re-prompts for every optional pack the player has, letting them switch each. */
    fun promptAll(connection: GeyserConnection) {
        val present = presentFor(connection)
        if (present.isEmpty()) { connection.sendMessage("No optional resource packs are configured."); return }
        present.forEach { prompt(connection, it) }
    }

    private fun prompt(connection: GeyserConnection, optional: OptionalPack) {
        // The current state is captured before the form is shown, so the rejoin notice only goes
        // out when the answer actually changes it.
        val current = preferences.choice(connection.xuid(), optional.name) ?: (optional.default == PackChoice.PRIMARY)
        connection.sendForm(
            ModalForm.builder()
                .title(promptTitle)
                .content(optional.prompt)
                .button1(optional.yesButton)
                .button2(optional.noButton)
                .validResultHandler { _, response ->
                    val enabled = response.clickedButtonId() == 0
                    preferences.setChoice(connection.xuid(), optional.name, enabled)
                    if (enabled != current) connection.sendMessage(rejoinMessage)
                }
                .build()
        )
    }

    /** Per-player remembered choices: `<xuid>.<pack>` -> boolean. */
    private inner class PackPreferences {
        private val loader: YamlConfigurationLoader = YamlConfigurationLoader.builder()
            .path(extension.dataFolder().resolve("playerPacks.yml"))
            .build()
        /**
         * An unreadable or missing file starts from an empty tree, so no earlier choices are read.
         */
        private var node: CommentedConfigurationNode = runCatching { loader.load() }
            .getOrElse { CommentedConfigurationNode.root() }

        fun choice(xuid: String, pack: String): Boolean? {
            val n = node.node(xuid, pack)
            // A virtual node means the player never answered, which is reported as null rather
            // than false.
            return if (n.virtual()) null else n.boolean
        }

        fun setChoice(xuid: String, pack: String, enabled: Boolean) {
            // The in-memory choice is set before saving, so it holds for this run even when the
            // save fails and only a warning is logged.
            runCatching {
                node.node(xuid, pack).set(enabled)
                loader.save(node)
            }.onFailure { Logs.warn("Could not save playerPacks.yml: ${it.message}") }
        }
    }
}
