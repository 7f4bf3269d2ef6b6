package com.pelvomex.officedisplay.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file of a displayed folder. Read from the server listing, file_id is the server's file id;
 * built from a downloaded page, it is the "file://" URI of the local copy.
 */
public class ImageModel implements Parcelable {
    public static final String TAG = ImageModel.class.getSimpleName();
    public static final String PARCELABLE_KEY = TAG + ":ParcelableKey";

    private String boxid;
    private String parent_url;
    private String url;
    private String ext;
    private String file_id;
    private String modified;
    private String name;
    private String comment;
    private long size;
    private String directory;
    private int page;
    private String source;

    public ImageModel() {
    }

    /**
     * @param boxid      the folder (node) holding the file
     * @param parent_url the folder's parent, "" when unknown
     * @param url        a direct address of the file, "" when it is fetched by file_id
     * @param ext        the extension, without the dot
     * @param file_id    the server's file id
     * @param modified   "yyyy-MM-dd HH:mm:ss"
     * @param name       the file name shown to the user
     * @param comment    a comment on the file, "" for none
     * @param size       bytes
     * @param directory  the local directory of a downloaded copy, "" when not downloaded
     * @param page       the position in the slideshow
     * @param source     the source the folder was read from, "" when unknown
     */
    public ImageModel(String boxid, String parent_url, String url, String ext, String file_id, String modified,
                      String name, String comment, long size, String directory, int page, String source) {
        this.boxid = boxid;
        this.parent_url = parent_url;
        this.url = url;
        this.ext = ext;
        this.file_id = file_id;
        this.modified = modified;
        this.name = name;
        this.comment = comment;
        this.size = size;
        this.directory = directory;
        this.page = page;
        this.source = source;
    }

    public String getBoxid() {
        return boxid;
    }

    public void setBoxid(String boxid) {
        this.boxid = boxid;
    }

    public String getParent_url() {
        return parent_url;
    }

    public void setParent_url(String parent_url) {
        this.parent_url = parent_url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.boxid);
        dest.writeString(this.parent_url);
        dest.writeString(this.url);
        dest.writeString(this.ext);
        dest.writeString(this.file_id);
        dest.writeString(this.modified);
        dest.writeString(this.name);
        dest.writeString(this.comment);
        dest.writeLong(this.size);
        dest.writeString(this.directory);
        dest.writeInt(this.page);
        dest.writeString(this.source);
    }

    protected ImageModel(Parcel in) {
        this.boxid = in.readString();
        this.parent_url = in.readString();
        this.url = in.readString();
        this.ext = in.readString();
        this.file_id = in.readString();
        this.modified = in.readString();
        this.name = in.readString();
        this.comment = in.readString();
        this.size = in.readLong();
        this.directory = in.readString();
        this.page = in.readInt();
        this.source = in.readString();
    }

    public static final Creator<ImageModel> CREATOR = new Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel source) {
            return new ImageModel(source);
        }

        @Override
        public ImageModel[] newArray(int size) {
            return new ImageModel[size];
        }
    };
}
