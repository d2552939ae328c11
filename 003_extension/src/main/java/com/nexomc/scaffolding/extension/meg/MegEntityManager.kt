/*
 * Turns model messages from a per-session payload tap into client-side Bedrock entities.
 * addSession registers empty state and forwards each decoded message to the shared scheduler,
 * where handle records the desired state in a ModelInstance keyed by base entity id, then by
 * identifier. Once start has scheduled it, tick runs every 50 ms: it spawns an entity after the
 * first position arrives, then sends movement, scale, tint and property changes only when they
 * differ from the last applied values. despawn clears the entity and applied fields so that a
 * later spawn starts from scratch. Nothing reaches the client until start has been called.
 */
package com.nexomc.scaffolding.extension.meg

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.util.DeltaUtils
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.cloudburstmc.math.vector.Vector3f
import org.geysermc.geyser.api.entity.data.GeyserEntityDataTypes
import org.geysermc.geyser.api.extension.ExtensionLogger
import org.geysermc.geyser.entity.BedrockEntityDefinition
import org.geysermc.geyser.entity.spawn.EntitySpawnContext
import org.geysermc.geyser.entity.type.Entity
import org.geysermc.geyser.registry.Registries
import org.geysermc.geyser.session.GeyserSession

/**
 * Runs the MEG model entities for every session. Models are spawned, updated and despawned by
 * string identifier from [MegMessages.Message]s.
 *
 * Position, scale, tint and property updates are only recorded when a message arrives; they are
 * applied to the Bedrock entities in [tick]. Messages are handled on the ticker's thread, so a
 * despawn never races a spawn.
 */
class MegEntityManager(private val models: MegModels) {

    /**
     * Holds two copies of state: the desired fields written by handle, and the applied fields that
     * applyState compares against so it only sends differences.
     */
    private class ModelInstance(val model: MegModels.Model) {
        var entity: Entity? = null
        /**
         * Set once so that a missing definition is logged once per instance rather than on every
         * tick.
         */
        var spawnWarned = false
        var errorLogged = false

        /** Last desired state, written as messages arrive, applied in [tick]. */
        val properties = ConcurrentHashMap<String, Int>()

        @Volatile var scale = 1.0f
        @Volatile var tintArgb = 0  // 0 = default (no color override)
        @Volatile var target: FloatArray? = null // x, y, z, yaw - null until the first position fix

        /** Last applied state, so only changes hit the wire. */
        var lastX = Float.NaN
        var lastY = 0f
        var lastZ = 0f
        var lastYaw = 0f
        /**
         * NaN never equals any float, so the first comparison against a real scale always counts
         * as a change.
         */
        var appliedScale = Float.NaN
        var appliedTint = 0
        var appliedProperties: Map<String, Int> = emptyMap()
    }

    private class SessionState {
        /** base entity id -> identifier -> instance. */
        val instances = ConcurrentHashMap<Int, ConcurrentHashMap<String, ModelInstance>>()
    }

    /**
     * Entries leave this map through removeSession, or lazily when tick finds the session closed.
     */
    private val sessions = ConcurrentHashMap<GeyserSession, SessionState>()
    private var ticker: ScheduledFuture<*>? = null

    // Java-side ids for the virtual entities, counting down from far below the real id range.
    private val nextVirtualId = AtomicInteger(-1_800_000_000)

    /**
     * Resolved through the extension singleton on each access instead of being cached.
     */
    private val logger: ExtensionLogger get() = ScaffoldingExtension.instance.logger()

    fun start() {
        // An exception escaping a scheduleAtFixedRate task cancels all later runs, which is why
        // every Throwable is caught here.
        ticker = MegPayloadTap.scheduler.scheduleAtFixedRate({
            try {
                tick()
            } catch (_: Throwable) {
                // A bad frame must never kill the ticker
            }
        }, 50, 50, TimeUnit.MILLISECONDS)
    }

    fun stop() {
        // cancel(false) lets an in-progress tick finish. Entities already spawned are left in the
        // session's entity cache.
        ticker?.cancel(false)
    }

    fun addSession(session: GeyserSession) {
        sessions[session] = SessionState()
        // The tap callback only queues work. The message is handled later on the scheduler, not on
        // the thread that delivered it.
        MegPayloadTap.attach(session) { message -> MegPayloadTap.scheduler.execute { handle(session, message) } }
    }

    fun removeSession(session: GeyserSession) {
        // Drops tracking only. The entities this manager spawned are not removed from the
        // session's entity cache here.
        sessions.remove(session)
    }

