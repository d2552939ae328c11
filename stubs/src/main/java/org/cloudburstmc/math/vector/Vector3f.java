// Stand-in for Cloudburst math (not served here): an immutable 3D float vector.
package org.cloudburstmc.math.vector;

public final class Vector3f {
    public static final Vector3f ZERO = new Vector3f(0f, 0f, 0f);

    private final float x, y, z;

    private Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3f from(float x, float y, float z) { return new Vector3f(x, y, z); }

    public float getX() { return x; }

    public float getY() { return y; }

    public float getZ() { return z; }

    public Vector3f add(Vector3f v) { return new Vector3f(x + v.x, y + v.y, z + v.z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3f v && Float.compare(v.x, x) == 0 && Float.compare(v.y, y) == 0 && Float.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(new float[] {x, y, z}); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
