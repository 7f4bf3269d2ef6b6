package com.pelvomex.officebox.data;

import java.io.Serializable;

/**
 * A user who can be invited to a project. permission is "C" (all rights), "R" (read) or "E" (not
 * invited); img is the URL of the profile image.
 */
public class ProjectUserItem implements Serializable {

	public static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String email;
	public String img;
	public String permission;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}
}
