/*
 * Holds one coin history entry read from JSON; time, coins and desc stay strings, and any missing
 * key becomes "".
 */
package com.galmevik.duanzi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinRecord{
	public String time;
	public String coins;
	public String desc;
	public CoinRecord(JSONObject d){
		try{
			time = d.getString("Time");
		}catch(JSONException e){
			time = "";
		}
		try{
			coins = d.getString("Coins");
		}catch(JSONException e){
			coins = "";
		}
		try{
			desc = d.getString("Desc");
		}catch(JSONException e){
			desc = "";
		}
	}
}
