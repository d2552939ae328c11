// Stand-in for Cloudburst protocol (not served here): a Bedrock entity data key.
package org.cloudburstmc.protocol.bedrock.data.entity;

public record EntityDataType<T>(String name) {
}
