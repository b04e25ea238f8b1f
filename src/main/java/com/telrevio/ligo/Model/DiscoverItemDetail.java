/*
 * Holds one discover entry: English text, its Khmer form, a phonetic spelling, and a sound. The
 * sound is given either as an int in sound_path or as a String in sound, and each has its own
 * constructor. Plain getters and setters expose every field, and nothing checks their values.
 */
package com.telrevio.ligo.Model;

public class DiscoverItemDetail {
    private String english;
    private String khmer;
    private String phonetic;
    /**
     * Left at 0 when the String constructor is used.
     */
    private int sound_path;
    /**
     * Left null when the int constructor is used; toString then prints sound='null'.
     */
    private String sound;

    /**
     * Use when the sound is identified by an int; sound stays null.
     */
    public DiscoverItemDetail(String english, String khmer, String phonetic, int sound_path) {
        this.english = english;
        this.khmer = khmer;
        this.phonetic = phonetic;
        this.sound_path = sound_path;
    }

    /**
     * Use when the sound is a String; sound_path stays 0.
     */
    public DiscoverItemDetail(String english, String khmer, String phonetic, String sound) {
        this.english = english;
        this.khmer = khmer;
        this.phonetic = phonetic;
        this.sound = sound;
    }

    public String getEnglish() {
        return english;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public String getKhmer() {
        return khmer;
    }

    public void setKhmer(String khmer) {
        this.khmer = khmer;
    }

    public String getPhonetic() {
        return phonetic;
    }

    public void setPhonetic(String phonetic) {
        this.phonetic = phonetic;
    }

    public int getSound_path() {
        return sound_path;
    }

    public void setSound_path(int sound_path) {
        this.sound_path = sound_path;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    @Override
    public String toString() {
        return "DiscoverItemDetail{" +
                "english='" + english + '\'' +
                ", khmer='" + khmer + '\'' +
                ", phonetic='" + phonetic + '\'' +
                ", sound_path=" + sound_path +
                ", sound='" + sound + '\'' +
                '}';
    }
}
