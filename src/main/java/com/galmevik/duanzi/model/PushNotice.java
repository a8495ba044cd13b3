/*
 * Reads a push message from JSON; missing strings become "", and a missing Reward becomes 0.
 */
package com.galmevik.duanzi.model;

import org.json.JSONObject;

public class PushNotice {
	
	public String clickUrl;
	public String pushId;
	public String description;
	public int reward;
	public String image;
	public String title;
	public PushNotice(JSONObject obj){
		try {
			clickUrl=obj.getString("Click_url");
		} catch (Exception e) {
			clickUrl="";
		}
		
		try {
			pushId=obj.getString("PushId");
		} catch (Exception e) {
			pushId="";
		}
		
		try {
			description=obj.getString("Description");
		} catch (Exception e) {
			description="";
		}
		
		try {
			reward=obj.getInt("Reward");
		} catch (Exception e) {
			reward=0;
		}
		try {
			image=obj.getString("Image");
		} catch (Exception e) {
			image="";
		}
		try {
			// Reads the key Tilte as written. When it is absent, title is the literal "Title"
			// rather than "".
			title=obj.getString("Tilte");
		} catch (Exception e) {
			title="Title";
		}
		
	}
}
