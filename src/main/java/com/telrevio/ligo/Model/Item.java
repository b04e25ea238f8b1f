package com.telrevio.ligo.Model;

/**
 * Holds one phrase of a category as the server and the database give it, with the file name of its
 * sound.
 */
public class Item {
    private int id;
    private int category_id;
    private String english;
    private String khmer;
    private String pronunciation;
    private String sound;

    public Item(int id, int category_id, String english, String khmer, String pronunciation, String sound) {
        this.id = id;
        this.category_id = category_id;
        this.english = english;
        this.khmer = khmer;
        this.pronunciation = pronunciation;
        this.sound = sound;
    }

    public int getId() {
        return id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public String getEnglish() {
        return english;
    }

    public String getKhmer() {
        return khmer;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    public String getSound() {
        return sound;
    }
}
