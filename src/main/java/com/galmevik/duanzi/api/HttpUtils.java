/*
 * Sends HTTP requests through HttpURLConnection and builds the shared JSON fields that other
 * request bodies start from. sendRequest ciphers its body with StringCipher and deciphers the
 * reply, while sendGetRequest and uploadStream move plain text or raw bytes. sendRequest and
 * sendGetRequest report outcomes through HttpResult, whose defaults stay in place whenever a step
 * is skipped or throws; uploadStream instead returns the reply text or null. buildCommonParams
 * joins a channel value with device fields that buildDeviceParams gathers from the application
 * context.
 */
package com.galmevik.duanzi.api;

import android.content.Context;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.util.AppUtils;
import com.galmevik.duanzi.util.ChannelConfig;
import com.galmevik.duanzi.util.DeviceInfo;
import com.galmevik.duanzi.util.StringCipher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	/**
	 * Mutable holder that sendRequest and sendGetRequest fill in step by step. Any field the
	 * request never reaches keeps its constructor default, so statusCode stays 480 when no
	 * response code was read, for example for an empty url.
	 */
	public static class HttpResult {
        public Integer statusCode;
        public String htmlContents;
        /**
         * Whole seconds, from integer division of elapsed milliseconds by 1000, so 2500 ms is
         * stored as 2.
         */
        public long  UseTime;
        public String ErroMsg;
        public String RealUrl;
        public String Cookie;
        public String location;
        public String contentType;
        public int retryCount;
        public Object tag;
        public HttpResult()
        { 
	        // Strings default to empty rather than null, but Cookie can later become null when the
	        // response lacks that header.
	        statusCode = 480;
	        htmlContents = "";
	        UseTime = 0;
	        ErroMsg = ""; 
	        RealUrl = "";
	        Cookie = "";
	        location = "";
	        contentType = "";
            tag = null;
        }
        @Override
        public String toString()
        {
            // Leaves out location, contentType, retryCount and tag.
            return "HttpResult [StatusCode=" + statusCode + ", HtmlContents=" + htmlContents + ", UseTime=" + UseTime + ", ErroMsg=" + ErroMsg + ", RealUrl=" + RealUrl + ", Cookie=" + Cookie + "]";
        }
    }

	public static Long currentTimeMillis()
	{
		// Epoch milliseconds, the same clock as System.currentTimeMillis, boxed as Long; the
		// callers here unbox it into long.
		return Calendar.getInstance().getTimeInMillis();
	}
	
    //从URL中解析出HOST地址
    public static String extractHost(String urlAddr) {
        // Null or empty input yields an empty string instead of throwing.
        if (urlAddr == null || urlAddr.equals("")){
            return "";
        }
        
        urlAddr = urlAddr.toLowerCase();
        if (urlAddr.startsWith("http://")) {
        	return urlAddr.split("/")[2];
        } else {
        	return urlAddr.split("/")[0];
        }
    }

	public static JSONObject buildCommonParams() {
		// The channel value is read from application metadata under the key held in
		// ChannelConfig.channelName; the global application context is used because this method
		// takes no Context.
		String channelName = AppUtils.getMetaDataValue(JokeApplication.getAppContext(),ChannelConfig.channelName);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ChannelId", channelName);
			jsonObject.put("MobileInfo", buildDeviceParams(JokeApplication.getAppContext()));
		} catch (JSONException e) {
			// A JSONException is only printed, so callers can receive an object that lacks some
			// keys.
			e.printStackTrace();
		}

		return jsonObject;
	}
	private static JSONObject buildDeviceParams(Context context) {
        // Every call repeats all of these device lookups, because each request body builds a fresh
        // common object.
        String mac =  DeviceInfo.getMacAddress(context);
        String imei =  DeviceInfo.getDeviceId(context);
        String version =  AppUtils.getVersionName(context);
        String screenSize =  DeviceInfo.getScreenResolution(context);
        String platform =  DeviceInfo.getOsVersion();
        String model =  DeviceInfo.getDeviceModel();
        String imsi =  DeviceInfo.getSubscriberId(context);
        String brand = DeviceInfo.getDeviceBrand();
        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Imei", imei);
			jsonObject.put("Imsi", imsi);
			jsonObject.put("Mac", mac);
			jsonObject.put("Model", model);
			// Os is a fixed literal; PlatForm carries the OS version that DeviceInfo returns.
			jsonObject.put("Os", "Android");
			jsonObject.put("PlatForm", platform);
			jsonObject.put("ScreenSize", screenSize);
			jsonObject.put("Version", version);
			jsonObject.put("Brand", brand);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
        return jsonObject;
    }
    
    //发送请求，有postData时使用POST，否则使用GET
    public static HttpResult sendRequest(String url, String postData) {
    	// The start time is taken before validation, but the empty-url path returns before UseTime
    	// is set, so it reports 0.
    	long startTime = currentTimeMillis();
    	
    	HttpResult result = new HttpResult();
        if (url == null || url.length() == 0) {
            return result;
        }
        
        try { 
            URL httpUrl = null; //HTTP URL类 用这个类来创建连接
            HttpURLConnection conn = null;
            httpUrl = new URL(url);    //创建URL
            conn = (HttpURLConnection) httpUrl.openConnection();    //建立连接
            conn.setDoInput(true);
            // Connect and read are each limited to ten seconds; a timeout before the response code
            // is read is caught below and leaves statusCode at 480.
            conn.setConnectTimeout(10*1000); 
            conn.setReadTimeout(10*1000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");                   
            // setFollowRedirects is static, so this changes redirect handling for every
            // HttpURLConnection created afterwards in the process, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            conn.setRequestProperty("Referer", "http://"+extractHost(url));          
            if (postData != null && postData.length() > 0)
            {
            	// The method has to be switched and output enabled before getOutputStream is
            	// called, because writing the body opens the connection.
            	conn.setRequestMethod("POST");
                conn.setDoOutput(true); 
                // The bytes from StringCipher.encryptString are written instead of postData's own
                // text.
                byte[] bypes = StringCipher.encryptString(postData); //要上传的参数 
                conn.getOutputStream().write(bypes); //输入参数 
            }
            else
	            conn.setRequestMethod("GET");
            
            // Reading the response code sends the request and waits for the reply; any status
            // other than 200 returns here with empty contents.
            result.statusCode = conn.getResponseCode(); //获得服务器响应的状态码	            
            if (result.statusCode != 200){
                result.UseTime = (currentTimeMillis() - startTime) / 1000; 
	            return result;
            }
               
            conn.connect();
            result.statusCode = conn.getResponseCode();	            
            conn.getHeaderField("Location");
            
            // getHeaderField returns null when the header is absent, and that null replaces the ""
            // default in Cookie.
            String cookieVal = conn.getHeaderField("Cookie");
            result.Cookie = cookieVal;
            InputStream is = conn.getInputStream();
            // The whole body goes to StringCipher.decryptStream; if that throws, htmlContents
            // stays "" while statusCode is already 200.
            String input = StringCipher.decryptStream(is);
            result.htmlContents = input;
        } catch (Exception ex) {  	
        	// Exceptions are printed and swallowed, and the partly filled result is still
        	// returned, so this method never returns null.
        	ex.printStackTrace();
        }
        result.UseTime = (currentTimeMillis() - startTime) / 1000; 
        return result;
    }

    //发送GET请求
    public static HttpResult sendGetRequest(String url) {
    	// No timeouts are set here, so the connection's defaults apply.
    	long startTime = currentTimeMillis();
    	
    	HttpResult result = new HttpResult();
        if (url == null || url.length() == 0) {
            return result;
        }
        
        try { 
            //创建URL
            URL httpUrl = new URL(url);    
            //建立连接
            HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setDoInput(true);
            // Turning caches off asks for a fresh response instead of a cached one.
            conn.setUseCaches(false); 
            conn.setRequestMethod("GET");
            
            result.statusCode = conn.getResponseCode(); //获得服务器响应的状态码	            
            if (result.statusCode != 200) {
                result.UseTime = (currentTimeMillis() - startTime) / 1000; 
	            return result;
            }
            // InputStreamReader without a charset uses the platform default, and readLine drops
            // line breaks, so "a\nb" becomes "ab".
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            String outStr = "";
            while ((line = in.readLine()) != null)
                outStr += line;
            
            result.htmlContents = outStr;
            result.UseTime = (currentTimeMillis() - startTime) / 1000; 
            return result;
        } catch (Exception ex) {  	
        	ex.printStackTrace();
        	// Unlike sendRequest, a failure here returns null rather than a result object, so
        	// callers have to check for null.
        	return null;
        }
    }
    
    /**
     * Posts the bytes of inputStream as the raw request body and returns the response body as
     * text, or null on any exception; the caller's stream is read to its end but not closed here.
     */
    public static String uploadStream(String url, InputStream inputStream)
	{
    	try {
    		//创建URL
            URL httpUrl = new URL(url);    
            //建立连接
            HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false); 
            conn.setRequestMethod("POST");
            OutputStream outputStream = conn.getOutputStream();         
          
            // Chunks of 8 KiB; the last read can fill fewer bytes, so only len bytes are written
            // each time.
            byte[] buffer = new byte[1024 * 8];
            int len;
            while ((len = inputStream.read(buffer)) != -1)
                outputStream.write(buffer,0, len);
          
            outputStream.flush();
            // Closing the output stream ends the body before getInputStream reads the reply.
            outputStream.close();

            StringBuffer buffer1 = new StringBuffer();
            InputStream inputStream1 = conn.getInputStream();
            if (inputStream1 != null) {
	            // Each byte value becomes one char with the same code, e.g. 65 becomes 'A'.
	            while ((len = inputStream1.read()) != -1) {                    	
	                buffer1.append((char) len);
	            }
            }
            inputStream1.close();
            return buffer1.toString();
            
        } catch (Exception ex) {  	
        }
        // Reached only after an exception, which is swallowed without logging.
        return null;
	}
}
