/*
 * Backs an AdapterView of images given as URL strings, one image view per item, loaded through
 * Universal Image Loader with the shared loading options.
 */
package com.galmevik.duanzi.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

    private Context context;
    ArrayList<String> items=new ArrayList<>();

    public ImageAdapter(Context context) {
        this.context=context;
    }

    public void setItems(ArrayList<String> items){
        // A null list is replaced by an empty one, so getCount then returns 0; the view is
        // refreshed in both cases.
        if(items==null){
            this.items=new ArrayList<>();
        }else{
            this.items=items;
        }
        notifyDataSetChanged();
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
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageHolder holder=null;
        if(convertView==null){
            holder=new ImageHolder();
            convertView=LayoutInflater.from(context).inflate(R.layout.item_adinfo_prt,null);
            holder.imageView=(ImageView)convertView.findViewById(R.id.prt_item_img);
            convertView.setTag(holder);
        }else {
            holder=(ImageHolder)convertView.getTag();
        }
        // The URL is read by position on every bind, so a recycled row always requests the image
        // for its current item.
        ImageLoader.getInstance().displayImage(items.get(position),holder.imageView, ImageOptions.loadingOptions());
        return convertView;
    }

    class ImageHolder{
        ImageView imageView;
    }

}
