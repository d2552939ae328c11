/*
 * Ties Geyser lifecycle and session events to the config, the optional packs, the ModelEngine
 * models and a sync transport. Pre-init builds the managers and loads models from the data
 * folder's modelengine directory. The entity-definition events then register the model
 * definitions, the two display entity types and their properties. Post-init starts sync and then
 * the payload tap, and the ModelEngine entity manager is created only if the tap starts and models
 * were loaded. Each login attaches the tap and routes its callbacks to the entity manager and the
 * sync transports; disconnect removes the session from both.
 */
package com.nexomc.scaffolding.extension

import com.nexomc.scaffolding.extension.config.ConfigManager
import com.nexomc.scaffolding.extension.config.SyncHttpType
import com.nexomc.scaffolding.extension.config.SyncMode
import com.nexomc.scaffolding.extension.entity.BlockDisplayEntity
import com.nexomc.scaffolding.extension.entity.ItemDisplayEntity
import com.nexomc.scaffolding.extension.entity.SlotDisplayEntity
import com.nexomc.scaffolding.extension.meg.ModelEngineEntityManager
import com.nexomc.scaffolding.extension.meg.ModelEngineModels
import com.nexomc.scaffolding.extension.meg.ModelEnginePayloadTap
import com.nexomc.scaffolding.extension.packs.OptionalPackManager
import com.nexomc.scaffolding.extension.sync.PluginMessageSync
import com.nexomc.scaffolding.extension.sync.SyncApplier
import com.nexomc.scaffolding.extension.sync.SyncFolder
import com.nexomc.scaffolding.extension.sync.SyncPuller
import com.nexomc.scaffolding.extension.sync.SyncServer
import com.nexomc.scaffolding.extension.util.Logs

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
import org.geysermc.geyser.api.event.lifecycle.GeyserShutdownEvent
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

/**
 * configManager and optionalPacks are lateinit and set only in onLoad, so any handler that runs
 * before the pre-initialize event would throw UninitializedPropertyAccessException.
 */
class ScaffoldingExtension : Extension {
    companion object {
        /**
         * Assigned in onLoad; reading it before that event throws because it is lateinit.
         */
        lateinit var instance: ScaffoldingExtension
            private set

        /**
         * These two constants are the upper and lower bounds of the scf:pose_id integer property
         * in withDisplayProperties.
         */
        const val MAX_VALUE = 1000000
        const val MIN_VALUE = -1000000
    }

    lateinit var configManager: ConfigManager
        private set
    lateinit var optionalPacks: OptionalPackManager
        private set
    /**
     * Each id is used twice: as the Bedrock identifier of its builder and as the entry that
     * registerIdentifier appends to the login entity list.
     */
    private val itemDisplayId = "scf:item_display"
    private val blockDisplayId = "scf:block_display"

    //# region ModelEngine
    private var megModels: ModelEngineModels? = null
    /**
     * Stays null unless the payload tap started and models were loaded, so every use goes through
     * ?. and sessions still work without models.
     */
    private var megEntities: ModelEngineEntityManager? = null

    //# region Sync
    private var syncServer: SyncServer? = null
    /**
     * startSync assigns at most one of syncServer, syncPuller and syncFolder for a given mode, and
     * the other two stay null.
     */
    private var syncPuller: SyncPuller? = null
    private var syncFolder: SyncFolder? = null
    private var pluginMessageSync: PluginMessageSync? = null // dormant unless sync.type asks for it
    /** What the sync transports feed their output into. */
    private val syncApplier by lazy { SyncApplier(this) }
    /**
     * Set from the tap's init result; when false, onSessionLogin attaches nothing to any session.
     */
    private var payloadTapReady = false

    @Subscribe
    fun onLoad(event: GeyserPreInitializeEvent) {
        // Assigned before loadManagers so that the singleton exists while the managers are being
        // built.
        instance = this
        loadManagers()
        // When loadAll returns null, megModels stays null and every later ModelEngine step is
        // skipped, including the log line.
        megModels = ModelEngineModels.loadAll(dataFolder().resolve("modelengine").toFile())
            ?.also { Logs.info("Loaded " + Logs.plural(it.models.size, "ModelEngine model")) }
    }

    @Subscribe
    fun onDefineEntities(event: GeyserDefineEntitiesEvent) {
        // Catching Throwable here means a faulty model definition is logged instead of escaping
        // the event handler.
        try {
            megModels?.registerDefinitions(event)
        } catch (t: Throwable) {
            Logs.error("Could not register the ModelEngine entities", t)
        }
    }

