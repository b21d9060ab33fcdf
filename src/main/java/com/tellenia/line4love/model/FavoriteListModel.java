package com.tellenia.line4love.model;

/**
 * A favourite or search result: a verse with its book's title and volume and the favourite's seq.
 */
public class FavoriteListModel extends ChapterListModel {
    private String ztitle;
    private String zvolume;
    private String favorite_seq;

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
