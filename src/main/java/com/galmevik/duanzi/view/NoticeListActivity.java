/*
 * Lists notices in a ListView and keeps the shared unreadNoticeCount on RateLimiter in step with
 * them. onCreate wires up the list and requests the notices. onNetFinished rebuilds the notices
 * list from the reply's MessageList and recounts the entries whose isNew is 1. Tapping a row marks
 * an unread notice read locally, lowers the shared count by one and opens NoticeDetailActivity for
 * its messageId. The adapter reads notices directly, so each change to that list is followed by
 * notifyDataSetChanged.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.RateLimiter;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListActivity extends BaseActivity {

    public static final String TAG = NoticeListActivity.class.getSimpleName();
    private String defaultTitle = "新闻公告";
    private ListView listView;
    private NoticeListAdapter noticeAdapter;
    /**
     * Backing list for the adapter. It is rebuilt on each reply and changed in place on a tap.
     */
    private ArrayList<NoticeItem> notices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticelist_layout);
        initTitleBar(defaultTitle);
        listView = (ListView)findViewById(R.id.newlist_newslist);
        noticeAdapter = new NoticeListAdapter();
        listView.setAdapter(noticeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only unread items lower the count, so tapping the same notice twice decrements
                // it once.
                if(notices.get(position).isNew == 1){
                    notices.get(position).isNew = 0;
                    RateLimiter.getInstance().unreadNoticeCount--;
                }
                noticeAdapter.notifyDataSetChanged();
                NoticeDetailActivity.start(NoticeListActivity.this, notices.get(position).messageId);
            }
        });
        loadNotices();
    }

    private void loadNotices() {
        sendRequest(800, 0, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult httpResult) {
                String url = JokeApi.messageListUrl();
                // Passes no message id, unlike NoticeDetailActivity, which passes one to the same
                // URL.
                String params = JokeApi.messageParams(null);
                return HttpUtils.sendRequest(url, params);
            }
        });
    }

    @Override
    public void onNetFinished(int requestId, int requestCode, HttpResult httpResult) {
        super.onNetFinished(requestId, requestCode, httpResult);
        Logger.logInfo(TAG, "StatusCode=" + httpResult.statusCode + ",result=" + httpResult.htmlContents);
        // Cleared first, so an Error reply leaves an empty list. That path returns before the
        // recount and the notifyDataSetChanged below run.
        notices.clear();
        try {
            JSONObject root = new JSONObject(httpResult.htmlContents);
            if(root.has("Error") && !TextUtils.isEmpty(root.getString("Error"))){
                return;
            }
            JSONArray array = root.getJSONArray("MessageList");
            for(int i=0;i<array.length();i++){
                notices.add(new NoticeItem(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Items parsed before a malformed entry stay in the list and are counted.
            e.printStackTrace();
        }
        // Recounts from scratch and replaces any earlier value: IsNew values 1, 0, 1 set the
        // shared count to 2.
        int count = 0;
        for(int i=0;i<notices.size();i++){
            if(notices.get(i).isNew == 1){
                count++;
            }
        }
        RateLimiter.getInstance().unreadNoticeCount = count;
        noticeAdapter.notifyDataSetChanged();
    }

    class NoticeListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int i) {
            return notices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as ids.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            NoticeItem notice = (NoticeItem)getItem(i);
            ItemViewHolder holder;
            View rootView = view;
            // A null view means there is no recycled row. A new row is inflated, and its four
            // child views are cached in a holder set as its tag. Recycled rows reuse that holder.
            if(view == null){
                holder = new ItemViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_findnews_layout, null);
                rootView = view;
                holder.titleView = (TextView)view.findViewById(R.id.fnitem_title);
                holder.timeView = (TextView)view.findViewById(R.id.fnitem_time);
                holder.messageView = (TextView)view.findViewById(R.id.fnitem_message);
                holder.newIcon = (ImageView)view.findViewById(R.id.fnitem_isnew);
                view.setTag(holder);
            }else{
                holder = (ItemViewHolder)view.getTag();
            }
            holder.titleView.setText(notice.title);
            holder.timeView.setText(notice.createTime);
            holder.messageView.setText(notice.summary);
            // Visibility is set in both branches because a recycled row may still carry the icon
            // state of an earlier notice.
            if(notice.isNew == 1){
                holder.newIcon.setVisibility(View.VISIBLE);
            }else{
                holder.newIcon.setVisibility(View.GONE);
            }
            return rootView;
        }

        class ItemViewHolder{
            TextView titleView;
            TextView messageView;
            TextView timeView;
            ImageView newIcon;
        }

    }

    /**
     * Holds one entry of MessageList. The fields are package-private, and the click handler
     * changes isNew in place.
     */
    class NoticeItem{
        String messageId;
        String summary;
        String createTime;
        String title;
        int isNew;

        public NoticeItem(JSONObject root) throws JSONException {
            messageId = root.getString("MessageId");
            summary = root.getString("Abstract");
            createTime = root.getString("CreateTime");
            title = root.getString("Title");
            // IsNew arrives as a string. 1 means unread and any other number means read. A value
            // that is not a number throws NumberFormatException, which the JSONException catch in
            // onNetFinished does not handle.
            isNew = Integer.parseInt(root.getString("IsNew"));
        }
    }

    public static void start(Activity activity){
        activity.startActivity(new Intent(activity, NoticeListActivity.class));
    }

}
