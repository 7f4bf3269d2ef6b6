package com.pelvomex.officedisplay.models.downloads;

/**
 * The download state of one displayed folder (Cupboard entity): one row per source and url, whose
 * flag is DownloadUtils.FLAG_RUNNING while pages are still to be downloaded and
 * DownloadUtils.FLAG_COMPLETED once all are on disk.
 */
public class DownloadChapter {
    public Long _id;

    private String source;
    private String url;
    private String parentUrl;
    private String name;
    private String directory;
    private int flag;

    public DownloadChapter() {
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

    public String getParentUrl() {
        return parentUrl;
    }

    public void setParentUrl(String parentUrl) {
        this.parentUrl = parentUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
