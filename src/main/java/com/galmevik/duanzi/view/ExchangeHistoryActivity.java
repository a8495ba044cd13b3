/*
 * Shows the user's exchange records in a list. onCreate sets up the adapter and issues one
 * request. The response, handled under request code 100, is parsed into PayRecord entries that
 * replace the list contents. A server error message is shown instead of changing the list.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.model.PayRecord;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.adapter.TradingHistoryAdapter;
import com.galmevik.duanzi.view.base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeHistoryActivity extends BaseActivity {

    private String title = "兑换记录";
    private ListView historyList;
    private TradingHistoryAdapter adapter;
    /**
     * Owned by this activity and handed to the adapter after each successful parse.
     */
    private ArrayList<PayRecord> records = new ArrayList<PayRecord>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchangehistory_layout);

        initTitleBar(title);

        historyList = (ListView) findViewById(R.id.ehistory_list);
        adapter = new TradingHistoryAdapter(this);
        historyList.setAdapter(adapter);

        requestHistory();
    }


    private void requestHistory() {
        // The tag 100 is what onNetFinished switches on to handle the history list.
        sendRequest(1600, 100, presenter.new RequestTask() {
            @Override
            public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
                String historyUrl = JokeApi.exchangeRecordUrl();
                String historyParams = JokeApi.exchangeRecordParams();
                return HttpUtils.sendRequest(historyUrl, historyParams);
            }
        });
    }

    @Override
    public void onNetFinished(int requestId, int requestCode, HttpUtils.HttpResult result) {
        super.onNetFinished(requestId, requestCode, result);

        Logger.logInfo("ExchangeHistoryActivity", "StatusCode=" + result.statusCode
                + ",HtmlContents=" + result.htmlContents);

        // requestCode is the request tag passed to sendRequest; only 100 is handled, other tags are
        // ignored.
        switch (requestCode) {
            case 100: {
                try {
                    JSONObject obj = new JSONObject(result.htmlContents);
                    if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                        showMessage(obj.getString("Error"));
                    } else {
                        // Clearing first means a repeated response replaces the list instead of
                        // duplicating entries.
                        records.clear();

                        // A missing List key, or any malformed entry, throws into the catch below,
                        // leaving the list partly filled but not pushed to the adapter.
                        JSONArray logsArray = obj.getJSONArray("List");
                        for (int i = 0; i < logsArray.length(); i++) {
                            records.add(new PayRecord(logsArray.getJSONObject(i)));
                        }

                        adapter.setItems(records);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * Takes no extras; the screen loads its data from the network on creation.
     */
    public static void start(Activity from) {
        Intent intent = new Intent(from, ExchangeHistoryActivity.class);
        from.startActivity(intent);
    }
}
