/*
 * Drives WeChat and QQ sign-in, profile binding and share flows in Robolectric, each starting from
 * an account made by fullUser and checked through toasts, CurrentUser fields, views and the
 * StubServer balance. A WeChat step taps a button, hands a prepared BaseResp to the WeChat entry
 * screen through weChatAnswers, and finishes that screen with finishChild. A QQ step first puts
 * the next login and user info into the QQ SDK's static fields with qqUser, then taps and finishes
 * the QQ entry screen the same way. Share tests record the local and server balances first so that
 * shareRewarded can check that both rose by 10. The cancelNext and WeChatServer.down switches are
 * set just before the call they should affect, and the down switch is cleared in a finally block
 * so later tests get a working server.
 */
package com.galmevik.duanzi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.view.MainActivity;
import com.galmevik.duanzi.view.user.BindingPhoneNumberActivity;
import com.galmevik.duanzi.view.user.LoginActivity;
import com.galmevik.duanzi.view.user.UserInfoActivity;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.galmevik.duanzi.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.WeChatServer;

/**
 * WeChat (real SDK; the test plays the WeChat app, stubserver.WeChatServer its sign-in service) and
 * QQ (stand-in SDK; the test says who signs in): sign-in, binding, shares, cancelled sign-ins.
 */
public class SocialAccountsTest extends AppTestCase {

    @Test
    public void weChatSignIn() throws Exception {
        MainActivity main = fullUser("13900070021");
        LoginActivity login = signOut(main);
        // issueCode registers an open id, nickname, avatar URL and sex 2 and returns a code, which
        // auth wraps as a successful SendAuth answer; the sex read back below must therefore be 2.
        weChat(login, R.id.login_wx, auth(WeChatServer.issueCode("wx-i7-signin", "微信小七", StubServer.HOST + "/media/u1.png", 2)));
        waitForToast("登陆成功");
        assertEquals("微信小七", CurrentUser.getInstance().getWxNickName());
        assertEquals(2, CurrentUser.getInstance().getSex());
        // The My tab's name view on the still-running MainActivity must show the WeChat nickname
        // once the sign-in result reaches it.
        assertEquals("微信小七", text(main, R.id.my_name));
    }

    @Test
    public void weChatIsBoundOnTheProfile() throws Exception {
        MainActivity main = fullUser("13900070022");
        // The tap comes from the profile screen's WeChat row instead of the login screen, and the
        // toast expected is the bind toast, not the sign-in one.
        UserInfoActivity info = profile(main).get();
        weChat(info, R.id.userinfo_wxname_layout, auth(WeChatServer.issueCode("wx-i7-bind", "绑定的微信", "", 1)));
        waitForToast("绑定成功");
        // The name view changes after the toast, so it is polled instead of read once.
        waitFor("the WeChat name", () -> text(info, R.id.userinfo_wxname).equals("绑定的微信"));
        // An invisible arrow on the WeChat row is how the bound state is checked here.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.userinfo_wxname_arraw).getVisibility());
    }

    @Test
    public void weChatSharesToAFriendAndMomentsEarnCoins() throws Exception {
        MainActivity main = fullUser("13900070023");
        // Both share buttons get the same check, and the balances are read again at the start of
        // each pass, so the second share is measured from the first share's reward.
        for (int button : new int[]{R.id.share_wx, R.id.share_quan}) {
            double before = CurrentUser.getInstance().getBalance();
            int serverBefore = StubServer.balance(CurrentUser.getInstance().getUserId());
            // A successful share answer, for which the "分享成功" toast must appear before the entry
            // screen is finished.
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            weChat(main, button, resp, "分享成功");
            shareRewarded(before, serverBefore);
        }
    }

    @Test
    public void qqSignIn() throws Exception {
        MainActivity main = fullUser("13900070024");
        // The next QQ sign-in is set up before the tap that starts it.
        qqUser("qq-i7-signin", "扣扣小七");
        qq(signOut(main), R.id.login_qq);
        waitForToast("登陆成功");
        assertEquals("扣扣小七", CurrentUser.getInstance().getQqNickName());
        assertEquals("扣扣小七", text(main, R.id.my_name));
    }

