package com.nexomc.scaffolding.extension.elytra

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.util.Logs
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent
import org.geysermc.geyser.api.util.Identifier
import org.geysermc.geyser.entity.type.player.PlayerEntity
import org.geysermc.geyser.inventory.GeyserItemStack
import org.geysermc.geyser.session.GeyserSession
import org.geysermc.mcprotocollib.network.Session
import org.geysermc.mcprotocollib.network.event.session.SessionAdapter
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.protocol.data.game.entity.EquipmentSlot
import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponentType
import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity.ClientboundSetEquipmentPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Tags every player entity a Bedrock session sees with the `scf:elytra` integer property, set to the
 * [ElytraVariants] id of the item model worn in that player's chest slot.
 */
public class ElytraWingService {
    /** Drive every live session's elytra wings off the worn chest item. */
    public fun start(variants: ElytraVariants) {
        this.variants = variants
        // A repeat call only swaps the variants; the single sweep task is kept.
        if (task != null) return
        // Periodic sweep; equipment packets trigger extra sweeps through nudge.
        task = scheduler.scheduleWithFixedDelay({
            // Without this catch, one thrown exception would cancel the fixed-delay schedule and
            // stop all later sweeps.
            runCatching { sweep() }.onFailure { Logs.warn("Custom elytra: sweep failed: $it") }
        }, SWEEP_MS, SWEEP_MS, TimeUnit.MILLISECONDS)
    }

    /** Swap in a fresh variant list and re-apply on the next sweep. */
    public fun reload(variants: ElytraVariants) {
        this.variants = variants
        // Forget what was sent so every player is tagged again.
        applied.values.forEach { it.clear() }
    }

    /** Stop the sweep, drop tracking and shut the scheduler down. */
    public fun stop() {
        task?.cancel(false)
        task = null
        applied.clear()
        // This also drops any queued attach retries and nudges.
        scheduler.shutdownNow()
    }

    /** Register the `scf:elytra` property on the `player` entity type. */
    public fun register(event: GeyserDefineEntityPropertiesEvent) {
        property = runCatching {
            event.registerIntegerProperty(Identifier.of("player"), Identifier.of(PROPERTY), 0, MAX_VARIANTS, 0)
        }.onFailure {
            Logs.warn("Custom elytra: could not register $PROPERTY on the player: $it")
        }.getOrNull()
    }

    /** Mark [session] so its players are swept on the next pass. */
    public fun addSession(session: GeyserSession) {
        // Re-adding a session replaces its map, so every player in it is tagged again.
        applied[session] = ConcurrentHashMap()
        attach(session, 0)
    }

    /** Forget [session]. */
    public fun removeSession(session: GeyserSession) {
        // A nudge still pending for this session will find no entry and return.
        applied.remove(session)
        pending.remove(session)
    }

    // The downstream session can come up a beat after login, so attach once it exists.
    private fun attach(session: GeyserSession, attempt: Int) {
        if (session.isClosed) {
            return
        }

        val downstream = session.downstream
        if (downstream == null) {
            if (attempt < ATTACH_TRIES) {
                // Retries every ATTACH_MS up to ATTACH_TRIES times (100 × 80 ms ≈ 8 s), then gives
                // up quietly. The periodic sweep still covers the session, but wings only change
                // on the next 500 ms pass.
                scheduler.schedule({ attach(session, attempt + 1) }, ATTACH_MS, TimeUnit.MILLISECONDS)
            }
            return
        }

        runCatching {
            downstream.session.addListener(object : SessionAdapter() {
                override fun packetReceived(tcpSession: Session, packet: Packet) {
                    if (packet is ClientboundSetEquipmentPacket ||
                        packet is ClientboundContainerSetSlotPacket ||
                        packet is ClientboundContainerSetContentPacket) {
                        nudge(session)
                    }
                }
            })
        }.onFailure {
            Logs.warn("Custom elytra: could not watch ${session.bedrockUsername()}'s equipment: $it")
        }
    }

    /** Run one out-of-cycle sweep of [session] shortly after its chest changes, so wings follow immediately. */
    private fun nudge(session: GeyserSession) {
        // Nudges are ignored until the property is registered and variants are loaded.
        if (property == null || variants.isEmpty()) return
        // A flurry of equipment packets within the delay still does one sweep.
        if (!pending.add(session)) return

        scheduler.schedule({
            // Cleared before the sweep, so a packet that arrives mid-sweep schedules one more
            // pass.
            pending.remove(session)
            runCatching { sweep(session) }.onFailure { Logs.warn("Custom elytra: sweep failed: $it") }
        }, NUDGE_MS, TimeUnit.MILLISECONDS)
    }

