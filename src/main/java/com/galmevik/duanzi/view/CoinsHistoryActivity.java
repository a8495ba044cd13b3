/*
 * Lists the current user's coin income history. onCreate adds a header row, attaches the adapter
 * and requests the income detail list; onNetFinished parses the reply into historyItems and hands
 * them to the adapter. start sends tourist users to the registration screen instead of opening
 * this one.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.model.CoinRecord;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.adapter.MoneyHistoryAdapter;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.user.TouristRegisterActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoinsHistoryActivity extends BaseActivity {
	private ListView listView;
	private MoneyHistoryAdapter adapter;

	private String title = "收益明细";

	private ArrayList<CoinRecord> historyItems = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exchangehistory_layout);
		initTitleBar(title);

		listView = (ListView) findViewById(R.id.ehistory_list);

		View headerView = LayoutInflater.from(this).inflate(R.layout.view_moneyhistory_header, null);
		// The header is added before setAdapter, which older Android releases require for list
		// headers.
		listView.addHeaderView(headerView);

		adapter = new MoneyHistoryAdapter(this);
        listView.setAdapter(adapter);

		loadHistory();
	}

	private void loadHistory() {
        // Request code 100 is what onNetFinished checks to recognise this reply.
        sendRequest(1900, 100, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                String url = JokeApi.incomeDetailListUrl();
                String params = JokeApi.incomeDetailParams();
                return HttpUtils.sendRequest(url, params);
            }
        });
	}

	@Override
	public void onNetFinished(int requestId, int requestCode, HttpResult result) {
		super.onNetFinished(requestId, requestCode, result);

        Logger.logInfo("CoinsHistoryActivity","StatusCode="+result.statusCode+",HtmlContents="+result.htmlContents);

		if (requestCode == 100) {
            try {
                JSONObject objRoot = new JSONObject(result.htmlContents);
                // A non-empty Error string is shown and the list keeps its current rows; an empty
                // one counts as success.
                if (objRoot.has("Error") && !TextUtils.isEmpty(objRoot.getString("Error"))) {
                    showMessage(objRoot.getString("Error"));
                    return;
                }

                // Cleared before refilling so a repeated reply replaces the rows rather than
                // appending to them.
                historyItems.clear();

                // A missing IncomeDetailList array or malformed entry throws into the catch, and
                // the adapter is then not updated.
                JSONArray items = objRoot.getJSONArray("IncomeDetailList");
                for (int i = 0; i < items.length(); i ++) {
                    JSONObject jObject = items.getJSONObject(i);
                    historyItems.add(new CoinRecord(jObject));
                }

                adapter.setItems(historyItems);
                // Tells the list to redraw with the new rows.
                adapter.notifyDataSetChanged();
            }catch (Exception e) {
                e.printStackTrace();
            }
		}
	}


	public static void start(Activity context) {
		// Tourists are sent to registration, so this screen only opens for registered users.
		if(CurrentUser.getInstance().isTourist()){//游客
			TouristRegisterActivity.start(context);
		}else{
			context.startActivity(new Intent(context, CoinsHistoryActivity.class));
		}
	}
}
