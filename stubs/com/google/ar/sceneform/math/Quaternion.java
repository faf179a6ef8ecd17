// Stand-in for com.google.ar.sceneform.math.Quaternion of Google Sceneform
// (com.google.ar.sceneform, not served): a rotation.
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() {
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * The rotation that turns the local forward axis (-Z) to forwardInWorld, with the local up axis
     * (+Y) as close to desiredUpInWorld as possible.
     */
    public static Quaternion lookRotation(Vector3 forwardInWorld, Vector3 desiredUpInWorld) {
        Vector3 back = forwardInWorld.normalized().scaled(-1f);
        Vector3 right = Vector3.cross(desiredUpInWorld, back).normalized();
        Vector3 up = Vector3.cross(back, right);
        // Rotation matrix with the columns right, up, back.
        float m00 = right.x, m01 = up.x, m02 = back.x;
        float m10 = right.y, m11 = up.y, m12 = back.y;
        float m20 = right.z, m21 = up.z, m22 = back.z;
        float trace = m00 + m11 + m22;
        if (trace > 0f) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            return new Quaternion((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, 0.25f * s);
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            return new Quaternion(0.25f * s, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            return new Quaternion((m01 + m10) / s, 0.25f * s, (m12 + m21) / s, (m02 - m20) / s);
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            return new Quaternion((m02 + m20) / s, (m12 + m21) / s, 0.25f * s, (m10 - m01) / s);
        }
    }

    /** The shortest rotation that turns start's direction to end's. */
    public static Quaternion rotationBetweenVectors(Vector3 start, Vector3 end) {
        Vector3 from = start.normalized();
        Vector3 to = end.normalized();
        float dot = from.x * to.x + from.y * to.y + from.z * to.z;
        Vector3 axis = Vector3.cross(from, to);
        if (dot < -0.9999f) {
            // Opposite directions: half a turn about any axis square to start.
            axis = Vector3.cross(new Vector3(1f, 0f, 0f), from);
            if (axis.length() < 0.0001f) {
                axis = Vector3.cross(new Vector3(0f, 0f, 1f), from);
            }
            axis = axis.normalized();
            return new Quaternion(axis.x, axis.y, axis.z, 0f);
        }
        Quaternion q = new Quaternion(axis.x, axis.y, axis.z, 1f + dot);
        float length = (float) Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w);
        return new Quaternion(q.x / length, q.y / length, q.z / length, q.w / length);
    }
}
