/*
 * Holds one news article: its identity fields, a list of related NewsItem entries, its images and
 * an ad banner. parse fills it from JSON with every key optional. The getters build share and
 * cover URLs from the second set of AdConfig paths. banner starts as, and falls back to, an
 * AdPlaceInfo built from null, whose fields are all defaults.
 */
package com.galmevik.duanzi.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galmevik.duanzi.helper.AdConfig;

public class NewsDetail {

	public String nid = "";
	public String title = "";
	public String subTime = "";
	public String source = "";
	public AdPlaceInfo banner;
	public ArrayList<NewsImage> images = new ArrayList<NewsImage>();
	public ArrayList<NewsItem> news = new ArrayList<NewsItem>();
	/**
	 * Stays true until a parse reads a Nid, since nid starts as "".
	 */
	public boolean isEmpty(){
		return TextUtils.isEmpty(nid);
	}
	public NewsDetail(){
		banner = new AdPlaceInfo(null);
	}
	/**
	 * Missing scalar keys keep the current values instead of resetting them.
	 */
	public void parse(JSONObject d){
		try{
			nid = d.getString("Nid");
		}catch(Exception e){

		}
		try{
			title = d.getString("Title");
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
			// news is cleared before the newsList lookup, so a missing key leaves it empty. images
			// below is cleared only after NewsDetailList is found, so a missing key keeps its old
			// contents.
			news.clear();
			JSONArray sns = d.getJSONArray("newsList");
			for(int i=0;i<sns.length();i++){
				news.add(new NewsItem(sns.getJSONObject(i)));
			}
		}catch(Exception e){

		}
		try{
			
			JSONArray sns = d.getJSONArray("NewsDetailList");
			images.clear();
			for(int i=0;i<sns.length();i++){
				images.add(new NewsImage(sns.getJSONObject(i)));
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		try{
			banner = new AdPlaceInfo(d.getJSONObject("BannerMap"));
		}catch(JSONException e){
			banner = new AdPlaceInfo(null);
		}
	}
	
	public NewsItem getNews(int pos){
		// Both bounds are checked, so a negative or too-large pos gives null.
		return pos<news.size()&&pos>=0?news.get(pos):null;
	}
	
	public String getShareUrl(){

		return AdConfig.getInstance().shareUrlB+"?nid="+nid;
	}
	
	public String getShortTitle(){
		if(title.length()>50){
			return (String) title.subSequence(0, 50);
		}else {
			return title;
		}
	}
	
	public String getCategory() {
		return "今日段子";
	}
	
	public String getCoverUrl(){
		// The cover is the big image of the first type-2 image, or shareIconB when there is none.
		String url = AdConfig.getInstance().shareIconB;
		for(int i=0;i<images.size();i++){
			if(images.get(i).type ==2){
				url = AdConfig.getInstance().bigImagePathB+images.get(i).bigImage;
				break;
			}
		}
		return url;
	}
	
	public class NewsImage{
		public int type = 0;
		public String content ="";
		public String bigImage = "";
		/**
		 * A missing key prints a trace and keeps the field initializer, 0 or "".
		 */
		public NewsImage(JSONObject d){
			try{
				type = d.getInt("Type");
			}catch(JSONException e){
				e.printStackTrace();
			}
			try{
				content = d.getString("content");
			}catch(JSONException e){
				e.printStackTrace();
			}
			try{
				bigImage = d.getString("BigImage");
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		public String getImageUrl(){
			return AdConfig.getInstance().bigImagePathB+bigImage;
		}
	}
	

}
