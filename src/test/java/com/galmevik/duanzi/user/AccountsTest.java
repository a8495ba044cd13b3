/*
 * Walks the account screens by clicking and typing through AppTestCase helpers, then asserts
 * toasts, CurrentUser fields and the views on MainActivity and UserInfoActivity. Each test uses
 * its own phone number. StubServer answers sign-in, register, password and profile requests, and
 * its lastCode supplies the code typed into the register screen. The profile test goes through the
 * nickname, sex, birthday and invite-code dialogs. It then sets the avatar from the gallery and
 * from the camera by feeding result intents back through the shadow activity, with MediaProvider
 * registered under the MediaStore authority for the camera step. The small helpers at the bottom
 * press buttons on the latest shown dialog.
 */
package com.galmevik.duanzi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.view.MainActivity;
import com.galmevik.duanzi.view.user.LoginActivity;
import com.galmevik.duanzi.view.user.ModifyPassWordActivity;
import com.galmevik.duanzi.view.user.RegisterActivity;
import com.galmevik.duanzi.view.user.TouristRegisterActivity;
import com.galmevik.duanzi.view.user.UserInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Phone accounts: sign-in, register, password, tourist upgrade, profile, user terms. */
public class AccountsTest extends AppTestCase {

    @Test
    public void phoneSignInShowsTheProfileAndKeepsTheAccount() {
        MainActivity main = fullUser("13900070011");
        LoginActivity login = signOut(main);
        // Signs in to an existing server account, which the asserts below expect to be user 10002
        // with the shown nickname.
        signIn(login, "13800000002", "123456");
        waitForToast("登陆成功");
        assertTrue(login.isFinishing());
        assertEquals("10002", CurrentUser.getInstance().getUserId());
        assertEquals("笑笑", text(main, R.id.my_name));
        // A fresh LoginActivity shows the saved phone number but an empty password field, and
        // DuanziConfig holds no pwd key.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000002", text(next, R.id.login_phonenumber));
        // the password is not kept on the phone
        assertEquals("", text(next, R.id.login_pwd));
        assertFalse(next.getSharedPreferences("DuanziConfig", Context.MODE_PRIVATE).contains("pwd"));
    }