    @Test
    public void qqIsBoundOnTheProfile() throws Exception {
        MainActivity main = fullUser("13900070025");
        UserInfoActivity info = profile(main).get();
        qqUser("qq-i7-bind", "绑定的扣扣");
        qq(info, R.id.userinfo_qqname_layout);
        waitForToast("绑定成功");
        waitFor("the QQ name", () -> text(info, R.id.userinfo_qqname).equals("绑定的扣扣"));
    }

    @Test
    public void qqAndQzoneSharesEarnCoins() throws Exception {
        MainActivity main = fullUser("13900070026");
        // Only the install and the login fields matter for sharing, so the nickname is left empty.
        qqUser("qq-i7-share", "");
        double before = CurrentUser.getInstance().getBalance();
        int serverBefore = StubServer.balance(CurrentUser.getInstance().getUserId());
        // The button is passed as a View because the Qzone share button further down is in a
        // popup, not in main's layout.
        qq(main, main.findViewById(R.id.share_qq), "QQ分享成功");
        shareRewarded(before, serverBefore);

        before = CurrentUser.getInstance().getBalance();
        serverBefore = StubServer.balance(CurrentUser.getInstance().getUserId());
        // The second share starts from the home tab, whose feed rows have a share-count button
        // that opens a share menu popup.
        click(main, R.id.main_index_layout);
        final RecyclerView feed = (RecyclerView) main.findViewById(R.id.index_recycleview);
        // The feed loads in the background, so it is polled until a row with the share button is
        // laid out.
        waitFor("the home feed", () -> feed.findViewById(R.id.ijoke_sharecount_layout) != null);
        feed.findViewById(R.id.ijoke_sharecount_layout).performClick();
        // The share menu is the latest popup window recorded by the Robolectric shadow of the
        // application.
        View menu = shadowOf(app()).getLatestPopupWindow().getContentView();
        qq(main, menu.findViewById(R.id.share_zone), "空间分享成功");
        shareRewarded(before, serverBefore);
    }

