/*
 * Builds the rows of a RecyclerView feed from a list of Joke objects plus one trailing footer row,
 * and picks each row's layout from the joke's isAd value. Joke rows show the author, the text, up
 * to nine images in three rows of three, counters and, at some positions, an express ad view taken
 * from adViews. Ad rows show a title, a description and an image, and they report a show each time
 * they are attached. Taps do no work here: each goes through dispatchAction to the single
 * ActionListener as an action code, the adapter position and an image index. The footer follows
 * loadState, while addAds and removeAd edit the express ad list and the adPositions map that
 * binding fills in.
 */
package com.galmevik.duanzi.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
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
import com.galmevik.duanzi.model.Joke;
import com.galmevik.duanzi.view.widget.CircleImageView;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.galmevik.duanzi.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds rows 0 to size-1 of the adapter. The constructor and setJokes replace it with the
     * caller's own list, so changes the caller makes show up here after a notify call.
     */
    private ArrayList<Joke> jokes = new ArrayList<>();
    /**
     * Express ad views in slot order: index n is shown in the joke row at position 5n. It stays
     * null until addAds is first called, and every ad slot stays hidden until then.
     */
    private List<NativeExpressADView> adViews = null;
    /**
     * Maps each express ad view to the adapter position where it was last bound. Binding fills it
     * in, and removeAd reads it to find the row to clear.
     */
    private HashMap<NativeExpressADView, Integer> adPositions = new HashMap<>();
    /**
     * Footer state read when the last row is bound: 0 and 1 show the footer, each with its own
     * text, and 2 hides it. The footer starts hidden.
     */
    private int loadState = 2;

    private Context context;

    /**
     * Keeps the given list itself as the row data, not a copy.
     */
    public FeedAdapter(Context context, ArrayList<Joke> arrayList) {
        this.context = context;
        this.jokes = arrayList;
    }

    /**
     * The first list passed is stored as it is and later lists are appended to it, so the caller's
     * first list grows too. Every row is then rebound so that newly available slots fill in.
     */
    public void addAds(List<NativeExpressADView> expressADViews) {
        if (adViews == null) adViews = expressADViews;
        else adViews.addAll(expressADViews);
        notifyDataSetChanged();
    }

    /**
     * Reads the row position from adPositions, so the ad must have been bound at least once. After
     * it leaves adViews, every later ad moves down one index and so shows one slot earlier.
     */
    public void removeAd(NativeExpressADView adView) {
        int position = adPositions.get(adView);
        adViews.remove(adView);
        adPositions.remove(adView);
        try {
            // Clearing enabled on the joke at that position keeps its ad slot hidden on every
            // later bind, even though another ad now sits at that index. The catch covers a
            // position that is no longer in the list.
            jokes.get(position).enabled = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyItemChanged(position);
        // Rebinds positions 0 to getItemCount() - 2, which is every joke row but not the footer,
        // so the remaining slots pick up their shifted ads.
        notifyItemRangeChanged(0, getItemCount() - 1);
    }

    /**
     * Swaps the row data without any notify call, so the list is redrawn only when the caller or
     * setLoadState notifies afterwards. arrayList must not be null, because its size is logged
     * first.
     */
    public void setJokes(ArrayList<Joke> arrayList) {
        Logger.logInfo("RecyclerAdapter", "setDataList()=" + arrayList.size());
        jokes = arrayList;
    }

    /**
     * Rebinds every row, not only the footer.
     */
    public void setLoadState(int loadState) {
        this.loadState = loadState;
        notifyDataSetChanged();
    }

    /**
     * Receives every tap action. While it is null, taps do nothing.
     */
    private ActionListener actionListener = null;

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Codes sent by this adapter: 110 from the comment layout, 111 from the share layout, 112 from
     * the praise layout and 113 from a whole joke row. 117 comes from an image, with index 0 to 8.
     * 114 comes from the ad download view, 115 from the ad image and 116 from a whole ad row.
     */
    private void dispatchAction(int actionType, int position, int index) {
        if (actionListener != null) actionListener.onAction(actionType, position, index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_joke_layout, viewGroup, false);
            return new JokeHolder(itemView);
        } else if (viewType == 1) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_ad_layout, viewGroup, false);
            return new AdHolder(itemView);
        } else if (viewType == -1) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.load_more_footview_layout, viewGroup, false);
            return new LoadMoreHolder(itemView);
        } else if (viewType == -2) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_express_ad, viewGroup, false);
            return new ExpressAdHolder(itemView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof JokeHolder) {
            final JokeHolder holder = (JokeHolder) viewHolder;

            final Joke ijoke = jokes.get(position);
            ImageLoader.getInstance().displayImage(ijoke.icon, holder.icon, ImageOptions.userIconOptions());
            holder.nameText.setText(ijoke.nickName);
            holder.timeText.setText(ijoke.subTime);
            holder.contentText.setClickable(false);
            // The text view is shown again first, so a recycled row hidden for an empty joke
            // comes back; an empty joke hides it.
            holder.contentText.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(ijoke.text))
                holder.contentText.setVisibility(View.GONE);
            else holder.contentText.setText(Html.fromHtml(ijoke.text));
            // Images fill three rows of three. Row one shows with at least one image, row two with
            // more than three and row three with more than six. For example, five images show rows
            // one and two and hide row three. GIF corners use INVISIBLE, which keeps their space,
            // while play icons use GONE.
            if (ijoke.imageMedias != null && ijoke.imageMedias.size() > 0) {
                holder.imgLayout1.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(ijoke.getImageUrl(0), holder.img1, ImageOptions.imageOptions());
                ImageLoader.getInstance().displayImage(ijoke.getImageUrl(1), holder.img2, ImageOptions.imageOptions());
                ImageLoader.getInstance().displayImage(ijoke.getImageUrl(2), holder.img3, ImageOptions.imageOptions());
                holder.corner1.setVisibility(ijoke.isGif(0) ? View.VISIBLE : View.INVISIBLE);
                holder.corner2.setVisibility(ijoke.isGif(1) ? View.VISIBLE : View.INVISIBLE);
                holder.corner3.setVisibility(ijoke.isGif(2) ? View.VISIBLE : View.INVISIBLE);
                // Play icons show only for type 3 jokes, and only where that slot has a non-empty
                // URL.
                holder.play1.setVisibility(ijoke.type == 3 && !TextUtils.isEmpty(ijoke.getImageUrl(0)) ? View.VISIBLE : View.GONE);
                holder.play2.setVisibility(ijoke.type == 3 && !TextUtils.isEmpty(ijoke.getImageUrl(1)) ? View.VISIBLE : View.GONE);
                holder.play3.setVisibility(ijoke.type == 3 && !TextUtils.isEmpty(ijoke.getImageUrl(2)) ? View.VISIBLE : View.GONE);
            } else {
                holder.imgLayout1.setVisibility(View.GONE);
            }
            if (ijoke.imageMedias != null && ijoke.imageMedias.size() > 3) {
                holder.imgLayout2.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(ijoke.getImageUrl(3), holder.img4, ImageOptions.imageOptions());
                ImageLoader.getInstance().displayImage(ijoke.getImageUrl(4), holder.img5, ImageOptions.imageOptions());
                ImageLoader.getInstance().displayImage(ijoke.getImageUrl(5), holder.img6, ImageOptions.imageOptions());
                holder.corner4.setVisibility(ijoke.isGif(3) ? View.VISIBLE : View.INVISIBLE);
                holder.corner5.setVisibility(ijoke.isGif(4) ? View.VISIBLE : View.INVISIBLE);
                holder.corner6.setVisibility(ijoke.isGif(5) ? View.VISIBLE : View.INVISIBLE);
                holder.play4.setVisibility(ijoke.type == 3 && !TextUtils.isEmpty(ijoke.getImageUrl(3)) ? View.VISIBLE : View.GONE);
                holder.play5.setVisibility(ijoke.type == 3 && !TextUtils.isEmpty(ijoke.getImageUrl(4)) ? View.VISIBLE : View.GONE);
                holder.play6.setVisibility(ijoke.type == 3 && !TextUtils.isEmpty(ijoke.getImageUrl(5)) ? View.VISIBLE : View.GONE);
            } else {
                holder.imgLayout2.setVisibility(View.GONE);
            }
            if (ijoke.imageMedias != null && ijoke.imageMedias.size() > 6) {
                holder.imgLayout3.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(ijoke.getImageUrl(6), holder.img7, ImageOptions.imageOptions());
                ImageLoader.getInstance().displayImage(ijoke.getImageUrl(7), holder.img8, ImageOptions.imageOptions());
                ImageLoader.getInstance().displayImage(ijoke.getImageUrl(8), holder.img9, ImageOptions.imageOptions());
                holder.corner7.setVisibility(ijoke.isGif(6) ? View.VISIBLE : View.INVISIBLE);
                holder.corner8.setVisibility(ijoke.isGif(7) ? View.VISIBLE : View.INVISIBLE);
                holder.corner9.setVisibility(ijoke.isGif(8) ? View.VISIBLE : View.INVISIBLE);
                holder.play7.setVisibility(ijoke.type == 3 && !TextUtils.isEmpty(ijoke.getImageUrl(6)) ? View.VISIBLE : View.GONE);
                holder.play8.setVisibility(ijoke.type == 3 && !TextUtils.isEmpty(ijoke.getImageUrl(7)) ? View.VISIBLE : View.GONE);
                holder.play9.setVisibility(ijoke.type == 3 && !TextUtils.isEmpty(ijoke.getImageUrl(8)) ? View.VISIBLE : View.GONE);
            } else {
                holder.imgLayout3.setVisibility(View.GONE);
            }
            holder.commentCountText.setText(String.valueOf(ijoke.commentCount));
            holder.praiseCountText.setText(String.valueOf(ijoke.praiseCount));
            holder.shareCountText.setText(String.valueOf(ijoke.shareCount));
            // An isPraise of 1 shows the pressed praise icon, and any other value shows the normal
            // one. This also resets a recycled row.
            if (ijoke.isPraise == 1) {
                holder.praiseIcon.setImageResource(R.drawable.btn_praise_pressed);
                holder.praiseLayout.setClickable(false);
            } else {
                holder.praiseIcon.setImageResource(R.drawable.btn_praise_normal);
                holder.praiseLayout.setClickable(true);
            }

            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(110, position, 0);
                }
            });
            holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(112, position, 0);
                }
            });
            holder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(111, position, 0);
                }
            });
            // Each image reports action 117 with its own index, from 0 for img1 up to 8 for img9,
            // the same index used by getImageUrl and isGif.
            holder.img1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(117, position, 0);
                }
            });
            holder.img2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(117, position, 1);
                }
            });
            holder.img3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(117, position, 2);
                }
            });
            holder.img4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(117, position, 3);
                }
            });
            holder.img5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(117, position, 4);
                }
            });
            holder.img6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(117, position, 5);
                }
            });
            holder.img7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(117, position, 6);
                }
            });
            holder.img8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(117, position, 7);
                }
            });
            holder.img9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(117, position, 8);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(113, position, 0);
                }
            });
            // every fifth joke shows the express ad with index position / 5 in its ad slot
            if (ijoke.enabled && position != 0 && position % 5 == 0 && adViews != null && adViews.size() > position / 5) {
                holder.adLayout.setVisibility(View.VISIBLE);
                NativeExpressADView nativeExpressADView = adViews.get(position / 5);
                // Recording the position here is what lets removeAd find and clear this row later.
                adPositions.put(nativeExpressADView, position);
                // When the container already holds this ad, the view is left in place and not
                // rendered again.
                if (holder.adContainer.getChildCount() > 0 && holder.adContainer.getChildAt(0) == nativeExpressADView)
                    return;

                if (holder.adContainer.getChildCount() > 0) {
                    holder.adContainer.removeAllViews();
                }
                // A view can have only one parent, and addView throws while it still has one, so
                // the ad is first detached from the row that showed it before.
                if (nativeExpressADView.getParent() != null) {
                    ((ViewGroup) nativeExpressADView.getParent()).removeView(nativeExpressADView);
                }
                holder.adContainer.addView(nativeExpressADView);
                // Rendering happens after attaching, once for each move into a new container.
                nativeExpressADView.render();
            } else {
                // Hiding the slot leaves any earlier ad view inside the container.
                holder.adLayout.setVisibility(View.GONE);
            }
        } else if (viewHolder instanceof AdHolder) {
            final AdHolder adHolder = (AdHolder) viewHolder;
            final Joke joke = jokes.get(position);
            adHolder.adTitle.setText(joke.title);
            adHolder.adDesc.setText(joke.desc);
            // Click type 3 takes the third entry of adImages; a shorter list throws, which is
            // caught and clears the image, so a recycled row keeps no other ad's picture.
            if (joke.clickType == 3) {
                try {
                    ImageLoader.getInstance().displayImage(joke.adImages.get(2), adHolder.adImage, ImageOptions.imageOptions());
                } catch (Exception e) {
                    e.printStackTrace();
                    ImageLoader.getInstance().displayImage(null, adHolder.adImage, ImageOptions.imageOptions());
                }
            } else {
                // Other click types use radioUrl as the image source.
                ImageLoader.getInstance().displayImage(joke.radioUrl, adHolder.adImage, ImageOptions.imageOptions());
            }
            adHolder.adDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(114, position, 0);
                }
            });
            adHolder.adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(115, position, 0);
                }
            });

            adHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchAction(116, position, 0);
                }
            });
            // One attach listener per row, for the ad that the row shows now.
            adHolder.itemView.removeOnAttachStateChangeListener(adHolder.showListener);
            adHolder.showListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    // Reads adId and placeId from the joke captured at this bind, so each attach
                    // reports the ad the row shows now. A report is sent on every attach,
                    // including when the row scrolls back into view.
                    ReportService.reportAdShow(context, joke.adId, joke.placeId);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {

                }
            };
            adHolder.itemView.addOnAttachStateChangeListener(adHolder.showListener);

        } else if (viewHolder instanceof LoadMoreHolder) {
            LoadMoreHolder loadHolder = (LoadMoreHolder) viewHolder;
            // Any other loadState leaves the footer as it was last bound. State 0 shows "Pull up
            // to load more..." and state 1 shows "Loading more...".
            switch (loadState) {
                case 0:
                    loadHolder.loadLayout.setVisibility(View.VISIBLE);
                    loadHolder.loadText.setText("上拉加载更多...");
                    break;
                case 1:
                    loadHolder.loadLayout.setVisibility(View.VISIBLE);
                    loadHolder.loadText.setText("正加载更多...");
                    break;
                case 2:
                    loadHolder.loadLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty jokes list still gives one item.
        return jokes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer: with 20 jokes the count is 21, and position 20 returns
        // -1. Every other row uses the joke's isAd value directly as its view type.
        if (position + 1 == getItemCount())
            return -1;
        return jokes.get(position).isAd;
    }

    /**
     * Wraps the container view inflated for view type -2.
     */
    class ExpressAdHolder extends RecyclerView.ViewHolder {
        public ViewGroup adContainer;

        public ExpressAdHolder(View view) {
            super(view);
            adContainer = (ViewGroup) view.findViewById(R.id.express_ad_container);
        }
    }


    /**
     * Holder for the footer row, view type -1.
     */
    public class LoadMoreHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private TextView loadText;
        private LinearLayout loadLayout;

        public LoadMoreHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.pbLoad);
            loadText = (TextView) view.findViewById(R.id.tvLoadText);
            loadLayout = (LinearLayout) view.findViewById(R.id.loadLayout);
        }
    }

    /**
     * showListener holds the attach listener added at the last bind, so the next bind can remove
     * it before adding a new one.
     */
    public class AdHolder extends RecyclerView.ViewHolder {
        TextView adTitle;
        TextView adDesc;
        ImageView adImage;
        TextView adDownload;
        View.OnAttachStateChangeListener showListener;

        public AdHolder(View view) {
            super(view);
            adTitle = (TextView) view.findViewById(R.id.iad_title);
            adDesc = (TextView) view.findViewById(R.id.iad_desc);
            adImage = (ImageView) view.findViewById(R.id.iad_img);
            adDownload = (TextView) view.findViewById(R.id.iad_download);
        }
    }

    /**
     * Holds every view of a joke row, found once per inflated row. The numbered image, corner and
     * play views form three rows of three, in the same index order used by getImageUrl and isGif.
     */
    public class JokeHolder extends RecyclerView.ViewHolder {

        View adLayout;
        FrameLayout adContainer;
        CircleImageView icon;
        TextView nameText;
        TextView contentText;
        TextView timeText;
        TextView shareCountText;
        TextView commentCountText;
        TextView praiseCountText;
        View imgLayout1;
        ImageView img1;
        ImageView img2;
        ImageView img3;
        ImageView corner1;
        ImageView corner2;
        ImageView corner3;
        ImageView play1;
        ImageView play2;
        ImageView play3;
        View imgLayout2;
        ImageView img4;
        ImageView img5;
        ImageView img6;
        ImageView corner4;
        ImageView corner5;
        ImageView corner6;
        ImageView play4;
        ImageView play5;
        ImageView play6;
        View imgLayout3;
        ImageView img7;
        ImageView img8;
        ImageView img9;
        ImageView corner7;
        ImageView corner8;
        ImageView corner9;
        ImageView play7;
        ImageView play8;
        ImageView play9;
        View shareLayout;
        View commentLayout;
        View praiseLayout;
        ImageView praiseIcon;

        public JokeHolder(View view) {
            super(view);
            adLayout = view.findViewById(R.id.ad_layout);
            adContainer = (FrameLayout) view.findViewById(R.id.ad_container);
            icon = (CircleImageView) view.findViewById(R.id.ijoke_icon);
            nameText = (TextView) view.findViewById(R.id.ijoke_name);
            contentText = (TextView) view.findViewById(R.id.ijoke_content);
            timeText = (TextView) view.findViewById(R.id.ijoke_time);
            shareCountText = (TextView) view.findViewById(R.id.ijoke_sharecount);
            commentCountText = (TextView) view.findViewById(R.id.ijoke_commentcount);
            praiseCountText = (TextView) view.findViewById(R.id.ijoke_praisecount);
            imgLayout1 = view.findViewById(R.id.ijoke_img_layout1);
            img1 = (ImageView) view.findViewById(R.id.ijoke_img1);
            img2 = (ImageView) view.findViewById(R.id.ijoke_img2);
            img3 = (ImageView) view.findViewById(R.id.ijoke_img3);
            corner1 = (ImageView) view.findViewById(R.id.ijoke_cornericon1);
            corner2 = (ImageView) view.findViewById(R.id.ijoke_cornericon2);
            corner3 = (ImageView) view.findViewById(R.id.ijoke_cornericon3);
            play1 = (ImageView) view.findViewById(R.id.ijoke_play1);
            play2 = (ImageView) view.findViewById(R.id.ijoke_play2);
            play3 = (ImageView) view.findViewById(R.id.ijoke_play3);
            imgLayout2 = view.findViewById(R.id.ijoke_img_layout2);
            img4 = (ImageView) view.findViewById(R.id.ijoke_img4);
            img5 = (ImageView) view.findViewById(R.id.ijoke_img5);
            img6 = (ImageView) view.findViewById(R.id.ijoke_img6);
            corner4 = (ImageView) view.findViewById(R.id.ijoke_cornericon4);
            corner5 = (ImageView) view.findViewById(R.id.ijoke_cornericon5);
            corner6 = (ImageView) view.findViewById(R.id.ijoke_cornericon6);
            play4 = (ImageView) view.findViewById(R.id.ijoke_play4);
            play5 = (ImageView) view.findViewById(R.id.ijoke_play5);
            play6 = (ImageView) view.findViewById(R.id.ijoke_play6);
            imgLayout3 = view.findViewById(R.id.ijoke_img_layout3);
            img7 = (ImageView) view.findViewById(R.id.ijoke_img7);
            img8 = (ImageView) view.findViewById(R.id.ijoke_img8);
            img9 = (ImageView) view.findViewById(R.id.ijoke_img9);
            corner7 = (ImageView) view.findViewById(R.id.ijoke_cornericon7);
            corner8 = (ImageView) view.findViewById(R.id.ijoke_cornericon8);
            corner9 = (ImageView) view.findViewById(R.id.ijoke_cornericon9);
            play7 = (ImageView) view.findViewById(R.id.ijoke_play7);
            play8 = (ImageView) view.findViewById(R.id.ijoke_play8);
            play9 = (ImageView) view.findViewById(R.id.ijoke_play9);
            shareLayout = view.findViewById(R.id.ijoke_sharecount_layout);
            commentLayout = view.findViewById(R.id.ijoke_commentcount_layout);
            praiseLayout = view.findViewById(R.id.ijoke_praisecount_layout);
            praiseIcon = (ImageView) view.findViewById(R.id.ijoke_praise_img);
        }
    }
}
