/*
 * Explains how to invite friends and what rewards come from it, and shows the user's income from
 * friends. The invitation and reward texts are fixed HTML strings set in onCreate. Only the friend
 * income amount comes from the network, and on success it is displayed alongside a banner image.
 * The start helper redirects tourist users to registration instead of opening this screen.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.AppUtils;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.user.TouristRegisterActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendDescActivity extends BaseActivity {

    private static final String TAG = "FriendDescActivity";

    private ImageView banner;
    private View friendListEntry;

    private TextView friendIncome;

    private TextView inviteTitle;
    private TextView inviteMessage;
    private TextView rewardTitle;
    private TextView rewardMessage;
    private TextView footerTip;

    private String title = "好友规则";
    /**
     * Raw string from the server's FriendAmount field; it stays null until a successful response
     * arrives.
     */
    private String friendAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frienddesc_layout);

        initTitleBar(title);

        banner = (ImageView) findViewById(R.id.my_banner1);
        // Tapping this entry opens the friend list.
        friendListEntry = findViewById(R.id.my_friendlist);

        friendIncome = (TextView) findViewById(R.id.my_friendincome);
        inviteTitle = (TextView) findViewById(R.id.help_tip1_title);
        inviteMessage = (TextView) findViewById(R.id.help_tip1_message);
        rewardTitle = (TextView) findViewById(R.id.help_tip2_title);
        rewardMessage = (TextView) findViewById(R.id.help_tip2_message);

        footerTip = (TextView) findViewById(R.id.help_tip3);

        friendListEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendListActivity.start(FriendDescActivity.this);
            }
        });
        // Each paragraph is wrapped in a font tag to set its grey color, and br tags separate the
        // paragraphs once Html.fromHtml renders them.
        String inviteText = "<font color='#666666'>方式1：邀请好友注册《今日段子》，注册后在【我的】界面点击个人头像，填写邀请码。</font><br/>" +
                "<font color='#666666'>方式2：使用【我的】界面中微信、QQ、朋友圈的邀请按钮邀请好友，好友通过该分享页面下载并注册后，自动成为好友关系。</font><br/>";

        inviteTitle.setText("邀请好友方式");
        inviteMessage.setText(Html.fromHtml(inviteText));

        // These amounts are fixed text for display only; nothing in this class computes or checks
        // rewards.
        String rewardText = "<font color='#666666'>1、额外获得好友所赚金币的20%收益。（好友原本获得的金币并不会减少）</font><br/>" +
                "<font color='#666666'>2、20000金币</font><br/>" +
                "<font color='#666666'>【奖励说明】每邀请一位好友即可获得奖励【20000】金币，好友与您成为好友关系起，您可立即获得4000金币奖励，剩余的16000金币分7天发放，您的徒弟每日获得200金币收益时，您即可获得一次金币奖励，每位好友每天仅发放一次，如果您有作弊嫌疑，您将不会获得奖励！</font><br/>";

        rewardTitle.setText("邀请好友奖励");
        rewardMessage.setText(Html.fromHtml(rewardText));

        String footerText = "<font color='#666666'>以上活动解释权归《今日段子》所有</font>";
        footerTip.setText(Html.fromHtml(footerText));


        // The income view and banner stay empty until this request returns successfully.
        requestFriendAmount();
    }

    /**
     * Both the income and the banner are set only after a successful response. The banner URL
     * comes from CurrentUser and is loaded through ImageLoader, not from this response.
     */
    private void showFriendAmount() {
        // friendAmount is passed through as a string, so the separators are added to exactly what
        // the server sent.
        friendIncome.setText(AppUtils.insertThousandsSeparators(friendAmount));
        ImageLoader.getInstance().displayImage(CurrentUser.getInstance().getBannerUrl(), banner);
    }

    /**
     * Uses request id 1400.
     */
    private void requestFriendAmount() {
        // Tag 100 selects the case 100 branch in onNetFinished.
        sendRequest(1400, 100, presenter.new RequestTask() {
            @Override
            public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
                String ruleUrl = JokeApi.friendRuleUrl();
                String ruleParams = JokeApi.friendRuleParams();
                return HttpUtils.sendRequest(ruleUrl, ruleParams);
            }
        });
    }


    @Override
    public void onNetFinished(int requestId, int requestCode, HttpUtils.HttpResult result) {
        super.onNetFinished(requestId, requestCode, result);

        Logger.logInfo(TAG, "StatusCode=" + result.statusCode
                + ",StatusCode" + result.htmlContents);

        switch (requestCode) {
            case 100: {
                try {
                    JSONObject obj = new JSONObject(result.htmlContents);
                    // An Error string is shown as a message and leaves the income view empty.
                    if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                        showMessage(obj.getString("Error"));
                    } else {
                        // getString throws JSONException when FriendAmount is absent, which skips
                        // showFriendAmount and only logs the trace below.
                        friendAmount = obj.getString("FriendAmount");
                        showFriendAmount();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * Tourist accounts are sent to registration instead. The check is made at launch time, not in
     * onCreate.
     */
    public static void start(Activity from) {
        if (CurrentUser.getInstance().isTourist()) {
            TouristRegisterActivity.start(from);
        } else {
            Intent intent = new Intent(from, FriendDescActivity.class);
            from.startActivity(intent);
        }
    }
}
