// Stand-in for Geyser core (not served here): angle wrapping.
package org.geysermc.geyser.util;

public final class MathUtils {
    private MathUtils() {}

    /** Wraps an angle into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) wrapped -= 360f;
        if (wrapped < -180f) wrapped += 360f;
        return wrapped;
    }
}
