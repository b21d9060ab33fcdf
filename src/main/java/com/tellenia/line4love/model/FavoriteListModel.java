package com.tellenia.line4love.model;

public class FavoriteListModel {
    private String z_pk;
    private String zversedetail;
    private String verse;
    private String booknum;
    private String chapter;
    private String zchapter;
    private String zversedetail_en;
    private String audio_file;
    private String sttm;
    private String audio_url;
    private String ztitle;
    private String zvolume;
    private String favorite_seq;

    public String getZ_pk() {
        return z_pk;
    }

    public void setZ_pk(String z_pk) {
        this.z_pk = z_pk;
    }

    public String getZversedetail() {
        return zversedetail;
    }

    public void setZversedetail(String zversedetail) {
        this.zversedetail = zversedetail;
    }

    public String getVerse() {
        return verse;
    }

    public void setVerse(String verse) {
        this.verse = verse;
    }

    public String getBooknum() {
        return booknum;
    }

    public void setBooknum(String booknum) {
        this.booknum = booknum;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getZchapter() {
        return zchapter;
    }

    public void setZchapter(String zchapter) {
        this.zchapter = zchapter;
    }

    public String getZversedetail_en() {
        return zversedetail_en;
    }

    public void setZversedetail_en(String zversedetail_en) {
        this.zversedetail_en = zversedetail_en;
    }

    public String getAudio_file() {
        return audio_file;
    }

    public void setAudio_file(String audio_file) {
        this.audio_file = audio_file;
    }

    public String getSttm() {
        return sttm;
    }

    public void setSttm(String sttm) {
        this.sttm = sttm;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }

    public String getZtitle() {
        return ztitle;
    }

    public void setZtitle(String ztitle) {
        this.ztitle = ztitle;
    }

    public String getZvolume() {
        return zvolume;
    }

    public void setZvolume(String zvolume) {
        this.zvolume = zvolume;
    }

    public String getFavorite_seq() {
        return favorite_seq;
    }

    public void setFavorite_seq(String favorite_seq) {
        this.favorite_seq = favorite_seq;
    }
}
