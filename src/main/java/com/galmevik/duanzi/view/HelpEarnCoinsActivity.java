/*
 * Help screen about earning coins that only inflates its layout and sets the title bar; start
 * opens it from the given Context.
 */
package com.galmevik.duanzi.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.view.base.BaseActivity;

/**
 * 赚金币说明
 */
public class HelpEarnCoinsActivity extends BaseActivity {

    private String title = "如何赚金币";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpearncoins_layout);
        initTitleBar(title);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, HelpEarnCoinsActivity.class));
    }
}
