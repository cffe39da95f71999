package com.telvator.bfglib.bfgutils.bfgGraphics;

/**
 * A rectangle in pixels: the top-left corner, then the size.
 */
public class bfgRect {
    public float x;
    public float y;
    public float width;
    public float height;

    public bfgRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
