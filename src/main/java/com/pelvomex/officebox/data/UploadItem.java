/*
 * Tracks one file queued for upload: path, thumbnail, name, size and target node strings, int size
 * and type codes, a selection flag and an upload status. Status moves among the three
 * UPLOAD_STATUS constants through setStatus or the public uploadStatus field.
 */
package com.pelvomex.officebox.data;

import java.io.Serializable;

public class UploadItem implements Serializable {
	
	public static final long serialVersionUID = 1L;
	public String itemId;
	public String itemPath;
	public String itemThumbnailPath;
	public String itemName;
	public String itemExtension;
	public String itemDate;
	public String itemSize;
	public String itemUploadNode;
	public String itemOrientation;
	/**
	 * itemUpSize, itemType and itemThumbnailType are private ints that read 0 until their setters
	 * run.
	 */
	private int itemUpSize;
	private int itemType;
	private int itemThumbnailType;
	
	/**
	 * Boxed and defaulting to false; setSelected accepts null, which getSelected then returns.
	 */
	public Boolean itemSelect=false;
	
	
	/**
	 * A new item starts at UPLOAD_STATUS_NONE; setStatus does not check its argument against these
	 * three values.
	 */
	public static final int UPLOAD_STATUS_NONE = 0;
	public static final int UPLOAD_STATUS_PROGRESS = 1;
	public static final int UPLOAD_STATUS_DONE = 2;
	
	/**
	 * getStatus unboxes this Integer, so a null written directly to the field makes getStatus
	 * throw NullPointerException.
	 */
	public Integer uploadStatus= UPLOAD_STATUS_NONE;


	public void setId(String id){
		this.itemId = id;
	}
	
	public String getId(){
		
		return this.itemId;
	}
	
	public void setPath(String path){
		this.itemPath=path;
	}
	
	public String getPath(){
		
		return this.itemPath;
	}
	
	public void setThumbnailPath(String path){
		this.itemThumbnailPath=path;
	}
	
	public String getThumbnailPath(){
		
		return this.itemThumbnailPath;
	}
	
	public void setName(String name){
		
		this.itemName=name;
	}
	
	public String getName(){
		
		return this.itemName;
	}
	
	public void setExtension(String extension){
		
		this.itemExtension=extension;
	}
	
	public String getExtension(){
		
		return this.itemExtension;
	}
	
	public void setDate(String date){
		
		this.itemDate=date;
	}
	
	public String getDate(){
		
		return this.itemDate;
	}
	
	/**
	 * itemSize is a caller-supplied string separate from the int itemUpSize; no conversion runs
	 * between them.
	 */
	public void setSize(String size){
		
		this.itemSize=size;
	}
	
	public String getSize(){
		
		return this.itemSize;
	}
	
	
	public void setUploadNode(String uploadNode){
		this.itemUploadNode=uploadNode;
	}
	
	public String getUploadNode(){
		
		return this.itemUploadNode;
	}
	
	public void setOrientation(String orientaion){
		
		this.itemOrientation=orientaion;
	}
	
	public String getOrientation(){
		
		return this.itemOrientation;
	}
	
	public void setSelected(Boolean isSelected) {
		this.itemSelect = isSelected;
	}
	
	public Boolean getSelected() {
		return itemSelect;
	}

	public int getUpSize() {
		return this.itemUpSize;
	}
	
	public void setUpSize(int upSize) {
		this.itemUpSize = upSize;
	}
	
	public int getType() {
		return this.itemType;
	}
	
	public void setType(int type) {
		this.itemType = type;
	}
	
	public int getThumbnailType() {
		return this.itemThumbnailType;
	}
	
	public void setThumbnailType(int type) {
		this.itemThumbnailType = type;
	}
	
	public int getStatus() {
		return this.uploadStatus;
	}
	
	public void setStatus(int status) {
		this.uploadStatus = status;
	}
}
