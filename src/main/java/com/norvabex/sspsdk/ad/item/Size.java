/*
 * Immutable pair of int width and height, set once in the constructor.
 */
package com.norvabex.sspsdk.ad.item;

public class Size {
    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