    @Subscribe
    fun onPostInitialize(event: GeyserPostInitializeEvent) {
        // Sync starts before the tap result is checked, so the folder and HTTP transports run even
        // if the tap fails.
        startSync()
        payloadTapReady = ModelEnginePayloadTap.init()
        if (!payloadTapReady) {
            Logs.warn("Payload tap failed to start - ModelEngine models and per-server mappings stay off")
            return
        }
        // Without loaded models there is no entity manager and no identifier probe, although
        // payloadTapReady stays true.
        val models = megModels ?: return
        megEntities = ModelEngineEntityManager(models).also { it.start() }
        if (configManager.logMeg) {
            try {
                // Checks each model against the entity identifier list that is sent at login.
                val bedrockIds = Registries.BEDROCK_ENTITY_IDENTIFIERS.get().getList("idlist", NbtType.COMPOUND)
                    .mapNotNull { it.getString("id", null) }.toSet()
                // Entries without an "id" string are dropped by mapNotNull, so a model whose
                // identifier matches none of them is logged as "is NOT".
                models.models.values.forEach { model ->
                    Logs.info("ModelEngine: ${model.identifier} ${if (model.identifier in bedrockIds) "is" else "is NOT"} in the login entity list")
                }
            } catch (t: Throwable) {
                Logs.warn("ModelEngine: identifier probe failed: ${t.message}")
            }
        }
    }

    @Subscribe
    fun onShutdown(event: GeyserShutdownEvent) {
        stopSync()
    }

    /**
     * Starts the transport that sync.type selects. The plugin-message listener is always installed,
     * but it is only enabled when sync is not off.
     */
    private fun startSync() {
        // Example: sync.type HTTP with an HTTP type of BACKEND gives an enabled plugin-message
        // listener plus a SyncPuller built from the configured servers, token and interval, while
        // syncServer and syncFolder stay null.
        val type = configManager.syncType
        if (type == SyncMode.OFF) {
            Logs.info("Sync is off - this Geyser takes no converted output automatically")
            // Even with sync off, a listener exists, so session callbacks that call
            // pluginMessageSync still reach an object; it is created with enabled = false.
            pluginMessageSync = PluginMessageSync(syncApplier, enabled = false)
            return
        }
        pluginMessageSync = PluginMessageSync(syncApplier, enabled = true)
        when (type) {
            SyncMode.FOLDER -> syncFolder = SyncFolder.start(syncApplier, configManager.syncFolder)
            SyncMode.HTTP -> when (configManager.syncHttpType) {
                SyncHttpType.PROXY -> syncServer = SyncServer.start(this, syncApplier)
                SyncHttpType.BACKEND -> syncPuller = SyncPuller.start(
                    syncApplier, configManager.syncHttpServers, configManager.syncHttpToken, configManager.syncHttpInterval
                )
            }
            else -> Logs.info("Sync: taking converted output over the players' connection (sync.type: PLUGIN_MESSAGE)")
        }
    }

    /**
     * Every transport is stopped and then nulled, so a second call does nothing and startSync
     * begins from empty fields; reload calls this before startSync.
     */
    private fun stopSync() {
        syncServer?.stop()
        syncPuller?.stop()
        syncFolder?.stop()
        pluginMessageSync?.close()
        syncServer = null
        syncPuller = null
        syncFolder = null
        pluginMessageSync = null
    }

    /** Attaches the ModelEngine plugin-message tap to every Java backend session, so models bind to whatever server the player is on. */
    @Subscribe
    fun onSessionLogin(event: SessionLoginEvent) {
        // When the tap failed, no session gets ModelEngine messages, version callbacks or sync
        // bundles.
        if (!payloadTapReady) return
        // Connections that are not GeyserSession instances are ignored.
        val session = event.connection() as? GeyserSession ?: return
        // The session is added to the entity manager before the tap is attached.
        megEntities?.addSession(session)
        // When the backend reports its server id, the hello goes to the listener and an immediate
        // poll or scan runs for that id. Only the transport that startSync created reacts, because
        // the others are null.
        ModelEnginePayloadTap.attach(session,
            onMessage = { message -> megEntities?.handleMessage(session, message) },
            onVersion = { serverId, version ->
                Logs.debug("Session ${session.bedrockUsername()} is on backend '$serverId', Scaffolding $version")
                pluginMessageSync?.onHello(session, serverId)
                syncPuller?.pollNow(serverId)
                syncFolder?.scanNow(serverId)
            },
            onBundle = { data -> pluginMessageSync?.handle(session, data) },
            onDisconnect = { megEntities?.clearSession(session) },
            onInteract = { entityId -> megEntities?.interactTarget(session, entityId) },
        )
    }

