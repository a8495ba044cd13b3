/*
 * Shows a short custom toast with the coin amount in bold and a coin label, placed below the
 * center of the screen.
 */
package com.galmevik.duanzi.widget;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galmevik.duanzi.R;

public class RewardToast {
    Toast toast;

    public RewardToast(Context context, String coin) {
        this.toast = new Toast(context);

        LayoutInflater inflate = LayoutInflater.from(context);
        View toastLayout = inflate.inflate(R.layout.view_reward_toast_layout, null);

        int val = 0;
        try {
            // The cast truncates toward zero, so "5.0" is shown as "5" and "12.9" as "12". Text
            // that fails to parse, or whose value is not above zero, such as "0.5" or "abc", is
            // shown as given.
            val = (int)Double.parseDouble(coin);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String toCoin = (val > 0) ? String.valueOf(val) : coin;
        ((TextView) toastLayout.findViewById(R.id.toast_coins)).
                setText(Html.fromHtml("<b>" + toCoin + "</b><a> 金币</a>"));

        toast.setView(toastLayout);
        // Centered, then shifted 250 pixels down.
        toast.setGravity(Gravity.CENTER, 0, 250);
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    public void show() {
        toast.show();
    }
}
