// Stand-in for Cloudburst protocol (not served here): a Bedrock item type.
package org.cloudburstmc.protocol.bedrock.data.inventory;

public final class ItemDefinition {
    private final String identifier;

    public ItemDefinition(String identifier) { this.identifier = identifier; }

    public String getIdentifier() { return identifier; }
}
