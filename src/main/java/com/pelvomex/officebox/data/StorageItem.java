package com.pelvomex.officebox.data;

import java.io.Serializable;

/**
 * A network storage of the user: fullName is the path its folders are listed under, status is
 * "on" while it can be reached.
 */
public class StorageItem implements Serializable {

	public static final long serialVersionUID = 1L;
	public String name;
	public String socketId;
	public String userId;
	public String status;
	public String fullName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSocketId() {
		return socketId;
	}

	public void setSocketId(String socketId) {
		this.socketId = socketId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
