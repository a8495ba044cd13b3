// Stand-in for the Tencent ad SDK's InterstitialAD: loadAD() answers onADReceive on the main
// looper; showAsPopupWindow() only counts the show and puts nothing on screen; not the real SDK.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAD {

    private AbstractInterstitialADListener listener;
    private int shownCount;

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onADReceive();
                }
            }
        });
    }

    public void showAsPopupWindow() {
        shownCount++;
    }

    public int getShownCount() {
        return shownCount;
    }
}