    @Test
    public void signInRefusesAnEmptyPhoneAndShowsTheServersErrorForAWrongPassword() {
        MainActivity main = fullUser("13900070012");
        LoginActivity login = signOut(main);
        // Login with nothing typed must give the empty-phone toast; the wrong password that
        // follows gives the server's error, with the user still signed out and the screen open.
        click(login, R.id.login_login);
        waitForToast("手机号为空");
        signIn(login, "13800000001", "654321");
        waitForToast("密码错误");
        assertFalse(CurrentUser.isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerFromSignInWithCountdownAndInviteCode() {
        MainActivity main = fullUser("13900070013");
        LoginActivity login = signOut(main);
        click(login, R.id.login_register);
        ActivityController<RegisterActivity> c = launchNext(login, RegisterActivity.class);
        RegisterActivity reg = c.get();
        String phone = "13900070014";
        type(reg, R.id.modifypwd_phonenumber, phone);
        TextView getCode = (TextView) reg.findViewById(R.id.modifypwd_getcode);
        getCode.performClick();
        waitForToast("验证码已下发");
        // The countdown starts at 60s and disables the button. Idling the main looper for 61
        // seconds runs every tick, one more second than the countdown, so the label and enabled
        // state come back.
        assertEquals("60s", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
        // The code is the one StubServer last issued for this phone.
        type(reg, R.id.modifypwd_code, StubServer.lastCode(phone));
        type(reg, R.id.modifypwd_pwd, "reg123");
        type(reg, R.id.register_invitecode, "W10001");
        click(reg, R.id.modifypwd_comit);
        finishChild(login, c, c.getIntent());
        waitForToast("登陆成功");
        assertEquals(phone, CurrentUser.getInstance().getMobileNumber());
        // The invite code typed at registration is stored as the parent invite code.
        assertEquals("W10001", CurrentUser.getInstance().getParentInviteCode());
        assertEquals(CurrentUser.getInstance().getNickName(), text(main, R.id.my_name));
    }

    @Test
    public void touristRegisterRefusesEmptyPhoneAndShortPasswordAndShowsTheServersErrorForAWrongCode() {
        MainActivity main = myTab();
        // On a tourist's My tab, the profile header opens the tourist register screen.
        click(main, R.id.my_userinfo_layout);
        Activity reg = launchNext(main, TouristRegisterActivity.class).get();
        click(reg, R.id.modifypwd_getcode);
        waitForToast("请输入手机号");
        // The wrong code "1" and the short password "12345" are sent together; the password check
        // answers first. After a longer password, the same code gets the server's error and the
        // user stays a tourist.
        submitCode(reg, "13900070019", "1", "12345");
        waitForToast("密码太短");
        type(reg, R.id.modifypwd_pwd, "abc123");
        click(reg, R.id.modifypwd_comit);
        waitForToast("验证码错误");
        assertTrue(CurrentUser.getInstance().isTourist());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneSignsIn() {
        String phone = "13900070015";
        MainActivity main = fullUser(phone);
        LoginActivity login = signOut(main);
        click(login, R.id.login_forgetpwd);
        ActivityController<ModifyPassWordActivity> c = launchNext(login, ModifyPassWordActivity.class);
        // Resets the password for the phone; after the screen is closed, the new password must
        // sign in.
        submitCode(c.get(), phone, null, "new456");
        waitForToast("修改成功");
        close(c);
        signIn(login, phone, "new456");
        waitForToast("登陆成功");
        // The default nickname ends with the phone's last four digits, here 0015.
        assertEquals("用户0015", text(main, R.id.my_name));
    }

    @Test
    public void touristBecomesAFullAccount() {
        MainActivity main = myTab();
        String touristId = CurrentUser.getInstance().getUserId();
        fullAccount(main, "13900070016");
        waitForToast("注册成功");
        // The upgrade keeps the tourist's user id instead of creating a new one.
        assertEquals(touristId, CurrentUser.getInstance().getUserId());
        assertFalse(CurrentUser.getInstance().isTourist());
        assertEquals("用户0016", text(main, R.id.my_name));
        profile(main);
    }

    @Test
    public void profileEditsAvatarInviteCodeAndSignOut() {
        MainActivity main = fullUser("13900070017");
        ActivityController<UserInfoActivity> c = profile(main);
        UserInfoActivity info = c.get();
        assertEquals("用户0017", text(info, R.id.userinfo_name));
        // One character is refused as too short and eight as too long; three are accepted. Each
        // refused dialog is dismissed by hand before the next try.
        nickname(info, "七");
        waitForToast("昵称过短");
        ((Dialog) ShadowDialog.getLatestDialog()).dismiss();
        nickname(info, "一二三四五六七八");
        waitForToast("昵称过长");
        ((Dialog) ShadowDialog.getLatestDialog()).dismiss();
        nickname(info, "小七七");
        waitForToast("修改成功");
        assertEquals("小七七", text(info, R.id.userinfo_name));

        click(info, R.id.userinfo_sex_layout);
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sexradio)).check(R.id.sexradio_female);
        confirm("女", () -> text(info, R.id.userinfo_sex));
        click(info, R.id.userinfo_birthday_layout);
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_picker)).updateDate(1990, 0, 5);
        confirm("1990/1/5", () -> text(info, R.id.userinfo_birthday));

        // The icon opens a dialog whose negative button picks from the gallery. The picked photo's
        // URI goes to a crop intent, and the crop's 150x150 bitmap in the data extra becomes the
        // new avatar.
        click(info, R.id.userinfo_icon);
        dialog(R.id.basedialog_negativeButton);
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals(photo, crop.getData());
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        waitFor("the new avatar", () -> CurrentUser.getInstance().getAvatarName().startsWith("h"));
        assertTrue(CurrentUser.getInstance().getAvatarUrl().endsWith("/media/" + CurrentUser.getInstance().getAvatarName()));
        // a crop app that answers without the picture
        click(info, R.id.userinfo_icon);
        dialog(R.id.basedialog_negativeButton);
        pick = shadowOf(info).getNextStartedActivity();
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // A crop result without the data extra must end in the failure toast.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        waitForToast("获取图像失败");

        // The camera: the system hands the photo's file to the media provider (played here) and the
        // camera app writes the photo there.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        String gallery = CurrentUser.getInstance().getAvatarName();
        click(info, R.id.userinfo_icon);
        dialog(R.id.basedialog_positiveButton);
        Intent shot = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        shadowOf(info).receiveResult(shot, Activity.RESULT_OK, null);
        crop = shadowOf(info).getNextStartedActivity();
        assertTrue(crop.getData().getPath().endsWith("/preview_anim.png"));
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        // Waits until the avatar name differs from the gallery one set before.
        waitFor("the camera's avatar", () -> !gallery.equals(CurrentUser.getInstance().getAvatarName()));
        // The earlier nickname, sex (2 after choosing female) and birthday edits must still hold
        // in CurrentUser.
        assertEquals("小七七", CurrentUser.getInstance().getNickName());
        assertEquals(2, CurrentUser.getInstance().getSex());
        assertEquals("1990/1/5", CurrentUser.getInstance().getBirthday());

        click(info, R.id.userinfo_parentinvitecode_layout);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nickname_edittext)).setText("X10002");
        confirm("X10002", () -> text(info, R.id.userinfo_parentinvitecode));
        waitForToast("绑定成功");
        // Once bound, the arrow is hidden, and another click opens no new dialog, so the latest
        // dialog stays the same.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.userinfo_parentinvitecode_arrow).getVisibility());
        Dialog last = ShadowDialog.getLatestDialog();
        click(info, R.id.userinfo_parentinvitecode_layout);
        assertEquals(last, ShadowDialog.getLatestDialog());

        // Exit signs the user out; MainActivity must then start LoginActivity.
        click(info, R.id.userinfo_exit);
        close(c);
        assertFalse(CurrentUser.isLoggedIn());
        launchNext(main, LoginActivity.class);
    }

    private static void nickname(UserInfoActivity info, String name) {
        click(info, R.id.userinfo_name_layout);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nickname_edittext)).setText(name);
        dialog(R.id.basedialog_positiveButton);
    }

    /** Confirms the latest dialog and waits until the screen shows the value. */
    private static void confirm(final String value, final Callable<String> shown) {
        dialog(R.id.basedialog_positiveButton);
        // The value doubles as the wait's label, and the poll compares it with the screen's text
        // until they match.
        waitFor(value, () -> value.equals(shown.call()));
    }

    /** The system's media provider as far as the camera hand-off asks it: a file gets a content address. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        /**
         * Returning true marks the provider as loaded; the other methods answer with nothing.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void dialog(int button) {
        // Presses the given button on the latest shown dialog, so the dialog meant must be the
        // last one opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }
}
