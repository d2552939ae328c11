// Stand-in for Geyser's TriState (not served here).
package org.geysermc.geyser.api.util;

public enum TriState { TRUE, FALSE, NOT_SET }
