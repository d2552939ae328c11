// Stand-in for Geyser core (not served here): one Bedrock player's session. It keeps what was sent to the
// Bedrock client (packets, forms, messages) and translates the Java packets that change what players wear.
package org.geysermc.geyser.session;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.geysermc.cumulus.form.Form;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.entity.type.player.PlayerEntity;
import org.geysermc.geyser.inventory.GeyserItemStack;
import org.geysermc.geyser.inventory.PlayerInventory;
import org.geysermc.geyser.registry.type.BlockMappings;
import org.geysermc.geyser.session.cache.EntityCache;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.protocol.data.game.entity.EquipmentSlot;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.Equipment;
import org.geysermc.mcprotocollib.protocol.data.game.item.ItemStack;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity.ClientboundSetEquipmentPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket;
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket;

/**
 * Records sent packets, forms and messages in lists, while the downstream session hands incoming
 * Java packets to translate, which updates player equipment from equipment packets and armor slots
 * 5 to 8 from container-0 slot and content packets.
 */
public class GeyserSession implements GeyserConnection {
    /** Armor slots 5 to 8 of the player's inventory (container 0). */
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HELMET, EquipmentSlot.CHESTPLATE, EquipmentSlot.LEGGINGS, EquipmentSlot.BOOTS};

    private final String username;
    private final String xuid;
    private final EntityCache entityCache = new EntityCache();
    private final PlayerInventory playerInventory = new PlayerInventory();
    private final BlockMappings blockMappings = new BlockMappings();
    private final PlayerEntity playerEntity;
    private final DownstreamSession downstream = new DownstreamSession(this::translate);
    private final List<BedrockPacket> upstreamPackets = new CopyOnWriteArrayList<>();
    private final List<Form> forms = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public GeyserSession(String username, String xuid) {
        this.username = username;
        this.xuid = xuid;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        this.playerEntity = new PlayerEntity(this, 0, entityCache.getNextEntityId().incrementAndGet(), uuid, username);
        // As Geyser's SessionPlayerEntity: the own player is valid from the start, so its property updates reach the client.
        this.playerEntity.spawnEntity();
    }

    public String bedrockUsername() { return username; }

    @Override
    public String xuid() { return xuid; }

    /** Sessions here stay open until Geyser stops. */
    public boolean isClosed() { return false; }

    public DownstreamSession getDownstream() { return downstream; }

    public EntityCache getEntityCache() { return entityCache; }

    public PlayerEntity getPlayerEntity() { return playerEntity; }

    public PlayerInventory getPlayerInventory() { return playerInventory; }

    public BlockMappings getBlockMappings() { return blockMappings; }

    /**
     * Packets are stored, not sent to a client.
     */
    public void sendUpstreamPacket(BedrockPacket packet) { upstreamPackets.add(packet); }

    @Override
    public boolean sendForm(Form form) { return forms.add(form); }

    @Override
    public void sendMessage(String message) { messages.add(message); }

    public List<BedrockPacket> upstreamPackets() { return upstreamPackets; }

    public List<Form> forms() { return forms; }

    public List<String> messages() { return messages; }

    private void translate(Packet packet) {
        if (packet instanceof ClientboundSetEquipmentPacket equipment
            && entityCache.getEntityByJavaId(equipment.getEntityId()) instanceof PlayerEntity player) {
            for (Equipment item : equipment.getEquipment()) player.setItemInSlot(item.slot(), GeyserItemStack.from(item.item()));
        } else if (packet instanceof ClientboundContainerSetSlotPacket slot && slot.getContainerId() == 0) {
            wear(slot.getSlot(), slot.getItem());
        } else if (packet instanceof ClientboundContainerSetContentPacket content && content.getContainerId() == 0) {
            for (int i = 0; i < content.getItems().length; i++) wear(i, content.getItems()[i]);
        }
    }

    /**
     * Only armor slots change; other inventory slots are dropped here, unlike Geyser, which keeps
     * the whole inventory.
     */
    private void wear(int slot, ItemStack item) {
        if (slot >= 5 && slot <= 8) playerInventory.getEquipment().put(ARMOR_SLOTS[slot - 5], GeyserItemStack.from(item));
    }
}
