package com.telrevio.ligo.Model;

/**
 * Holds one norm: type 1 is a do, any other type a don't, with the file name of its image.
 */
public class DoNDont {
    private int id;
    private String title;
    private int type;
    private String description;
    private String thumbnailUrl;

    public DoNDont(int id, String title, int type, String description, String thumbnailUrl) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.description = description;
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
