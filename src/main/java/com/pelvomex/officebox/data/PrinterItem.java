/*
 * Describes one printer entry. Identity, address and flags are set and read through accessors on
 * private fields, and label and size values are collected one at a time into two lists.
 */
package com.pelvomex.officebox.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrinterItem implements Serializable {
	
	public static final long serialVersionUID = 1L;
	private String uaid;
	private String agent;
	private String printer;
	private String ip;
	private String port;
	private boolean status;
	private boolean select;
	/**
	 * Package-private, unlike the other fields, so code in this package can set it without
	 * setGrayscale.
	 */
	int grayscale;
	/**
	 * Both lists start empty and only grow: entries are appended in call order, and duplicates are
	 * kept.
	 */
	private List<String> label = new ArrayList<String>();
	private List<String> size = new ArrayList<String>();
	
	public void setPort(String port){
		this.port=port;
	}
	
	
	public void setGrayscale(int grayscale){
		this.grayscale=grayscale;
	}
	
	public void setUaid(String uaid){
		this.uaid=uaid;
	}
	
	public void setAgent(String agent){
		this.agent=agent;
	}
	
	public void setPrinter(String printer){
		this.printer=printer;
	}
	
	public void setIp(String ip){
		this.ip=ip;
	}
	
	public void setStatus(boolean status){
		this.status=status;
	}
	
	public void setSelect(boolean select){
		this.select=select;
	}
	
	public void addlabelList(String label){
		this.label.add(label);
	}
	
	public void addSizeList(String size){
		this.size.add(size);
	}
	
	
	public String getPort(){
		return this.port;
	}
	
	public int getGrayscale(){
		
		return this.grayscale;
	}
	
	public String getUaid(){
		return this.uaid;
	}
	
	public String getAgent(){
		return this.agent;
	}
	
	public String getPrinter(){
		return this.printer;
	}
	
	public String getIp(){
		return this.ip;
	}
	
	public boolean getStatus(){
		return this.status;
	}
	
	public boolean getSelect(){
		
		return this.select;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers alter this item; getSizeList
	 * behaves the same.
	 */
	public List<String> getLabelList(){
		return this.label;
	}
	
	public List<String> getSizeList(){
		return this.size;
	}
}
