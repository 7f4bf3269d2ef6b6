/*
 * Holds one queued folder as a plain record of its source, url and display name, with getters and
 * setters and no logic of its own.
 */
package com.pelvomex.officedisplay.models.downloads;

/**
 * A folder that was queued for display (Cupboard entity).
 */
public class DownloadManga {
    /**
     * Cupboard keeps the row id in this public Long _id field; it stays null for an object that
     * has not been stored yet.
     */
    public Long _id;

    private String source;
    private String url;
    private String name;

    public DownloadManga() {
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
