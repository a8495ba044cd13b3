package com.galmevik.duanzi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThreeTabsAndHomeSelected() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JokeApplication);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("首页", ((TextView) activity.findViewById(R.id.main_index_tx)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MainHomeFragment").isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MainTaskFragment").isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MainMyFragment").isHidden());
    }
}
