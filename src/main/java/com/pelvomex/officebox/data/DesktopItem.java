package com.pelvomex.officebox.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A desktop PC of the user (or the Cool Box / Mail Box entry): its socket id addresses it in
 * desktop requests, status is "on" while it is connected, and driveList holds its drives.
 */
public class DesktopItem implements Serializable {

	public static final long serialVersionUID = 1L;
	public String name;
	public String socketId;
	public String userId;
	public String status;
	public ArrayList<String> driveList;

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

	public ArrayList<String> getDriveList() {
		return driveList;
	}

	public void setDriveList(ArrayList<String> driveList) {
		this.driveList = driveList;
	}
}