    @Subscribe
    fun onSessionDisconnect(event: SessionDisconnectEvent) {
        // This runs whether or not the tap was ready; both calls are null-safe.
        val session = event.connection() as? GeyserSession ?: return
        megEntities?.removeSession(session)
        pluginMessageSync?.onDisconnect(session)
    }

    @Subscribe
    fun onEntityPropertiesEvent(event: GeyserDefineEntityPropertiesEvent) {
        try {
            // Translators are added positionally, one per Java metadata slot in order, so the
            // three consecutive BOOLEAN translators cover three separate slots and reordering them
            // would mix up name visibility, silence and gravity.
            val baseEntityType: EntityTypeBase<Entity> = EntityTypeBase.baseBuilder(Entity::class.java)
                .addTranslator(MetadataTypes.BYTE) { entity, meta -> entity.setFlags(meta) }
                .addTranslator(MetadataTypes.INT) { entity, meta -> entity.setAir(meta) }
                .addTranslator(MetadataTypes.OPTIONAL_COMPONENT) { entity, meta -> entity.setCustomName(meta) }
                .addTranslator(MetadataTypes.BOOLEAN) { entity, meta -> entity.setCustomNameVisible(meta) }
                .addTranslator(MetadataTypes.BOOLEAN) { entity, meta -> entity.setSilent(meta) }
                .addTranslator(MetadataTypes.BOOLEAN) { entity, meta -> entity.setGravity(meta) }
                .addTranslator(MetadataTypes.POSE) { entity, meta -> entity.setPose(meta.value) }
                .addTranslator(MetadataTypes.INT) { entity, meta -> entity.setFreezing(meta) }
                .build()

            // Each addTranslator(null) holds a metadata slot without handling it. Adding or
            // removing one shifts every later translator, including the BLOCK_STATE, ITEM_STACK
            // and BYTE ones that the two display types append.
            val slotDisplayBase: EntityTypeBase<SlotDisplayEntity> = EntityTypeBase.baseInherited(SlotDisplayEntity::class.java, baseEntityType)
                .addTranslator(null)
                .addTranslator(MetadataTypes.INT) { entity, meta -> entity.setInterpolationDuration(meta) }
                .addTranslator(null)
                .addTranslator(MetadataTypes.VECTOR3) { entity, meta -> entity.setTranslation(meta) }
                .addTranslator(MetadataTypes.VECTOR3) { entity, meta -> entity.setScaleMeta(meta) }
                .addTranslator(MetadataTypes.QUATERNION) { entity, meta -> entity.setLeftRotation(meta) }
                .addTranslator(MetadataTypes.QUATERNION) { entity, meta -> entity.setRightRotation(meta) }
                .addTranslator(null)
                .addTranslator(null)
                .addTranslator(null)
                .addTranslator(null)
                .addTranslator(null)
                .addTranslator(null)
                .addTranslator(null)
                .addTranslator(null)
                .build()

            // Both display types use this same height and width.
            val baseHeight = 1.7f
            val baseWidth = 0.001f

            // Both display types inherit slotDisplayBase and get the same property set from
            // withDisplayProperties; they differ only in the Java type, the Bedrock id and the
            // appended translators.
            VanillaEntityType.inherited({ BlockDisplayEntity(it) }, slotDisplayBase)
                .type(EntityType.BLOCK_DISPLAY)
                .bedrockIdentifier(blockDisplayId)
                .withDisplayProperties()
                .height(baseHeight)
                .width(baseWidth)
                .addTranslator(MetadataTypes.BLOCK_STATE) { entity, meta -> entity.setDisplayedBlockState(meta) }
                .build()
            VanillaEntityType.inherited({ ItemDisplayEntity(it) }, slotDisplayBase)
                .type(EntityType.ITEM_DISPLAY)
                .bedrockIdentifier(itemDisplayId)
                .withDisplayProperties()
                .height(baseHeight)
                .width(baseWidth)
                .addTranslator(MetadataTypes.ITEM_STACK) { entity, meta -> entity.setDisplayedItem(meta) }
                .addTranslator(MetadataTypes.BYTE) { entity, meta -> entity.setDisplayType(meta) }
                .build()

            // Each call reads the list that the previous call wrote back, so the two ids get
            // consecutive rid values.
            registerIdentifier(blockDisplayId)
            registerIdentifier(itemDisplayId)
            // This sits inside the same try block, so a failure while building the display types
            // skips the ModelEngine properties too.
            megModels?.registerProperties(event)
        } catch (err: Throwable) {
            Logs.error("Could not register the display entities", err)
        }
    }

