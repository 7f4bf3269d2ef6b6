package com.pelvomex.officebox.data;

import java.io.Serializable;

/**
 * A message of a project or file conversation. id, name and size describe the attached file; an
 * empty name means the message has none. profile is the URL of the writer's profile thumbnail.
 */
public class CommentItem implements Serializable {

	public static final long serialVersionUID = 1L;
	public String commentSeq;
	public String userId;
	public String userName;
	public String profile;
	public String id;
	public String name;
	public String size;
	public String comment;
	public String regdate;

	public String getCommentSeq() {
		return commentSeq;
	}

	public void setCommentSeq(String commentSeq) {
		this.commentSeq = commentSeq;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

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

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getRegdate() {
		return regdate;
	}

	public void setRegdate(String regdate) {
		this.regdate = regdate;
	}
}
