/*
 * Parses one joke entry, adding content fields, counters and a media list to the ad fields the
 * superclass reads from the same JSON. Media of types 2 and 3 are also copied into imageMedias, so
 * getImageUrl and getMediaUrl index different lists. URL helpers join a path prefix from the
 * AdConfig singleton with a media file name. A lookup that fails gives null or a fallback instead
 * of throwing.
 */
package com.galmevik.duanzi.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.util.Logger;

public class Joke extends AdPlaceInfo {

	public String jid;
	public String nickName;
	public String icon;
	public String text;
	public String subTime;
	public int commentCount;
	public int praiseCount;
	public int shareCount;
	public int type;
	public int isAd=0;
	public int isPraise = 0;
	public boolean enabled=true;
	public ArrayList<JokeMedia> medias = new ArrayList<JokeMedia>();
	/**
	 * Holds the entries of medias with type 2 or 3, in the same order. It is built once in the
	 * constructor, so later changes to medias do not show up here.
	 */
	public ArrayList<JokeMedia> imageMedias = new ArrayList<JokeMedia>();
	
	public Joke(JSONObject d) {
		super(d);
		try{
			isPraise = d.getInt("IsPraise");
		}catch(Exception e){
			isPraise =0;
		}
		try{
			jid = d.getString("Jid");
		}catch(Exception e){
			jid = "";
		}
		try{
			// If the list or any entry fails, medias is replaced by an empty list, which drops the
			// entries already parsed.
			JSONArray jms = d.getJSONArray("MediaList");
			for(int i=0;i<jms.length();i++){
				medias.add(new JokeMedia(jms.getJSONObject(i)));
			}
		}catch(Exception e){
			medias = new ArrayList<JokeMedia>();
		}
		imageMedias.clear();
		for(int i=0;i<medias.size();i++){
			if(medias.get(i).type==2||medias.get(i).type==3){
				imageMedias.add(medias.get(i));
			}
		}
		try{
			nickName = d.getString("NickName");
		}catch(Exception e){
			nickName = "";
		}
		try{
			icon = d.getString("Icon");
		}catch(Exception e){
			icon = "";
		}
		try{
			text = d.getString("Text");
		}catch(Exception e){
			text = "";
			
		}
		try{
			subTime = d.getString("SubTime");
		}catch(Exception e){
			subTime = "";
		}
		try{
			commentCount = d.getInt("CommentCount");
		}catch(Exception e){
			commentCount = 0;
		}
		try{
			praiseCount = d.getInt("PraiseCount");
		}catch(Exception e){
			praiseCount = 0;
		}
		try{
			shareCount = d.getInt("ShareCount");
		}catch(Exception e){
			shareCount = 0;
		}
		try{
			type = d.getInt("Type");
		}catch(Exception e){
			type = 1;
		}
		try{
			isAd = d.getInt("IsAd");
		}catch(Exception e){
			// A missing IsAd counts as 1 here, while NewsItem falls back to 0.
			isAd = 1;
		}
	}
	
	public JokeMedia getMedia(int pos){
		return medias.size()>pos?medias.get(pos):null;
	}
	
	public String getImageUrl(int pos){
		String url = null;
		try{
		// pos indexes imageMedias, not medias: with media types [1, 2], pos 0 here is the type-2
		// item. Type 2 uses smallImage and type 3 uses image; an out-of-range pos is caught and
		// gives null.
		if(imageMedias.get(pos).type == 2){
			url = AdConfig.getInstance().smallImagePath+imageMedias.get(pos).smallImage;
		}else if(imageMedias.get(pos).type == 3){
			url = AdConfig.getInstance().smallImagePath+imageMedias.get(pos).image;
		}
		}catch(Exception e){
		}
		return url;
	}
	
	/**
	 * pos indexes medias; a pos at or past the end gives false.
	 */
	public boolean isGif(int pos){
		return medias.size()>pos?medias.get(pos).gif:false;
	}
	
	public String getMediaUrl(int pos){
		String url = null;
		try{
		// Type 2 links the big image and type 3 links the video file, each under its own AdConfig
		// prefix. Any other type or a bad pos leaves null, and that null is still logged.
		if(medias.get(pos).type == 2){
			url = AdConfig.getInstance().bigImagePath+medias.get(pos).bigImage;
		}else if(medias.get(pos).type == 3){
			url = AdConfig.getInstance().videoPath+medias.get(pos).video;
		}
		}catch(Exception e){
			
		}
		Logger.logInfo("MediaUrl", url);
		return url;
	}
	
	public String getShareUrl(){
		return AdConfig.getInstance().shareUrl+"?jid="+jid;
	}
	
	/**
	 * Keeps the first 50 chars, so a 120-char text returns chars 0 to 49; text is never null
	 * because parsing defaults it to "".
	 */
	public String getShortText(){
		if(text.length()>50){
			return (String) text.subSequence(0, 50);
		}else {
			return text;
		}
	}
	public String getCategory(){
		return "今日段子";
	}
	/**
	 * The cover is the small image of the first type-2 or type-3 media, or AdConfig.shareIcon when
	 * there is none.
	 */
	public String getCoverUrl(){
		String url = AdConfig.getInstance().shareIcon;
		for(int i=0;i<medias.size();i++){
			if(medias.get(i).type ==2){
				url = AdConfig.getInstance().smallImagePath+medias.get(i).smallImage;
				break;
			}else if(medias.get(i).type ==3){
				url = AdConfig.getInstance().smallImagePath+medias.get(i).image;
				break;
			}
		}
		return url;
	}
	
	/**
	 * The break limits this to at most one URL, the same one getCoverUrl picks, or an empty list.
	 */
	public ArrayList<String> getCoverUrls(){
		ArrayList<String> urls= new ArrayList<String>();
		for(int i=0;i<medias.size();i++){
			if(medias.get(i).type ==2){
				urls.add(AdConfig.getInstance().smallImagePath+medias.get(i).smallImage);
				
				break;
			}else if(medias.get(i).type ==3){
				urls.add(AdConfig.getInstance().smallImagePath+medias.get(i).image);
				break;
			}
		}
		return urls;
	}
	
	public class JokeMedia implements Serializable{
			public int type;
			public String content;
			public String image;
			public String video;
			public String smallImage;
			public String bigImage;
			public boolean gif = false;
			public JokeMedia(JSONObject d){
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
				// The match ignores case, so a bigImage of "x.GIF" sets gif. A missing BigImage
				// leaves "" and false.
				if(bigImage.toLowerCase().contains(".gif")){
					gif = true;
				}else{
					gif = false;
				}
				
			}
	}
	
}
