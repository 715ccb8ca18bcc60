/*
 * A mutable float point with a squared-distance helper.
 */
package com.torderen.tool;

public class Vector2 {
    public float x;
    public float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Skips the square root, so callers compare against a squared radius: (0, 0) to (3, 4) gives
     * 25.
     */
    public static float distanceSquared(float x1, float y1, float x2, float y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }
}
