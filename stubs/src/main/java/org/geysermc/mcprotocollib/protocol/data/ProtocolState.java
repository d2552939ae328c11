// Stand-in for MCProtocolLib (not served here): the phases of a Java connection.
package org.geysermc.mcprotocollib.protocol.data;

public enum ProtocolState { HANDSHAKE, STATUS, LOGIN, CONFIGURATION, GAME }
