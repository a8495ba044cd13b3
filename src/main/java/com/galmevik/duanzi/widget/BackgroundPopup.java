/*
 * Wraps a caller-supplied layout inside a shared popup frame and shows it as a full-width popup
 * that dims the host activity while it is visible. The constructor nests the custom layout in the
 * frame. The showAtLocation override lowers the window alpha through setWindowAlpha, and the
 * dismiss override restores it.
 */
package com.galmevik.duanzi.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galmevik.duanzi.R;

public class BackgroundPopup extends PopupWindow {

    private View customView;
    private View popView;
    protected Activity activity;

    public BackgroundPopup(Activity activity, int layoutId) {
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // pop_view is the outer frame. Its R.id.content LinearLayout receives the caller's layout,
        // added with the container's own layout params.
        popView = inflater.inflate(R.layout.pop_view, null);
        LinearLayout contentLayout = (LinearLayout) popView
                .findViewById(R.id.content);
        customView = inflater.inflate(layoutId, null);
        contentLayout.addView(customView,
                contentLayout.getLayoutParams());
        setContentView(popView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // A non-null background, together with focusable and outside-touchable, lets taps outside
        // the popup dismiss it. That runs the overridden dismiss, which restores the window alpha.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        // Replaces the WRAP_CONTENT width set just above, so the popup spans the full width while
        // its height still wraps the content.
        setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(String title) {
        // The back and title views are looked up anywhere in the frame or the custom layout;
        // either one may be absent and is then skipped.
        if (getContentView().findViewById(R.id.back) != null) {
            getContentView().findViewById(R.id.back)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
        }
        if (getContentView().findViewById(R.id.title) != null) {
            ((TextView) getContentView().findViewById(R.id.title))
                    .setText(title);
        }

    }

    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Dims before showing; 0.5 leaves the activity half transparent behind the popup.
        setWindowAlpha(activity, 0.5F);
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void dismiss() {
        setWindowAlpha(activity, 1.0F);
        super.dismiss();
    }

    public static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        // FLAG_DIM_BEHIND is toggled together with alpha, so that full opacity clears it and any lower
        // alpha sets it.
        if (alpha == 1.0F) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Changes to the attributes take effect only once they are set back on the window.
        activity.getWindow().setAttributes(params);
    }
}
