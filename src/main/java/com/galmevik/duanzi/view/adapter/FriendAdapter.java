/*
 * Shows a list of users as rows holding an avatar loaded from the user's icon URL and a nickname.
 * setItems swaps the backing list and refreshes at once, and getView recycles rows through a
 * holder kept as the view tag.
 */
package com.galmevik.duanzi.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevik.duanzi.model.UserInfo;

import java.util.ArrayList;

public class FriendAdapter extends BaseAdapter {

    private ArrayList<UserInfo> items = new ArrayList<>();
    private Context context;

    public FriendAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<UserInfo> items) {
        this.items = items;
        // Refreshes right away, so replacing the list needs no separate notify from the caller.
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
        UserInfo item = (UserInfo) getItem(position);
        FriendHolder holder;
        if (convertView == null) {
            holder = new FriendHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_friendinfo_layout, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.friend_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.friend_name);
            convertView.setTag(holder);
        } else {
            holder = (FriendHolder) convertView.getTag();
        }
        // The avatar request is made on every bind, recycled rows included, so each row's image is
        // requested for the user now at that position, using Universal Image Loader with the
        // shared user-icon options.
        ImageLoader.getInstance().displayImage(item.iconUrl, holder.iconView, ImageOptions.userIconOptions());
        holder.nameView.setText(item.nickName);
        return convertView;
    }

    class FriendHolder {
        ImageView iconView;
        TextView nameView;
    }
}
