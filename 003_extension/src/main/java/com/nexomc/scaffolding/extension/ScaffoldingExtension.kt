/*
 * Runs a Geyser extension that adds Bedrock entity types for Java block and item displays,
 * optional resource packs chosen per player, and optional ModelEngine models. Pre-init creates the
 * config and pack managers and tries to load the model list. The entity-definition events register
 * the display entities and, if models loaded, their definitions and properties. Post-init starts
 * the model entity manager only if the payload tap starts. Session login and disconnect feed
 * sessions to that manager, and the pack and join events apply or ask for each player's pack
 * choices.
 */
package com.nexomc.scaffolding.extension

import com.nexomc.scaffolding.extension.config.ConfigManager
import com.nexomc.scaffolding.extension.entity.BlockDisplayEntity
import com.nexomc.scaffolding.extension.entity.ItemDisplayEntity
import com.nexomc.scaffolding.extension.entity.SlotDisplayEntity
import com.nexomc.scaffolding.extension.meg.MegEntityManager
import com.nexomc.scaffolding.extension.meg.MegModels
import com.nexomc.scaffolding.extension.meg.MegPayloadTap
import com.nexomc.scaffolding.extension.packs.OptionalPackManager
import org.cloudburstmc.nbt.NbtMap
import org.cloudburstmc.nbt.NbtType
import org.geysermc.event.subscribe.Subscribe
import org.geysermc.geyser.api.command.Command
import org.geysermc.geyser.api.command.CommandSource
import org.geysermc.geyser.api.connection.GeyserConnection
import org.geysermc.geyser.api.event.bedrock.SessionDisconnectEvent
import org.geysermc.geyser.api.event.bedrock.SessionJoinEvent
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent
import org.geysermc.geyser.api.event.bedrock.SessionLoginEvent
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCommandsEvent
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent
import org.geysermc.geyser.api.event.lifecycle.GeyserPostInitializeEvent
import org.geysermc.geyser.api.event.lifecycle.GeyserPreInitializeEvent
import org.geysermc.geyser.api.extension.Extension
import org.geysermc.geyser.api.util.Identifier
import org.geysermc.geyser.api.util.TriState
import org.geysermc.geyser.entity.EntityTypeBase
import org.geysermc.geyser.entity.VanillaEntityType
import org.geysermc.geyser.entity.properties.type.FloatProperty
import org.geysermc.geyser.entity.properties.type.IntProperty
import org.geysermc.geyser.entity.type.Entity
import org.geysermc.geyser.registry.Registries
import org.geysermc.geyser.session.GeyserSession
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.MetadataTypes
import org.geysermc.mcprotocollib.protocol.data.game.entity.type.EntityType

class ScaffoldingExtension : Extension {

    companion object {
        /**
         * Set in onLoad; reading it before pre-init throws UninitializedPropertyAccessException.
         */
        lateinit var instance: ScaffoldingExtension
            private set
        /**
         * Bounds used by withDisplayProperties for every numeric property except the three
         * rotation axes.
         */
        const val MIN_VALUE: Int = -1000000
        const val MAX_VALUE: Int = 1000000
    }

    /**
     * Both managers are assigned only in loadManagers during onLoad, so commands and session
     * handlers depend on pre-init having fired first.
     */
    lateinit var configManager: ConfigManager
        private set
    lateinit var optionalPacks: OptionalPackManager
        private set
    /**
     * Each string is used twice, as the builder's bedrockIdentifier and in registerIdentifier, so
     * the two uses must stay identical.
     */
    private val itemDisplayId = "scf:item_display"
    private val blockDisplayId = "scf:block_display"
    /**
     * Null when MegModels.load gave nothing, which turns every ModelEngine step into a no-op;
     * megEntities also stays null until onPostInitialize starts it.
     */
    private var megModels: MegModels? = null
    private var megEntities: MegEntityManager? = null

    // Pre load managers
    @Subscribe
    fun onLoad(event: GeyserPreInitializeEvent) {
        // Assigned before anything else so code reached through the managers can already use the
        // companion instance.
        instance = this
        this.loadManagers()
        // The path is resolved against the extension's data folder; the log line runs only when a
        // model set is returned.
        megModels = MegModels.load(this.dataFolder().resolve("modelengine/models.json").toFile())?.also {
            logger().info("Loaded ${it.models.size} ModelEngine model(s).")
        }
    }

    @Subscribe
    fun onDefineEntities(event: GeyserDefineEntitiesEvent) {
        // A failure here is logged and swallowed, so the event handler does not throw and other
        // listeners still run.
        runCatching { megModels?.registerDefinitions(event) }
            .onFailure { logger().error("Error registering MEG entities", it) }
    }

    @Subscribe
    fun onPostInitialize(event: GeyserPostInitializeEvent) {
        // With no models loaded there is nothing to start, so the payload tap is never installed.
        val models = megModels ?: return
        // Install the channel tap; without it the entity manager is not started.
        if (!MegPayloadTap.init()) {
            logger().warning("MEG payload tap failed to initialize - ModelEngine models won't render.")
            return
        }
        // The manager is built and started in one step, only after the tap succeeded; until then
        // session events below return early.
        megEntities = MegEntityManager(models).also { it.start() }
    }

