package com.norvibex.lanvodex.Giphy;

/**
 * One GIF of a Giphy result: the address of its fixed-width rendition and that rendition's size
 * in pixels.
 */
public final class GiphyData {
    private final String url;
    private final int width;
    private final int height;

    GiphyData(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