    /**
     * Every property defaults to 0. Rotations are bounded to ±180, and pose_id, blend_time,
     * position, scale and quat_len are bounded to ±1,000,000, with pose_id taking the integer
     * constants.
     */
    private fun <T : Entity> VanillaEntityType.Builder<T>.withDisplayProperties(): VanillaEntityType.Builder<T> =
        property(IntProperty(Identifier.of("scf:pose_id"), MAX_VALUE, MIN_VALUE, 0))
            .property(FloatProperty(Identifier.of("scf:blend_time"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:rot_x"), 180f, -180f, 0f))
            .property(FloatProperty(Identifier.of("scf:rot_y"), 180f, -180f, 0f))
            .property(FloatProperty(Identifier.of("scf:rot_z"), 180f, -180f, 0f))
            .property(FloatProperty(Identifier.of("scf:pos_x"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:pos_y"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:pos_z"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:scale_x"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:scale_y"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:scale_z"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:quat_len"), 1_000_000f, -1_000_000f, 0f))

    @Subscribe
    fun onDefineCommand(event: GeyserDefineCommandsEvent) {
        // The config is reloaded first so that startSync reads the new sync settings. Stopping
        // before starting avoids two transports of the same kind running at once.
        event.register(Command.builder(this)
            .name("reload")
            .aliases(listOf("rl"))
            .source(CommandSource::class.java)
            .playerOnly(false)
            .description("ScaffoldingExtension Reload Command")
            .permission("scaffolding.commands.reload")
            .executor { source, _, _ ->
                configManager.load()
                optionalPacks.load()
                stopSync()
                startSync()
                source.sendMessage(configManager.lang.getString("commands.scaffolding.reload.successfullyReloaded") ?: "")
            }
            .build())

        // playerOnly is true, and the cast means only a GeyserConnection is prompted; any other
        // source gets no response.
        event.register(Command.builder(this)
            .name("packs")
            .source(CommandSource::class.java)
            .playerOnly(true)
            .description("Choose which optional resource packs you receive")
            .permission("scaffolding.commands.packs", TriState.TRUE)
            .executor { source, _, _ ->
                (source as? GeyserConnection)?.let { optionalPacks.promptAll(it) }
            }
            .build())
    }

    /**
     * The list is copied and the new entry appended with rid equal to the new size. For example,
     * 100 existing entries give the added entry rid 101, and a second call then sees 101 entries
     * and assigns 102. The registry is replaced by a fresh map holding the extended idlist.
     */
    fun registerIdentifier(id: String) {
        val identifiers = ArrayList(Registries.BEDROCK_ENTITY_IDENTIFIERS.get().getList("idlist", NbtType.COMPOUND))
        identifiers.add(NbtMap.builder().putString("id", id).putString("bid", "")
            .putBoolean("hasspawnegg", false).putInt("rid", identifiers.size + 1).putBoolean("summonable", false).build())

        Registries.BEDROCK_ENTITY_IDENTIFIERS.set(NbtMap.builder().putList("idlist", NbtType.COMPOUND, identifiers).build())
    }

    /** Applies the player's optional-pack choices to the session's resource-pack list. */
    @Subscribe
    fun onSessionLoadResourcePacks(event: SessionLoadResourcePacksEvent) {
        // Errors are logged instead of propagating out of the event handler.
        try {
            optionalPacks.applyTo(event)
        } catch (t: Throwable) {
            Logs.error("Could not apply the optional-pack choices", t)
        }
    }

    /** Asks a player who has not answered yet which optional packs they want to receive, if prompt-on-join is on. */
    @Subscribe
    fun onSessionJoin(event: SessionJoinEvent) {
        // Only prompts when prompt-on-join is enabled; which players count as unanswered is
        // decided by the pack manager.
        if (optionalPacks.promptOnJoin) {
            optionalPacks.promptUnanswered(event.connection())
        }
    }

    /**
     * configManager is assigned first, so it is already set when OptionalPackManager is
     * constructed with this extension.
     */
    private fun loadManagers() {
        configManager = ConfigManager()
        optionalPacks = OptionalPackManager(this)
    }
}
