package com.galmevik.duanzi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.model.UserInfo2;
import com.galmevik.duanzi.view.JokeConfigActivity;
import com.galmevik.duanzi.view.MainActivity;
import com.galmevik.duanzi.view.user.LoginActivity;
import com.galmevik.duanzi.view.user.ModifyPassWordActivity;
import com.galmevik.duanzi.view.user.RegisterActivity;
import com.galmevik.duanzi.view.user.TouristRegisterActivity;
import com.galmevik.duanzi.view.user.UserInfoActivity;
import com.galmevik.duanzi.view.user.UserTermsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Phone accounts: sign-in, register, password, tourist upgrade, profile, user terms. */
public class AccountsTest extends AccountSteps {

    @Test
    public void phoneSignInShowsTheProfileAndKeepsTheAccount() {
        MainActivity main = myTab();
        fullAccount(main, "13900070011");
        LoginActivity login = signOut(main);
        type(login, R.id.login_phonenumber, "13800000002");
        type(login, R.id.login_pwd, "123456");
        login.findViewById(R.id.login_login).performClick();
        waitToast("登陆成功");
        assertTrue(login.isFinishing());
        assertEquals("10002", UserInfo2.getInstance().getUserId());
        assertEquals("笑笑", text(main, R.id.my_name));
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000002", text(next, R.id.login_phonenumber));
        assertEquals("123456", text(next, R.id.login_pwd));
    }

