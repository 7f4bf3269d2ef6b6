package com.pelvomex.officebox.data;

import java.io.Serializable;

/**
 * A project box: its node opens its folder; creator is the id of the user who made it.
 */
public class ProjectItem implements Serializable {

	public static final long serialVersionUID = 1L;
	public String node;
	public String name;
	public String datetime;
	public String creator;

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}
}
