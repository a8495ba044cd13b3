/*
 * Reads and writes user settings in the private shared preferences file "DuanziConfig", fetched
 * through the application context on every call. Setters use apply, which updates the in-memory
 * values at once and writes them to disk in the background.
 */
package com.galmevik.duanzi.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmevik.duanzi.JokeApplication;

public class PrefsConfig {

    private static SharedPreferences getPrefs(String prefsName) {
        Context context = JokeApplication.getAppContext();
        return context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when no guide version has been saved.
     */
    public static int getGuideVersion() {
        int value = getPrefs("DuanziConfig").getInt("GuideVersion", 0);
        return value;
    }

    public static void setGuideVersion(int version) {
        getPrefs("DuanziConfig").edit().putInt("GuideVersion", version).apply();
    }


    public static String getUserId() {
        // An empty string means no user id is stored; getAccount follows the same rule.
        String value = getPrefs("DuanziConfig").getString("userid", "");
        return value;
    }

    public static void setUserId(String userid) {
        getPrefs("DuanziConfig").edit().putString("userid", userid).apply();
    }

    // The password is not kept on the phone (any one kept before is removed); the user types it again.
    public static void saveAccount(String account, String password) {
        getPrefs("DuanziConfig").edit().putString("account", account).remove("pwd").apply();
    }

    public static String getAccount() {
        String value = getPrefs("DuanziConfig").getString("account", "");
        return value;
    }

    /**
     * saveAccount removes "pwd", so after any saveAccount call this returns an empty string.
     */
    public static String getPassword() {
        String value = getPrefs("DuanziConfig").getString("pwd", "");
        return value;
    }

    public static void setAutoPlay(boolean auto) {
        getPrefs("DuanziConfig").edit().putBoolean("AutoPlay", auto).apply();
    }

    /**
     * Auto play is off until setAutoPlay(true) has been called.
     */
    public static boolean isAutoPlay() {
        boolean value = getPrefs("DuanziConfig").getBoolean("AutoPlay", false);
        return value;
    }

    public static boolean isOpenAddress() {
        // Returns false until the "OpenAdress" key holds true.
        boolean value = getPrefs("DuanziConfig").getBoolean("OpenAdress", false);
        return value;
    }
}