    @Test
    public void cancelledAndRefusedSignInsLeaveTheUserSignedOut() throws Exception {
        MainActivity main = fullUser("13900070027");
        LoginActivity login = signOut(main);
        qqUser("qq-i7-cancel", "不登录");
        // cancelNext makes the next QQ sign-in end cancelled, so the QQ entry screen's result code
        // must be RESULT_CANCELED.
        Tencent.cancelNext = true;
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qq(login, R.id.login_qq)).getResultCode());
        // auth(null) with ERR_USER_CANCEL is a WeChat answer cancelled by the user and carrying no
        // code; "no-such-code" is a successful answer whose code the WeChat server never issued.
        SendAuth.Resp cancelled = auth(null);
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        for (SendAuth.Resp resp : new SendAuth.Resp[]{cancelled, auth("no-such-code")}) {
            assertEquals(Activity.RESULT_CANCELED, shadowOf(weChat(login, R.id.login_wx, resp)).getResultCode());
        }
        // With the server down, even a code it did issue fails. The finally block restores the
        // server, so a failing assertion cannot leave later tests without one.
        WeChatServer.down = true;
        try {
            String code = WeChatServer.issueCode("wx-i7-down", "连不上", "", 1);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(weChat(login, R.id.login_wx, auth(code))).getResultCode());
        } finally {
            WeChatServer.down = false;
        }
        // After all four failures no one is signed in, the login screen is still open, and the
        // latest toast is not the success one.
        assertFalse(CurrentUser.isLoggedIn());
        assertFalse(login.isFinishing());
        assertFalse("登陆成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void qqUserBindsAPhone() throws Exception {
        MainActivity main = fullUser("13900070028");
        qqUser("qq-i7-phone", "要绑手机");
        qq(signOut(main), R.id.login_qq);
        waitForToast("登陆成功");
        UserInfoActivity info = profile(main).get();
        // An account signed in through QQ alone has no phone yet, which the profile shows as
        // "未绑定".
        assertEquals("未绑定", text(info, R.id.userinfo_pnumber));
        click(info, R.id.userinfo_pnumber_layuout);
        ActivityController<BindingPhoneNumberActivity> c = launchNext(info, BindingPhoneNumberActivity.class);
        // The number and code are entered on the binding screen, and finishChild then returns that
        // screen's intent to the profile.
        submitCode(c.get(), "13900070029", null, "bind123");
        finishChild(info, c, c.getIntent());
        waitForToast("绑定成功");
        waitFor("the phone", () -> text(info, R.id.userinfo_pnumber).equals("13900070029"));
        assertEquals(View.INVISIBLE, info.findViewById(R.id.userinfo_pnumber_arraw).getVisibility());
    }

    // ---- the other apps' part

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The share-complete report runs (the system starts the service) and pays the share reward. */
    private static void shareRewarded(double before, int serverBefore) {
        // runServices runs the services the app has started and returns their actions; the
        // share-complete action must be among them, spelled exactly as the app spells it.
        assertTrue(runServices().contains("Action_ReportShareCompelet"));
        // The local balance is polled because the reward arrives after the report; it must equal
        // the earlier value plus 10 exactly.
        waitFor("the share reward", () -> CurrentUser.getInstance().getBalance() == before + 10);
        // The server's stored balance must have risen by the same 10 coins.
        assertEquals(serverBefore + 10, StubServer.balance(CurrentUser.getInstance().getUserId()));
    }

    /**
     * Taps the button that opens QQ's entry screen, which the stand-in SDK answers; returns it
     * finished, after the toast it shows (if one is named).
     */
    private static QQEntryActivity qq(Activity from, int button) {
        // A null toast skips the toast wait.
        return qq(from, from.findViewById(button), null);
    }

    private static QQEntryActivity qq(Activity from, View button, String toast) {
        // The click starts the QQ entry screen, and launchNext returns a controller for it as
        // started from `from`.
        button.performClick();
        ActivityController<QQEntryActivity> qq = launchNext(from, QQEntryActivity.class);
        if (toast != null) {
            // The toast is awaited while the entry screen is still alive, before finishChild ends
            // it.
            waitForToast(toast);
        }
        finishChild(from, qq, qq.getIntent());
        return qq.get();
    }

    /** QQ is installed and the next QQ sign-in is this QQ user. */
    private static void qqUser(String openId, String nickname) throws Exception {
        install("com.tencent.mobileqq");
        // The login JSON holds openid, access_token and expires_in; the token is built from the
        // open id, so each test user gets a different one.
        Tencent.nextLogin = new JSONObject().put("openid", openId).put("access_token", "token-" + openId).put("expires_in", 7776000);
        // The user info holds the nickname, an empty avatar URL and a gender.
        Tencent.nextUserInfo = new JSONObject().put("nickname", nickname).put("figureurl_qq_2", "").put("gender", "男");
    }

    private static SendAuth.Resp auth(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "wechat_sdk_demo_test";
        return resp;
    }

    /**
     * Taps the button that opens WeChat's entry screen and plays the WeChat app's part: its answer
     * reaches the singleTop entry screen as the SDK hands it over. Returns the screen finished, after
     * the toast it shows (if one is named).
     */
    private static WXEntryActivity weChat(Activity from, int button, BaseResp resp) throws Exception {
        return weChat(from, button, resp, null);
    }

    private static WXEntryActivity weChat(Activity from, int button, BaseResp resp, String toast) throws Exception {
        // WeChat is installed on every call, before the tap.
        installWeChat();
        click(from, button);
        // weChatAnswers delivers resp to the entry screen that the click started and returns its
        // controller.
        ActivityController<WXEntryActivity> wx = weChatAnswers(from, resp);
        if (toast != null) {
            waitForToast(toast);
        }
        finishChild(from, wx, wx.getIntent());
        return wx.get();
    }
}
