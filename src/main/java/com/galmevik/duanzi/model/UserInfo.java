/*
 * Reads a user's icon URL and nickname from JSON. Both start as "", so a missing "icon_url" leaves
 * nickName at "" as well.
 */
package com.galmevik.duanzi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public String iconUrl = "", nickName = "";
    
    public UserInfo(JSONObject json){
        try{
            iconUrl = json.getString("icon_url");
            nickName = json.getString("NickName");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
