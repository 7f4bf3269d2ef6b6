package com.pelvomex.officedisplay.models.downloads;

/**
 * One file of a displayed folder (Cupboard entity). name is the server's file id, and the local
 * copy is directory/name.ext. flag is DownloadUtils.FLAG_RUNNING until the file is on disk,
 * DownloadUtils.FLAG_COMPLETED after, and DownloadUtils.FLAG_DELETE once the file has left the
 * folder's newest files, for the slideshow to delete at the end of its loop.
 */
public class DownloadPage {
    public Long _id;

    private String source;
    private String url;
    private String name;
    private String title;
    private String directory;
    private String ext;
    private String comment;
    private String modified;
    private long size;
    private int flag;

    public DownloadPage() {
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
