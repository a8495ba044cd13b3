/*
 * Keeps a growing list of NewsItem entries and the time cursors of the last page parsed.
 */
package com.galmevik.duanzi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsList  {

	public ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
	public String maxTime,minTime;
	/**
	 * type 1 puts new items before existing ones; any other value appends. Cursor times become
	 * "" when missing.
	 */
	public void parse(JSONObject d,int type){
		try {
			maxTime = d.getString("NewsMaxTime");
		} catch (Exception e) {
			maxTime="";
		}
		try {
			minTime = d.getString("NewsMinTime");
		} catch (Exception e) {
			minTime="";
		}		
		try{
			JSONArray news = d.getJSONArray("NewsList");
			// Entries go to a temp list first, so a failure while reading them leaves newsList as
			// it was.
			ArrayList<NewsItem> tempList = new ArrayList<NewsItem>();
			for(int i=0;i<news.length();i++){
				tempList.add(new NewsItem(news.getJSONObject(i)));
			}
			if(type==1){
				tempList.addAll(newsList);
				newsList = tempList;
			}else{
				newsList.addAll(tempList);
			}
		}catch(Exception e){
		}
	}
	
	public int getCount(){
		return newsList.size();
	}
}
