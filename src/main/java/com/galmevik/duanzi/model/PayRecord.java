/*
 * Parses one payment or redemption record from JSON. The core text fields are read together, while
 * message and type fall back to "" and 0 on their own.
 */
package com.galmevik.duanzi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRecord {
    public String status, productName, dateTime, account, payCoins, message;
    public int type;
    public PayRecord(JSONObject json){
        // The reads stop at the first missing key: if "DateTime" is absent, dateTime, account and
        // payCoins stay null while status and productName are set.
        try{
            status = json.getString("Status");
            productName = json.getString("ProductName");
            dateTime = json.getString("DateTime");
            account = json.getString("Account");
            payCoins = json.getString("PayCoins");
        }catch (JSONException e){
            e.printStackTrace();
        }

        try{
            message = json.getString("Message");
        }catch (Exception e){
            message = "";
        }

        try{
            // getString turns a JSON number into text, so 2 becomes "2" and parses to 2; a missing
            // or non-numeric value gives 0.
            type = Integer.parseInt(json.getString("Type"));
        }catch (Exception e){
            e.printStackTrace();
            type = 0;
        }
    }
}
