/*
 * Carries one song's text fields, all strings that stay null until set. It is Serializable, so the
 * whole object can be put into an Intent or Bundle.
 */
package com.tellenia.line4love.model;

import java.io.Serializable;

public class SongListModel implements Serializable {
    /**
     * Fixed at 1, so a serialized copy still reads after a field is added, but changing a field's
     * type makes older serialized copies unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String seq;
    private String title;
    private String title_en;
    /**
     * MusicActivity reads extras with these two names: audio_file is joined under the download
     * folder on external storage, and audio_url is fetched into that spot when the file is not
     * there yet.
     */
    private String audio_file;
    private String audio_url;
    private String image_url;
    private String ranking;
    private String artist;

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle_en() {
        return title_en;
    }

    public void setTitle_en(String title_en) {
        this.title_en = title_en;
    }

    public String getAudio_file() {
        return audio_file;
    }

    public void setAudio_file(String audio_file) {
        this.audio_file = audio_file;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
}
