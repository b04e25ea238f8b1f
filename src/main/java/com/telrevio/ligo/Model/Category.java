package com.telrevio.ligo.Model;

/**
 * Holds one discover (type_id 1) or learn (type_id 2) category with its title and the file name of
 * its thumbnail.
 */
public class Category {
    private int id;
    private int type_id;
    private String title;
    private String thumbnailUrl;

    public Category(int id, int type_id, String title, String thumbnailUrl) {
        this.id = id;
        this.type_id = type_id;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getId() {
        return id;
    }

    public int getType_id() {
        return type_id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
