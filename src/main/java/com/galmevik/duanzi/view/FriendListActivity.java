/*
 * Shows the friend list in a ListView. onCreate sets up the title bar and adapter, then sends one
 * request through the base activity's sendRequest with request code 100. The reply arrives in
 * onNetFinished, which parses the JSON body and either shows a non-empty Error or rebuilds friends
 * from the FriendList array and passes it to the adapter.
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
import com.galmevik.duanzi.model.UserInfo;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.adapter.FriendAdapter;
import com.galmevik.duanzi.view.base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友列表
 */
public class FriendListActivity extends BaseActivity {

    private static final String TAG = "FriendListActivity";

    private ListView listView;
    private FriendAdapter adapter;
    private ArrayList<UserInfo> friends = new ArrayList<UserInfo>();

    private String title = "我的好友";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendlist_layout);

        initTitleBar(title);

        listView = (ListView) findViewById(R.id.friendlist_list);
        adapter = new FriendAdapter(this);
        listView.setAdapter(adapter);

        requestFriendList();
    }

    private void requestFriendList() {
        // Request code 100 is the value that onNetFinished checks to recognize this reply.
        sendRequest(1500, 100, presenter.new RequestTask() {
            @Override
            public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
                String listUrl = JokeApi.friendListUrl();
                String listParams = JokeApi.friendListParams();
                return HttpUtils.sendRequest(listUrl, listParams);
            }
        });
    }

    @Override
    public void onNetFinished(int requestId, int requestCode, HttpUtils.HttpResult result) {
        super.onNetFinished(requestId, requestCode, result);

        Logger.logInfo(TAG, "StatusCode=" + result.statusCode
                + ",HtmlContents=" + result.htmlContents);

        // Replies with other request codes are left to the base class only.
        if (requestCode == 100) {
            try {
                JSONObject obj = new JSONObject(result.htmlContents);
                // An Error key with an empty value counts as success.
                if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                    showMessage(obj.getString("Error"));
                    return;
                }

                // Cleared before refilling so that a repeated reply replaces the list instead of
                // adding to it.
                friends.clear();
                // A missing FriendList array or a malformed entry jumps to the catch after the
                // list was cleared, and setItems is then skipped.
                JSONArray array = obj.getJSONArray("FriendList");
                for (int i = 0; i < array.length(); i++) {
                    friends.add(new UserInfo(array.getJSONObject(i)));
                }
                adapter.setItems(friends);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void start(Activity from) {
        Intent intent = new Intent(from, FriendListActivity.class);
        from.startActivity(intent);
    }
}
