// Stand-in for the Tencent ad SDK's native ADSize: the width and height asked for an express ad
// (FULL_WIDTH / AUTO_HEIGHT match the layout params MATCH_PARENT / WRAP_CONTENT); not the real SDK.
package com.qq.e.ads.nativ;

public class ADSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    private final int width;
    private final int height;

    public ADSize(int width, int height) {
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
