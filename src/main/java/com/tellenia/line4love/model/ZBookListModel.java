/*
 * Holds one book's id, title, short name and volume as strings, plus its chapter count as an int.
 */
package com.tellenia.line4love.model;

public class ZBookListModel {
    private String zbookid;
    private String ztitle;
    private String zshortname;
    private String zvolume;
    /**
     * An int, so it reads 0 rather than null until setChapter_number runs, and an unset count
     * looks the same as a book with no chapters.
     */
    private int chapter_number;

    public String getZbookid() {
        return zbookid;
    }

    public void setZbookid(String zbookid) {
        this.zbookid = zbookid;
    }

    public String getZtitle() {
        return ztitle;
    }

    public void setZtitle(String ztitle) {
        this.ztitle = ztitle;
    }

    public String getZshortname() {
        return zshortname;
    }

    public void setZshortname(String zshortname) {
        this.zshortname = zshortname;
    }

    public String getZvolume() {
        return zvolume;
    }

    public void setZvolume(String zvolume) {
        this.zvolume = zvolume;
    }

    public int getChapter_number() {
        return chapter_number;
    }

    public void setChapter_number(int chapter_number) {
        this.chapter_number = chapter_number;
    }
}
