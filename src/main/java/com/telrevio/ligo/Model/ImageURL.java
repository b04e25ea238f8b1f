package com.telrevio.ligo.Model;

/**
 * Names one image file and the address it is downloaded from; the file is saved under name.
 */
public class ImageURL {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
