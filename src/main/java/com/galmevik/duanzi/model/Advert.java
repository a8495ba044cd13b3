/*
 * Builds a flat ad record from one JSON object, reading each key on its own so that a missing or
 * malformed key affects only its own field. String fields fall back to "" and numeric fields to 0.
 * Because each read catches Exception, a null json also yields an object with every field at its
 * default. Serializable lets an instance be passed as an Intent or Bundle extra.
 */
package com.galmevik.duanzi.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Advert implements Serializable {
    public String description, title;
    public int showTime;
    public String buttonUrl, bannerUrl, iconUrl, videoUrl, cpcClickUrl, apkUrl, md5;
    public int showType, clickType;
    public long packageSize;
    public String packageName;
    public String adId;

    public String placeId;
    
    /**
     * Each field has its own try block, so the order of reads does not matter and one bad key
     * never blocks the others.
     */
    public Advert(JSONObject json){
        try{
            description = json.getString("Desc");
        }catch (Exception e){
            description = "";
        }

        try{
            title = json.getString("Title");
        }catch (Exception e){
            title = "";
        }

        try{
            // getInt accepts either a JSON number or a numeric string, so "5" gives 5.
            showTime = json.getInt("ShowTime");
        }catch (Exception e){
            showTime = 0;
        }

        try{
            showType = json.getInt("ShowType");
        }catch (Exception e){
            showType = 0;
        }

        try{
            clickType = json.getInt("ClickType");
        }catch (Exception e){
            clickType = 0;
        }

        try{
            // Accepts a JSON number or a numeric string; anything else gives 0.
            packageSize = json.getLong("PackageSize");
        }catch (Exception e){
            packageSize = 0;
        }

        try{
            buttonUrl = json.getString("ButtonUrl");
        }catch (Exception e){
            buttonUrl = "";
        }

        try{
            bannerUrl = json.getString("BannerUrl");
        }catch (Exception e){
            bannerUrl = "";
        }

        try{
            iconUrl = json.getString("IconUrl");
        }catch (Exception e){
            iconUrl = "";
        }

        try{
            videoUrl = json.getString("VideoUrl");
        }catch (Exception e){
            videoUrl = "";
        }

        try{
            cpcClickUrl = json.getString("CpcClickUrl");
        }catch (Exception e){
            cpcClickUrl = "";
        }

        try{
            apkUrl = json.getString("ApkUrl");
        }catch (Exception e){
            apkUrl = "";
        }

        try{
            md5 = json.getString("Md5");
        }catch (Exception e){
            md5 = "";
        }


        try{
            packageName = json.getString("PackageName");
        }catch (Exception e){
            packageName = "";
        }

        try{
            adId = json.getString("AdId");
        }catch (Exception e){
            adId = "";
        }

        try{
            // A missing "PlaceId" gives "", which the ad report treats as no place.
            placeId = json.getString("PlaceId");
        }catch (Exception e){
            placeId = "";
        }
    }
}
