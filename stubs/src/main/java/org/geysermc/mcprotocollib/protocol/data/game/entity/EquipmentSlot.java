// Stand-in for MCProtocolLib (not served here): equipment slots.
package org.geysermc.mcprotocollib.protocol.data.game.entity;

public enum EquipmentSlot { MAIN_HAND, OFF_HAND, BOOTS, LEGGINGS, CHESTPLATE, HELMET, BODY }
