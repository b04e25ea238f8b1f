package com.telrevio.ligo.Model;

/**
 * Names one sound file and the address it is downloaded from; the file is saved under name.
 */
public class SoundURL {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
