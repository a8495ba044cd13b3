// Stand-in for the Tencent ad SDK's AbstractBannerADListener: the banner callbacks the app handles;
// not the real SDK.
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {

    public abstract void onNoAD(AdError error);

    public abstract void onADReceiv();
}
