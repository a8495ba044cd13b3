/*
 * Reports user and ad events to the server from a background IntentService, which handles queued
 * intents one at a time on a worker thread. Each static helper builds an intent with an action
 * string and extras and starts the service; onHandleIntent dispatches on that action string, sends
 * one or two HTTP requests built by JokeApi, and parses the JSON reply. Reward replies credit
 * CurrentUser with any "Coins" value and may update TaskManager's "HasNext" flags, while the joke
 * report shows a toast through MainActivity. Action strings and extra keys must match exactly
 * between helper and handler, or the intent falls through every branch and nothing is sent.
 */
package com.galmevik.duanzi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.MainActivity;

import org.json.JSONObject;

public class ReportService extends IntentService {
    private static final String logTag = ReportService.class.getSimpleName();
    /**
     * IntentService uses this name for its worker thread.
     */
    public ReportService(){
        super("ReportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Shows the server's "Error" text when it is present and non-empty, otherwise the caller's
        // "Message". If the reply is not valid JSON, the exception is swallowed and no toast
        // appears.
        if("Action_Joke".equals(intent.getAction())){
            HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.reportJokeUrl(), JokeApi.reportParams(intent.getStringExtra("Jid"), intent.getStringExtra("Type"), intent.getStringExtra("ReportType")));
            Logger.logInfo(logTag, "Action_Joke,result=" + result.statusCode + ",result=" + result.htmlContents);
            try{
                JSONObject json = new JSONObject(result.htmlContents);
                if(json.has("Error") && !TextUtils.isEmpty(json.getString("Error"))){
                    MainActivity.sendToastMessage(getApplicationContext(), json.getString("Error"));
                }else {
                    MainActivity.sendToastMessage(getApplicationContext(), intent.getStringExtra("Message"));
                }
            }catch (Exception e){

            }
        }else if("Action_ReportAd".equals(intent.getAction())){
            // The int "type" comes from the helpers: 1 click, 2 close, 3 install, 4 show; a
            // missing extra gives 0.
            HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.reportAdUrl(), JokeApi.adReportParams(intent.getIntExtra("type", 0), intent.getStringExtra("adid"), intent.getStringExtra("packageName"), intent.getStringExtra("md5")));
            Logger.logInfo(logTag, "reportAd,result1=" + result.statusCode + ",result=" + result.htmlContents);
            // Only show, click and close put "PlaceId", so install reports never make this second
            // request; an empty or null id also skips it.
            if(!TextUtils.isEmpty(intent.getStringExtra("PlaceId"))){
                HttpUtils.HttpResult result1 = HttpUtils.sendRequest(JokeApi.reportAdPlaceUrl(), JokeApi.adPlaceParams(intent.getStringExtra("PlaceId"), intent.getIntExtra("type", 0)));
                Logger.logInfo(logTag, "reportAdPlace,result1=" + result1.statusCode + ",result=" + result1.htmlContents);
            }
        }else if("Action_ReportShareCompelet".equals(intent.getAction())){
            HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.gainShareRewardUrl(), JokeApi.gainShareRewardParams());

