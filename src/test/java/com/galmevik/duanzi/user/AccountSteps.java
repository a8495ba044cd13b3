package com.galmevik.duanzi.user;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.model.UserInfo2;
import com.galmevik.duanzi.view.MainActivity;
import com.galmevik.duanzi.view.user.LoginActivity;
import com.galmevik.duanzi.view.user.TouristRegisterActivity;
import com.galmevik.duanzi.view.user.UserInfoActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Observer;

import stubserver.StubServer;

/** The account steps the tests of issue 7 share: a tourist made a full user, signed out, and the like. */
abstract class AccountSteps extends AppTestCase {

    /** Starts the app and opens the My tab, whose profile is then the tourist's. */
    MainActivity myTab() {
        MainActivity main = startApp().get();
        click(main, R.id.main_my_layout);
        waitFor("the tourist's profile", () -> UserInfo2.getInstance().isTourist());
        return main;
    }

    /** The tourist registers with this phone (password abc123) from the My tab. */
    static void fullAccount(MainActivity main, String phone) {
        click(main, R.id.my_userinfo_layout);
        ActivityController<TouristRegisterActivity> c = launchNext(main, TouristRegisterActivity.class);
        submitCode(c.get(), phone, null, "abc123");
        close(c);
    }

    /**
     * On a phone screen (register as a tourist, password, phone binding): asks for a code for the
     * phone, then submits the given code and password (a null code: the one the server sent).
     */
    static void submitCode(Activity a, String phone, String code, String password) {
        type(a, R.id.modifypwd_phonenumber, phone);
        click(a, R.id.modifypwd_getcode);
        waitToast("验证码已下发");
        type(a, R.id.modifypwd_code, code == null ? StubServer.lastCode(phone) : code);
        type(a, R.id.modifypwd_pwd, password);
        click(a, R.id.modifypwd_comit);
    }

    static void signIn(LoginActivity login, String phone, String password) {
        type(login, R.id.login_phonenumber, phone);
        type(login, R.id.login_pwd, password);
        click(login, R.id.login_login);
    }

    /** A full user signs out on the profile screen; the My tab then opens the sign-in screen. */
    static LoginActivity signOut(MainActivity main) {
        ActivityController<UserInfoActivity> info = profile(main);
        click(info.get(), R.id.userinfo_exit);
        close(info);
        return launchNext(main, LoginActivity.class).get();
    }

    /** Opens the profile screen from the My tab and waits until it has the server's profile. */
    static ActivityController<UserInfoActivity> profile(MainActivity main) {
        final boolean[] loaded = {false};
        Observer fetched = (o, arg) -> loaded[0] = true;
        UserInfo2.getInstance().addObserver(fetched);
        click(main, R.id.my_userinfo_layout);
        ActivityController<UserInfoActivity> info = launchNext(main, UserInfoActivity.class);
        waitFor("the profile", () -> loaded[0]);
        UserInfo2.getInstance().deleteObserver(fetched);
        return info;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for an activity started without a result to finish, then ends it. */
    static void close(ActivityController<? extends Activity> c) {
        final Activity a = c.get();
        waitFor("finish of " + a.getClass().getSimpleName(), () -> a.isFinishing());
        c.pause().stop().destroy();
    }

    static void waitToast(final String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
