// Stand-in for com.google.ar.sceneform.math.Vector3 of Google Sceneform (com.google.ar.sceneform,
// not served): a 3D vector.
package com.google.ar.sceneform.math;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3 add(Vector3 lhs, Vector3 rhs) {
        return new Vector3(lhs.x + rhs.x, lhs.y + rhs.y, lhs.z + rhs.z);
    }

    public static Vector3 subtract(Vector3 lhs, Vector3 rhs) {
        return new Vector3(lhs.x - rhs.x, lhs.y - rhs.y, lhs.z - rhs.z);
    }

    public static Vector3 cross(Vector3 lhs, Vector3 rhs) {
        return new Vector3(lhs.y * rhs.z - lhs.z * rhs.y,
                lhs.z * rhs.x - lhs.x * rhs.z,
                lhs.x * rhs.y - lhs.y * rhs.x);
    }

    public static Vector3 up() {
        return new Vector3(0f, 1f, 0f);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public Vector3 scaled(float a) {
        return new Vector3(x * a, y * a, z * a);
    }

    /** A zero vector stays zero. */
    public Vector3 normalized() {
        // Only an exact zero length gives a zero vector here, while Sceneform also zeroes vectors
        // whose length is nearly zero.
        float length = length();
        return length == 0f ? new Vector3() : scaled(1f / length);
    }
}
