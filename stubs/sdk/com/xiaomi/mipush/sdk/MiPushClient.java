// Stand-in for the Xiaomi push SDK's MiPushClient: it only records what it is told, in static
// fields a test can read (reset() clears them); nothing is sent anywhere; not the real SDK.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MiPushClient {

    public static volatile String appId;
    public static volatile String appKey;
    public static volatile int registerCount;
    public static volatile String lastAlias;
    public static volatile String lastUserAccount;
    /** Every call in order, e.g. "registerPush:id", "setAlias:x", "setUserAccount:y". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void reset() {
        appId = null;
        appKey = null;
        registerCount = 0;
        lastAlias = null;
        lastUserAccount = null;
        calls.clear();
    }

    /**
     * Records only; the real SDK registers with the push service, answering via a receiver.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
        MiPushClient.appKey = appKey;
        registerCount++;
        calls.add("registerPush:" + appId);
    }

    public static void setAlias(Context context, String alias, String category) {
        lastAlias = alias;
        calls.add("setAlias:" + alias);
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        lastUserAccount = userAccount;
        calls.add("setUserAccount:" + userAccount);
    }
}
