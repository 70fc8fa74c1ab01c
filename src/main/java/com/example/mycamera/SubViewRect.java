package com.example.mycamera;

/**
 * Position and size, in pixels, of one participant tile inside the meeting screen.
 */
public class SubViewRect {
    private int x;
    private int y;
    private int width;
    private int height;

    public SubViewRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
