/*
 * Settings screen with an auto-play checkbox and a row that opens the user terms. The checkbox
 * shows the value stored in PrefsConfig and writes each change back at once, so there is no
 * separate save step.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.helper.PrefsConfig;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.user.UserTermsActivity;

/**
 * 设置
 */
public class JokeConfigActivity extends BaseActivity implements View.OnClickListener {

    private CheckBox autoPlayBox;
    private View userTermsView;

    private String title = "设置";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jokeconfig_layout);

        initTitleBar(title);

        autoPlayBox = (CheckBox) findViewById(R.id.config_autoplay);
        userTermsView = findViewById(R.id.config_userterms);

        // Set before the listener is attached, so loading the stored value does not trigger a
        // write back.
        autoPlayBox.setChecked(PrefsConfig.isAutoPlay());
        autoPlayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsConfig.setAutoPlay(isChecked);
            }
        });
        userTermsView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the terms row has this activity as its click listener.
        if (view == userTermsView) {
            UserTermsActivity.start(this);
        }
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, JokeConfigActivity.class);
        activity.startActivity(intent);
    }
}
