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
        main.findViewById(R.id.main_my_layout).performClick();
        waitFor("the tourist's profile", () -> UserInfo2.getInstance().isTourist());
        return main;
    }

    /** The tourist registers with this phone (password abc123) from the My tab. */
    static void fullAccount(MainActivity main, String phone) {
        main.findViewById(R.id.my_userinfo_layout).performClick();
        ActivityController<TouristRegisterActivity> c = launchNext(main, TouristRegisterActivity.class);
        Activity reg = c.get();
        type(reg, R.id.modifypwd_phonenumber, phone);
        reg.findViewById(R.id.modifypwd_getcode).performClick();
        waitToast("验证码已下发");
        type(reg, R.id.modifypwd_code, StubServer.lastCode(phone));
        type(reg, R.id.modifypwd_pwd, "abc123");
        reg.findViewById(R.id.modifypwd_comit).performClick();
        close(c);
    }

    /** A full user signs out on the profile screen; the My tab then opens the sign-in screen. */
    static LoginActivity signOut(MainActivity main) {
        ActivityController<UserInfoActivity> info = profile(main);
        info.get().findViewById(R.id.userinfo_exit).performClick();
        close(info);
        return launchNext(main, LoginActivity.class).get();
    }

    /** Opens the profile screen from the My tab and waits until it has the server's profile. */
    static ActivityController<UserInfoActivity> profile(MainActivity main) {
        final boolean[] loaded = {false};
        Observer fetched = (o, arg) -> loaded[0] = true;
        UserInfo2.getInstance().addObserver(fetched);
        main.findViewById(R.id.my_userinfo_layout).performClick();
        ActivityController<UserInfoActivity> info = launchNext(main, UserInfoActivity.class);
        waitFor("the profile", () -> loaded[0]);
        UserInfo2.getInstance().deleteObserver(fetched);
        return info;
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
