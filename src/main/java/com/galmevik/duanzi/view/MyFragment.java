/*
 * Builds the account page and keeps its header in step with CurrentUser. Each time the page is
 * shown, onHiddenChanged sends the user-info request (action 101) through MyInfoRequest.
 * onNetFinished feeds a successful reply into CurrentUser.updateFromJson, and the observer
 * callback that follows runs refreshUserInfo on the UI thread. The observer is added in
 * onCreateView and removed in onDestroyView, so it lives exactly as long as the views it writes
 * to. Taps are handled in one onClick that branches on the view and, for account actions, on login
 * and tourist state.
 */
package com.galmevik.duanzi.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevik.duanzi.image.ImageOptions;
import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.helper.RateLimiter;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.base.BaseFragment;
import com.galmevik.duanzi.view.user.LoginActivity;
import com.galmevik.duanzi.view.user.TouristRegisterActivity;
import com.galmevik.duanzi.view.user.UserInfoActivity;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.galmevik.duanzi.wxapi.WXEntryActivity;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "my" page. It shows user info and coins, and gates account-only actions by login and tourist
 * state. It observes the CurrentUser singleton so the header refreshes whenever that data changes.
 */
public class MyFragment extends BaseFragment implements View.OnClickListener, Observer {

    private View userInfoLayout;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView exchangeButton;
    private View totalCoinsLayout;
    private TextView totalCoinsText;
    private View todayCoinsLayout;
    private TextView todayCoinsText;
    private View shareWxButton;
    private View shareQuanButton;
    private View shareQqButton;
    private View myInfoButton;
    private View coinsHistoryButton;
    private View messageButton;
    private View collectButton;
    private View configButton;
    /**
     * Filled with the user's banner only in the logged-in branch of refreshUserInfo. Tapping it
     * opens the friend-description screen or the login screen.
     */
    private ImageView bannerImage;


    public static MyFragment newInstance(Bundle args) {
        MyFragment fragment = new MyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my_layout, container, false);
        // A clickable root consumes touches that fall on empty parts of the page, so they do not
        // reach views behind it.
        rootView.setClickable(true);
        userInfoLayout = rootView.findViewById(R.id.my_userinfo_layout);
        avatarImage = (ImageView) rootView.findViewById(R.id.my_icon);
        nameText = (TextView) rootView.findViewById(R.id.my_name);
        exchangeButton = (TextView) rootView.findViewById(R.id.my_exchange);
        totalCoinsLayout = rootView.findViewById(R.id.my_total_coins_layout);
        totalCoinsText = (TextView) rootView.findViewById(R.id.my_total_coins_tx);
        todayCoinsLayout = rootView.findViewById(R.id.my_today_coins_layout);
        todayCoinsText = (TextView) rootView.findViewById(R.id.my_today_coins_tx);
        bannerImage = (ImageView) rootView.findViewById(R.id.my_banner1);
        shareWxButton = rootView.findViewById(R.id.share_wx);
        shareQuanButton = rootView.findViewById(R.id.share_quan);
        shareQqButton = rootView.findViewById(R.id.share_qq);
        myInfoButton = rootView.findViewById(R.id.my_myinfo);
        coinsHistoryButton = rootView.findViewById(R.id.my_coinshistory);
        messageButton = rootView.findViewById(R.id.my_message);
        collectButton = rootView.findViewById(R.id.my_collect);
        configButton = rootView.findViewById(R.id.my_config);
        bannerImage.setOnClickListener(this);
        shareWxButton.setOnClickListener(this);
        shareQuanButton.setOnClickListener(this);
        shareQqButton.setOnClickListener(this);
        userInfoLayout.setOnClickListener(this);
        totalCoinsLayout.setOnClickListener(this);
        todayCoinsLayout.setOnClickListener(this);
        exchangeButton.setOnClickListener(this);
        myInfoButton.setOnClickListener(this);
        coinsHistoryButton.setOnClickListener(this);
        configButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        collectButton.setOnClickListener(this);
        // Registered on every view creation and removed with the view.
        CurrentUser.getInstance().addObserver(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CurrentUser.getInstance().deleteObserver(this);
    }

