/*
 * Lays out one news detail page as a single RecyclerView list. The rows are, in order, a title
 * row, one row per content block, one banner-ad row, one tip row and one row per related news
 * item. getItemCount, getItemViewType and onBindViewHolder share the same position arithmetic on
 * data.images and data.news, so a change to the row order must be made in all three. Row taps on
 * the banner and on related news go out through the optional ActionListener as action codes, with
 * the row position as the data argument.
 */
package com.galmevik.duanzi.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevik.duanzi.model.AdPlaceInfo;
import com.galmevik.duanzi.model.NewsDetail;
import com.galmevik.duanzi.model.NewsItem;

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Replaced as a whole by setData; the constructor fills it with an empty NewsDetail so the
     * counting methods have an object before any data arrives.
     */
    private NewsDetail data;

    /**
     * Row 0, showing the headline, source and publish time of the detail.
     */
    public class TitleHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView source;
        TextView time;

        public TitleHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.news_title);
            source = (TextView) itemView.findViewById(R.id.new_source);
            time = (TextView) itemView.findViewById(R.id.new_time);
        }
    }

    /**
     * One content block; the layout holds both a text and an image view, and binding shows exactly
     * one of them.
     */
    public class ContentHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView image;

        public ContentHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.news_textcontent);
            image = (ImageView) itemView.findViewById(R.id.news_imgcontent);
        }
    }

    public class AdHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView desc;
        ImageView image;
        TextView source;
        TextView time;

        public AdHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.inews_title);
            desc = (TextView) itemView.findViewById(R.id.inews_desc);
            source = (TextView) itemView.findViewById(R.id.inews_source);
            time = (TextView) itemView.findViewById(R.id.inews_time);
            image = (ImageView) itemView.findViewById(R.id.inews_img1);
        }
    }

    /**
     * Fixed row between the banner and the related news; binding puts no data into it.
     */
    public class TipHolder extends RecyclerView.ViewHolder {

        public TipHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Related-news row: image1 is the single-picture form, and image2 to image4 sit inside
     * imageLayout for the three-picture form.
     */
    public class FullNewsHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView source;
        ImageView image1;
        ImageView image2;
        ImageView image3;
        ImageView image4;
        View imageLayout;
        TextView time;

        public FullNewsHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.inews_title);
            source = (TextView) itemView.findViewById(R.id.inews_source);
            time = (TextView) itemView.findViewById(R.id.inews_time);
            image1 = (ImageView) itemView.findViewById(R.id.inews_img1);
            imageLayout = itemView.findViewById(R.id.inews_img_layout);
            image2 = (ImageView) itemView.findViewById(R.id.inews_img2);
            image3 = (ImageView) itemView.findViewById(R.id.inews_img3);
            image4 = (ImageView) itemView.findViewById(R.id.inews_img4);


        }
    }

    public NewsAdapter(Context context) {
        this.context = context;
        data = new NewsDetail();
    }

    /**
     * Does not notify the adapter, so the caller must trigger a refresh after handing over new
     * data.
     */
    public void setData(NewsDetail data) {
        this.data = data;
    }

    /**
     * Title, banner and tip rows plus one row per block and per related item; for example 3 blocks
     * and 2 related items give 3 + 3 + 2 = 8 rows.
     */
    @Override
    public int getItemCount() {
        return 1 + 1 + 1 +  data.images.size() + data.news.size();
    }

    // Rows: title, content blocks, banner ad, tip, then related news
    @Override
    public int getItemViewType(int position) {
        // With 3 blocks: position 0 gives 1, positions 1 to 3 give 2, position 4 gives 3, position
        // 5 gives 4, and positions 6 and above give 5.
        if (position == 0) {
            return 1;
        } else if (position > 0 && position < data.images.size()+1) {
            return 2;
        } else if (position == (1 + data.images.size())){
            return 3;
        } else if (position == (1 + 1 + data.images.size())){
            return 4;
        } else if (position > (1 + 1 + data.images.size())) {
            return 5;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each view type maps to one layout and holder; inflating with the parent but attachToRoot
        // false gives the right layout params and leaves attaching to RecyclerView.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_newstitle_layout, parent, false);
            return new TitleHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_newscontent_layout, parent, false);
            return new ContentHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_newsad_layout, parent, false);
            return new AdHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_newstip_layout, parent, false);
            return new TipHolder(view);
        } else if (viewType == 5) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_news_layout, parent, false);
            return new FullNewsHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Dispatches on the holder class, which onCreateViewHolder chose from the view type, so
        // each branch re-derives its list index from the same offsets.
        if (holder instanceof TitleHolder) {
            TitleHolder titleHolder = (TitleHolder) holder;
            titleHolder.title.setText(data.title);
            titleHolder.source.setText(data.source);
            titleHolder.time.setText(data.subTime);
        } else if (holder instanceof ContentHolder) {
            ContentHolder contentHolder = (ContentHolder) holder;
            // Minus one because row 0 is the title, so position 1 reads images index 0.
            NewsDetail.NewsImage image = data.images.get(position - 1);
            // Type 1 is a text block and any other type an image block; both visibilities are set
            // on every bind because a recycled holder may have shown the other kind.
            if (image.type == 1) {
                contentHolder.text.setVisibility(View.VISIBLE);
                contentHolder.image.setVisibility(View.GONE);
                contentHolder.text.setText(image.content);
            } else {
                contentHolder.text.setVisibility(View.GONE);
                contentHolder.image.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(image.getImageUrl(), contentHolder.image, ImageOptions.imageOptions());
            }
        } else if (holder instanceof AdHolder) {
            AdHolder adHolder = (AdHolder) holder;
            AdPlaceInfo banner = data.banner;

            // A null or empty placeId hides the row, yet it still occupies its slot in the count
            // and its fields are still filled.
            if (TextUtils.isEmpty(banner.placeId)) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }

            adHolder.title.setText(banner.title);
            adHolder.desc.setText(banner.desc);
            ImageLoader.getInstance().displayImage(banner.radioUrl, adHolder.image, ImageOptions.imageOptions());
            adHolder.source.setText("广告");
            // The listener captures the position at bind time and reports action 116 with that
            // position.
            adHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAction(116, position, 0);
                }
            });

        } else if (holder instanceof TipHolder) {

        } else if (holder instanceof FullNewsHolder) {
            FullNewsHolder fullNewsHolder = (FullNewsHolder) holder;
            // Skips title, blocks, banner and tip: with 3 blocks, position 6 reads news index 6 -
            // 6 = 0.
            NewsItem item = data.news.get(position - (1 + data.images.size() + 1 + 1));

            fullNewsHolder.title.setText(item.title);
            fullNewsHolder.source.setText(item.source);
            fullNewsHolder.time.setText(item.subTime);

            // One media shows the single large image; two or more switch to the three-image layout
            // fed from media 0 to 2; none hides both.
            if (item.medias.size() == 1) {
                fullNewsHolder.imageLayout.setVisibility(View.GONE);
                fullNewsHolder.image1.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(item.getMediaUrl(0), fullNewsHolder.image1, ImageOptions.imageOptions());
            } else if (item.medias.size() > 1) {
                fullNewsHolder.imageLayout.setVisibility(View.VISIBLE);
                fullNewsHolder.image1.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(item.getMediaUrl(0), fullNewsHolder.image2, ImageOptions.imageOptions());
                ImageLoader.getInstance().displayImage(item.getMediaUrl(1), fullNewsHolder.image3, ImageOptions.imageOptions());
                ImageLoader.getInstance().displayImage(item.getMediaUrl(2), fullNewsHolder.image4, ImageOptions.imageOptions());
            } else {
                fullNewsHolder.imageLayout.setVisibility(View.GONE);
                fullNewsHolder.image1.setVisibility(View.GONE);
            }

            // Reports action 113 with the adapter position of this related row, not its index in
            // data.news.
            fullNewsHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAction(113, position , 0);
                }
            });

        }

    }

    /**
     * Optional; while it is null, notifyAction drops every event.
     */
    private ActionListener listener = null;

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Single exit point for row events, so each click path checks for a listener in the same way.
     */
    private void notifyAction(int what, int arg1, int arg2) {
        if (listener != null) {
            listener.onAction(what, arg1, arg2);
        }
    }
}
