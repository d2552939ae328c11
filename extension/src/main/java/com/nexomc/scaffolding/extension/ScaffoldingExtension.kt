/*
 * Connects a Geyser extension to the Geyser lifecycle and to player sessions. Pre-initialization
 * sets the shared instance, builds the config and optional-pack managers and loads ModelEngine
 * models. The entity-definition events register the block and item display types, their properties
 * and the ModelEngine and elytra wing entities. Post-initialization starts the configured sync,
 * the elytra wings, the glyph table and the payload tap, and creates the ModelEngine entity
 * manager when the tap and models are both present. Session events then attach and detach
 * per-player services, and the reload and packs commands reuse the same managers.
 */
package com.nexomc.scaffolding.extension

import com.nexomc.scaffolding.extension.config.ConfigManager
import com.nexomc.scaffolding.extension.config.SyncHttpType
import com.nexomc.scaffolding.extension.config.SyncMode
import com.nexomc.scaffolding.extension.elytra.ElytraVariants
import com.nexomc.scaffolding.extension.elytra.ElytraWingService
import com.nexomc.scaffolding.extension.entity.BlockDisplayEntity
import com.nexomc.scaffolding.extension.entity.ItemDisplayEntity
import com.nexomc.scaffolding.extension.entity.SlotDisplayEntity
import com.nexomc.scaffolding.extension.meg.ModelEngineEntityManager
import com.nexomc.scaffolding.extension.meg.ModelEngineModels
import com.nexomc.scaffolding.extension.meg.ModelEnginePayloadTap
import com.nexomc.scaffolding.extension.packs.OptionalPackManager
import com.nexomc.scaffolding.extension.sync.GlyphTableStore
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

