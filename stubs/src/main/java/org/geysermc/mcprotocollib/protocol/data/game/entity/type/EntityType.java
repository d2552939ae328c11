// Stand-in for MCProtocolLib (not served here): Java entity types.
package org.geysermc.mcprotocollib.protocol.data.game.entity.type;

/**
 * Four types only; MCProtocolLib lists every entity.
 */
public enum EntityType { ARMOR_STAND, BLOCK_DISPLAY, INTERACTION, ITEM_DISPLAY }
