/*
 * Describes one file queued for upload, with its id, paths, name, extension, date, size,
 * orientation, selection flag, type codes and upload status. The same state is reachable both
 * through public fields and through get/set accessors. Status uses the three UPLOAD_STATUS
 * constants.
 */
package com.pelvomex.officedisplay.data;

import java.io.Serializable;

public class UploadItem implements Serializable {

	public static final long serialVersionUID = 1L;
	
	/**
	 * Values stored in uploadStatus: none, in progress and done, numbered 0 to 2 in that order.
	 */
	public static final int UPLOAD_STATUS_NONE = 0;
    public static final int UPLOAD_STATUS_PROGRESS = 1;
    public static final int UPLOAD_STATUS_DONE = 2;

	/**
	 * The public fields and the accessors below touch the same state, so a write through either
	 * one is seen by both.
	 */
	public String itemId;
	public String itemPath;
	public String itemThumbnailPath;
	public String itemName;
	public String itemExtension;
	public String itemDate;
	/**
	 * The size is kept as text here, separate from the int itemUpSize.
	 */
	public String itemSize;
	public String itemOrientation;
	/**
	 * Boxed Boolean starting false; setSelected(null) makes getSelected return null.
	 */
	public Boolean itemSelect = false;
	private int itemUpSize;
	private int itemType;
	private int itemThumbnailType;
	/**
	 * Boxed value that getStatus unboxes, so a null assigned to this public field makes getStatus
	 * throw NullPointerException.
	 */
	public Integer uploadStatus = UPLOAD_STATUS_NONE;
	
	public UploadItem() {
	
	}
	
	public void setId(String itemId) {
		this.itemId = itemId;
	}
	
	public String getId() {
		return this.itemId;
	}
	
	public void setPath(String path) {
		this.itemPath = path;
	}
	
	public String getPath() {
		return this.itemPath;
	}
	
	public void setThumbnailPath(String thumbnailPath) {
		this.itemThumbnailPath = thumbnailPath;
	}
	
	public String getThumbnailPath() {
		return this.itemThumbnailPath;
	}
	
	public void setName(String name) {
		this.itemName = name;
	}
	
	public String getName() {
		return this.itemName;
	}

	public void setExtension(String extension) {
		this.itemExtension = extension;
	}
	
	public String getExtension() {
		return this.itemExtension;
	}

	public void setDate(String itemDate) {
		this.itemDate = itemDate;
	}
	
	public String getDate() {
		return this.itemDate;
	}
	
	public void setSize(String itemSize) {
		this.itemSize = itemSize;
	}
	
	public String getSize() {
		return this.itemSize;
	}

	public void setOrientation(String itemOrientation) {
		this.itemOrientation = itemOrientation;
	}
	
	public String getOrientation() {
		return this.itemOrientation;
	}

	public void setSelected(Boolean select){
		this.itemSelect = select;
	}

	public Boolean getSelected(){
		return this.itemSelect;
	}
	
	public int getUpSize(){
		return this.itemUpSize;
	}
	
	public void setUpSize(int upSize){
		this.itemUpSize = upSize;
	}

	public int getType() {
        return itemType;
    }

    public void setType(int itemType) {
        this.itemType = itemType;
    }

	public int getThumbnailType() {
        return itemThumbnailType;
    }

    public void setThumbnailType(int itemThumbnailType) {
        this.itemThumbnailType = itemThumbnailType;
    }

	public int getStatus() {
		return uploadStatus;
	}

	/**
	 * Accepts any int; nothing checks it against the three status constants.
	 */
	public void setStatus(int status) {
		this.uploadStatus = status;
	}
}
