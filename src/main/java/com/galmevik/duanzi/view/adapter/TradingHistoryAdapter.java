/*
 * Shows a history of exchange orders, one row per PayRecord, with an icon by order type, the
 * product name, status, time, account and an optional message. setItems swaps the list and
 * refreshes at once. Rows are recycled through a holder kept as the view tag, so each bind sets
 * the row's views again.
 */
package com.galmevik.duanzi.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.model.PayRecord;
import com.galmevik.duanzi.view.ExchangeActivity;

import java.util.ArrayList;

public class TradingHistoryAdapter extends BaseAdapter {

    private ArrayList<PayRecord> items = new ArrayList<>();
    private Context context;

    public TradingHistoryAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<PayRecord> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PayRecord item = (PayRecord) getItem(position);
        TradingHistoryHolder holder;
        if (convertView == null) {
            holder = new TradingHistoryHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tradinghistory_layout, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.itrading_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.itrading_name);
            holder.statusView = (TextView) convertView.findViewById(R.id.itrading_status);
            holder.dateView = (TextView) convertView.findViewById(R.id.itrading_date);
            holder.accountView = (TextView) convertView.findViewById(R.id.itrading_account);
            holder.msgView = (TextView) convertView.findViewById(R.id.itrading_msg);
            convertView.setTag(holder);
        } else {
            holder = (TradingHistoryHolder) convertView.getTag();
        }
        // 1: phone credit, 2: data card, 3: cash
        if (item.type == 1)
            holder.iconView.setImageResource(R.drawable.ka_huafei);
        else if (item.type == 2)
            holder.iconView.setImageResource(R.drawable.ka_liuliangka);
        else if (item.type == 3)
            holder.iconView.setImageResource(R.drawable.ka_xianjin);
        // An empty or null message hides the line with GONE so the row collapses; a non-empty one
        // makes it visible again, which matters because a recycled row may have hidden it.
        if (TextUtils.isEmpty(item.message)) {
            holder.msgView.setVisibility(View.GONE);
        } else {
            holder.msgView.setVisibility(View.VISIBLE);
            holder.msgView.setText(item.message);
        }
        // The name prefix is read from ExchangeActivity.TYPE_NAMES using item.type as the array
        // index, so type must lie within that array; type 2, for example, reads its third entry.
        holder.nameView.setText(ExchangeActivity.TYPE_NAMES[item.type] + item.productName);
        holder.statusView.setText(item.status);
        // Date and account get fixed time and account labels in front of the raw values.
        holder.dateView.setText("时间：" + item.dateTime);
        holder.accountView.setText("账号：" + item.account);
        return convertView;
    }

    class TradingHistoryHolder {
        ImageView iconView;
        TextView nameView;
        TextView statusView;
        TextView dateView;
        TextView accountView;
        TextView msgView;
    }
}
