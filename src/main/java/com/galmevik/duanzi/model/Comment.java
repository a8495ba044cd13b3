/*
 * Models a comment and its replies as parsed from server JSON, with every field falling back to ""
 * or 0 when its key is missing. Replies are not read by the constructor; they are appended later
 * through addReplies. Reply.createReply builds a reply locally from the current user and the
 * present time, linked to the reply being answered when one is given.
 */
package com.galmevik.duanzi.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    public String iconName;
    public String cid;
    public int replyCount;
    public String nickName;
    public String content;
    public String subTime;
    public int praiseCount;
    public String userId;

    /**
     * Each field defaults to "", and id stays "" for replies created locally.
     */
    public static class Reply{
        public String toUserId, userId;
        public String toUserName, userName;
        public String subTime;
        public String content;
        public String id;

        /**
         * Each read catches Exception, so a null json throws inside every try and leaves all
         * fields at ""; createReply relies on this.
         */
        public Reply(JSONObject json){
            try{
                toUserId = json.getString("ToUserId");
            }catch (Exception e){
                toUserId = "";
            }

            try{
                userId = json.getString("UserId");
            }catch (Exception e){
                userId = "";
            }

            try{
                toUserName = json.getString("ToUserName");
            }catch (Exception e){
                toUserName = "";
            }

            try{
                userName = json.getString("UserName");
            }catch (Exception e){
                userName = "";
            }

            try{
                subTime = json.getString("SubTime");
            }catch (Exception e){
                subTime = "";
            }

            try{
                content = json.getString("Content");
            }catch (Exception e){
                content = "";
            }

            try{
                id = json.getString("Id");
            }catch (Exception e){
                id = "";
            }
        }
        
        /**
         * A null replyToUser makes a direct reply, with toUserId and toUserName left at "".
         * subTime uses the pattern yyyy-MM-dd HH:mm:ss in the default time zone.
         */
        public static Reply createReply(String content, Comment.Reply replyToUser){
            Reply reply = new Reply(null);
            reply.userId = CurrentUser.getInstance().getUserId();
            reply.userName = CurrentUser.getInstance().getNickName();
            reply.content = content;
            reply.subTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            if(replyToUser != null){
                reply.toUserId = replyToUser.userId;
                reply.toUserName = replyToUser.userName;
            }
            return reply;
        }

    }
    /**
     * Every instance starts at 1; the constructor never reads this from JSON.
     */
    public int mode = 1;
    /**
     * Starts empty and is filled only by addReplies.
     */
    public ArrayList<Comment.Reply> replies = new ArrayList<>();

    public Comment(JSONObject json){
        try{
            iconName = json.getString("IconName");
        }catch (Exception e){
            iconName = "";
        }

        try{
            cid = json.getString("Cid");
        }catch (Exception e){
            cid = "";
        }

        try{
            // getInt also accepts a numeric string, so "3" gives 3.
            replyCount = json.getInt("ReplyCount");
        }catch (Exception e){
            replyCount = 0;
        }

        try{
            nickName = json.getString("NickName");
        }catch (Exception e){
            nickName = "";
        }

        try{
            content = json.getString("Content");
        }catch (Exception e){
            content = "";
        }

        try{
            subTime = json.getString("SubTime");
        }catch (Exception e){
            subTime = "";
        }

        try{
            praiseCount = json.getInt("PraiseCount");
        }catch (Exception e){
            praiseCount = 0;
        }

        try{
            userId = json.getString("UserId");
        }catch (JSONException e){
            userId = "";
        }
    }

    /**
     * A null array does nothing. Nothing is cleared first, so calling this twice appends the same
     * replies twice. An element that fails to parse stops the loop, but replies added before it
     * are kept.
     */
    public void addReplies(JSONArray array){
        if(array == null){
            return;
        }
        try {
            for(int i = 0; i < array.length(); i++){
                replies.add(new Reply(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