    private fun handle(session: GeyserSession, message: MegMessages.Message) {
        // Messages for sessions that were never added, or were already removed, are dropped.
        val state = sessions[session] ?: return
        when (message) {
            is MegMessages.Message.Spawn -> {
                val model = models.byIdentifier[message.identifier]
                if (model == null) {
                    logger.warning("MEG: spawn message for unknown model '${message.identifier}' - manifest/pack out of sync?")
                    return
                }
                // Nested computeIfAbsent turns a duplicate spawn into a no-op that keeps the
                // existing entity and state. No entity exists yet; tick creates it once a Position
                // message has arrived.
                state.instances.computeIfAbsent(message.baseId) { ConcurrentHashMap() }
                    .computeIfAbsent(message.identifier) { ModelInstance(model) }
            }
            is MegMessages.Message.Despawn -> {
                // The instance is taken out of the map first, then its client entity is removed.
                state.instances[message.baseId]?.remove(message.identifier)?.let {
                    despawn(session, it)
                }
                // Removes the inner map once it is empty, so base ids do not pile up after all
                // their models are gone.
                state.instances[message.baseId]?.takeIf { it.isEmpty() }?.let {
                    state.instances.remove(message.baseId)
                }
            }
            is MegMessages.Message.Properties -> {
                // putAll merges, so keys missing from the message keep their old values. Property
                // messages for an instance that has not spawned yet are discarded.
                state.instances[message.baseId]?.get(message.identifier)?.properties?.putAll(message.values)
            }
            is MegMessages.Message.Data -> {
                state.instances[message.baseId]?.get(message.identifier)?.let {
                    it.scale = message.scale
                    it.tintArgb = message.tintArgb
                }
            }
            is MegMessages.Message.Position -> {
                // A fresh array per message lets tick read all four values together through the
                // volatile reference.
                state.instances[message.baseId]?.get(message.identifier)?.target =
                    floatArrayOf(message.x, message.y, message.z, message.yaw)
            }
        }
    }

    private fun tick() {
        for ((session, state) in sessions) {
            // Removing from a ConcurrentHashMap while iterating it is allowed and does not throw.
            if (session.isClosed) {
                sessions.remove(session)
                continue
            }
            for ((baseId, instances) in state.instances) {
                for (instance in instances.values) {
                    try {
                        tickInstance(session, baseId, instance)
                    } catch (t: Throwable) {
                        // Logged once per instance. The failing instance stays in place and is
                        // retried on every tick.
                        if (!instance.errorLogged) {
                            instance.errorLogged = true
                            logger.error("MEG: tick failed for ${instance.model.identifier}", t)
                        }
                    }
                }
            }
        }
    }

    private fun tickInstance(session: GeyserSession, baseId: Int, instance: ModelInstance) {
        // An instance that never receives a position is never spawned.
        val target = instance.target ?: return // no position fix yet
        val e = instance.entity
        if (e == null) {
            // spawn records the target as the last applied position, so the next tick moves the
            // entity only if a newer fix arrives.
            spawn(session, target, instance)
            return
        }

        // Exact float comparison, so any change in x, y, z or yaw triggers a move. Yaw is passed
        // for both body and head yaw, with pitch 0.
        if (target[0] != instance.lastX || target[1] != instance.lastY ||
            target[2] != instance.lastZ || target[3] != instance.lastYaw
        ) {
            instance.lastX = target[0]
            instance.lastY = target[1]
            instance.lastZ = target[2]
            instance.lastYaw = target[3]
            e.moveAbsolute(Vector3f.from(target[0], target[1], target[2]), target[3], 0f, target[3], false, false)
        }

        // Runs on every tick, even when the entity did not move, so scale, tint and property
        // changes are still picked up.
        applyState(instance, e)
    }

    private fun spawn(session: GeyserSession, target: FloatArray, instance: ModelInstance) {
        // While either definition is missing, spawning is retried on every tick with only one
        // warning.
        val bedrockDef = instance.model.definition as? BedrockEntityDefinition
        if (bedrockDef == null) {
            if (!instance.spawnWarned) {
                instance.spawnWarned = true
                logger.warning("MEG: ${instance.model.identifier} has no Bedrock definition - was entity registration skipped?")
            }
            return
        }
        // The Java-side type for every virtual entity is the armor stand definition.
        val javaDef = Registries.JAVA_ENTITY_IDENTIFIERS.get()["minecraft:armor_stand"]
        if (javaDef == null) {
            if (!instance.spawnWarned) {
                instance.spawnWarned = true
                logger.warning("MEG: no armor_stand type definition in the Java entity registry.")
            }
            return
        }

        // The first Java id handed out is -1_800_000_001 and later ids count down from there. The
        // Bedrock id comes from the session's own entity counter.
        val context = EntitySpawnContext(
            session, javaDef, nextVirtualId.decrementAndGet(), UUID.randomUUID(),
        )
            .bedrockEntityDefinition(bedrockDef)
            .position(Vector3f.from(target[0], target[1], target[2]))
            .yaw(target[3])
            .headYaw(target[3])
            .geyserId(session.entityCache.nextEntityId.incrementAndGet())

        val e = Entity(context)
        session.entityCache.spawnEntity(e)
        instance.entity = e
        instance.lastX = target[0]
        instance.lastY = target[1]
        instance.lastZ = target[2]
        instance.lastYaw = target[3]

        // Shrink the hitbox to almost nothing.
        e.override(GeyserEntityDataTypes.WIDTH, 0.02f)
        e.override(GeyserEntityDataTypes.HEIGHT, 0.02f)

        // force sends scale, tint and properties even when they match the applied values, so the
        // new entity starts fully set up.
        applyState(instance, e, force = true)
    }

