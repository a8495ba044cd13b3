/*
 * Reads app update info from JSON, with each key optional.
 */
package com.galmevik.duanzi.model;

import org.json.JSONObject;

public class UpdateInfo{
	public String version;
	public String downloadUrl;
	public String description;
	public boolean force = false;
	public UpdateInfo(JSONObject obj){
		try {
			// force is true only when Force is exactly 1; a value of 0 or 2, or a missing key,
			// gives false.
			force=obj.getInt("Force")==1;
		} catch (Exception e) {
			force=false;
		}
		
		try {
			version=obj.getString("Version");
		} catch (Exception e) {
			version="";
		}
		
		try {
			downloadUrl=obj.getString("DownloadUrl");
		} catch (Exception e) {
			downloadUrl="";
		}
		
		try {
			// The description is read from the Introduce key.
			description=obj.getString("Introduce");
		} catch (Exception e) {
			description="";
		}
			
	}
}
