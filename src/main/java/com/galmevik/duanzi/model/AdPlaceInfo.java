/*
 * Builds an ad slot's data from one JSON object, reading each key on its own so a missing or
 * mistyped key resets only that field. Strings fall back to "", pkgSize and clickType fall back to
 * 0, and radioType and showType fall back to 1. Joke and NewsItem extend it and pass their own
 * JSON, so the ad fields sit beside the content fields of the same object.
 */
package com.galmevik.duanzi.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdPlaceInfo implements Serializable {
	public String placeId;
	public String cpcClickUrl;
	public String adId;
	public String md5;
	public String pkgUrl;
	public String pkgName;
	public String title;
	public String radioUrl;
	public int pkgSize;
	public String desc;
	public int clickType;
	public int radioType;
	public int showType;
	public ArrayList<String> adImages = new ArrayList<String>();
	
	/**
	 * A null d is accepted: every lookup then throws, the exception is caught, and all fields take
	 * their defaults. NewsDetail uses this to get an empty banner.
	 */
	public AdPlaceInfo(JSONObject d){
		try{
			// Image URLs come from the Image key of each AdPlaceImageList entry. If the list is
			// missing or an entry fails, the images read so far are kept and the trace is printed.
			adImages.clear();
			JSONArray images =d.getJSONArray("AdPlaceImageList");
			for(int i=0;i<images.length();i++){
				JSONObject image = images.getJSONObject(i);
				adImages.add(image.getString("Image"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			placeId = d.getString("PlaceId");
		}catch(Exception e){
			placeId="";
		}
		
		try{
			cpcClickUrl = d.getString("CpcClickUrl");
		}catch(Exception e){
			cpcClickUrl = "";
		}

		try{
			adId = d.getString("AdId");
		}catch(Exception e){
			adId = "";
		}
		
		try{
			md5 = d.getString("Md5");
		}catch(Exception e){
			md5 = "";
		}
		
		try{
			pkgUrl = d.getString("PkgUrl");
		}catch(Exception e){
			pkgUrl = "";
		}
		
		try{
			pkgName = d.getString("PkgName");
		}catch(Exception e){
			pkgName = "";
		}
		try{
			title = d.getString("Title");
		}catch(Exception e){
			title = "";
		}
		try{
			radioUrl = d.getString("RadioUrl");
		}catch(Exception e){
			radioUrl = "";
		}
		try{
			pkgSize = d.getInt("PkgSize");
		}catch(Exception e){
			pkgSize =0;
		}
		try{
			desc = d.getString("Desc");
		}catch(Exception e){
			desc = "";
		}
		try{
			clickType = d.getInt("ClickType");
		}catch(Exception e){
			clickType = 0;
		}
		try{
			radioType = d.getInt("RadioType");
		}catch(Exception e){
			radioType = 1;
		}
		try{
			showType = d.getInt("ShowType");
		}catch(Exception e){
			showType = 1;
		}
		
		try{
			desc = d.getString("Desc");
		}catch(Exception e){
			desc = "";
		}
	}
}