    @Subscribe
    fun onSessionLogin(event: SessionLoginEvent) {
        // Non-GeyserSession connections are skipped by the safe cast, as are all sessions when the
        // manager was never started.
        val manager = megEntities ?: return
        (event.connection() as? GeyserSession)?.let { manager.addSession(it) }
    }

    @Subscribe
    fun onSessionDisconnect(event: SessionDisconnectEvent) {
        val manager = megEntities ?: return
        (event.connection() as? GeyserSession)?.let { manager.removeSession(it) }
    }


    /// Load entities
    @Subscribe
    fun onEntityPropertiesEvent(event: GeyserDefineEntityPropertiesEvent) {
        // One runCatching covers every step, so an exception partway through stops the later
        // steps, such as the identifier and ModelEngine property registration, and only logs.
        runCatching {
            // Translators are positional: the nth addTranslator handles the nth Java metadata
            // entry, so this order must match the base entity's metadata layout.
            val entityBase = EntityTypeBase.baseBuilder(Entity::class.java)
                                     .addTranslator(MetadataTypes.BYTE) { e, i -> e.setFlags(i) }
                                     .addTranslator(MetadataTypes.INT) { e, i -> e.setAir(i) }
                                     .addTranslator(MetadataTypes.OPTIONAL_COMPONENT) { e, i -> e.setCustomName(i) }
                                     .addTranslator(MetadataTypes.BOOLEAN) { e, i -> e.setCustomNameVisible(i) }
                                     .addTranslator(MetadataTypes.BOOLEAN) { e, i -> e.setSilent(i) }
                                     .addTranslator(MetadataTypes.BOOLEAN) { e, i -> e.setGravity(i) }
                                     .addTranslator(MetadataTypes.POSE) { e, i -> e.setPose(i.value) }
                                     .addTranslator(MetadataTypes.INT) { e, i -> e.setFreezing(i) }
                                     .build()

            // Continues the indices after entityBase; each null keeps an untranslated entry's slot
            // so the later translators stay aligned, fifteen slots in all.
            val slotDisplayBase = EntityTypeBase.baseInherited(SlotDisplayEntity::class.java, entityBase)
                                          .addTranslator(null)
                                          .addTranslator(MetadataTypes.INT) { e, i -> e.setInterpolationDuration(i) }
                                          .addTranslator(null)
                                          .addTranslator(MetadataTypes.VECTOR3) { e, i -> e.setTranslation(i) }
                                          .addTranslator(MetadataTypes.VECTOR3) { e, i -> e.setScaleMeta(i) }
                                          .addTranslator(MetadataTypes.QUATERNION) { e, i -> e.setLeftRotation(i) }
                                          .addTranslator(MetadataTypes.QUATERNION) { e, i -> e.setRightRotation(i) }
                                          .addTranslator(null)
                                          .addTranslator(null)
                                          .addTranslator(null)
                                          .addTranslator(null)
                                          .addTranslator(null)
                                          .addTranslator(null)
                                          .addTranslator(null)
                                          .addTranslator(null)
                                          .build()


            // The constructor reference lets the builder create BlockDisplayEntity instances that
            // share the slot-display translators.
            val blockEntity = VanillaEntityType.inherited ( ::BlockDisplayEntity, slotDisplayBase)
                                     .type(EntityType.BLOCK_DISPLAY)
                                     .bedrockIdentifier(blockDisplayId)

            // apply sets the bounding size on the returned builder, then the chain adds the
            // block-state translator as the next metadata slot.
            withDisplayProperties(blockEntity).apply {
                height(1.7f)
                width(0.001f)
            }.addTranslator(MetadataTypes.BLOCK_STATE) { e, i -> e.setDisplayedBlockState(i) }
                .build()

            // Same pattern as the block display, with the item stack and a display-type byte as
            // its two extra metadata slots.
            val itemEntity = VanillaEntityType.inherited(::ItemDisplayEntity, slotDisplayBase )
                                     .type(EntityType.ITEM_DISPLAY)
                                     .bedrockIdentifier(itemDisplayId)

            withDisplayProperties(itemEntity).apply {
                height(1.7f)
                width(0.001f)
            }.addTranslator(MetadataTypes.ITEM_STACK) { e, i -> e.setDisplayedItem(i) }
                .addTranslator(MetadataTypes.BYTE) { e, i -> e.setDisplayType(i) }
                .build()

            // Runs after both builders are built, and appends each id to Bedrock's entity
            // identifier list.
            registerIdentifier(blockDisplayId)
            registerIdentifier(itemDisplayId)

            // Register custom properties for any ModelEngine models.
            megModels?.registerProperties(event)
        }.onFailure { logger().error("Error in load", it) }
    }

