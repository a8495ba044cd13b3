/*
 * Shows a coin history as rows of time, description and amount, one per CoinRecord, recycling rows
 * through a holder kept as the view tag. setItems only swaps the reference, so redrawing after a
 * change is left to the owner.
 */
package com.galmevik.duanzi.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.model.CoinRecord;

import java.util.ArrayList;

public class MoneyHistoryAdapter extends BaseAdapter {

    private ArrayList<CoinRecord> items = new ArrayList<>();
    private Context context;

    public MoneyHistoryAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<CoinRecord> items) {
        // No notifyDataSetChanged here; after replacing the list the owner must notify the adapter
        // for shown rows to redraw.
        this.items = items;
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
        CoinRecord item = items.get(position);
        MoneyHistoryHolder holder;
        if (convertView == null) {
            holder = new MoneyHistoryHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_moneyhistory_layout, null);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.amountView = (TextView) convertView.findViewById(R.id.amount);
            convertView.setTag(holder);
        } else {
            holder = (MoneyHistoryHolder) convertView.getTag();
        }

        // All three fields are set on every bind, so a recycled row never keeps text from an
        // earlier record.
        holder.timeView.setText(item.time);
        holder.nameView.setText(item.desc);
        holder.amountView.setText(item.coins);
        return convertView;
    }

    class MoneyHistoryHolder {
        TextView timeView;
        TextView nameView;
        TextView amountView;
    }
}
