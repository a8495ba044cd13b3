// Stand-in for the Tencent ad SDK's BannerView: a plain FrameLayout that, on loadAD(), shows "广告"
// and answers onADReceiv on the main looper; the refresh interval is only kept; destroy() drops the
// listener, so a load still pending answers no one; not the real SDK.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerView extends FrameLayout {

    private AbstractBannerADListener listener;
    private int refreshSeconds;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
        refreshSeconds = seconds;
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getChildCount() == 0) {
                    TextView label = new TextView(getContext());
                    label.setText("广告");
                    label.setTextColor(Color.DKGRAY);
                    label.setPadding(24, 16, 24, 16);
                    addView(label);
                }
                if (listener != null) {
                    listener.onADReceiv();
                }
            }
        });
    }
}