    /**
     * Adds thirteen properties with default 0: two ints and eleven floats; the r_x, r_y and r_z
     * angles range over plus or minus 180 and all others over plus or minus MAX_VALUE.
     */
    private fun <T : Entity> withDisplayProperties(builder: VanillaEntityType.Builder<T>): VanillaEntityType.Builder<T> {
        return builder.property(IntProperty(Identifier.of("scf:s_id"), MAX_VALUE, MIN_VALUE, 0))
            .property(IntProperty(Identifier.of("scf:s_int"), MAX_VALUE, MIN_VALUE, 0))
            .property(FloatProperty(Identifier.of("scf:i_dur"), MAX_VALUE.toFloat(), MIN_VALUE.toFloat(), 0f))
            .property(FloatProperty(Identifier.of("scf:r_x"), 180f, -180f, 0f))
            .property(FloatProperty(Identifier.of("scf:r_y"), 180f, -180f, 0f))
            .property(FloatProperty(Identifier.of("scf:r_z"), 180f, -180f, 0f))
            .property(FloatProperty(Identifier.of("scf:t_x"), MAX_VALUE.toFloat(), MIN_VALUE.toFloat(), 0f))
            .property(FloatProperty(Identifier.of("scf:t_y"), MAX_VALUE.toFloat(), MIN_VALUE.toFloat(), 0f))
            .property(FloatProperty(Identifier.of("scf:t_z"), MAX_VALUE.toFloat(), MIN_VALUE.toFloat(), 0f))
            .property(FloatProperty(Identifier.of("scf:s_x"), MAX_VALUE.toFloat(), MIN_VALUE.toFloat(), 0f))
            .property(FloatProperty(Identifier.of("scf:s_y"), MAX_VALUE.toFloat(), MIN_VALUE.toFloat(), 0f))
            .property(FloatProperty(Identifier.of("scf:s_z"), MAX_VALUE.toFloat(), MIN_VALUE.toFloat(), 0f))
            .property(FloatProperty(Identifier.of("scf:s_q"), MAX_VALUE.toFloat(), MIN_VALUE.toFloat(), 0f))
    }

    /**
     * Registers two commands: reload, open to any source, and packs, which only players can run,
     * is granted by default and does nothing for sources that aren't a GeyserConnection.
     */
    @Subscribe
    fun onDefineCommand(event: GeyserDefineCommandsEvent) {

        // Reload re-reads the config before the optional packs, then replies with the localized
        // success text.
        event.register(
            Command.builder(this)
                .name("reload")
                .aliases(listOf("rl"))
                .source(CommandSource::class.java)
                .playerOnly(false)
                .description("ScaffoldingExtension Reload Command")
                .permission("scaffolding.commands.reload")
                .executor { source, _, _ ->
                    configManager.load()
                    optionalPacks.load()
                    // A missing language key gives an empty reply rather than a null.
                    val lang = configManager.lang.getString("commands.scaffolding.reload.successfullyReloaded") ?: ""
                    source.sendMessage(lang)
                }
                .build()
        )

        // Per-player resource-pack choice menu.
        event.register(
            Command.builder(this)
                .name("packs")
                .source(CommandSource::class.java)
                .playerOnly(true)
                .description("Choose which optional resource packs you receive")
                .permission("scaffolding.commands.packs", TriState.TRUE)
                .executor { source, _, _ ->
                    (source as? GeyserConnection)?.let { optionalPacks.promptAll(it) }
                }
                .build()
        )

    }

    fun registerIdentifier(id: String) {
        // Copies the current idlist into a mutable list, since the registry's NbtMap is not edited
        // in place.
        val loadedIds = ArrayList(Registries.BEDROCK_ENTITY_IDENTIFIERS.get().getList("idlist", NbtType.COMPOUND))

        // rid is the list size plus one: with 100 entries the new one gets 101, and the next call,
        // which sees 101 entries, gives 102.
        val entity = NbtMap.builder().putString("id", id).putString("bid", "")
                         .putBoolean("hasspawnegg", false).putInt("rid", loadedIds.size + 1)
                         .putBoolean("summonable", false).build()
        loadedIds.add(entity)

        // Stores a new map holding the extended idlist in place of the old registry value.
        Registries.BEDROCK_ENTITY_IDENTIFIERS.set(
            NbtMap.builder().putList("idlist", NbtType.COMPOUND, loadedIds).build())
    }

    // Stitch the player's optional-pack choices into the packs being sent.
    @Subscribe
    fun onSessionLoadResourcePacks(event: SessionLoadResourcePacksEvent) {
        // A failure is logged so the session's pack loading continues without the optional-pack
        // choices.
        runCatching { optionalPacks.applyTo(event) }
            .onFailure { logger().error("Could not apply optional-pack choices", it) }
    }

    // Show the choice GUI once the player is in.
    @Subscribe
    fun onSessionJoin(event: SessionJoinEvent) {
        // Prompting on join is turned on or off by the pack manager's promptOnJoin flag.
        if (optionalPacks.promptOnJoin) {
            optionalPacks.promptUnanswered(event.connection())
        }
    }

    /**
     * Builds fresh manager instances; the pack manager gets the extension itself as its argument.
     */
    private fun loadManagers() {
        configManager = ConfigManager()
        optionalPacks = OptionalPackManager(this)
    }
}
