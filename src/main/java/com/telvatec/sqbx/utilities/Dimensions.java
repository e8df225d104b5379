/*
 * Mutable holder for a float width and height. Both are 0 until set, and the setters store any
 * value, including negatives or NaN.
 */
package com.telvatec.sqbx.utilities;

public class Dimensions {

    private float width;
    private float height;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
