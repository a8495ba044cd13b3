/*
 * Reads one task's status, type, name, description and amount from JSON, falling back to 0 or "".
 */
package com.galmevik.duanzi.model;

import org.json.JSONObject;

public class TaskInfo {
	public String taskName;
	public String desc;
	public String amount;
	public int type;
	public int status;
	/**
	 * category and done are not read from JSON; they start at 2 and false and change only when set
	 * from outside.
	 */
	public int category =2;
	public boolean done = false;
	
	public TaskInfo(JSONObject obj){
		try {
			status=obj.getInt("Status");
		} catch (Exception e) {
			status=0;
		}
		
		try {
			type=obj.getInt("Type");
		} catch (Exception e) {
			type=0;
		}
		try {
			taskName=obj.getString("TaskName");
		} catch (Exception e) {
			taskName="";
		}
		
		try {
			desc=obj.getString("Desc");
		} catch (Exception e) {
			desc="";
		}
		
		try {
			amount=obj.getString("Amount");
		} catch (Exception e) {
			amount="";
		}
		
	}

}