    private fun sweep() {
        if (variants.isEmpty() || applied.isEmpty()) return
        // All sweeps run on the one scheduler thread, so periodic and nudged sweeps never overlap
        // on a session's map.
        applied.keys.forEach { sweep(it) }
    }

    private fun sweep(session: GeyserSession) {
        val prop = property ?: return
        if (variants.isEmpty()) return
        // A nudge queued before removeSession lands here and does nothing.
        val sent = applied[session] ?: return
        if (session.isClosed) {
            // Closed sessions are dropped here even if removeSession is never called.
            applied.remove(session)
            return
        }

        val players = ArrayList<PlayerEntity>()
        session.playerEntity?.let { players.add(it) }
        // The local player plus every player entity in the session's entity cache.
        runCatching { session.entityCache?.forEachPlayerEntity { players.add(it) } }
            .onFailure { Logs.warn("Custom elytra: could not list ${session.bedrockUsername()}'s players: $it") }
        // The same player can be listed twice, so each UUID is handled once.
        val processed = HashSet<UUID>()
        for (entity in players) {
            val uuid = entity.uuid() ?: continue
            if (!processed.add(uuid)) continue

            val id = variants.forModel(wornElytraModel(session, entity))
            // Recorded before writing so a failed write can be undone. On first sight previous is
            // null, which never equals an Int, so the first id is always sent.
            val previous = sent.put(uuid, id)
            if (previous == id) continue
            // Only a variant id that differs from the last one sent is written.
            if (trace) Logs.info("Custom elytra: ${entity.username} -> variant $id for ${session.bedrockUsername()}")
            runCatching { entity.updateProperty(prop, id) }.onFailure {
                // Leave the entry empty so the next sweep retries.
                sent.remove(uuid)
                Logs.warn("Custom elytra: could not tag ${entity.username}: $it")
            }
        }

        // Forget players no longer listed, so they re-apply if they return.
        sent.keys.retainAll(processed)
    }

    /** The worn chest item's model: from the entity's equipment for others, from the player inventory for ourselves. */
    private fun wornElytraModel(session: GeyserSession, entity: PlayerEntity): String? {
        // The local player is matched by UUID, because its chest slot is read from the inventory,
        // not the entity.
        val chest = if (session.playerEntity?.uuid() == entity.uuid()) {
            session.playerInventory?.equipment?.get(EquipmentSlot.CHESTPLATE)
        } else {
            entity.getItemInSlot(EquipmentSlot.CHESTPLATE)
        }
        return itemModelOf(chest)
    }

    private val applied: ConcurrentHashMap<GeyserSession, ConcurrentHashMap<UUID, Int>> = ConcurrentHashMap()

    private val pending: MutableSet<GeyserSession> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var variants: ElytraVariants = ElytraVariants.EMPTY

    @Volatile
    private var property: GeyserEntityProperty<Int>? = null

    private var task: ScheduledFuture<*>? = null

    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "scaffolding-elytra").apply { isDaemon = true }
    }

    /**
     * Read on every use, so a config change takes effect without a restart. It is false whenever
     * the config cannot be reached.
     */
    private val trace: Boolean
        get() = runCatching { ScaffoldingExtension.instance.configManager.logElytra }.getOrDefault(false)

    public companion object {
        /** The player entity property holding the worn elytra's variant id. */
        public const val PROPERTY: String = "scf:elytra"

        /** Upper bound of the property's integer range. */
        private const val MAX_VARIANTS = 255
        private const val SWEEP_MS = 500L
        // Coalescing window: equipment packets within 5 ms share one sweep.
        private const val NUDGE_MS = 5L
        private const val ATTACH_MS = 80L

        /** Session attach retries after login (~8s at [ATTACH_MS]). */
        private const val ATTACH_TRIES = 100

        // `getComponent` and the item_model component are looked up reflectively once;
        // on Geyser builds that hide them this stays null and custom wings stay off.
        private val itemModel: ((GeyserItemStack) -> Any?)? by lazy {
            runCatching {
                val type = DataComponentTypes::class.java.getField("ITEM_MODEL").get(null)
                val method = GeyserItemStack::class.java.getMethod("getComponent", DataComponentType::class.java)
                // A failure inside getComponent surfaces from invoke and is swallowed by
                // itemModelOf, giving a null model.
                val accessor: (GeyserItemStack) -> Any? = { stack -> method.invoke(stack, type) }
                accessor
            }.onFailure {
                Logs.warn("Custom elytra: this Geyser build hides the item_model component, so custom wings stay off")
            }.getOrNull()
        }

        /** The item-model identifier of [stack], or null when there is none or it cannot be read. */
        private fun itemModelOf(stack: GeyserItemStack?): String? =
            if (stack == null || stack.isEmpty) null
            else itemModel?.let { accessor -> runCatching { accessor(stack)?.toString() }.getOrNull() }
    }
}
