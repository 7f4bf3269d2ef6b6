/*
 * Carries the fields of one shared link as strings, plus a selection flag, with getters and
 * setters that read and write the public fields directly.
 */
package com.pelvomex.officebox.data;

import java.io.Serializable;

public class LinkItem implements Serializable {
	
	/**
	 * Private here, unlike in the other item classes, but serialization still uses it.
	 */
	private static final long serialVersionUID = 1L;
	public String regdate;
	public String path;
	public String server;
	public String hashkey;
	public String password;
	/**
	 * Counts are held as strings, so callers must parse them; null means unset, since no default
	 * is given.
	 */
	public String download_count;
	public String download_limit_count;
	public String expdate;
	public String expbuf;
	public String vd_type;
	public boolean  itemSelected;
	
	public String getRegdate() {
		return regdate;
	}

	public void setRegdate(String date) {
		this.regdate = date;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}
	
	/**
	 * Accessor names differ from the fields: getHashKey and setHashKey use hashkey, and getVDtype
	 * and setVDtype use vd_type.
	 */
	public String getHashKey() {
		return hashkey;
	}

	public void setHashKey(String hashkey) {
		this.hashkey = hashkey;
	}
	
	public String getPassword() {
		return password;
	}

	/**
	 * Stores the value as given, with no checks or transformation.
	 */
	public void setPassword(String password) {
		this.password = password;
	}	

	public String getDownload_count() {
		return download_count;
	}

	public void setDownload_count(String download_count) {
		this.download_count = download_count;
	}	
	
	public String getDownload_limit_count() {
		return download_limit_count;
	}

	public void setDownload_limit_count(String download_limit_count) {
		this.download_limit_count = download_limit_count;
	}	
	
	public String getExpdate() {
		return expdate;
	}

	public void setExpdate(String expdate) {
		this.expdate = expdate;
	}	

	public String getExpbuf() {
		return expbuf;
	}

	public void setExpbuf(String expbuf) {
		this.expbuf = expbuf;
	}	

	public String getVDtype() {
		return vd_type;
	}

	public void setVDtype(String vd_type) {
		this.vd_type = vd_type;
	}	
	
	public boolean getSelected() {
		return itemSelected;
	}

	public void setSelected(boolean isSelected) {
		this.itemSelected = isSelected;
	}	
}
