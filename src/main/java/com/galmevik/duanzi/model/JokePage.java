/*
 * Accumulates pages of jokes, with their id and time cursors, across repeated parse calls. It also
 * patches the counters of a cached joke after a praise, share or comment. Cursor fields keep their
 * previous values when a key is absent.
 */
package com.galmevik.duanzi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JokePage {

	public ArrayList<Joke> jokes = new ArrayList<Joke>();
	public String maxId="",minId="",maxTime="",minTime="";
	public JokePage(){
		
	}
	
	/**
	 * type 1 puts the new jokes ahead of the existing ones; any other value appends them. The page
	 * is built in a temp list first, so a failure while reading entries leaves jokes unchanged.
	 */
	public void parse(JSONObject d,int type){
		try {
			maxId = d.getString("JokeMaxId");
		} catch (Exception e) {
		}
		try {
			minId = d.getString("JokeMinId");
		} catch (Exception e) {
		}
		try {
			maxTime = d.getString("JokeMaxTime");
		} catch (Exception e) {
		}
		try {
			minTime = d.getString("JokeMinTime");
		} catch (Exception e) {
		}
		
		try{
			JSONArray jks = d.getJSONArray("JokeList");
			ArrayList<Joke> templist = new ArrayList<Joke>();
			for(int i=0;i<jks.length();i++){
				templist.add(new Joke(jks.getJSONObject(i)));
			}
			if(type == 1){
				templist.addAll(jokes);
				jokes = templist;
			}else{
				jokes.addAll(templist);
			}
		}catch(Exception e){

		}
	}
	
	/**
	 * Updates only the first joke whose jid matches. Each call adds 1 again, and an unknown jid
	 * changes nothing.
	 */
	public void praise(String jid){
		for(int i=0;i<jokes.size();i++){
			if(jokes.get(i).jid.equals(jid)){
				jokes.get(i).isPraise = 1;
				jokes.get(i).praiseCount++;
				break;
			}
		}
	}
	
	public void share(String jid){
		for(int i=0;i<jokes.size();i++){
			if(jokes.get(i).jid.equals(jid)){
				jokes.get(i).shareCount++;
				break;
			}
		}		
	}
	
	public void comment(String jid){
		for(int i=0;i<jokes.size();i++){
			if(jokes.get(i).jid.equals(jid)){
				jokes.get(i).commentCount++;
				break;
			}
		}
	}
}
