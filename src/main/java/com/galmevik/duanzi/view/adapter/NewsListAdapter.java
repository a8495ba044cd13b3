/*
 * Drives a scrolling news feed whose last row is a load-more footer. Each NewsItem picks its own
 * layout through its isAd value, either a news row or a download-ad row. Native express ad views
 * handed in through addAds are placed inside every fifth news row. adPositions remembers which row
 * each ad view was bound into, so removeAd can disable that row. Taps and ad impressions leave
 * through the ActionListener and ReportService.
 */
package com.galmevik.duanzi.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevik.duanzi.model.NewsItem;
import com.galmevik.duanzi.util.Logger;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The constructor and setItems replace this with the caller's own list object, so the caller's
     * later changes show up after a notify.
     */
    private ArrayList<NewsItem> items = new ArrayList<>();
    /**
     * Null until the first addAds call, which adopts the passed list itself; later calls append
     * into that same list.
     */
    private List<NativeExpressADView> adList = null;
    /**
     * Filled during binding and read by removeAd to find the row that hosts a given ad view.
     */
    private HashMap<NativeExpressADView, Integer> adPositions = new HashMap<>();
    // Footer load state: 0 idle, 1 loading, 2 hidden
    private int loadState = 2;


    /**
     * showListener is kept on the holder so the next bind can unregister it before registering a
     * new one.
     */
    public class DownloadAdHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;
        TextView desc;
        TextView download;
        View.OnAttachStateChangeListener showListener;

        public DownloadAdHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.iad_title);
            desc = (TextView) itemView.findViewById(R.id.iad_desc);
            image = (ImageView) itemView.findViewById(R.id.iad_img);
            download = (TextView) itemView.findViewById(R.id.iad_download);
        }
    }

    /**
     * News row that can also host a native ad: adLayout is the wrapper that gets shown or hidden,
     * and adContainer receives the ad view itself.
     */
    public class NativeNewsHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView source;
        TextView time;
        ImageView image1;
        ImageView image2;
        ImageView image3;
        ImageView image4;
        View imageLayout;
        FrameLayout adContainer;
        View adLayout;

        public NativeNewsHolder(View itemView) {
            super(itemView);
            adLayout = itemView.findViewById(R.id.ad_layout);
            adContainer = (FrameLayout) itemView.findViewById(R.id.ad_container);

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

    public NewsListAdapter(Context context, ArrayList<NewsItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Notifies the whole data set because the new ads can fill slots in rows that are already
     * bound.
     */
    public void addAds(List<NativeExpressADView> ads) {
        if (adList == null) {
            adList = ads;
        } else {
            adList.addAll(ads);
        }
        notifyDataSetChanged();
    }

    /**
     * The ad must already have been bound into a row, because its position comes from adPositions.
     */
    public void removeAd(NativeExpressADView adView) {
        int position = adPositions.get(adView);
        adList.remove(adView);
        adPositions.remove(adView);

        try {
            // Clearing enabled keeps the ad branch in onBindViewHolder from using this row again;
            // a bad index is only printed.
            NewsItem item = items.get(position);
            item.enabled = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing from adList moves every later ad one index down, so the rows that read position
        // / 5 are rebound too, all except the footer.
        notifyItemChanged(position);
        notifyItemRangeChanged(0, getItemCount() - 1);
    }

    /**
     * The list must not be null because its size is logged; no notify is sent here.
     */
    public void setItems(ArrayList<NewsItem> list) {
        Logger.logInfo("RecyclerAdapter", "setDataList()=" + list.size());
        this.items = list;
    }

    /**
     * Rebinds everything so the footer picks up the new state.
     */
    public void setLoadState(int loadState) {
        this.loadState = loadState;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a news row, 1 a download-ad row and -1 the footer, matching
        // getItemViewType.
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_news_layout, parent, false);
            return new NativeNewsHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_ad_layout, parent, false);
            return new DownloadAdHolder(view);
        } else if (viewType == -1) {
            View view = LayoutInflater.from(context).inflate(R.layout.load_more_footview_layout, parent, false);
            return new FooterHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof NativeNewsHolder) {
            NativeNewsHolder nativeNewsHolder = (NativeNewsHolder) holder;
            // Adapter positions line up with list indexes because the footer is the only extra row
            // and it comes last.
            NewsItem item = items.get(position);
            nativeNewsHolder.title.setText(item.title);
            nativeNewsHolder.source.setText(item.source);
            nativeNewsHolder.time.setText(item.subTime);

            // One media shows the large single image; two or more use the three-image strip from
            // media 0 to 2; none hides both.
            if (item.medias.size() == 1) {
                nativeNewsHolder.imageLayout.setVisibility(View.GONE);
                nativeNewsHolder.image1.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(item.getMediaUrl(0), nativeNewsHolder.image1, ImageOptions.imageOptions());
            } else if (item.medias.size() > 1) {
                nativeNewsHolder.imageLayout.setVisibility(View.VISIBLE);
                nativeNewsHolder.image1.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(item.getMediaUrl(0), nativeNewsHolder.image2, ImageOptions.imageOptions());
                ImageLoader.getInstance().displayImage(item.getMediaUrl(1), nativeNewsHolder.image3, ImageOptions.imageOptions());
                ImageLoader.getInstance().displayImage(item.getMediaUrl(2), nativeNewsHolder.image4, ImageOptions.imageOptions());
            } else {
                nativeNewsHolder.imageLayout.setVisibility(View.GONE);
                nativeNewsHolder.image1.setVisibility(View.GONE);
            }

            // Reports action 113 with the position captured at bind time.
            nativeNewsHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAction(113, position, 0);
                }
            });

            // Every fifth row hosts a native express ad below the news item
            if (item.enabled && position != 0 && position % 5 == 0 && adList != null && adList.size() > position / 5) {
                // Needs a rebind-time ad index within range: position 10 takes adList index 2 and
                // requires at least three ads.
                nativeNewsHolder.adLayout.setVisibility(View.VISIBLE);
                NativeExpressADView adView = adList.get(position / 5);
                // Recorded before the early return below, so removeAd can still find an ad that
                // was only rebound in place.
                adPositions.put(adView, position);
                // The same ad is already in this container, so adding and rendering are skipped.
                if (nativeNewsHolder.adContainer.getChildCount() > 0 && nativeNewsHolder.adContainer.getChildAt(0) == adView) {
                    return;
                }
                if (nativeNewsHolder.adContainer.getChildCount() > 0) {
                    nativeNewsHolder.adContainer.removeAllViews();
                }
                // An Android view can have only one parent, so the ad is detached from any row
                // that showed it before.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                nativeNewsHolder.adContainer.addView(adView);
                // Rendered only after it has been placed in the container.
                adView.render();
            } else {
                // Rows outside an ad slot, or whose ad was removed, hide the wrapper, since
                // recycled holders may still show one.
                nativeNewsHolder.adLayout.setVisibility(View.GONE);
            }
        } else if (holder instanceof DownloadAdHolder) {

            DownloadAdHolder adHolder = (DownloadAdHolder) holder;
            // Final so the attach listener below reports the ids of this exact item.
            final NewsItem item = items.get(position);
            adHolder.title.setText(item.title);
            adHolder.desc.setText(item.desc);

            // Click type 3 shows the third entry of adImages; a shorter list is caught and
            // printed, and no image is requested for this bind.
            if (item.clickType == 3) {
                try {
                    ImageLoader.getInstance().displayImage(item.adImages.get(2), adHolder.image, ImageOptions.imageOptions());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ImageLoader.getInstance().displayImage(item.radioUrl, adHolder.image, ImageOptions.imageOptions());
            }

            // Three tap targets report separate codes: download 114, image 115 and the whole row
            // 116, each with the bind position.
            adHolder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAction(114, position, 0);
                }
            });

            adHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAction(115, position, 0);
                }
            });

            adHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAction(116, position, 0);
                }
            });

            // One attach listener per row, for the ad that the row shows now.
            adHolder.itemView.removeOnAttachStateChangeListener(adHolder.showListener);
            // Fires on every attach to the window, so scrolling a row away and back reports the
            // impression again.
            adHolder.showListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    ReportService.reportAdShow(context, item.adId, item.placeId);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            };
            adHolder.itemView.addOnAttachStateChangeListener(adHolder.showListener);

        } else if (holder instanceof FooterHolder) {
            FooterHolder footerHolder = (FooterHolder) holder;

            // States 0 and 1 show the footer with different prompt texts, 2 hides its contents,
            // and any other value leaves it as last bound.
            switch (loadState) {
                case 0:
                    footerHolder.loadLayout.setVisibility(View.VISIBLE);
                    footerHolder.loadText.setText("上拉加载更多...");
                    break;
                case 1:
                    footerHolder.loadLayout.setVisibility(View.VISIBLE);
                    footerHolder.loadText.setText("正加载更多...");
                    break;
                case 2:
                    footerHolder.loadLayout.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, counted even in state 2, when only its layout is hidden.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 4 items the count is 5, so position 4 is the footer.
        if (position + 1 == getItemCount()) {
            return -1;
        }
        // The item's isAd value is used directly as the view type: 0 for news and 1 for a download
        // ad.
        return items.get(position).isAd;
    }

    public class FooterHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private TextView loadText;
        private LinearLayout loadLayout;

        public FooterHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.pbLoad);
            loadText = (TextView) view.findViewById(R.id.tvLoadText);
            loadLayout = (LinearLayout) view.findViewById(R.id.loadLayout);
        }
    }

    /**
     * Optional; events are dropped while no listener is set.
     */
    private ActionListener listener = null;

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Shared exit for every tap code, so each click path checks for a listener in one place.
     */
    private void notifyAction(int what, int arg1, int arg2) {
        if (listener != null) {
            listener.onAction(what, arg1, arg2);
        }
    }
}
