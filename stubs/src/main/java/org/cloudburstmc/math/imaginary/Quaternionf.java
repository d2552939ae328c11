// Stand-in for Cloudburst math (not served here): an immutable float quaternion (x, y, z, w).
package org.cloudburstmc.math.imaginary;

import org.cloudburstmc.math.vector.Vector3f;

public final class Quaternionf {
    public static final Quaternionf IDENTITY = new Quaternionf(0f, 0f, 0f, 1f);

    private final float x, y, z, w;

    private Quaternionf(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public static Quaternionf from(float x, float y, float z, float w) { return new Quaternionf(x, y, z, w); }

    /** The rotation of [angle] degrees about the axis (x, y, z). */
    public static Quaternionf fromAngleDegAxis(float angle, float x, float y, float z) {
        double half = Math.toRadians(angle) / 2;
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        float s = (float) Math.sin(half) / length;
        return new Quaternionf(x * s, y * s, z * s, (float) Math.cos(half));
    }

    public float getX() { return x; }

    public float getY() { return y; }

    public float getZ() { return z; }

    public float getW() { return w; }

    /** The Hamilton product this * q: q's rotation first, then this one. */
    public Quaternionf mul(Quaternionf q) {
        return new Quaternionf(
            w * q.x + x * q.w + y * q.z - z * q.y,
            w * q.y - x * q.z + y * q.w + z * q.x,
            w * q.z + x * q.y - y * q.x + z * q.w,
            w * q.w - x * q.x - y * q.y - z * q.z);
    }

    public Quaternionf normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        return new Quaternionf(x / length, y / length, z / length, w / length);
    }

    /** Rotates (vx, vy, vz) by this quaternion: q v q*. */
    public Vector3f rotate(float vx, float vy, float vz) {
        Quaternionf r = mul(new Quaternionf(vx, vy, vz, 0f)).mul(new Quaternionf(-x, -y, -z, w));
        return Vector3f.from(r.x, r.y, r.z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Quaternionf q && Float.compare(q.x, x) == 0 && Float.compare(q.y, y) == 0
            && Float.compare(q.z, z) == 0 && Float.compare(q.w, w) == 0;
    }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(new float[] {x, y, z, w}); }
}
