/*
 * Holds one list entry as a Serializable bean whose public fields mirror its getters and setters,
 * so either route changes the same state. It carries the fields FileItem has, plus author,
 * creator, itemFregInfo and itemDregInfo. Three methods build image addresses from ServerConn.URL,
 * a fixed path and itemId; the others only store what callers give.
 */
package com.pelvomex.officebox.data;

import android.util.Log;

import com.pelvomex.officebox.server.ServerConn;

import java.io.Serializable;

public class MyListItem implements Serializable {
	
	public static final long serialVersionUID = 1L;
	public int listType;
	public int itemType;
	public String parentNode;
	public String itemName;
	public String itemDate;
	public String itemNode;
	public String itemId;
	public String itemAuthor;
	public String itemExtension;
	public String itemSizeDisplay;
    public String itemCreator;
    public String itemSize;
    public String itemPath;
	public String itemImageUrl;
	public String itemCurrentNode;
	public String itemFregInfo;
	public String itemDregInfo;
	public boolean  itemLink;
	public boolean  itemThumbnail;
	public boolean  itemSelected;
	
	/**
	 * Logging is off while this constant is false: log calls Log.d, tagged with the runtime class
	 * name, only when it is true.
	 */
	private final boolean isDebug = false;
	private final String tag = getClass().getName();

	public void log(String msg) {
      if(isDebug) Log.d(tag, msg);
  }

	public int getListType() {
		return listType;
	}

	public void setListType(int listType) {
		this.listType = listType;
	}
	
	/**
	 * getType and setType use itemType; listType has its own accessors and is not tied to it.
	 */
	public int getType() {
		return itemType;
	}

	public void setType(int type) {
		this.itemType = type;
	}
	
	public String getParentNode() {
		return parentNode;
	}

	public void setParentNode(String parentNode) {
		this.parentNode = parentNode;
	}
	
	public String getName() {
		return itemName;
	}

	public void setName(String name) {
		this.itemName = name;
	}

	public String getDate() {
		return itemDate;
	}

	public void setDate(String date) {
		this.itemDate = date;
	}
	
	/**
	 * The Dreg and Freg accessors read and write itemDregInfo and itemFregInfo as given, without
	 * parsing.
	 */
	public String getDregInfo() {
		return itemDregInfo;
	}

	public void setDregInfo(String dreginfo) {
		this.itemDregInfo = dreginfo;
	}
	
	public String getFregInfo() {
		return itemFregInfo;
	}

	public void setFregInfo(String freginfo) {
		this.itemFregInfo = freginfo;
	}
	
	public String getNode() {
		return itemNode;
	}

	public void setNode(String node) {
			this.itemNode = node;
	}	

	public String getCurrentNode() {
		return itemCurrentNode;
	}

	public void setCurrentNode(String node) {
			this.itemCurrentNode = node;
	}	
	
	public String getId() {
		return itemId;
	}

	public void setId(String id) {
		this.itemId = id;
	}
	
	public String getAuthor() {
		return itemAuthor;
	}

	/**
	 * The parameter is named id, but the value goes into itemAuthor; setCreator likewise stores
	 * into itemCreator.
	 */
	public void setAuthor(String id) {
		this.itemAuthor = id;
	}	
	
	public String getExtension() {
		return itemExtension;
	}

	public void setExtension(String ext) {
		this.itemExtension = ext;
	}

	public String getSizeDP() {
		return itemSizeDisplay;
	}

	public void setSizeDP(String sizedisplay) {
		this.itemSizeDisplay = sizedisplay;
	}	
	
	public String getCreator() {
		return itemCreator;
	}

	public void setCreator(String id) {
		this.itemCreator = id;
	}	
	
	public String getSize() {
		return itemSize;
	}

	public void setSize(String size) {
		this.itemSize = size;
	}

	public String getPath() {
		return itemPath;
	}

	public void setPath(String path) {
		this.itemPath = path;
	}
	
	/**
	 * Joins ServerConn.URL, "/app/item/image/", itemId, "/" and size. For example, itemId "7" with
	 * size "350" yields ServerConn.URL + "/app/item/image/7/350".
	 */
	public String getImageUrl(String size) {
		return ServerConn.URL + "/app/item/image/" +this.itemId+"/" + size;
	}	

	/**
	 * Equivalent to getImageUrl("700"); getImageThumbsUrl below is getImageUrl("200").
	 */
	public String getImageViewUrl() {
		return ServerConn.URL + "/app/item/image/" +this.itemId+"/700";
	}	
	
	public String getImageThumbsUrl() {
		return ServerConn.URL + "/app/item/image/" +this.itemId+"/200";
	}	
	
	// Stores only the id; size is not used
	public void setImageUrl(String id,String size) {
		itemImageUrl = id;
		
	}		
	
	public boolean getLink() {
		return itemLink;
	}

	public void setLink(boolean isLink) {
		this.itemLink = isLink;
	}	

	public boolean getThumbnail() {
		return itemThumbnail;
	}

	public void setThumbnail(boolean isThumbnail) {
		this.itemThumbnail = isThumbnail;
	}	

	public boolean getSelected() {
		return itemSelected;
	}

	public void setSelected(boolean isSelected) {
		this.itemSelected = isSelected;
	}	
	
}
