/*
 * Holds the signed-in user's profile, coin balance and invite and share data in one process-wide
 * Observable, so views can observe it and refresh when a field changes. updateFromJson fills every
 * field from a server JSON object and falls back to an empty string or zero for each key it cannot
 * read. The setters and balance methods each mark the object changed and notify observers. login
 * and logout keep the stored id, the push account and the cached per-user storage keys in step,
 * and loadUserId restores the id from preferences.
 */
package com.galmevik.duanzi.model;

import android.text.TextUtils;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.helper.PrefsConfig;
import com.galmevik.duanzi.helper.ReadTimeTracker;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.MainActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Observable;

import org.json.JSONObject;

public class CurrentUser extends Observable {
    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static CurrentUser instance;
    /**
     * Null until loadUserId or login runs, and "" after logout; isLoggedIn treats both as logged
     * out.
     */
    public String userId;

    public String nickName;
    public String avatarUrl;
    public String avatarName;
    public int sex;
    public String birthday;
    public String mobileNumber;
    public String wxNickName;
    public String qqNickName;

    public double balance;  //币余额
    public double dailyAmount; //当天币奖励

    public String inviteCode;
    public String parentInviteCode; //上级邀请码

    public String bannerUrl;
    //邀请
    public String friendShareUrl;
    public String friendShareIcon;
    public String friendShareDesc;
    public String friendShareTitle;

    /**
     * Filled from IsTourist; only the value 1 makes isTourist true.
     */
    public int tourist = 0;

    String  dateFormatPattern = "yyyy/MM/dd";
    /**
     * With this pattern a birthday such as "1995/03/20" parses; any other shape sends the birth
     * getters to their fallback values.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);

    private CurrentUser(JSONObject json) {
        // getInstance passes null here, so every lookup in updateFromJson fails and each field
        // starts at its empty or zero fallback.
        this.updateFromJson(json);
    }

    public static CurrentUser getInstance() {
        if (instance == null)
            instance = new CurrentUser(null);
        return instance;
    }

    public boolean isTourist() {
        return  this.tourist == 1;
    }

    /**
     * Copies the id saved by login from preferences; until this or login runs, userId is null and
     * isLoggedIn returns false.
     */
    public static void loadUserId() {
        CurrentUser.getInstance().setUserId(PrefsConfig.getUserId());
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(CurrentUser.getInstance().getUserId());
    }

    public static void login(String userId) {

        PrefsConfig.setUserId(userId);
        CurrentUser.getInstance().setUserId(userId);

        MiPushClient.setUserAccount(JokeApplication.getAppContext(), userId, null);

        // Clearing the cached keys makes the next getOnlineTaskKey and getDayOnlineTimeKey calls
        // rebuild them from the new id.
        CurrentUser.getInstance().onlineTaskKey = null;
        CurrentUser.getInstance().dayOnlineTimeKey = null;
    }

    public void logout(boolean cleanAccount) {

        // Set directly without notifying; observers hear about the logout from updateFromJson
        // below.
        this.userId = "";
        TaskManager.getInstance().reset();
        if (cleanAccount) {
            // Only when cleanAccount is true are the saved account values blanked; otherwise they
            // stay in preferences.
            PrefsConfig.saveAccount("", "");
        }
        PrefsConfig.setUserId("");

        // A null object resets every profile field to its fallback and notifies observers once.
        this.updateFromJson(null);

        ReadTimeTracker.getInstance().flushDayOnlineTime();

        MiPushClient.setUserAccount(JokeApplication.getAppContext(), "", null);
    }

