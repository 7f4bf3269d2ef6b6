package com.pelvomex.officebox.data;

import java.io.Serializable;

/**
 * A member of a GroupItem: the user's id and name.
 */
public class MemberItem implements Serializable {

	public static final long serialVersionUID = 1L;
	public String id;
	public String name;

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
}
