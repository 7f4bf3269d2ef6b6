/*
 * Holds a group's identity, position and selection values plus a list of MemberItem entries, all
 * set and read through plain accessors and serialized as a unit.
 */
package com.pelvomex.officebox.data;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupItem implements Serializable{
	
	public static final long serialVersionUID = 1L;
	int type;
	/**
	 * An int mode kept apart from the SELECT flag; getSELECTMODE and getSelected read different
	 * fields.
	 */
	int SELECTMODE;
	String id;
	String seq;
	String parentSeq;
	String name;
	String depth;
	String title;
	boolean SELECT;
	/**
	 * Starts as an empty list, so getList returns non-null until setList is given null.
	 */
	ArrayList<MemberItem> list=new ArrayList<MemberItem>();
	
	String state;
	
	public void setType(int type){
		this.type=type;
	}
	
	public void setSELECTMODE(int SELECTMODE){
		this.SELECTMODE=SELECTMODE;
	}
	
	public void setSeq(String seq){
		
		this.seq=seq;
	}
	
	public void setId(String id){
		this.id=id;
	}
	
	public void setName(String name){
		this.name=name;
	}
	
	public void setTitle(String title){
		this.title=title;
	}
	
	public void setDepth(String depth){
		this.depth=depth;
	}
	
	public void setState(String state){
		this.state=state;
	}
	
	public void setSelected(boolean SELECT){
		this.SELECT=SELECT;
	}
	
	public void setParentSeq(String parentSeq){
		this.parentSeq=parentSeq;
	}

	/**
	 * Replaces the list reference rather than copying it, so later changes by the caller show up
	 * in this group; getList likewise hands out the live list.
	 */
	public void setList(ArrayList<MemberItem> list){
		
		this.list=list;
	}
	
	
	public int getType(){
		
		return this.type;
	}
	
	
	public int getSELECTMODE(){
		return this.SELECTMODE;
	}
	
	
	public String getId(){
		return this.id;
	}
	
	public String getSeq(){
		return this.seq;
	}
	
	public String getParentSeq(){
		return this.parentSeq;
	}
	
	public String getName(){
		return name;
	}
	
	public String getDepth(){
		return depth;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getState(){
		
		return this.state;
	}
	
	public boolean getSelected(){
		
		return this.SELECT;
	}
	
	public ArrayList<MemberItem> getList(){
		
		return this.list;
	}
	
	
}
