/*
 * Holds one lesson phrase. The English, Khmer, pronunciation and sound file name are set once in
 * the constructor and only read afterwards, so the two flags are the only state that changes.
 */
package com.telrevio.ligo.Model;

/**
 * Holds one lesson phrase; mine chooses the right-hand row, and played marks a row whose recording
 * controls are shown.
 */
public class LearnItem {
    private String english;
    private String khmer;
    private String pronunciation;
    private String sound;
    private boolean mine;
    private boolean played;

    /**
     * mine and played are not assigned here, so a new item starts with both false: a left-hand row
     * with its recording controls hidden until a setter changes them.
     */
    public LearnItem(String english, String khmer, String pronunciation, String sound) {
        this.english = english;
        this.khmer = khmer;
        this.pronunciation = pronunciation;
        this.sound = sound;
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

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }
}
