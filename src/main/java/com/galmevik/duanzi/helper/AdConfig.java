/*
 * Keeps one shared store of advert data: a plain advert list, three JokePage pools for text/image,
 * video and banner ads, and a NewsList of extra ads. It also holds the share and media path
 * settings that arrive in the same responses. Each parse method builds a JSONObject from a server
 * response, copies the shared settings into fields, then hands the object to the matching pool.
 * Praise, share and comment events are forwarded to the pools in turn, and callers read all state
 * through the public fields.
 */
package com.galmevik.duanzi.helper;

import com.galmevik.duanzi.model.Advert;
import com.galmevik.duanzi.model.JokePage;
import com.galmevik.duanzi.model.NewsList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {

	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static AdConfig instance;
	
	public ArrayList<Advert> adList = new ArrayList<Advert>();
	public ArrayList<Advert> adListB = new ArrayList<Advert>();
	public String smallImagePath;
	public String bigImagePath;
	public String videoPath;
	public String shareUrl;
	public String shareIcon;
	public String smallImagePathB;
	public String bigImagePathB;
	public String videoPathB;
	public String shareUrlB;
	public String shareIconB;

	public int adMode = 1;
	public String adStart = "";
	public JokePage jokeAds = new JokePage(); //文本/图片换一换
	public JokePage videoAds = new JokePage(); //视频换一换
	public JokePage bannerAds = new JokePage(); //焦点图换一换

	public NewsList extraAds = new NewsList(); //添加点开广告

	private AdConfig() {
	}

	public static AdConfig getInstance() {
		if (instance == null) {
			instance = new AdConfig();
		}
		return instance;
	}

	/**
	 * Clears adList first, then adds one Advert per element of the "AdList" array. Any exception,
	 * such as invalid JSON or a missing key, ends the loop silently, so the list can be empty or
	 * hold only the elements parsed before the failure.
	 */
	public void parseAdList(String content){
		adList.clear();
		try {
			JSONObject obj = new JSONObject(content);
			JSONArray jsonArray = obj.getJSONArray("AdList");
			for(int i = 0; i < jsonArray.length(); i ++){
				JSONObject object = jsonArray.getJSONObject(i);
				Advert advert = new Advert(object);
				adList.add(advert);
			}
		}catch (Exception e){

		}
	}

	/**
	 * Each key group has its own try block, so one missing key does not stop the others. ShareUrl
	 * and ShareIcon share a block: if ShareUrl is missing, ShareIcon is not read and both keep
	 * their earlier values, as AdStart does. The three media paths are reset to an empty string
	 * when absent.
	 */
	private void parseMainConfig(JSONObject jsonObj){
		try {
			shareUrl = jsonObj.getString("ShareUrl");
			shareIcon = jsonObj.getString("ShareIcon");
		} catch (Exception e) {
		}

		try {
			adStart = jsonObj.getString("AdStart");
		} catch (Exception e) {
		}


		try {
			videoPath = jsonObj.getString("VideoPath");
		} catch (Exception e) {
			e.printStackTrace();
			videoPath = "";
		}
		try {
			smallImagePath = jsonObj.getString("SmallImagePath");
		} catch (Exception e) {
			e.printStackTrace();
			smallImagePath = "";
		}
		try {
			bigImagePath = jsonObj.getString("BigImagePath");
		} catch (Exception e) {
			e.printStackTrace();
			bigImagePath = "";
		}
	}

	/**
	 * Each event goes to the joke, video and banner pools in that order; extraAds does not receive
	 * it.
	 */
	public void praiseInAllAds(String content){
		jokeAds.praise(content);
		videoAds.praise(content);
		bannerAds.praise(content);
	}

	public void shareInAllAds(String content){
		jokeAds.share(content);
		videoAds.share(content);
		bannerAds.share(content);
	}

	public void commentInAllAds(String content){
		jokeAds.comment(content);
		videoAds.comment(content);
		bannerAds.comment(content);
	}

	/**
	 * Invalid JSON leaves every field and pool unchanged; valid JSON refreshes the shared settings
	 * before jokeAds parses it with the given requestType.
	 */
	public void parseJokeAds(String result, int requestType) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			parseMainConfig(jsonObj);
			jokeAds.parse(jsonObj, requestType);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void parseVideoAds(String result, int requestType) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			parseMainConfig(jsonObj);
			videoAds.parse(jsonObj, requestType);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void parseImageAds(String result, int requestType){
		try {
			JSONObject jsonObj = new JSONObject(result);
			parseMainConfig(jsonObj);
			bannerAds.parse(jsonObj, requestType);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void parseExtraAds(String result, int requestType){
		try {
			JSONObject jsonObj = new JSONObject(result);
			parseExtraConfig(jsonObj);
			extraAds.parse(jsonObj, requestType);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the B-suffixed share and path fields instead of the main ones, but AdStart goes into
	 * the same adStart field the other parse methods write.
	 */
	private void parseExtraConfig(JSONObject jsonObj){
		try {
			shareUrlB = jsonObj.getString("ShareUrl");
			shareIconB = jsonObj.getString("ShareIcon");
		} catch (Exception e) {
		}

		try {
			adStart = jsonObj.getString("AdStart");
		} catch (Exception e) {
		}


		try {
			videoPathB = jsonObj.getString("VideoPath");
		} catch (Exception e) {
			e.printStackTrace();
			videoPathB= "";
		}
		try {
			smallImagePathB = jsonObj.getString("SmallImagePath");
		} catch (Exception e) {
			e.printStackTrace();
			smallImagePathB = "";
		}
		try {
			bigImagePathB = jsonObj.getString("BigImagePath");
		} catch (Exception e) {
			e.printStackTrace();
			bigImagePathB = "";
		}
	}

}
