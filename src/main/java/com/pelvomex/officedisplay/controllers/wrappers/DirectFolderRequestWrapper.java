/*
 * Carries a folder request as a Parcelable: source name, URL, display name and an optional parent
 * URL, rebuilt on the other side by CREATOR. OFFICEBOX reads the URL both as the folder id for its
 * list request and as each item's box id.
 */
package com.pelvomex.officedisplay.controllers.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectFolderRequestWrapper implements Parcelable {
    public static final String TAG = DirectFolderRequestWrapper.class.getSimpleName();
    /**
     * Key string formed from the simple class name plus a fixed suffix.
     */
    public static final String PARCELABLE_KEY = TAG + ":ParcelableKey";

    private String mSource;
    private String mUrl;
    private String mName;
    private String mParentUrl;

    /**
     * Leaves the parent URL null; it is written to and read back from the Parcel as null.
     */
    public DirectFolderRequestWrapper(String source, String url, String name) {
        mSource = source;
        mUrl = url;
        mName = name;
    }

    public DirectFolderRequestWrapper(String source, String parent_url, String url, String name) {
        mParentUrl = parent_url;
        mSource = source;
        mUrl = url;
        mName = name;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getmParentUrl() {
        return mParentUrl;
    }

    public void setmParentUrl(String parent_url) {
        mParentUrl = parent_url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor (source, parent URL, URL,
        // name); reordering either side mixes the strings up.
        dest.writeString(this.mSource);
        dest.writeString(this.mParentUrl);
        dest.writeString(this.mUrl);
        dest.writeString(this.mName);
    }

    /**
     * Rebuilds an instance by reading the four strings in the order writeToParcel wrote them.
     */
    protected DirectFolderRequestWrapper(Parcel in) {
        this.mSource = in.readString();
        this.mParentUrl = in.readString();
        this.mUrl = in.readString();
        this.mName = in.readString();
    }

    public static final Creator<DirectFolderRequestWrapper> CREATOR = new Creator<DirectFolderRequestWrapper>() {
        @Override
        public DirectFolderRequestWrapper createFromParcel(Parcel source) {
            return new DirectFolderRequestWrapper(source);
        }

        @Override
        public DirectFolderRequestWrapper[] newArray(int size) {
            return new DirectFolderRequestWrapper[size];
        }
    };
}
