// Stand-in for Geyser core (not served here): Java block states to Bedrock block runtime ids.
package org.geysermc.geyser.registry.type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockMappings {
    private final Map<Integer, Integer> bedrockBlocks = new ConcurrentHashMap<>();

    public void register(int javaState, int bedrockRuntimeId) { bedrockBlocks.put(javaState, bedrockRuntimeId); }

    /** The Bedrock block for a Java state; air (0) when unmapped. */
    public int getBedrockBlock(int javaState) { return bedrockBlocks.getOrDefault(javaState, 0); }
}
