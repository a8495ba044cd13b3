/*
 * Shows the current user's balance and routes taps to the exchange history screen, or to the
 * exchange choice screen with a type number: 1 for the phone bill row, 2 for traffic, 3 for the
 * Alipay row.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.view.base.BaseActivity;

public class ExchangeActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ExchangeActivity";

    /**
     * Indexed by that same type number, so entry 0 is an empty placeholder and entries 1 to 3 line
     * up with the three rows.
     */
    public static final String[] TYPE_NAMES = {"", "话费", "流量", "支付宝"};

    private TextView balanceView;
    private TextView historyView;
    private View phoneBillView;
    private View trafficView;
    private View alipayView;

    private String title = "兑换提现";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_layout);

        initTitleBar(title);

        balanceView = (TextView) findViewById(R.id.exchange_blance);
        historyView = (TextView) findViewById(R.id.exchange_history);
        phoneBillView = findViewById(R.id.exchange_huafei);
        trafficView = findViewById(R.id.exchange_liuliang);
        alipayView = findViewById(R.id.exchange_alipay);

        balanceView.setOnClickListener(this);
        historyView.setOnClickListener(this);
        alipayView.setOnClickListener(this);
        phoneBillView.setOnClickListener(this);
        trafficView.setOnClickListener(this);

        showBalance();
    }

    /**
     * Only onCreate calls this, so the balance is read once from CurrentUser, with a grey label
     * and the amount in red separated by four non-breaking spaces. A balance changed elsewhere
     * appears only when the activity is created again.
     */
    private void showBalance() {
        balanceView.setText(Html.fromHtml("<font color='#969696'>我的余额</font>&nbsp;&nbsp;&nbsp;&nbsp;<font color='#ff0000'>" + CurrentUser.getInstance().getBalance() + "</font>"));
    }
    
    @Override
    public void onClick(View view) {
        // Tapping the balance is registered as a click but does nothing.
        if (view == balanceView) {

        } else if (view == historyView) {
            ExchangeHistoryActivity.start(this);

        } else if (view == phoneBillView) {
            ExchangeChoiceActivity.start(this, 1);

        } else if (view == trafficView) {
            ExchangeChoiceActivity.start(this, 2);

        }  else if (view == alipayView) {
            ExchangeChoiceActivity.start(this, 3);

        }
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ExchangeActivity.class);
        activity.startActivity(intent);
    }
}
