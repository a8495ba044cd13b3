/*
 * Parses one redeemable product from JSON.
 */
package com.galmevik.duanzi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    public String productId;
    public String name;
    public int payCoins;
    public String stockBalance;

    public Product(JSONObject json){
        try{
            name = json.getString("Name");
            // PayCoins is read as text and then parsed, so both "100" and 100 give 100; a missing
            // key leaves productId and stockBalance null.
            payCoins = Integer.parseInt(json.getString("PayCoins"));
            productId = json.getString("ProductId");
            stockBalance = json.getString("StockBalance");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
