/*
 * Builds one ad's display and download details from a server reply. The ad's scalar fields come
 * from a nested "AdInfo" object, and the image URLs come from a top-level "ImageList" array whose
 * entries each hold an "Image" string. Every scalar field falls back to "" or 0, so none of them
 * is left null even when "AdInfo" is missing.
 */
package com.galmevik.duanzi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
    /**
     * Holds only the images read before the first failure, so it may be partial or empty.
     */
    public ArrayList<String> imageUrls = new ArrayList<>();
    public String md5;
    public String cpcClickUrl;
    public String iconUrl;
    public String title;
    public String fileName;
    public String packageName;
    public String introduce;
    public long packageSize;
    public String desc;
    public String adId;

    public AdInfo(JSONObject json){

        // If AdInfo is absent, ad is empty, so each field below takes its default.
        JSONObject ad = null;
        try{
            ad = json.getJSONObject("AdInfo");
        }catch (JSONException e){
            e.printStackTrace();
            ad = new JSONObject();
        }

        try{
            imageUrls.clear();
            // If the third entry lacks "Image", the first two URLs are kept and the rest are
            // skipped, because the swallowed exception ends the loop.
            JSONArray array = json.getJSONArray("ImageList");
            for(int i = 0; i < array.length(); i++){
                imageUrls.add(array.getJSONObject(i).getString("Image"));
            }
        }catch (Exception e){

        }

        try{
            // getString converts non-string values to text, so a numeric value still yields a
            // string here.
            md5 = ad.getString("Md5");
        }catch (JSONException e){
            md5 = "";
        }

        try{
            cpcClickUrl = ad.getString("CpcClickUrl");
        }catch (JSONException e){
            cpcClickUrl = "";
        }

        try{
            iconUrl = ad.getString("Icon");
        }catch (JSONException e){
            iconUrl = "";
        }

        try{
            title = ad.getString("Title");
        }catch (JSONException e){
            title = "";
        }

        try{
            fileName = ad.getString("FileName");
        }catch (JSONException e){
            fileName = "";
        }

        try{
            packageName = ad.getString("PackageName");
        }catch (JSONException e){
            packageName = "";
        }

        try{
            introduce = ad.getString("Introduce");
        }catch (JSONException e){
            introduce = "";
        }

        try{
            // Accepts a JSON number or a numeric string such as "2048"; anything else gives 0.
            packageSize = ad.getLong("PackageSize");
        }catch (JSONException e){
            packageSize = 0;
        }

        try{
            desc = ad.getString("Desc");
        }catch (JSONException e){
            desc = "";
        }

        try{
            adId = ad.getString("AdId");
        }catch (JSONException e){
            adId = "";
        }
    }
}