    public int getBirthYear() {
        try {
            Calendar  calendar = Calendar.getInstance();
            // Parses on each call. An empty or malformed birthday throws ParseException, and the
            // year falls back to 2000.
            calendar.setTime(dateFormat.parse(this.birthday));
            return calendar.get(Calendar.YEAR);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 2000;
    }

    public int getBirthMonth() {
        try {
            Calendar  calendar = Calendar.getInstance();
            calendar.setTime(dateFormat.parse(this.birthday));
            // Calendar.MONTH counts from zero, so "1995/03/20" returns 2; a parse failure returns
            // 7.
            return calendar.get(Calendar.MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 7;
    }


    public int getBirthDay() {
        try {
            Calendar  calendar = Calendar.getInstance();
            calendar.setTime(dateFormat.parse(this.birthday));
            // Calendar.DATE is the day of the month, e.g. 20 for "1995/03/20"; a parse failure
            // returns 7.
            return calendar.get(Calendar.DATE);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 7;
    }

    /**
     * Each key is read in its own try, so a missing or mistyped key resets only that field and the
     * rest still load. A null info resets them all.
     */
    public void updateFromJson(JSONObject info) {
        try {
            this.friendShareUrl = info.getString("FriendShareUrl");
            // Appends the current id as a query parameter; with id "42" the stored base URL gains
            // "?user_id=42".
            this.friendShareUrl += "?user_id=" + CurrentUser.getInstance().getUserId();
        } catch (Exception e) {
            this.friendShareUrl = "";
        }

        try {
            this.friendShareIcon = info.getString("FriendShareIcon");
        } catch (Exception e) {
            this.friendShareIcon = "";
        }

        try {
            this.friendShareDesc = info.getString("FriendShareDesc");
        } catch (Exception e) {
            this.friendShareDesc = "";
        }

        try {
            this.friendShareTitle = info.getString("FriendShareTitle");
        } catch (Exception e) {
            this.friendShareTitle = "";
        }

        try {
            this.bannerUrl = info.getString("BannerUrl");
        } catch (Exception e) {
            this.bannerUrl = "";
        }

        try {
            this.inviteCode = info.getString("InviteCode");
        } catch (Exception e) {
            this.inviteCode = "";
        }

        try {
            this.parentInviteCode = info.getString("ParentInviteCode");
        } catch (Exception e) {
            this.parentInviteCode = "";
        }

        try {
            this.tourist = info.getInt("IsTourist");
        } catch (Exception e) {
            this.tourist = 0;
        }

        try {
            this.balance = info.getDouble("Balance");
        } catch (Exception e) {
            this.balance = 0;
        }

        try {
            this.dailyAmount = info.getDouble("DailyAmount");
        } catch (Exception e) {
            this.dailyAmount = 0;
        }

        try {
            this.nickName = info.getString("NickName");
        } catch (Exception e) {
            this.nickName = "";
        }

        try {
            this.avatarUrl = info.getString("Icon");
        } catch (Exception e) {
            this.avatarUrl = "";
        }

        try {
            this.avatarName = info.getString("IconName");
        } catch (Exception e) {
            this.avatarName = "";
        }

        try {
            this.sex = info.getInt("Sex");
        } catch (Exception e) {
            this.sex = 0;
        }

        try {
            this.birthday = info.getString("Birthday");
        } catch (Exception e) {
            this.birthday = "";
        }

        try {
            this.mobileNumber = info.getString("MobileNumber");
        } catch (Exception e) {
            this.mobileNumber = "";
        }

        try {
            this.wxNickName = info.getString("WxNickName");
        } catch (Exception e) {
            this.wxNickName = "";
        }

        try {
            this.qqNickName = info.getString("QqNickName");
        } catch (Exception e) {
            this.qqNickName = "";
        }

        // java.util.Observable ignores notifyObservers unless setChanged came first, so every
        // mutator in this class calls the two as a pair.
        this.setChanged();
        this.notifyObservers();
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Built lazily and cached; with id "42" it is "CurrentOnlineTask42". login sets it back to
     * null so it is rebuilt for the next account.
     */
    private String onlineTaskKey = null;
    public String getOnlineTaskKey() {
        if (onlineTaskKey == null) {
            onlineTaskKey = String.format("CurrentOnlineTask%s", this.getUserId());
        }
        return onlineTaskKey;
    }

    /**
     * Cached like onlineTaskKey; with id "42" it is "DayOnlineTime_42".
     */
    private String dayOnlineTimeKey = null;
    public String getDayOnlineTimeKey() {
        if (dayOnlineTimeKey == null) {
            dayOnlineTimeKey = String.format("DayOnlineTime_%s", this.getUserId());
        }
        return dayOnlineTimeKey;
    }

    /**
     * Private, so the id changes only through login, loadUserId or logout.
     */
    private void setUserId(String userId) {
        this.userId = userId;
        this.setChanged();
        this.notifyObservers();
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        this.setChanged();
        this.notifyObservers();
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getAvatarName() {
        return avatarName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
        this.setChanged();
        this.notifyObservers();
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Stored as given. The birth getters parse it later, so a value not in yyyy/MM/dd form makes
     * them return their fallbacks.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
        this.setChanged();
        this.notifyObservers();
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getWxNickName() {
        return wxNickName;
    }

    public String getQqNickName() {
        return qqNickName;
    }

    public double getBalance() {
        return balance;
    }

    /**
     * Subtracts a whole-coin cost and notifies observers; unlike addBalance it logs nothing and
     * shows no toast.
     */
    public void deductBalance (int cost) {
        this.balance -= cost;
        this.setChanged();
        this.notifyObservers();
    }

    public void addBalance (double cost) {
        Logger.logInfo("UserInfo", "addBalance=" + cost);
        this.balance += cost;
        // The amount is passed as text via String.valueOf, so a reward of 5.0 is sent as "5.0".
        MainActivity.sendToastReward(JokeApplication.getAppContext(), String.valueOf(cost));
        this.setChanged();
        this.notifyObservers();
    }

    public double getDailyAmount() {
        return dailyAmount;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getParentInviteCode() {
        return parentInviteCode;
    }

    public void setParentInviteCode(String parentInviteCode) {
        this.parentInviteCode = parentInviteCode;
        this.setChanged();
        this.notifyObservers();
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

}
