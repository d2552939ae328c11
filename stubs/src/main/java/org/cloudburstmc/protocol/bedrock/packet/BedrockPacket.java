// Stand-in for Cloudburst protocol (not served here): a packet to the Bedrock client.
package org.cloudburstmc.protocol.bedrock.packet;

public interface BedrockPacket {
}
