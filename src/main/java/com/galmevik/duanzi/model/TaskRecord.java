/*
 * Holds a task's server fields plus a locally kept open-time total.
 */
package com.galmevik.duanzi.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRecord implements Serializable{
	public String id;
	public int status;
	public int openTime;
	public int coins;
	/**
	 * Not read from JSON; it starts at 0 and grows only through addOpenTime, so calls with 30 and
	 * 45 give 75.
	 */
	public int currentOpenTime=0;

	public TaskRecord(JSONObject d){
		try{
			id = d.getString("Id");
		}catch(JSONException e){
			id = "";
		}
		try{
			status = d.getInt("Status");
		}catch(JSONException e){
			status = 0;
		}
		try{
			openTime = d.getInt("OpenTime");
		}catch(JSONException e){
			openTime = 0;
		}
		try{
			coins = d.getInt("Coins");
		}catch(JSONException e){
			coins = 0;
		}
	}
	
	public void addOpenTime(int ot){
		currentOpenTime+=ot;
	}
	
	@Override
	public String toString() {
		// Gives, for example, "Id=a,Status=1,OpenTime=60,Coins=5,mCurrentOpenTime=75".
		return new StringBuffer()
		.append("Id="+id+",")
		.append("Status="+status+",")
		.append("OpenTime="+openTime+",")
		.append("Coins="+coins+",")
		.append("mCurrentOpenTime="+currentOpenTime)
		.toString();
	}
	
}
