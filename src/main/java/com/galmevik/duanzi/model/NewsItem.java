/*
 * Parses a news feed entry on top of the ad fields the superclass reads from the same JSON, adding
 * id, source, time, type and a media list. Missing keys keep the field initializers, so the
 * strings stay "" and isAd and type stay 0. getMediaUrl links a media's big image under AdConfig's
 * bigImagePathB, whatever its media type.
 */
package com.galmevik.duanzi.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galmevik.duanzi.helper.AdConfig;

/**
 * News entry carrying ad fields, its title among them, from the superclass.
 */
public class NewsItem extends AdPlaceInfo {
	public int isAd = 0;
	public String nid = "";
	public String subTime = "";
	public String source = "";
	public int type;
	public ArrayList<NewsMedia> medias = new ArrayList<NewsMedia>();
	public boolean enabled = true;
	
	public NewsItem(JSONObject d) {
		super(d);
		try{
			nid = d.getString("Nid");
		}catch(Exception e){

		}
		try{
			source = d.getString("Source");
		}catch(Exception e){

		}
		try{
			subTime = d.getString("SubTime");
		}catch(Exception e){

		}
		try{
			type = d.getInt("Type");
		}catch(Exception e){
			type = 0;
		}
		try{
			isAd = d.getInt("IsAd");
		}catch(Exception e){
			isAd = 0;
		}
		try{
			// A failure partway through the list keeps the entries parsed before it, whereas Joke
			// empties its list.
			medias.clear();
			JSONArray jms = d.getJSONArray("MediaList");
			for(int i=0;i<jms.length();i++){
				medias.add(new NewsMedia(jms.getJSONObject(i)));
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * A pos at or past the size gives null, and getMediaUrl passes that null on.
	 */
	public NewsMedia getMedia(int pos){
		return medias.size()>pos?medias.get(pos):null;
	}
	public String getMediaUrl(int pos){
			return getMedia(pos)!=null?AdConfig.getInstance().bigImagePathB+getMedia(pos).bigImage:null;
	}
	public class NewsMedia implements Serializable{
		public int type;
		public String content;
		public String image;
		public String video;
		public String smallImage;
		public String bigImage;
		public boolean gif = false;
		public NewsMedia(JSONObject d){
			try{
				type = d.getInt("MediaType");
			}catch(JSONException e){
				type = 0;
			}
			try{
				content = d.getString("Content");
			}catch(JSONException e){
				content = "";
			}
			try{
				image = d.getString("Image");
			}catch(JSONException e){
				image = "";
			}
			try{
				video = d.getString("Video");
			}catch(JSONException e){
				video = "";
			}
			try{
				smallImage = d.getString("SmallImage");
			}catch(JSONException e){
				smallImage = "";
			}
			
			try{
				bigImage = d.getString("BigImage");
			}catch(JSONException e){
				bigImage = "";
			}
			// Same check as in the joke media: "pic.Gif" gives true, and a missing BigImage gives
			// false.
			if(bigImage.toLowerCase().contains(".gif")){
				gif = true;
			}else{
				gif = false;
			}
		}
	}

}
