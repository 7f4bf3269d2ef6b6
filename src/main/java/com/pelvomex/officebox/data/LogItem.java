/*
 * Plain Serializable record of one log entry. Every field is a public String with no accessors or
 * defaults, so values such as filesize, unixtime and is_inside arrive as text.
 */
package com.pelvomex.officebox.data;

import java.io.Serializable;

public class LogItem implements Serializable {
	
	public static final long serialVersionUID = 1L;
	public String seq;
	public String company_code;
	public String link_id;
	public String path;
	
	
	public String filename;
	public String filesize;
	public String regdate;
	public String expdate;
	public String device_id;
	public String device_name;
	public String device_type;
	public String os_version;
	public String app_version;
	public String user_id;
	public String user_name;
	public String agent;
	public String ip;
	public String account_type;
	public String unixtime;
	public String is_inside;
	public String code;
	
}
