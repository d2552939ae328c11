// Stand-in for Cloudburst math (not served here): a 3x3 float matrix.
package org.cloudburstmc.math.matrix;

import org.cloudburstmc.math.imaginary.Quaternionf;

public final class Matrix3f {
    private final float[][] m;

    private Matrix3f(float[][] m) { this.m = m; }

    /** The rotation matrix of a unit quaternion. */
    public static Matrix3f createRotation(Quaternionf q) {
        float x = q.getX(), y = q.getY(), z = q.getZ(), w = q.getW();
        return new Matrix3f(new float[][] {
            {1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w)},
            {2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w)},
            {2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)},
        });
    }

    public float get(int row, int col) { return m[row][col]; }
}