    @Test
    public void signInRefusesAnEmptyPhoneAndShowsTheServersErrorForAWrongPassword() {
        MainActivity main = myTab();
        fullAccount(main, "13900070012");
        LoginActivity login = signOut(main);
        login.findViewById(R.id.login_login).performClick();
        waitToast("手机号为空");
        type(login, R.id.login_phonenumber, "13800000001");
        type(login, R.id.login_pwd, "654321");
        login.findViewById(R.id.login_login).performClick();
        waitToast("密码错误");
        assertFalse(UserInfo2.isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerFromSignInWithCountdownAndInviteCode() {
        MainActivity main = myTab();
        fullAccount(main, "13900070013");
        LoginActivity login = signOut(main);
        login.findViewById(R.id.login_register).performClick();
        ActivityController<RegisterActivity> c = launchNext(login, RegisterActivity.class);
        RegisterActivity reg = c.get();
        String phone = "13900070014";
        type(reg, R.id.register_phonenumber, phone);
        TextView getCode = (TextView) reg.findViewById(R.id.register_getcode);
        getCode.performClick();
        waitToast("验证码已下发");
        assertEquals("60s", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
        type(reg, R.id.register_code, StubServer.lastCode(phone));
        type(reg, R.id.register_pwd, "reg123");
        type(reg, R.id.register_invitecode, "W10001");
        reg.findViewById(R.id.register_comit).performClick();
        finishChild(login, c, c.getIntent());
        waitToast("登陆成功");
        assertEquals(phone, UserInfo2.getInstance().getMobileNumber());
        assertEquals("W10001", UserInfo2.getInstance().getParentInviteCode());
        assertEquals(UserInfo2.getInstance().getNickName(), text(main, R.id.my_name));
    }

    @Test
    public void touristRegisterRefusesEmptyPhoneAndShortPasswordAndShowsTheServersErrorForAWrongCode() {
        MainActivity main = myTab();
        main.findViewById(R.id.my_userinfo_layout).performClick();
        Activity reg = launchNext(main, TouristRegisterActivity.class).get();
        reg.findViewById(R.id.modifypwd_getcode).performClick();
        waitToast("请输入手机号");
        String phone = "13900070019";
        type(reg, R.id.modifypwd_phonenumber, phone);
        reg.findViewById(R.id.modifypwd_getcode).performClick();
        waitToast("验证码已下发");
        type(reg, R.id.modifypwd_code, StubServer.lastCode(phone) + "1");
        type(reg, R.id.modifypwd_pwd, "12345");
        reg.findViewById(R.id.modifypwd_comit).performClick();
        waitToast("密码太短");
        type(reg, R.id.modifypwd_pwd, "abc123");
        reg.findViewById(R.id.modifypwd_comit).performClick();
        waitToast("验证码错误");
        assertTrue(UserInfo2.getInstance().isTourist());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneSignsIn() {
        MainActivity main = myTab();
        String phone = "13900070015";
        fullAccount(main, phone);
        LoginActivity login = signOut(main);
        login.findViewById(R.id.login_forgetpwd).performClick();
        ActivityController<ModifyPassWordActivity> c = launchNext(login, ModifyPassWordActivity.class);
        Activity modify = c.get();
        type(modify, R.id.modifypwd_phonenumber, phone);
        modify.findViewById(R.id.modifypwd_getcode).performClick();
        waitToast("验证码已下发");
        type(modify, R.id.modifypwd_code, StubServer.lastCode(phone));
        type(modify, R.id.modifypwd_pwd, "new456");
        modify.findViewById(R.id.modifypwd_comit).performClick();
        waitToast("修改成功");
        close(c);
        type(login, R.id.login_phonenumber, phone);
        type(login, R.id.login_pwd, "new456");
        login.findViewById(R.id.login_login).performClick();
        waitToast("登陆成功");
        assertEquals("用户0015", text(main, R.id.my_name));
    }

    @Test
    public void touristBecomesAFullAccount() {
        MainActivity main = myTab();
        String touristId = UserInfo2.getInstance().getUserId();
        fullAccount(main, "13900070016");
        waitToast("注册成功");
        assertEquals(touristId, UserInfo2.getInstance().getUserId());
        assertFalse(UserInfo2.getInstance().isTourist());
        assertEquals("13900070016", UserInfo2.getInstance().getMobileNumber());
        assertEquals("用户0016", text(main, R.id.my_name));
        main.findViewById(R.id.my_userinfo_layout).performClick();
        launchNext(main, UserInfoActivity.class);
    }

    @Test
    public void profileEditsAvatarInviteCodeAndSignOut() {
        MainActivity main = myTab();
        fullAccount(main, "13900070017");
        ActivityController<UserInfoActivity> c = profile(main);
        UserInfoActivity info = c.get();
        assertEquals("用户0017", text(info, R.id.userinfo_name));
        nickname(info, "七");
        waitToast("昵称过短");
        ((Dialog) ShadowDialog.getLatestDialog()).dismiss();
        nickname(info, "一二三四五六七八");
        waitToast("昵称过长");
        ((Dialog) ShadowDialog.getLatestDialog()).dismiss();
        nickname(info, "小七七");
        waitToast("修改成功");
        assertEquals("小七七", text(info, R.id.userinfo_name));

        info.findViewById(R.id.userinfo_sex_layout).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sexradio)).check(R.id.sexradio_female);
        confirm("女", () -> text(info, R.id.userinfo_sex));
        info.findViewById(R.id.userinfo_birthday_layout).performClick();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_picker)).updateDate(1990, 0, 5);
        confirm("1990/1/5", () -> text(info, R.id.userinfo_birthday));

        info.findViewById(R.id.userinfo_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.basedialog_negativeButton).performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals(photo, crop.getData());
        int uploads = StubServer.requests("/user/uploadHeadIcon.do").size();
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        waitFor("the new avatar", () -> UserInfo2.getInstance().getAvatarName().startsWith("h"));
        assertEquals(uploads + 1, StubServer.requests("/user/uploadHeadIcon.do").size());
        assertTrue(UserInfo2.getInstance().getAvatarUrl().endsWith("/media/" + UserInfo2.getInstance().getAvatarName()));
        assertEquals("小七七", UserInfo2.getInstance().getNickName());
        assertEquals(2, UserInfo2.getInstance().getSex());
        assertEquals("1990/1/5", UserInfo2.getInstance().getBirthday());

        info.findViewById(R.id.userinfo_parentinvitecode_layout).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nickname_edittext)).setText("X10002");
        confirm("X10002", () -> text(info, R.id.userinfo_parentinvitecode));
        waitToast("绑定成功");
        assertEquals(View.INVISIBLE, info.findViewById(R.id.userinfo_parentinvitecode_arrow).getVisibility());
        Dialog last = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.userinfo_parentinvitecode_layout).performClick();
        assertEquals(last, ShadowDialog.getLatestDialog());

        info.findViewById(R.id.userinfo_exit).performClick();
        close(c);
        assertFalse(UserInfo2.isLoggedIn());
        launchNext(main, LoginActivity.class);
    }

    @Test
    public void settingsLeadToTheUserTerms() {
        MainActivity main = myTab();
        main.findViewById(R.id.my_config).performClick();
        JokeConfigActivity config = launchNext(main, JokeConfigActivity.class).get();
        config.findViewById(R.id.config_userterms).performClick();
        UserTermsActivity terms = launchNext(config, UserTermsActivity.class).get();
        WebView page = (WebView) terms.findViewById(R.id.userterms_webview);
        assertEquals("file:///android_asset/service.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("用户协议", text(terms, R.id.title));
    }

    private static void nickname(UserInfoActivity info, String name) {
        info.findViewById(R.id.userinfo_name_layout).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nickname_edittext)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.basedialog_positiveButton).performClick();
    }

    /** Confirms the latest dialog and waits until the screen shows the value. */
    private static void confirm(final String value, final Callable<String> shown) {
        ShadowDialog.getLatestDialog().findViewById(R.id.basedialog_positiveButton).performClick();
        waitFor(value, () -> value.equals(shown.call()));
    }
}