            try{
                JSONObject json = new JSONObject(result.htmlContents);
                // Coins are credited only when the key exists with a non-empty value; getDouble
                // also accepts a numeric string, so "0.5" adds 0.5.
                if(json.has("Coins") && !TextUtils.isEmpty(json.getString("Coins"))){
                    CurrentUser.getInstance().addBalance(json.getDouble("Coins"));

                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }else if("Action_ReportAdPush".equals(intent.getAction())){
            HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.gainPushRewardUrl(), JokeApi.pushParams(intent.getStringExtra("PushId")));
            Logger.logInfo(logTag, "StatusCode=" + result.statusCode + ",HtmlContents=" + result.htmlContents);
            try{
                JSONObject json = new JSONObject(result.htmlContents);
                if(json.has("Coins") && !TextUtils.isEmpty(json.getString("Coins"))){
                    CurrentUser.getInstance().addBalance(json.getDouble("Coins"));

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if("Action_ReportVideoTime".equals(intent.getAction())){
            // Video and reading share one reward URL and differ only in the argument: 1 here, 2
            // for reading.
            HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.gainReadRewardUrl(), JokeApi.gainReadRewardParams(1));
            Logger.logInfo(logTag, "Action_ReportVideoTime,StatusCode=" + result.statusCode + ",HtmlContents=" + result.htmlContents);
            try{
                JSONObject json = new JSONObject(result.htmlContents);
                if(json.has("Coins") && !TextUtils.isEmpty(json.getString("Coins"))){
                    // Coins are credited before HasNext is read, so a bad HasNext value still
                    // leaves the credit in place.
                    CurrentUser.getInstance().addBalance(json.getDouble("Coins"));
                }
                if(json.has("HasNext") && !TextUtils.isEmpty(json.getString("HasNext"))){
                    // Video replies set the video flag; the reading branch below sets the joke
                    // flag from the same key.
                    TaskManager.getInstance().setHasNextVideo(json.getInt("HasNext"));
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }else if("Action_ReportReadTime".equals(intent.getAction())){
            HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.gainReadRewardUrl(), JokeApi.gainReadRewardParams(2));
            try{
                JSONObject json = new JSONObject(result.htmlContents);
                if(json.has("Coins") && !TextUtils.isEmpty(json.getString("Coins"))){
                    CurrentUser.getInstance().addBalance(json.getDouble("Coins"));
                }
                if(json.has("HasNext") && !TextUtils.isEmpty(json.getString("HasNext"))){
                    TaskManager.getInstance().setHasNextJoke(json.getInt("HasNext"));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if("Action_ReportOpenTime".equals(intent.getAction())){
            // A missing type or time extra is sent as 0.
            HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.reportOpenTimeUrl(), JokeApi.reportOpenTimeParams(intent.getIntExtra("type", 0), intent.getIntExtra("time", 0)));
            try{
                JSONObject json = new JSONObject(result.htmlContents);
                if(json.has("Coins") && !TextUtils.isEmpty(json.getString("Coins"))){
                    CurrentUser.getInstance().addBalance(json.getDouble("Coins"));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if("Action_ReportVedioFirstOpen".equals(intent.getAction())){
            HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.reportVideoOpenUrl(), JokeApi.reportVideoOpenParams());
            try{
                JSONObject json = new JSONObject(result.htmlContents);
                if(json.has("Coins") && !TextUtils.isEmpty(json.getString("Coins"))){
                    CurrentUser.getInstance().addBalance(json.getDouble("Coins"));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if("Action_ReportUseTime".equals(intent.getAction())){
            // A zero or missing Time skips the request entirely, so reportUseTime(context, 0)
            // sends nothing.
            if(intent.getLongExtra("Time", 0) == 0){
                return;
            }
            HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.reportUserTimeUrl(), JokeApi.reportUserTimeParams(intent.getLongExtra("Time", 0)));
            Logger.logInfo(logTag, "ReportUseTime=" + result.toString());
        }
    }

    /**
     * msg is shown as a toast only after the server answers without an error.
     */
    public static void reportJoke(Context context, String jid, String type, String reportType, String msg){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_Joke");
        i.putExtra("Jid", jid);
        i.putExtra("Type", type);
        i.putExtra("ReportType", reportType);
        i.putExtra("Message", msg);
        context.startService(i);
    }

    /**
     * The reward for the push comes back in the reply's "Coins" and is credited by the handler.
     */
    public static void reportAdPush(Context context, String pushId){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportAdPush");
        i.putExtra("PushId", pushId);
        context.startService(i);
    }

    /**
     * Show, click and close differ only in the "type" value; each one also triggers the place
     * report when placeId is non-empty.
     */
    public static void reportAdShow(Context context, String adid, String placeId){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportAd");
        i.putExtra("type", 4);
        i.putExtra("adid", adid);
        i.putExtra("PlaceId", placeId);
        context.startService(i);
    }

    public static void reportAdClick(Context context, String adid, String placeId){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportAd");
        i.putExtra("type", 1);
        i.putExtra("adid", adid);
        i.putExtra("PlaceId", placeId);
        context.startService(i);
    }

    public static void reportAdClose(Context context, String adid, String placeId){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportAd");
        i.putExtra("type", 2);
        i.putExtra("adid", adid);
        i.putExtra("PlaceId", placeId);
        context.startService(i);
    }

    /**
     * Sends no adid or PlaceId, so the server identifies the ad only by package name and MD5.
     */
    public static void reportAdInstalled(Context context, String packageName, String md5){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportAd");
        i.putExtra("type", 3);
        i.putExtra("packageName", packageName);
        i.putExtra("md5", md5);
        context.startService(i);
    }

    /**
     * The action string must stay identical to the one the handler compares against.
     */
    public static void reportShareComplete(Context context){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportShareCompelet");
        context.startService(i);
    }
    
    /**
     * The handler uses the reply's HasNext to update TaskManager's video flag.
     */
    public static void reportVideoTime(Context context){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportVideoTime");
        context.startService(i);
    }

    /**
     * The handler uses the reply's HasNext to update TaskManager's joke flag.
     */
    public static void reportReadTime(Context context){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportReadTime");
        context.startService(i);
    }

    /**
     * type and time are passed through unchanged as ints.
     */
    public static void reportOpenTime(Context context, int type, int time){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportOpenTime");
        i.putExtra("type", type);
        i.putExtra("time", time);
        context.startService(i);
    }

    /**
     * The action string must stay identical to the one the handler compares against.
     */
    public static void reportVideoFirstOpen(Context context){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportVedioFirstOpen");
        context.startService(i);
    }

    /**
     * A time of 0 is dropped by the handler without any request.
     */
    public static void reportUseTime(Context context, long time){
        Intent i = new Intent(context, ReportService.class);
        i.setAction("Action_ReportUseTime");
        i.putExtra("Time", time);
        context.startService(i);
    }
}