    private fun despawn(session: GeyserSession, instance: ModelInstance) {
        instance.entity?.let { session.entityCache.removeEntity(it) }
        instance.entity = null
        // Only some applied fields are reset; the forced applyState after the next spawn resends
        // everything anyway.
        instance.lastX = Float.NaN
        instance.appliedScale = Float.NaN
        instance.appliedProperties = emptyMap()
    }

    private fun applyState(instance: ModelInstance, e: Entity, force: Boolean = false) {
        // With the default scale of 1.0 and appliedScale at NaN, the comparison is true and the
        // scale is sent.
        if (force || instance.appliedScale != instance.scale) {
            instance.appliedScale = instance.scale
            e.override(GeyserEntityDataTypes.SCALE, instance.scale)
        }
        if (force || instance.appliedTint != instance.tintArgb) {
            instance.appliedTint = instance.tintArgb
            // Tints map to the nearest of the sixteen dye colors, compared in CIELAB.
            if (instance.tintArgb != 0) {
                e.override(GeyserEntityDataTypes.COLOR, dyeColor(instance.tintArgb))
            } else {
                e.override(GeyserEntityDataTypes.COLOR, 0.toByte()) // back to the default color (white)
            }
        }
        // Copied so that the comparison and the update see the same values even while handle keeps
        // writing properties.
        val props = HashMap(instance.properties) // snapshot of the desired state
        if (force || props != instance.appliedProperties) {
            instance.appliedProperties = props
            // Once the desired map becomes empty, nothing is sent, so the entity keeps its
            // previously sent values.
            if (props.isNotEmpty()) {
                // All known properties in one batched update.
                e.updatePropertiesBatched({ updater ->
                    for (property in instance.model.properties) {
                        // Values are matched by the path of each property's identifier. Model
                        // properties with no recorded value are skipped.
                        val value = props[property.identifier().path()] ?: continue
                        updater.update(property, value)
                    }
                }, true)
            }
        }
    }

    private fun dyeColor(argb: Int): Byte {
        // The alpha byte is ignored. For 0xFFB02E26 the channels are 0xB0, 0x2E and 0x26, which is
        // exactly the red entry, so the delta is 0 and the result is 14.
        val lab = DeltaUtils.rgbToLab((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF)
        var best = 0
        var bestDelta = Double.MAX_VALUE
        for ((index, rgb) in DYE_COLORS.withIndex()) {
            val delta = DeltaUtils.calculateDeltaE(lab, DeltaUtils.rgbToLab(rgb[0], rgb[1], rgb[2]))
            // The comparison is strict, so on a tie the lower index is kept.
            if (delta < bestDelta) {
                bestDelta = delta
                best = index
            }
        }
        // The list has sixteen entries, so the index always fits in a byte.
        return best.toByte()
    }

    /**
     * Each entry's position in this list is the color byte sent by dyeColor.
     */
    private companion object {
        // Minecraft dye colors by ordinal.
        val DYE_COLORS = arrayOf(
            intArrayOf(0xF9, 0xFF, 0xFE), // white
            intArrayOf(0xF9, 0x80, 0x1D), // orange
            intArrayOf(0xC7, 0x4E, 0xBD), // magenta
            intArrayOf(0x3A, 0xB3, 0xDA), // light blue
            intArrayOf(0xFE, 0xD8, 0x3D), // yellow
            intArrayOf(0x80, 0xC7, 0x1F), // lime
            intArrayOf(0xF3, 0x8B, 0xAA), // pink
            intArrayOf(0x47, 0x4F, 0x52), // gray
            intArrayOf(0x9F, 0x9D, 0x97), // light gray
            intArrayOf(0x16, 0x9C, 0x9C), // cyan
            intArrayOf(0x89, 0x32, 0xB8), // purple
            intArrayOf(0x3C, 0x44, 0xAA), // blue
            intArrayOf(0x83, 0x54, 0x32), // brown
            intArrayOf(0x5E, 0x7C, 0x16), // green
            intArrayOf(0xB0, 0x2E, 0x26), // red
            intArrayOf(0x1D, 0x1D, 0x21), // black
        )
    }
}
