// Stand-in for the Tencent ad SDK's banner ADSize: the one banner size the app asks for; not the real SDK.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