    /**
     * Observer callbacks may come from a background thread, so the view work is moved onto the UI
     * thread. The observer goes with the view, so no callback reaches a detached fragment.
     */
    @Override
    public void update(Observable o, Object arg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUserInfo();
            }
        });
    }

    /**
     * When logged out, it opens the login screen while RateLimiter reports the long interval as
     * not yet elapsed. Otherwise it resets the header to the placeholder icon, name and zero
     * coins, and leaves the banner as it was. When logged in, it loads the banner and avatar
     * through ImageLoader and fills the name, balance and today's amount from CurrentUser.
     */
    private void refreshUserInfo() {
        if (!CurrentUser.isLoggedIn()) {
            if (!RateLimiter.getInstance().isLongIntervalElapsed()) {
                LoginActivity.start(getActivity());
            } else {
                avatarImage.setImageResource(R.drawable.icon_user);
                nameText.setText("立刻登录");
                totalCoinsText.setText("0");
                todayCoinsText.setText("0");
            }
        } else {
            ImageLoader.getInstance().displayImage(CurrentUser.getInstance().getBannerUrl(), bannerImage);
            ImageLoader.getInstance().displayImage(CurrentUser.getInstance().getAvatarUrl(), avatarImage, ImageOptions.userIconOptions());
            nameText.setText(CurrentUser.getInstance().getNickName());
            // The numbers are turned into strings first; an int passed straight to setText would
            // be looked up as a string resource id.
            totalCoinsText.setText(String.valueOf(CurrentUser.getInstance().getBalance()));
            todayCoinsText.setText(String.valueOf(CurrentUser.getInstance().getDailyAmount()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs. The refetch of user info is driven by onHiddenChanged, not by resume.
        Logger.logInfo("MainMyFragment", "onResume()");
    }

    /**
     * Each time the page becomes visible, the user info is refetched. The reply then updates
     * CurrentUser, which in turn refreshes the views through update().
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            requestUserInfo();
        }
    }

    private void requestUserInfo() {
        // Sends task code 670 with action code 101. onNetFinished switches on the action code, so
        // the reply lands in its user-info branch. requireNonNull throws at once if the host
        // activity has no presenter, rather than handing null to the request.
        sendRequest(670, 101, new MyInfoRequest(this, Objects.requireNonNull(getBaseActivity().presenter)));
    }

    @Override
    public void onNetFinished(int requestType, int actionCode, HttpUtils.HttpResult result) {
        // Both branches treat a non-empty "Error" string as failure and show it. A missing or
        // empty one, e.g. {"Error":""}, counts as success.
        super.onNetFinished(requestType, actionCode, result);
        Logger.logInfo("MainMyFragment", "StatusCode=" + result.statusCode + ",HtmlContents=" + result.htmlContents);
        // Dispatch is on actionCode, not on the task code. Action 100 carries the ad list and is
        // parsed by AdConfig.
        switch (actionCode) {
            case 100:
                // Any exception in this branch, from the JSON parse or from AdConfig, is swallowed
                // without any log or message.
                try {
                    JSONObject jsonObject = new JSONObject(result.htmlContents);
                    if (jsonObject.has("Error") && !TextUtils.isEmpty(jsonObject.getString("Error"))) {
                        showMessage(jsonObject.getString("Error"));
                    } else {
                        AdConfig.getInstance().parseAdList(result.htmlContents);
                    }
                } catch (Exception ignored) {
                }
                break;
            case 101:
                try {
                    JSONObject object = new JSONObject(result.htmlContents);
                    if (object.has("Error") && !TextUtils.isEmpty(object.getString("Error"))) {
                        showMessage(object.getString("Error"));
                    } else {
                        // Action 101 carries user info. Updating CurrentUser notifies observers,
                        // which includes this fragment.
                        CurrentUser.getInstance().updateFromJson(object);
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught here. A body that is not JSON is printed and
                    // CurrentUser is not updated.
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Profile taps follow the three-way gate also used by the coins-history and exchange
        // actions. A logged-in full user gets the target screen, a logged-in tourist is sent to
        // TouristRegisterActivity, and anyone not logged in goes to LoginActivity.
        if (v == userInfoLayout || v == myInfoButton) {
            if (CurrentUser.isLoggedIn() && !CurrentUser.getInstance().isTourist()) { //already have a userinfo
                UserInfoActivity.start(getActivity());
            } else if (CurrentUser.isLoggedIn() && CurrentUser.getInstance().isTourist()) {
                TouristRegisterActivity.start(getActivity());
            } else { // not login
                LoginActivity.start(getActivity());
            }
        } else if (v == coinsHistoryButton) {
            if (CurrentUser.isLoggedIn() && !CurrentUser.getInstance().isTourist()) { //already have a userinfo
                CoinsHistoryActivity.start(getActivity());
            } else if (CurrentUser.isLoggedIn() && CurrentUser.getInstance().isTourist()) {
                TouristRegisterActivity.start(getActivity());
            } else { // not login
                LoginActivity.start(getActivity());
            }
        } else if (v == configButton) {
            // Settings, messages and favourites open with no login or tourist check.
            JokeConfigActivity.start(getActivity());
        } else if (v == messageButton) {
            NoticeListActivity.start(getActivity());
        } else if (v == collectButton) {
            CollectActivity.start(getActivity());
        } else if (v == exchangeButton) {
            if (CurrentUser.isLoggedIn() && !CurrentUser.getInstance().isTourist()) { //already have a userinfo
                ExchangeActivity.start(getActivity());
            } else if (CurrentUser.isLoggedIn() && CurrentUser.getInstance().isTourist()) {
                TouristRegisterActivity.start(getActivity());
            } else { // not login
                LoginActivity.start(getActivity());
            }
        } else if (v == shareWxButton) {
            // The share buttons have no not-logged-in branch, so a logged-out tap does nothing.
            if (CurrentUser.isLoggedIn() && !CurrentUser.getInstance().isTourist()) { //already have a userinfo
                // 4000 is the request code for the share screen. The share fields are read
                // straight from CurrentUser and are not checked here.
                WXEntryActivity.launch(getActivity(), 4000,
                        WXEntryActivity.createShareBundle(
                                CurrentUser.getInstance().friendShareTitle,
                                CurrentUser.getInstance().friendShareDesc,
                                CurrentUser.getInstance().friendShareUrl
                        ));
            } else if (CurrentUser.isLoggedIn() && CurrentUser.getInstance().isTourist()) {
                TouristRegisterActivity.start(getActivity());
            }
        } else if (v == shareQuanButton) {
            if (CurrentUser.isLoggedIn() && !CurrentUser.getInstance().isTourist()) { //already have a userinfo
                // The moments share passes the same three fields as the friend share, only through
                // a different bundle builder.
                WXEntryActivity.launch(getActivity(), 4000,
                        WXEntryActivity.createMomentsShareBundle(
                                CurrentUser.getInstance().friendShareTitle,
                                CurrentUser.getInstance().friendShareDesc,
                                CurrentUser.getInstance().friendShareUrl
                        ));
            } else if (CurrentUser.isLoggedIn() && CurrentUser.getInstance().isTourist()) {
                TouristRegisterActivity.start(getActivity());
            }
        } else if (v == shareQqButton) {
            if (CurrentUser.isLoggedIn() && !CurrentUser.getInstance().isTourist()) { //already have a userinfo
                // The QQ share adds the share icon as a fourth field.
                QQEntryActivity.launch(getActivity(), 4000,
                        QQEntryActivity.createShareBundle(
                                CurrentUser.getInstance().friendShareTitle,
                                CurrentUser.getInstance().friendShareDesc,
                                CurrentUser.getInstance().friendShareUrl,
                                CurrentUser.getInstance().friendShareIcon
                        ));
            } else if (CurrentUser.isLoggedIn() && CurrentUser.getInstance().isTourist()) {
                TouristRegisterActivity.start(getActivity());
            }
        } else if (v == bannerImage) {
            // The banner checks login only, so tourists also reach FriendDescActivity.
            if (CurrentUser.isLoggedIn()) {
                FriendDescActivity.start(getActivity());
            } else {
                LoginActivity.start(getActivity());
            }
        }
    }
}
