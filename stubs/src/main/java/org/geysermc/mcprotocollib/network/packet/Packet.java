// Stand-in for MCProtocolLib (not served here): a Java Edition packet.
package org.geysermc.mcprotocollib.network.packet;

public interface Packet {
}
