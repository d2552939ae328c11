// Stand-in for MCProtocolLib (not served here): an entity pose.
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

/**
 * A subset; MCProtocolLib's Pose lists more, such as SITTING.
 */
public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, SNEAKING, LONG_JUMPING, DYING }
