/*
 * Extends the standard JZVideo player to report how long the video has played. Each progress
 * update while playing passes the forward gap since the last seen position to the listener.
 * Automatic completion resets that position and notifies the listener. lastPosition is the state
 * the two overrides share.
 */
package com.galmevik.duanzi.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JZVideoPlayerStandard;

/**
 * 播放器：播放中把新播放的时长（毫秒）报给监听者，播完时通知监听者
 */
public class JokeVideoPlayer extends JZVideoPlayerStandard {

    public interface OnProgressChangeListener {
        /** addTime：距上次报告又播放的毫秒数 */
        void onProgress(long addTime);

        void onComplete();
    }

    private OnProgressChangeListener listener;
    private long lastPosition = 0;

    public JokeVideoPlayer(Context context) {
        super(context);
    }

    public JokeVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgressAndText(int progress, long position, long duration) {
        super.setProgressAndText(progress, position, duration);
        // Updates in any other state neither report nor move lastPosition.
        if (currentState != CURRENT_STATE_PLAYING) {
            return;
        }
        // 回退或换了视频时从当前位置重新计
        if (position > lastPosition && listener != null) {
            // Example: positions 3000 then 4500 report 1500; a jump back to 1000 reports nothing
            // and 1000 becomes the new base.
            listener.onProgress(position - lastPosition);
        }
        lastPosition = position;
    }

    @Override
    public void onAutoCompletion() {
        super.onAutoCompletion();
        // Resetting to 0 lets a replay from the start be counted again.
        lastPosition = 0;
        if (listener != null) {
            listener.onComplete();
        }
    }
}
