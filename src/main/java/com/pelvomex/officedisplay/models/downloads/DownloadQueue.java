package com.pelvomex.officedisplay.models.downloads;

/**
 * A folder waiting for its pages to be downloaded (Cupboard entity). The download service works
 * through the rows oldest first and removes each once its folder is complete.
 */
public class DownloadQueue {
    public Long _id;

    private String source;
    private String url;
    private String name;

    public DownloadQueue() {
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
