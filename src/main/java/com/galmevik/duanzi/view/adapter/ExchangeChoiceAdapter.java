/*
 * Lists exchangeable products in a ListView, one row per Product with a name, a price line in
 * coins and a Buy button, and reports Buy taps back by row position through OnBuyListener. The
 * icon comes from the type given to the constructor, so every row in one adapter shows the same
 * icon. Rows are recycled through a view holder stored as the row's tag.
 */
package com.galmevik.duanzi.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.model.Product;
import com.galmevik.duanzi.util.AppUtils;

import java.util.ArrayList;

public class ExchangeChoiceAdapter extends BaseAdapter {

    private ArrayList<Product> items=new ArrayList<>();
    private Context context;
    private int type;
    private OnBuyListener listener;

    public ExchangeChoiceAdapter(Context context,int type) {
        this.type=type;
        this.context=context;
    }

    /**
     * Only swaps the list reference and triggers no refresh, so shown rows change on the next
     * layout pass or when the owner calls notifyDataSetChanged.
     */
    public void setItems(ArrayList<Product> items){
        this.items=items;
    }

    public void setOnBuyListener(OnBuyListener listener){
        this.listener=listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the position itself, so ids follow positions rather than products when the
        // list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Product item=(Product) getItem(position);
        ExchangeChoiceHolder holder;
        // Child views are inflated and looked up only for a fresh row; a recycled row gets its
        // holder back from the tag set here.
        if(convertView==null){
            holder=new ExchangeChoiceHolder();
            convertView= LayoutInflater.from(context).inflate(R.layout.item_exchange_choice,null);
            holder.imageView=(ImageView)convertView.findViewById(R.id.itradingselect_icon);
            holder.nameView=(TextView)convertView.findViewById(R.id.itradingselect_name);
            holder.payView=(TextView)convertView.findViewById(R.id.itradingselect_pay);
            holder.stockView=(TextView)convertView.findViewById(R.id.itradingselect_last);
            holder.buyButton=(Button)convertView.findViewById(R.id.itradingselect_buy);
            convertView.setTag(holder);
        }else{
            holder=(ExchangeChoiceHolder)convertView.getTag();
        }
        holder.nameView.setText(item.name);
        // 1: phone credit, 2: data card, 3: cash
        if(type==1)
            holder.imageView.setImageResource(R.drawable.ka_huafei);
        else if(type==2)
            holder.imageView.setImageResource(R.drawable.ka_liuliangka);
        else if(type==3)
            holder.imageView.setImageResource(R.drawable.ka_xianjin);
        // The stock text is still filled in, but the view is then made INVISIBLE, which hides it
        // while keeping its space in the row.
        holder.stockView.setText("库存:"+item.stockBalance);
        holder.stockView.setVisibility(View.INVISIBLE);
        holder.payView.setText("价格:"+ AppUtils.formatWithSeparators(item.payCoins)+"金币");
        // The listener is replaced on every bind so a recycled button reports this row's position,
        // not the one it was first built for; with no listener set, taps do nothing.
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null){
                    listener.onBuy(position);
                }
            }
        });
        return convertView;
    }

    class ExchangeChoiceHolder{
        ImageView imageView;
        TextView  nameView;
        TextView  payView;
        TextView  stockView;
        Button    buyButton;
    }

    public interface OnBuyListener{
        public void onBuy(int position);
    }
}