class ScaffoldingExtension : Extension {
    /**
     * `instance` is assigned in onLoad, so reading it before GeyserPreInitializeEvent throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var instance: ScaffoldingExtension
            private set

        /**
         * These bound the `scf:pose_id` int property in withDisplayProperties, which passes them
         * as maximum first and minimum second.
         */
        const val MIN_VALUE = -1000000
        const val MAX_VALUE = 1000000
    }

    /**
     * Assigned by loadManagers during onLoad. The reload command calls load() on this same
     * instance rather than creating a new one.
     */
    lateinit var configManager: ConfigManager
        private set

    /**
     * Created with a reference to this extension. It serves the packs command, resource-pack
     * loading and join prompts.
     */
    lateinit var optionalPacks: OptionalPackManager
        private set

    /**
     * Each id is used twice: once as the entity's bedrock identifier and once in
     * registerIdentifier, so the two uses must stay identical.
     */
    private val itemDisplayId = "scf:item_display"
    private val blockDisplayId = "scf:block_display"

    /**
     * Stays null when loadAll yields nothing. ModelEngine definitions, properties, the entity
     * manager and the log probe are then all skipped.
     */
    private var megModels: ModelEngineModels? = null
    /**
     * Set only in onPostInitialize, once the payload tap started and models loaded. Otherwise
     * every `megEntities?.` call in the session handlers does nothing.
     */
    private var megEntities: ModelEngineEntityManager? = null

    /**
     * Built eagerly. It is started in post-init, reloaded by the reload command, stopped on
     * shutdown, and sessions are added and removed on login and disconnect.
     */
    val elytraWings = ElytraWingService()

    // Auto-Sync Server
    private var syncServer: SyncServer? = null
    /**
     * startSync sets at most one of these three, depending on the sync mode. stopSync stops and
     * clears all of them.
     */
    private var syncPuller: SyncPuller? = null
    /**
     * While non-null, scanNow(id) is called each time a session identifies its backend.
     */
    private var syncFolder: SyncFolder? = null

    // `sync.type: OFF` only means this Geyser takes no output automatically; this sync still exists then.
    private var pluginMessageSync: PluginMessageSync? = null

    /**
     * Lazy, so it is first built in onPostInitialize (by startSync or glyphTable.load), after
     * `instance` and configManager exist.
     */
    private val syncApplier: SyncApplier by lazy {
        SyncApplier(
            extension = this,
        )
    }

    // The Glyph table pushed on connection
    internal val glyphTable: GlyphTableStore by lazy {
        // Reads from the extension's data folder.
        GlyphTableStore(dataFolder())
    }

    /**
     * False until ModelEnginePayloadTap.init succeeds in onPostInitialize. Logins before then, or
     * after a failed init, skip the whole tap setup.
     */
    private var payloadTapReady = false

    @Subscribe
    fun onLoad(event: GeyserPreInitializeEvent) {
        // Set before loadManagers so anything built there that reads ScaffoldingExtension.instance
        // finds it.
        instance = this
        this.loadManagers()

        // Models are read from the `modelengine` subfolder of the data folder.
        megModels = ModelEngineModels.loadAll(dataFolder().resolve("modelengine").toFile())
        megModels?.let { Logs.info("Loaded ${Logs.plural(it.models.size, "ModelEngine model")}") }
    }

    // Register the ModelEngine entity definitions
    @Subscribe
    fun onDefineEntities(event: GeyserDefineEntitiesEvent) {
        // Failures are caught and logged so the extension does not escape Geyser's
        // entity-definition event with an exception; a null megModels makes this a no-op.
        runCatching { megModels?.registerDefinitions(event) }
            .onFailure { Logs.error("Could not register the ModelEngine entities", it) }
    }

    /**
     * Order matters. Sync starts first so the applier's fingerprints are available to the glyph
     * table, and an early return after a failed tap still leaves sync and elytra wings running.
     */
    @Subscribe
    fun onPostInitialize(event: GeyserPostInitializeEvent) {
        // The backend sync does not depend on the payload tap or the models.
        startSync()

        // loadElytraVariants falls back to ElytraVariants.EMPTY, so wings start even when the
        // folder cannot be read.
        elytraWings.start(loadElytraVariants())

        // Uses the first fingerprint key the applier holds, or null when it holds none.
        glyphTable.load(syncApplier.fingerprints().keys.firstOrNull())

        // The result gates both the ModelEngine manager here and every session's tap attachment in
        // onSessionLogin.
        payloadTapReady = ModelEnginePayloadTap.init()

        if (!payloadTapReady) {
            Logs.warn("Payload tap failed to start - ModelEngine models and per-server mappings stay off")
            return
        }

        // With the tap ready but no models, sessions still get the tap, but the ModelEngine
        // callbacks find megEntities null.
        val models = megModels ?: return

        // Started right after construction, before any session can reach it through the tap.
        megEntities = ModelEngineEntityManager(models).also { it.start() }

        // Just for Log
        if (configManager.logMeg) {
            // Diagnostic only: it compares model identifiers against the login entity list, and a
            // failure is logged as a warning without affecting startup.
            runCatching {
                // Report which models made it into the login entity identifier list.
                val identifiers = Registries.BEDROCK_ENTITY_IDENTIFIERS.get()
                    .getList("idlist", NbtType.COMPOUND)
                    .mapNotNull { it.getString("id", null) }
                    .toSet()
                // Each model is logged as in or not in the `idlist` set collected above.
                models.models.values.forEach {
                    val inList = identifiers.contains(it.identifier)
                    Logs.info("ModelEngine: ${it.identifier} ${if (inList) "is" else "is NOT"} in the login entity list")
                }
            }.onFailure {
                Logs.warn("ModelEngine: identifier probe failed: ${it.message}")
            }
        }
    }

    /**
     * Sync components are stopped and cleared before the elytra wing service stops.
     */
    @Subscribe
    fun onShutdown(event: GeyserShutdownEvent) {
        stopSync()
        elytraWings.stop()
    }

    /** Reads the custom elytra variants from the `elytra` folder, or EMPTY if they cannot be read.*/
    fun loadElytraVariants() = runCatching {
        // Called at post-init and on reload; any exception from reading the `elytra` folder
        // becomes a warning plus the EMPTY set.
        ElytraVariants.load(dataFolder().resolve("elytra"))
    }.getOrElse {
        Logs.warn("Could not read the custom elytra variants: ${it.message}")
        ElytraVariants.EMPTY
    }

    // Starts the configured backend sync mode. The plugin-message sync is created either way; it only announces itself when sync is on.
    private fun startSync() {
        // Read fresh on every call, so a reload that changes `sync.type` takes effect on the
        // following startSync.
        val mode = configManager.syncType
        // With OFF, a disabled PluginMessageSync is still created, so onHello, handle and
        // onDisconnect calls from sessions keep a target.
        if (mode == SyncMode.OFF) {
            Logs.info("Sync is off - this Geyser takes no converted output automatically")

            pluginMessageSync = PluginMessageSync(
                applier = syncApplier,
                enabled = false,
            )
            return
        }

        // In every other mode it is enabled, alongside whichever HTTP or folder component is
        // chosen below.
        pluginMessageSync = PluginMessageSync(
            applier = syncApplier,
            enabled = true
        )

        // The `else` branch covers any mode not matched below (such as PLUGIN_MESSAGE) and only
        // logs, relying on the enabled plugin-message sync.
        when (mode) {
            SyncMode.HTTP -> when (configManager.syncHttpType) {
                SyncHttpType.PROXY -> {
                    // PROXY: this Geyser runs a server that backends deliver converted output to.
                    syncServer = SyncServer.start(
                        extension = this,
                        applier = syncApplier
                    )
                }

                SyncHttpType.BACKEND -> {
                    // BACKEND: this Geyser polls the configured servers with the token every
                    // `syncHttpInterval` seconds. pollNow in onSessionLogin also triggers an
                    // immediate poll.
                    syncPuller = SyncPuller.start(
                        applier = syncApplier,
                        servers = configManager.syncHttpServers,
                        token = configManager.syncHttpToken,
                        intervalSeconds = configManager.syncHttpInterval,
                    )
                }
            }

            // FOLDER: watches the configured folder; scanNow in onSessionLogin forces a rescan for
            // a backend.
            SyncMode.FOLDER -> syncFolder = SyncFolder.start(syncApplier, configManager.syncFolder)
            else -> Logs.info("Sync: taking converted output over the players' connection (sync.type: PLUGIN_MESSAGE)")
        }
    }

    /**
     * Stops each component, then nulls it, so a following startSync builds fresh ones and session
     * callbacks in between see null.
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

    @Subscribe
    fun onSessionLogin(event: SessionLoginEvent) {
        // Connections that are not a GeyserSession are ignored.
        val session = event.connection() as? GeyserSession ?: return

        // Elytra wings are added before the tap check, so they work even when the payload tap is
        // off.
        elytraWings.addSession(session)

        if (!payloadTapReady) return // If disabled just skip it completely

        // Registered with the entity manager before the tap can deliver ModelEngine messages for
        // this session.
        megEntities?.addSession(session)

        // When a session identifies its backend, that backend's glyph hello is sent if one exists,
        // the plugin-message sync is told the backend id, and HTTP polling or folder scanning runs
        // at once for that id. Pack payloads go to the plugin-message sync, and a ModelEngine
        // disconnect clears the session's entities.
        ModelEnginePayloadTap.attach(
            session = session,
            onMeg = { megEntities?.handleMessage(session, it) },
            onIdentify = { id, version, fp ->
                Logs.debug("Session ${session.bedrockUsername()} is on backend '$id', Scaffolding $version")
                glyphTable.messageFor(id, fp)?.let { hello ->
                    ModelEnginePayloadTap.send(session, ModelEnginePayloadTap.HELLO_CHANNEL, hello)
                }
                pluginMessageSync?.onHello(session, id)

                // Ask a new backend for its output as soon as the player is connected, instead of waiting for the next timer tick.
                syncPuller?.pollNow(id)

                // Rescan the sync folder for this backend right away.
                syncFolder?.scanNow(id)
            },
            onPacks = { pluginMessageSync?.handle(session, it) },
            onMegDisconnect = { megEntities?.clearSession(session) }
        ) {
            // The final lambda receives a numeric target and narrows it with toInt() before
            // passing it to interactTarget.
            megEntities?.interactTarget(session, it.toInt())
        }
    }

    @Subscribe
    fun onSessionDisconnect(event: SessionDisconnectEvent) {
        // Mirrors onSessionLogin: non-Geyser connections are skipped, and each service drops the
        // session.
        val session = event.connection() as? GeyserSession ?: return

        elytraWings.removeSession(session)
        megEntities?.removeSession(session)

        // Runs whether or not the payload tap is ready, since pluginMessageSync exists in every
        // sync mode after post-init.
        pluginMessageSync?.onDisconnect(session)
    }

    @Subscribe
    fun onEntityPropertiesEvent(event: GeyserDefineEntityPropertiesEvent) {
        try {
            // Translators are positional: each addTranslator call maps the next metadata index in
            // order, so inserting or removing one shifts every later index.
            val baseDisplayEntity = EntityTypeBase.baseBuilder(Entity::class.java)
                // Default properties required by the client
                .addTranslator(MetadataTypes.BYTE) { entity: Entity, data -> entity.setFlags(data) }
                .addTranslator(MetadataTypes.INT) { entity: Entity, data -> entity.setAir(data) }
                .addTranslator(MetadataTypes.OPTIONAL_COMPONENT) { entity: Entity, data ->
                    entity.setCustomName(data)
                }
                .addTranslator(MetadataTypes.BOOLEAN) { entity: Entity, data -> entity.setCustomNameVisible(data) }
                .addTranslator(MetadataTypes.BOOLEAN) { entity: Entity, data -> entity.setSilent(data) }
                .addTranslator(MetadataTypes.BOOLEAN) { entity: Entity, data -> entity.setGravity(data) }
                .addTranslator(MetadataTypes.POSE) { entity: Entity, data -> entity.setPose(data.value) }
                .addTranslator(MetadataTypes.INT) { entity: Entity, data -> entity.setFreezing(data) }
                .build()

            // Translators follow the metadata order; a null entry keeps its slot without translating it.
            val baseIntermediateEntity =
                EntityTypeBase.baseInherited(SlotDisplayEntity::class.java, baseDisplayEntity)
                    .addTranslator(null)
                    .addTranslator(MetadataTypes.INT) { entity, data ->
                        entity.setInterpolationDuration(
                            data
                        )
                    }
                    .addTranslator(null)
                    .addTranslator(MetadataTypes.VECTOR3) { entity, data -> entity.setTranslation(data) }
                    .addTranslator(MetadataTypes.VECTOR3) { entity, data -> entity.setScaleMeta(data) }
                    .addTranslator(MetadataTypes.QUATERNION) { entity, data -> entity.setLeftRotation(data) }
                    .addTranslator(MetadataTypes.QUATERNION) { entity, data -> entity.setRightRotation(data) }
                    .addTranslator(null)
                    .addTranslator(null)
                    .addTranslator(null)
                    .addTranslator(null)
                    .addTranslator(null)
                    .addTranslator(null)
                    .addTranslator(null)
                    .addTranslator(null)
                    .build()

            // Both display types share this 1.7 height and a 0.001 width.
            val height = 1.7F

            // The block display gets the shared display properties, then a block-state translator
            // after the inherited slots.
            withDisplayProperties(
                VanillaEntityType.inherited(
                    { BlockDisplayEntity(it) },
                    baseIntermediateEntity
                )
                    .type(EntityType.BLOCK_DISPLAY)
                    .bedrockIdentifier(blockDisplayId)
            )
                .height(height)
                .width(0.001f)
                .addTranslator(MetadataTypes.BLOCK_STATE) { entity, data -> entity.setDisplayedBlockState(data) }
                .build()

            // The item display adds two translators after the inherited slots: the item stack
            // first, then a byte for the display type.
            withDisplayProperties(
                VanillaEntityType.inherited(
                    { ItemDisplayEntity(it) },
                    baseIntermediateEntity
                )
                    .type(EntityType.ITEM_DISPLAY)
                    .bedrockIdentifier(itemDisplayId)
            )
                .height(height)
                .width(0.001f)
                .addTranslator(MetadataTypes.ITEM_STACK) { entity, data -> entity.setDisplayedItem(data) }
                .addTranslator(MetadataTypes.BYTE) { entity, data -> entity.setDisplayType(data) }
                .build()

            // Both ids are appended to the login entity identifier list so clients know the custom
            // entities.
            registerIdentifier(blockDisplayId)
            registerIdentifier(itemDisplayId)

            // Register the ModelEngine entity properties
            megModels?.registerProperties(event)

            // The elytra wing entities register here as well.
            elytraWings.register(event)

        } catch (err: Throwable) {
            // Any failure, including one from ModelEngine or elytra property registration, is
            // logged and does not escape the event.
            Logs.error("Could not register the display entities", err)
        }
    }

    // Properties shared by the block and item display entities.
    private fun <T : Entity> withDisplayProperties(builder: VanillaEntityType.Builder<T>): VanillaEntityType.Builder<T> {
        // Each property takes its identifier, maximum, minimum and default. Rotations span -180 to
        // 180, and the other floats span ±1,000,000, all defaulting to 0.
        return builder
            .property(IntProperty(Identifier.of("scf:pose_id"), MAX_VALUE, MIN_VALUE, 0))
            .property(FloatProperty(Identifier.of("scf:blend_time"), 1_000_000f, -1_000_000f, 0f))
            // rotation
            .property(FloatProperty(Identifier.of("scf:rot_x"), 180f, -180f, 0f))
            .property(FloatProperty(Identifier.of("scf:rot_y"), 180f, -180f, 0f))
            .property(FloatProperty(Identifier.of("scf:rot_z"), 180f, -180f, 0f))
            // translation
            .property(FloatProperty(Identifier.of("scf:pos_x"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:pos_y"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:pos_z"), 1_000_000f, -1_000_000f, 0f))
            // scale
            .property(FloatProperty(Identifier.of("scf:scale_x"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:scale_y"), 1_000_000f, -1_000_000f, 0f))
            .property(FloatProperty(Identifier.of("scf:scale_z"), 1_000_000f, -1_000_000f, 0f))
            // quaternion len
            .property(FloatProperty(Identifier.of("scf:quat_len"), 1_000_000f, -1_000_000f, 0f))
    }

    @Subscribe
    fun onDefineCommand(event: GeyserDefineCommandsEvent) {
        // `reload` reloads the config, optional packs and elytra variants, then restarts sync so
        // changed connection settings apply.
        event.register(
            Command.builder(this)
                .name("reload")
                .aliases(listOf("rl"))
                .source(CommandSource::class.java)
                .playerOnly(false)
                .description("ScaffoldingExtension Reload Command")
                .permission("scaffolding.commands.reload")
                .executor { src, _, _ ->
                    this.configManager.load()
                    // Reloaded after the config, on the existing manager.
                    this.optionalPacks.load()
                    // Variants are read again, with the same EMPTY fallback as at startup.
                    this.elytraWings.reload(loadElytraVariants())

                    // Restart the sync so changed connection settings actually take effect
                    this.stopSync()
                    // startSync rereads the sync mode, so switching modes by reload replaces the
                    // previous components.
                    this.startSync()

                    // The message comes from the config's language section.
                    src.sendMessage(this.configManager.lang.getString("commands.scaffolding.reload.successfullyReloaded") ?: "")
                }
                .build()
        )

        // `packs` is player-only. The source is cast to GeyserConnection, and nothing happens if
        // the cast fails.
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

    /**
     * Appends one entry to the bedrock entity identifier list and stores a new compound that holds
     * only the `idlist`.
     */
    fun registerIdentifier(id: String) {
        // Reads the current registry value, so each call builds on the result of earlier calls.
        val original = Registries.BEDROCK_ENTITY_IDENTIFIERS.get();

        // Copied into an ArrayList so the new entry can be appended.
        val list = ArrayList(original.getList("idlist", NbtType.COMPOUND));

        // `rid` is computed before the add, from the size at that point. For example, with 3
        // existing entries the new entry gets rid 4.
        list.add(
            NbtMap.builder()
                .putString("id", id)
                .putString("bid", "")
                .putBoolean("hasspawnegg", false)
                .putInt("rid", list.size + 1)
                .putBoolean("summonable", false)
                .build()
        );
        // The registry value is replaced with the new compound.
        Registries.BEDROCK_ENTITY_IDENTIFIERS.set(
            NbtMap.builder()
                .putList("idlist", NbtType.COMPOUND, list)
                .build()
        )
    }

    // Apply each player's optional-pack choices to the packs sent to them.
    @Subscribe
    fun onSessionLoadResourcePacks(event: SessionLoadResourcePacksEvent) {
        // Failures are logged so the resource-pack event still completes.
        runCatching {
            optionalPacks.applyTo(event)
        }.onFailure {
            Logs.error("Could not apply the optional-pack choices", it)
        }
    }

    // Prompt for the optional packs the player has not answered yet.
    @Subscribe
    fun onSessionJoin(event: SessionJoinEvent) {
        // When promptOnJoin is off, players are only prompted through the packs command.
        if (optionalPacks.promptOnJoin) optionalPacks.promptUnanswered(event.connection())
    }

    /**
     * Called from onLoad after `instance` is set. Both fields must be assigned before post-init,
     * sessions or commands touch them.
     */
    private fun loadManagers() {
        configManager = ConfigManager()
        // Receives this extension, so it is built after configManager.
        optionalPacks = OptionalPackManager(this)
    }
}
