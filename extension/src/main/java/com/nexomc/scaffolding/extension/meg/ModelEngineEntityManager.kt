package com.nexomc.scaffolding.extension.meg

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.util.DeltaUtils
import com.nexomc.scaffolding.extension.util.Logs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.cloudburstmc.math.vector.Vector3f
import org.geysermc.geyser.api.entity.data.GeyserEntityDataTypes
import org.geysermc.geyser.entity.BedrockEntityDefinition
import org.geysermc.geyser.entity.spawn.EntitySpawnContext
import org.geysermc.geyser.entity.type.Entity
import org.geysermc.geyser.registry.Registries
import org.geysermc.geyser.session.GeyserSession

/**
 * Mirrors ModelEngine models to Bedrock clients as virtual armor stands.
 *
 * Incoming messages only update the per-session [SessionState]; a 50 ms ticker then spawns,
 * moves and updates the Geyser entities, including one interaction entity per sub-hitbox.
 * Messages and clears run on the ticker's thread, so a despawn never races a spawn.
 */
internal class ModelEngineEntityManager(
    private val models: ModelEngineModels,
) {

    private val logger get() = Logs
    private val logMeg get() = ScaffoldingExtension.instance.configManager.logMeg

    /** One model on one base, mirrored to the client. */
    private class ModelInstance(val model: ModelEngineModels.Model) {
        /** The virtual armor stand, once spawned. */
        var stand: Entity? = null
        /** A definition was missing at spawn — warned once, retried every tick. */
        var spawnWarned = false
        /**
         * A failing tick is logged once per instance; the instance is still retried every tick.
         */
        var errorLogged = false

        /** Current property values by name. */
        val properties = ConcurrentHashMap<String, Int>()
        @Volatile var scale = 1f
        @Volatile var tintArgb = 0
        @Volatile var hitboxW = 0f
        @Volatile var hitboxH = 0f

        /** Whether this instance carries the hitbox of its base id: the first model to claim the base does. */
        var carriesHitbox = false

        /** The cached base entity the hitbox is moved onto, if any. */
        var base: Entity? = null
        /**
         * NaN never compares equal, so the first applyHitbox always writes.
         */
        var appliedW = Float.NaN
        var appliedH = Float.NaN

        /** Newest captured position, consumed by the tick. */
        @Volatile var target: FloatArray? = null // x y z yaw headYaw pitch
        /**
         * NaN makes any captured position count as a move; spawn and despawn set this field.
         */
        var lastX = Float.NaN
        var lastY = 0f
        var lastZ = 0f
        var lastYaw = 0f
        var lastHeadYaw = 0f
        var lastPitch = 0f
        var appliedScale = Float.NaN
        var appliedTint = 0
        var appliedProps: Map<String, Int> = emptyMap()

        /** Newest sub-hitbox snapshot, reconciled against [subStands] by id each tick. */
        @Volatile var hitboxes: List<ModelEngineMessages.SubHitbox> = emptyList()
        /**
         * Touched only by the tick thread, and kept in insertion order.
         */
        val subStands = LinkedHashMap<Int, MirroredSubHitbox>()
    }

    /** One extra interaction entity mirroring a sub-hitbox, touched only by the tick thread. */
    private class MirroredSubHitbox(val entity: Entity) {
        var appliedW = Float.NaN
        var appliedH = Float.NaN
        var lastX = Float.NaN
        var lastY = 0f
        var lastZ = 0f
    }

    /** Per-session instances, keyed by base id, then by model identifier. */
    private class SessionState {
        val instances = ConcurrentHashMap<Int, ConcurrentHashMap<String, ModelInstance>>()
        /** Base id -> identifier of the model that carries that base's hitbox. */
        val baseOwners = ConcurrentHashMap<Int, String>()
        /** Java id of a virtual entity -> the id a hit on it resolves to (base id or sub-hitbox id). */
        val interactTargets = ConcurrentHashMap<Int, Int>()
    }

    private val sessions = ConcurrentHashMap<GeyserSession, SessionState>()
    private var ticker: ScheduledFuture<*>? = null

    /** Java ids for virtual entities, counted down from a large negative number to stay clear of real ids. */
    private val nextVirtualId = AtomicInteger(-1_800_000_000)

    /** A missing interaction definition is warned about only once. */
    private val subHitboxWarned = AtomicBoolean(false)

    fun start() {
        // With scheduleAtFixedRate, a thrown exception would cancel every later run. runCatching
        // keeps the ticker alive.
        ticker = ModelEnginePayloadTap.scheduler.scheduleAtFixedRate({
            runCatching { tick() }
        }, 50, 50, TimeUnit.MILLISECONDS)
    }

    /**
     * A tick that is already running is allowed to finish.
     */
    fun stop() { ticker?.cancel(false) }

    fun addSession(session: GeyserSession) {
        // Replaces any existing state without despawning its entities.
        sessions[session] = SessionState()
    }

    /**
     * Spawned entities are not despawned here; clearSession does that.
     */
    fun removeSession(session: GeyserSession) { sessions.remove(session) }

    /** Despawns everything spawned for the session and clears its state, keeping the session registered. */
    fun clearSession(session: GeyserSession) = ModelEnginePayloadTap.scheduler.execute {
        // Queued on the same scheduler as the messages, so it is ordered with them.
        val state = sessions[session] ?: return@execute
        for ((baseId, byIdentifier) in state.instances) {
            // One failing despawn does not stop the rest.
            for (inst in byIdentifier.values) runCatching { despawn(session, state, baseId, inst) }
        }
        state.instances.clear()
        state.baseOwners.clear()
        state.interactTargets.clear()
    }

    /** The id a hit on one of our virtual entities resolves to, or null if this isn't one of ours. */
    fun interactTarget(session: GeyserSession, javaId: Int): Int? =
        sessions[session]?.interactTargets?.get(javaId)

    fun handleMessage(session: GeyserSession, message: ModelEngineMessages.Message) = ModelEnginePayloadTap.scheduler.execute { handle(session, message) }

    private fun handle(session: GeyserSession, message: ModelEngineMessages.Message) {
        val state = sessions[session] ?: return
        val instances = state.instances
        when (message) {
            is ModelEngineMessages.Message.Spawn -> models.byIdentifier[message.identifier]?.let { model ->
                if (logMeg) logger.info("ModelEngine: spawn ${message.identifier} on base ${message.baseId} for ${session.bedrockUsername()}")
                // A repeated spawn keeps the existing instance and its applied state.
                instances.computeIfAbsent(message.baseId) { ConcurrentHashMap() }
                    .computeIfAbsent(message.identifier) { ModelInstance(model) }
            }
                ?: logger.warn("ModelEngine: spawn for unknown model '${message.identifier}' - manifest and pack out of sync?")

            is ModelEngineMessages.Message.Despawn -> {
                val byIdentifier = instances[message.baseId] ?: return
                byIdentifier.remove(message.identifier)?.let { despawn(session, state, message.baseId, it) }
                // An empty base map is dropped, so the tick doesn't iterate it.
                if (byIdentifier.isEmpty()) instances.remove(message.baseId)
            }

            is ModelEngineMessages.Message.Properties ->
                // merge, don't replace
                instances[message.baseId]?.get(message.identifier)?.properties?.putAll(message.values)

            is ModelEngineMessages.Message.Data -> {
                if (logMeg) logger.info("ModelEngine: data ${message.identifier} scale=${message.scale} tint=${message.tintArgb} hitbox=${message.hitboxWidth}x${message.hitboxHeight}")
                instances[message.baseId]?.get(message.identifier)?.let {
                    it.scale = message.scale
                    it.tintArgb = message.tintArgb
                    it.hitboxW = message.hitboxWidth
                    it.hitboxH = message.hitboxHeight
                }
            }

            is ModelEngineMessages.Message.Position ->
                instances[message.baseId]?.get(message.identifier)?.target =
                    floatArrayOf(message.x, message.y, message.z, message.yaw, message.headYaw, message.pitch)

            is ModelEngineMessages.Message.SubHitboxes ->
                instances[message.baseId]?.get(message.identifier)?.hitboxes = message.boxes
        }
    }

    private fun tick() {
        for ((session, state) in sessions) {
            // A closed session is dropped without despawning its entities.
            if (session.isClosed) { sessions.remove(session); continue }
            for ((baseId, byIdentifier) in state.instances) {
                for (inst in byIdentifier.values) {
                    runCatching { tickInstance(session, state, baseId, inst) }
                        .onFailure { t ->
                            if (!inst.errorLogged) {
                                inst.errorLogged = true
                                logger.error("ModelEngine: tick failed for ${inst.model.identifier}", t)
                            }
                        }
                }
            }
        }
    }

    private fun tickInstance(session: GeyserSession, state: SessionState, baseId: Int, inst: ModelInstance) {
        val t = inst.target ?: return // no position captured yet
        val stand = inst.stand
        if (stand == null) { spawn(session, state, baseId, t, inst); return }
        // The array holds yaw, headYaw, pitch, while moveAbsolute takes yaw, pitch, headYaw, hence
        // t[5] before t[4].
        if (t[0] != inst.lastX || t[1] != inst.lastY || t[2] != inst.lastZ ||
            t[3] != inst.lastYaw || t[4] != inst.lastHeadYaw || t[5] != inst.lastPitch) {
            inst.lastX = t[0]; inst.lastY = t[1]; inst.lastZ = t[2]
            inst.lastYaw = t[3]; inst.lastHeadYaw = t[4]; inst.lastPitch = t[5]
            stand.moveAbsolute(Vector3f.from(t[0], t[1], t[2]), t[3], t[5], t[4], false, false)
        }
        // The base may not have been in the cache when the stand spawned; pick it up once it is.
        if (inst.carriesHitbox && inst.base == null) {
            session.entityCache.getEntityByJavaId(baseId)?.let {
                inst.base = it
                state.interactTargets.remove(stand.entityId) // hits now land on the base itself
                inst.appliedW = Float.NaN // re-apply onto the real entity
            }
        }
        applyState(inst, stand)
        applySubHitboxes(session, state, inst)
    }

    /**
     * Diffs the captured sub-hitboxes against the spawned mirrors by id: new boxes spawn, live ones
     * are moved and resized, stale ones are despawned.
     */
    private fun applySubHitboxes(session: GeyserSession, state: SessionState, inst: ModelInstance) {
        val boxes = inst.hitboxes
        // Nothing to spawn or despawn.
        if (boxes.isEmpty() && inst.subStands.isEmpty()) return
        for (box in boxes) {
            // A box that fails to spawn isn't stored, so it is retried next tick.
            val mirrored = inst.subStands[box.id]
                ?: spawnSubHitbox(session, state, box)?.also { inst.subStands[box.id] = it }
                ?: continue
            if (box.x != mirrored.lastX || box.y != mirrored.lastY || box.z != mirrored.lastZ) {
                mirrored.lastX = box.x; mirrored.lastY = box.y; mirrored.lastZ = box.z
                mirrored.entity.moveAbsolute(Vector3f.from(box.x, box.y, box.z), 0f, 0f, 0f, false, false)
            }
            applySubHitboxSize(mirrored, box)
        }
        // Stale mirrors are looked for only when the counts differ.
        if (inst.subStands.size != boxes.size) {
            val live = boxes.mapTo(HashSet(boxes.size)) { it.id }
            inst.subStands.entries.removeIf { (id, mirrored) ->
                if (id in live) return@removeIf false
                despawnSubHitbox(session, state, mirrored)
                true
            }
        }
    }

    /** Spawns a `minecraft:interaction` entity sized to the sub-hitbox and registers it as an interact target. */
    private fun spawnSubHitbox(session: GeyserSession, state: SessionState, box: ModelEngineMessages.SubHitbox): MirroredSubHitbox? {
        // Warned once across all sessions; every later call quietly returns null.
        val definition = Registries.JAVA_ENTITY_IDENTIFIERS.get()["minecraft:interaction"]
            ?: return null.also {
                if (subHitboxWarned.compareAndSet(false, true)) logger.warn(
                    "ModelEngine: no interaction type definition in the Java entity registry - sub-hitboxes stay unhittable")
            }
        val javaId = nextVirtualId.decrementAndGet()
        val context = EntitySpawnContext(session, definition, javaId, UUID.randomUUID())
            .position(Vector3f.from(box.x, box.y, box.z))
            .geyserId(session.entityCache.nextEntityId.incrementAndGet())
        // If the factory returns null, this throws, and the failure surfaces in the tick's
        // per-instance error log.
        val entity = definition.factory().create(context)!!
        val mirrored = MirroredSubHitbox(entity)
        applySubHitboxSize(mirrored, box)
        // Registered before spawning, so a hit on the new entity already resolves to the box id.
        state.interactTargets[javaId] = box.id
        session.entityCache.spawnEntity(entity)
        // spawned at the box position, so the first tick needn't move it
        mirrored.lastX = box.x; mirrored.lastY = box.y; mirrored.lastZ = box.z
        if (logMeg) logger.info("ModelEngine: spawned sub-hitbox ${box.id} (${box.width}x${box.height}) for ${session.bedrockUsername()}")
        return mirrored
    }

    private fun applySubHitboxSize(mirrored: MirroredSubHitbox, box: ModelEngineMessages.SubHitbox) {
        // height capped like an entity's own hitbox
        val height = box.height.coerceAtMost(MAX_HITBOX_HEIGHT)
        // Diffed on the capped height, so heights above 64 don't rewrite every tick.
        if (box.width == mirrored.appliedW && height == mirrored.appliedH) return
        mirrored.appliedW = box.width
        mirrored.appliedH = height
        mirrored.entity.override(GeyserEntityDataTypes.WIDTH, box.width)
        mirrored.entity.override(GeyserEntityDataTypes.HEIGHT, height)
    }

    private fun despawnSubHitbox(session: GeyserSession, state: SessionState, mirrored: MirroredSubHitbox) {
        state.interactTargets.remove(mirrored.entity.entityId)
        session.entityCache.removeEntity(mirrored.entity)
    }

    private fun spawn(session: GeyserSession, state: SessionState, baseId: Int, t: FloatArray, inst: ModelInstance) {
        val definition = inst.model.definition as? BedrockEntityDefinition
        if (definition == null) {
            // One flag covers both missing-definition warnings, so only the first to occur is
            // logged.
            if (!inst.spawnWarned) { inst.spawnWarned = true; logger.warn("ModelEngine: ${inst.model.identifier} has no Bedrock definition - was entity registration skipped?") }
            return
        }
        val stand = Registries.JAVA_ENTITY_IDENTIFIERS.get()["minecraft:armor_stand"]
        if (stand == null) {
            if (!inst.spawnWarned) { inst.spawnWarned = true; logger.warn("ModelEngine: no armor_stand type definition in the Java entity registry") }
            return
        }
        // The first model to claim a base keeps it. The same identifier reclaims it after a
        // respawn; any other model carries no hitbox.
        val owner = state.baseOwners.putIfAbsent(baseId, inst.model.identifier)
        inst.carriesHitbox = owner == null || owner == inst.model.identifier
        // Only the model carrying the base's hitbox uses the real base entity; null if it isn't cached yet.
        inst.base = session.entityCache.getEntityByJavaId(baseId)?.let { if (inst.carriesHitbox) it else null }

        // The virtual stand gets a fresh id from the negative counter.
        val standId = nextVirtualId.decrementAndGet()
        // Until the base entity is cached, hits on the stand resolve to the base id; tickInstance
        // removes this entry once the base is found.
        if (inst.carriesHitbox && inst.base == null) state.interactTargets[standId] = baseId
        val context = EntitySpawnContext(session, stand, standId, UUID.randomUUID())
            .bedrockEntityDefinition(definition)
            .position(Vector3f.from(t[0], t[1], t[2]))
            .yaw(t[3])
            .headYaw(t[4])
            .pitch(t[5])
            .geyserId(session.entityCache.nextEntityId.incrementAndGet())
        val entity = Entity(context)

        // Forced because the applied values are NaN or stale from a previous stand.
        applyHitbox(inst, entity, force = true)
        if (logMeg) runCatching {
            // Debug aid: show the model identifier as a name tag; failures are ignored.
            Entity::class.java.getDeclaredMethod("setNametag", String::class.java, java.lang.Boolean.TYPE)
                .apply { isAccessible = true }
                .invoke(entity, inst.model.identifier, true)
        }
        // Applied before spawnEntity, with flush off.
        applyState(inst, entity, force = true, flush = false)
        session.entityCache.spawnEntity(entity)
        if (logMeg) logger.info("ModelEngine: spawned virtual ${inst.model.identifier} at ${t[0]},${t[1]},${t[2]} for ${session.bedrockUsername()}")
        inst.stand = entity
        inst.lastX = t[0]; inst.lastY = t[1]; inst.lastZ = t[2]
        inst.lastYaw = t[3]; inst.lastHeadYaw = t[4]; inst.lastPitch = t[5]
        // recorded as current so the first tick doesn't repeat the spawn position
    }

    private fun despawn(session: GeyserSession, state: SessionState, baseId: Int, inst: ModelInstance) {
        // Sub-hitboxes go first, while their interact targets are still registered.
        for (mirrored in inst.subStands.values) despawnSubHitbox(session, state, mirrored)
        inst.subStands.clear()
        inst.stand?.let {
            state.interactTargets.remove(it.entityId)
            session.entityCache.removeEntity(it)
        }
        inst.stand = null
        // A later spawn invalidates the last move and every applied value that a stand carries.
        inst.lastX = Float.NaN
        inst.appliedScale = Float.NaN
        inst.appliedProps = emptyMap()
        // appliedTint is not reset; the forced apply at spawn rewrites it anyway.
        inst.appliedW = Float.NaN
        inst.appliedH = Float.NaN
        // release the base claim only if it is still ours
        if (inst.carriesHitbox) {
            // The two-argument remove clears the claim only while this identifier still holds it.
            state.baseOwners.remove(baseId, inst.model.identifier)
            inst.carriesHitbox = false
        }
        inst.base = null
    }

    private fun applyState(inst: ModelInstance, stand: Entity, force: Boolean = false, flush: Boolean = true) {
        // Only what changed since the last apply gets written, unless forced.
        if (force || inst.appliedScale != inst.scale) {
            inst.appliedScale = inst.scale
            stand.override(GeyserEntityDataTypes.SCALE, inst.scale)
        }
        if (force || inst.appliedTint != inst.tintArgb) {
            inst.appliedTint = inst.tintArgb
            // 0 means untinted; otherwise the nearest dye color to the ARGB tint.
            stand.override(GeyserEntityDataTypes.COLOR, if (inst.tintArgb != 0) dyeColor(inst.tintArgb) else WHITE_DYE)
        }
        applyHitbox(inst, stand, force)
        // Copied once, so the comparison and the batch use the same values while messages keep
        // merging into properties.
        val snapshot = HashMap(inst.properties)
        if (force || snapshot != inst.appliedProps) {
            inst.appliedProps = snapshot
            // Properties the model doesn't define are skipped.
            if (!snapshot.isEmpty()) {
                stand.updatePropertiesBatched({ updater ->
                    for (property in inst.model.properties) snapshot[property.identifier().path()]?.let { updater.update(property, it) }
                }, flush)
                if (logMeg) logger.info("ModelEngine: properties -> ${inst.model.identifier}: $snapshot")
            } else if (logMeg && force) logger.info("ModelEngine: no property values yet for ${inst.model.identifier} - bones stay hidden until they arrive")
        }
    }

    /**
     * Sizes the hitbox. When the instance carries the hitbox and the base entity is known, the
     * base gets the box and the stand shrinks to [NO_HITBOX]; otherwise the stand carries it.
     */
    private fun applyHitbox(inst: ModelInstance, stand: Entity, force: Boolean) {
        val baseEntity = inst.base
        // A model without the hitbox claim gets 0 × 0, which puts the stand at NO_HITBOX.
        val w = if (inst.carriesHitbox) inst.hitboxW else 0f
        val h = if (inst.carriesHitbox) inst.hitboxH else 0f
        if (!force && w == inst.appliedW && h == inst.appliedH) return
        inst.appliedW = w
        inst.appliedH = h
        val clampedH = h.coerceAtMost(MAX_HITBOX_HEIGHT)
        // The base takes the box only when it is cached and both sides are positive; otherwise the
        // stand keeps it.
        val onBase = baseEntity != null && w > 0f && h > 0f
        stand.override(GeyserEntityDataTypes.WIDTH, if (onBase || w <= 0f) NO_HITBOX else w)
        stand.override(GeyserEntityDataTypes.HEIGHT, if (onBase || h <= 0f) NO_HITBOX else clampedH)
        if (onBase) {
            baseEntity!!.override(GeyserEntityDataTypes.WIDTH, w)
            baseEntity.override(GeyserEntityDataTypes.HEIGHT, clampedH)
        }
    }

    private fun dyeColor(argb: Int): Byte =
        DeltaUtils.nearestDyeColor((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF).toByte()

    private companion object {
        const val NO_HITBOX = 0.02f
        const val MAX_HITBOX_HEIGHT = 64f
        // Dye index sent for an untinted model.
        const val WHITE_DYE: Byte = 0
    }
}
