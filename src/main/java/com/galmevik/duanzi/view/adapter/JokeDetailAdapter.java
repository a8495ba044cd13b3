/*
 * Renders one joke's detail page in a RecyclerView as a single flat list: the joke text, then each
 * media item, then a bar with share, comment and praise counts and the comment order, then the
 * comments, then a load-more footer. getItemViewType maps each position to one of these sections,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder picks its branch by holder
 * class. Taps are reported through OnCommentActionListener as an action code plus comment and
 * reply indexes. The joke, comment list, sortType and loadMoreState are held by reference and read
 * on every bind.
 */
package com.galmevik.duanzi.view.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.image.GifImageLoader;
import com.galmevik.duanzi.image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevik.duanzi.model.Comment;
import com.galmevik.duanzi.model.Joke;
import com.galmevik.duanzi.model.Joke.JokeMedia;
import com.galmevik.duanzi.util.AppUtils;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.widget.CircleImageView;
import com.galmevik.duanzi.view.widget.JokeVideoPlayer;
import com.bumptech.glide.Glide;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class JokeDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static String TAG = "JokeDetailAdapter";

    private Joke joke;
    private Activity activity;
    ContentResolver contentResolver;
    private ArrayList<Comment> comments = new ArrayList<>();


    /**
     * Chooses the label in the order bar: 1 shows the hot ordering text, any other value the
     * newest ordering text.
     */
    private int sortType = 1;
    // 0: idle, 1: loading, 2: nothing more to load
    private int loadMoreState = 0;
    /**
     * Receives every tap; while it is null, notifyAction drops taps.
     */
    private OnCommentActionListener listener = null;

    /**
     * Swaps the comment list and sort mode without notifying; a following setLoadMoreState call
     * redraws everything, since that one does notify.
     */
    public void setComments(ArrayList<Comment> comments, int sortType) {
        this.comments = comments;
        this.sortType = sortType;
    }

    /**
     * Redraws the whole list, not just the footer, so every visible row is bound again.
     */
    public void setLoadMoreState(int state) {
        this.loadMoreState = state;
        notifyDataSetChanged();
    }

    /**
     * Returns the last state passed to setLoadMoreState, or 0 before any call.
     */
    public int getLoadMoreState() {
        return this.loadMoreState;
    }

    public void setListener(OnCommentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards a tap only when a listener is set; pos and replyPos pass through unchanged.
     */
    private void notifyAction(int action, int pos, int replyPos) {
        if (listener != null) {
            listener.onCommentAction(action, pos, replyPos);
        }
    }

    /**
     * Keeps the joke and comments by reference, so later changes to those objects show up on the
     * next bind.
     */
    public JokeDetailAdapter(Activity activity, Joke joke, ArrayList<Comment> comments) {
        this.activity = activity;
        this.joke = joke;
        this.comments = comments;
        contentResolver = activity.getContentResolver();
    }

    @Override
    public int getItemCount() {
        // Header, order bar and footer add three fixed rows around the media and comments: with 2
        // medias and 3 comments the count is 1 + 1 + 2 + 3 + 1 = 8.
        return 1 + 1 + joke.medias.size() + comments.size() + 1;
    }

    // -2: header text, 1/2/3: text/image/video media, -3: order bar, -4: comment, -1: load-more footer
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return -2;
        // Positions 1 to medias.size() return the media's own type value, so media types share the
        // id space with the negative section ids.
        if (position > 0 && position < joke.medias.size() + 1)
            return joke.medias.get(position - 1).type;
        if (position == joke.medias.size() + 1)
            return -3;
        // The footer test comes after the order-bar test: with 2 medias and 3 comments, position 3
        // is the order bar, positions 4 to 6 are comments and position 7 is the footer. With no
        // comments the footer directly follows the order bar.
        if ((position + 1) == getItemCount())
            return -1;
        return -4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header and text media rows inflate the same layout; only their distinct holder
        // classes let onBindViewHolder tell them apart.
        if (viewType == -2) {
            View view = LayoutInflater.from(activity).inflate(R.layout.view_jokedetail_text_layout, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.view_jokedetail_text_layout, parent, false);
            return new TextViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(activity).inflate(R.layout.view_jokedetail_image_layout, parent, false);
            return new ImageViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(activity).inflate(R.layout.view_jokedetail_video_layout, parent, false);
            return new VideoViewHolder(view);
        } else if (viewType == -3) {
            View view = LayoutInflater.from(activity).inflate(R.layout.view_jokedetail_order_layout, parent, false);
            return new OrderViewHolder(view);
        } else if (viewType == -4) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_comment_layout, parent, false);
            return new CommentViewHolder(view);
        } else if (viewType == -1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.load_more_footview_layout, parent, false);
            return new LoadMoreViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).textView.setText(joke.text);
        } else if (holder instanceof TextViewHolder) {
            // Media rows start at position 1, so position - 1 indexes the joke's media list; a
            // null media leaves the row as it was.
            JokeMedia media = joke.getMedia(position - 1);
            if (media != null)
                ((TextViewHolder) holder).textView.setText(media.content);
        } else if (holder instanceof ImageViewHolder) {
            int idx = position - 1;
            JokeMedia media = joke.getMedia(idx);
            if (media != null) {

                // Views are found by id on each bind because ImageViewHolder keeps no references.
                // A GIF makes the progress wheel and text visible and hands them to GifImageLoader
                // with the GIF view; a plain image loads through Universal Image Loader and hides
                // both, which a recycled row that last showed a GIF needs.
                if (media.gif) {
                    holder.itemView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.tv_progress).setVisibility(View.VISIBLE);

                    GifImageLoader.display(joke.getMediaUrl(idx), (GifImageView) holder.itemView.findViewById(R.id.gif_photo_view),
                            (ProgressWheel) holder.itemView.findViewById(R.id.progress_wheel),
                            (TextView) holder.itemView.findViewById(R.id.tv_progress), 0);
                } else {
                    ImageLoader.getInstance().displayImage(joke.getMediaUrl(idx), (GifImageView) holder.itemView.findViewById(R.id.gif_photo_view), ImageOptions.imageOptions());

                    holder.itemView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.tv_progress).setVisibility(View.GONE);
                }
            }
        } else if (holder instanceof VideoViewHolder) {
            int idx = position - 1;
            JokeMedia media = joke.getMedia(idx);
            VideoViewHolder videoHolder = ((VideoViewHolder) holder);
            if (media != null) {
                // The player spans the screen width with a 16:9 height truncated to int: a 1080
                // pixel wide screen gives 1080 / 16 * 9 = 607.5, so 607.
                videoHolder.videoPlayer.getLayoutParams().width = AppUtils.getScreenWidth(activity);
                videoHolder.videoPlayer.getLayoutParams().height = (int) (AppUtils.getScreenWidth(activity) / 16.0 * 9.0);
                // Sets up the player in JZVideoPlayer's list window mode with the media URL.
                videoHolder.videoPlayer.setUp(joke.getMediaUrl(idx), JZVideoPlayer.SCREEN_WINDOW_LIST, new Object[]{""});
                // Each progress callback logs the added time and passes it to
                // TaskManager.onPlaybackTick; completion is not handled here.
                videoHolder.videoPlayer.setOnProgressChangeListener(new JokeVideoPlayer.OnProgressChangeListener() {
                    @Override
                    public void onProgress(long addTime) {//添加的时间
                        Logger.logInfo(TAG, "addtime=" + addTime);
                        TaskManager.getInstance().onPlaybackTick(addTime);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
                // The thumbnail comes from the joke's image URL at the same media index, loaded as
                // a bitmap by Glide into the player's thumb view.
                Glide.with(activity).load(joke.getImageUrl(idx)).asBitmap().into(videoHolder.videoPlayer.thumbImageView);
            }
        } else if (holder instanceof OrderViewHolder) {
            OrderViewHolder orderHolder = (OrderViewHolder) holder;
            // Counts are concatenated to a string because TextView.setText(int) would treat a bare
            // int as a string resource id.
            orderHolder.shareCountView.setText("" + joke.shareCount);
            orderHolder.commentCountView.setText("" + joke.commentCount);
            orderHolder.praiseCountView.setText("" + joke.praiseCount);
            // An isPraise of 1 shows the pressed praise icon; any other value shows the normal
            // icon.
            if (joke.isPraise == 1) {
                orderHolder.praiseImage.setImageResource(R.drawable.btn_praise_pressed);
                orderHolder.praiseLayout.setClickable(false);
            } else {
                orderHolder.praiseImage.setImageResource(R.drawable.btn_praise_normal);
                orderHolder.praiseLayout.setClickable(true);
            }
            if (sortType == 1)
                orderHolder.orderText.setText("热门排序");
            else
                orderHolder.orderText.setText("最新排序");
            // The four bar taps concern the joke itself and carry no index, so pos and replyPos
            // are sent as 0.
            orderHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyAction(5, 0, 0);
                }
            });
            orderHolder.praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyAction(7, 0, 0);
                }
            });
            orderHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyAction(6, 0, 0);
                }
            });
            orderHolder.orderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyAction(8, 0, 0);
                }
            });
        } else if (holder instanceof CommentViewHolder) {
            // Comments start two rows after the media, one for the header and one for the order
            // bar: with 2 medias, position 4 gives 4 - 2 - 2 = 0, the first comment.
            final int index = position - 2 - joke.medias.size();
            CommentViewHolder commentHolder = (CommentViewHolder) holder;
            Comment comment = comments.get(index);
            ImageLoader.getInstance().displayImage(comment.iconName, commentHolder.avatarView, ImageOptions.userIconOptions());
            commentHolder.nameView.setText(comment.nickName);
            commentHolder.timeView.setText(comment.subTime);
            commentHolder.praiseCountView.setText("" + comment.praiseCount);
            commentHolder.contentView.setText(comment.content);
            commentHolder.praiseArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyAction(4, index, 0);
                }
            });
            // The whole row reports a comment tap, while the praise area reports praise separately
            // with the same index.
            commentHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyAction(1, index, 0);
                }
            });
            // Reply rows are rebuilt from scratch on each bind because a recycled holder still
            // carries the rows of the comment it showed before.
            commentHolder.replyLayout.removeAllViews();
            // With no replies loaded but a positive replyCount, one row offering to load that many
            // replies is shown and its tap asks for them; with neither, the reply area is hidden.
            if (comment.replies.size() == 0) {
                if (comment.replyCount > 0) {
                    commentHolder.replyLayout.setVisibility(View.VISIBLE);
                    View view = LayoutInflater.from(activity).inflate(R.layout.item_comment_loadmore_layout, null);
                    TextView textView = (TextView) view.findViewById(R.id.icomment_reply_loadmore);
                    textView.setText("加载" + comment.replyCount + "评论");
                    commentHolder.replyLayout.addView(view);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            notifyAction(2, index, 0);
                        }
                    });
                } else {
                    commentHolder.replyLayout.setVisibility(View.GONE);
                }
            } else {
                commentHolder.replyLayout.setVisibility(View.VISIBLE);
                // One row per loaded reply; the index is copied into a final local so each click
                // listener reports its own reply's index.
                for (int i = 0; i < comment.replies.size(); i++) {
                    final int replyIndex = i;
                    View view = LayoutInflater.from(activity).inflate(R.layout.item_reply_layout, null);
                    TextView nameView = (TextView) view.findViewById(R.id.ireply_name);
                    TextView contentView = (TextView) view.findViewById(R.id.ireply_content);
                    nameView.setText(comment.replies.get(replyIndex).userName);
                    // A reply addressed to someone shows the @name in gray before the content in a
                    // darker colour; both parts are HTML-escaped first, so angle brackets or
                    // ampersands in user text show as typed instead of being read as markup by
                    // Html.fromHtml.
                    if (TextUtils.isEmpty(comment.replies.get(replyIndex).toUserName))
                        contentView.setText(comment.replies.get(replyIndex).content);
                    else
                        contentView.setText(Html.fromHtml("<font color='#969696'>@" + TextUtils.htmlEncode(comment.replies.get(replyIndex).toUserName)
                                + "</font><font color='#3d3439'>" + TextUtils.htmlEncode(String.valueOf(comment.replies.get(replyIndex).content)) + "</font>"));
                    commentHolder.replyLayout.addView(view);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            notifyAction(3, index, replyIndex);
                        }
                    });
                }
            }
        } else if (holder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;
            // States 0 and 1 show the footer with the pull-up or loading text, 2 hides it with
            // GONE, and any other value leaves the footer as last bound.
            switch (loadMoreState) {
                case 0:
                    loadMoreViewHolder.loadLayout.setVisibility(View.VISIBLE);
                    loadMoreViewHolder.loadText.setText("上拉加载更多...");
                    break;
                case 1:
                    loadMoreViewHolder.loadLayout.setVisibility(View.VISIBLE);
                    loadMoreViewHolder.loadText.setText("正加载更多...");
                    break;
                case 2:
                    loadMoreViewHolder.loadLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.jokedetail_text);
        }

    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.jokedetail_text);
        }
    }

    /**
     * Keeps no view references; onBindViewHolder looks its views up by id on every bind.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        private JokeVideoPlayer videoPlayer;

        public VideoViewHolder(View itemView) {
            super(itemView);
            videoPlayer = (JokeVideoPlayer) itemView.findViewById(R.id.video_view);
        }
    }

    /**
     * Caches the counts, the praise icon, the four tappable areas and the order label of the bar
     * below the media.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        View commentLayout;
        View praiseLayout;
        View shareLayout;
        TextView shareCountView;
        TextView commentCountView;
        TextView praiseCountView;
        ImageView praiseImage;
        View orderLayout;
        TextView orderText;

        public OrderViewHolder(View itemView) {
            super(itemView);
            shareLayout = itemView.findViewById(R.id.ijoke_sharecount_layout);
            commentLayout = itemView.findViewById(R.id.ijoke_commentcount_layout);
            praiseLayout = itemView.findViewById(R.id.ijoke_praisecount_layout);
            shareCountView = (TextView) itemView.findViewById(R.id.ijoke_sharecount);
            commentCountView = (TextView) itemView.findViewById(R.id.ijoke_commentcount);
            praiseCountView = (TextView) itemView.findViewById(R.id.ijoke_praisecount);
            praiseImage = (ImageView) itemView.findViewById(R.id.ijoke_praise_img);
            orderLayout = itemView.findViewById(R.id.comment_order_layout);
            orderText = (TextView) itemView.findViewById(R.id.comment_order_text);
        }
    }

    /**
     * Caches one comment row's views; replyLayout is the container whose children are rebuilt on
     * every bind.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarView;
        TextView nameView;
        TextView timeView;
        TextView praiseCountView;
        TextView contentView;
        View praiseArea;
        LinearLayout replyLayout;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.icomment_icon);
            nameView = (TextView) itemView.findViewById(R.id.icomment_name);
            timeView = (TextView) itemView.findViewById(R.id.icomment_time);
            praiseCountView = (TextView) itemView.findViewById(R.id.icomment_praisecount);
            contentView = (TextView) itemView.findViewById(R.id.icomment_content);
            praiseArea = itemView.findViewById(R.id.icomment_praisecount_layout);
            replyLayout = (LinearLayout) itemView.findViewById(R.id.icomment_reply_layout);
        }
    }

    // type: 1 comment clicked, 2 load replies, 3 reply clicked, 4 praise comment,
    // 5 comment on joke, 6 share joke, 7 praise joke, 8 change comment order
    public interface OnCommentActionListener {
        /**
         * pos is the index into the comments list for actions 1 to 4 and 0 for the joke-level
         * actions 5 to 8; replyPos is the reply index for action 3 and 0 otherwise.
         */
        public void onCommentAction(int type, int pos, int replyPos);
    }

    /**
     * Footer holder; onBindViewHolder changes only its layout visibility and text.
     */
    public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private TextView loadText;
        private LinearLayout loadLayout;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pbLoad);
            loadText = (TextView) itemView.findViewById(R.id.tvLoadText);
            loadLayout = (LinearLayout) itemView.findViewById(R.id.loadLayout);
        }
    }

}
