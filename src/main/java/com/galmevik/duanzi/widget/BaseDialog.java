/*
 * Builds a themed dialog from one fixed layout with an optional title, icon, HTML message or
 * custom view, and up to two buttons. Callers configure a Builder through chained setters, then
 * call create. create inflates the layout, shows or hides each part according to what was set, and
 * wires button clicks to dismiss the dialog and call the matching listener. BaseDialog itself only
 * overrides show.
 */
package com.galmevik.duanzi.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmevik.duanzi.R;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        super.show();
        // This runs after super.show, so every shown BaseDialog ends with outside-touch cancelling
        // turned off, whatever the Builder's canceledOnTouchOutside set earlier.
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Holds the settings until create reads them; each setter returns the builder for chaining.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private int messageGravity;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private View contentView;
        /**
         * The value -1 means keep the layout's own background. Nothing in Builder changes it, so
         * create skips the background step.
         */
        private int backgroundRes = -1;
        /**
         * The title icon defaults to the warning drawable and is visible; setIconVisibility
         * controls it separately from the title text.
         */
        private int iconRes = R.drawable.dialog_titleicon_warning;
        private int iconVisibility = View.VISIBLE;
        /**
         * When true, a button click first dismisses the dialog and then calls that button's
         * listener.
         */
        private boolean dismissOnClick = true;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private int messageVisibility = View.VISIBLE;

        public Builder(Context context) {
            this.context = context;
        }

        public BaseDialog.Builder setIconVisibility(int visibility) {
            iconVisibility = visibility;
            return this;
        }

        public BaseDialog.Builder setMessage(String message) {
            this.message = message;
            // The one-argument form always left-aligns the message; use the two-argument form for
            // other gravity.
            messageGravity = Gravity.LEFT;
            return this;
        }

        public BaseDialog.Builder setMessage(String message, int gravity) {
            this.message = message;
            messageGravity = gravity;
            return this;
        }

        public BaseDialog.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BaseDialog.Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public BaseDialog.Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public BaseDialog.Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public BaseDialog.Builder setMessageVisibility(int visibility) {
            messageVisibility = visibility;
            return this;
        }

        public BaseDialog.Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        public BaseDialog.Builder setPositiveButton(String positiveText, OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }

        public BaseDialog.Builder setNegativeButton(String negativeText, OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }

        public BaseDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.
                            LAYOUT_INFLATER_SERVICE);

            final BaseDialog dialog = new BaseDialog(context, R.style.Dialog);
            // Cancelable and outside-touch values are applied now, but show later forces
            // outside-touch cancelling off.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            View layout = inflater.inflate(R.layout.dialog_basedialog_layout,
                    null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // set the background
            if (backgroundRes != -1) {
                layout.setBackgroundResource(backgroundRes);
            }

            // set the title
            if (TextUtils.isEmpty(title)) {
                // A null or empty title hides the whole title bar.
                layout.findViewById(R.id.basedialog_title_layout).setVisibility(
                        View.GONE);
            }
            else {
                layout.findViewById(R.id.basedialog_title_layout).setVisibility(
                        View.VISIBLE);
                ((TextView) layout.findViewById(R.id.basedialog_title))
                        .setText(title);
            }

            //set icon
            ((ImageView) layout.findViewById(R.id.basedialog_title_icom))
                    .setImageResource(iconRes);
            ((ImageView) layout.findViewById(R.id.basedialog_title_icom))
                    .setVisibility(iconVisibility);


            // set the confirm button
            if (!TextUtils.isEmpty(positiveText)) {
                ((TextView) layout.findViewById(R.id.basedialog_positiveButton))
                        .setText(positiveText);
                ((TextView) layout.findViewById(R.id.basedialog_positiveButton))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismiss is requested before the listener runs, so the listener
                                // receives a dialog that is already closing.
                                if (dismissOnClick) {
                                    dialog.dismiss();
                                }
                                // A null listener is allowed; the button then only dismisses the
                                // dialog, and does nothing at all if dismissOnClick is false.
                                if (positiveListener != null)
                                    positiveListener.onClick(dialog, DialogInterface.
                                            BUTTON_POSITIVE);
                            }
                        });
            }
            else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.basedialog_positiveButton)
                        .setVisibility(View.GONE);
            }
            // set the cancel button
            if (!TextUtils.isEmpty(negativeText)) {
                ((TextView) layout.findViewById(R.id.basedialog_negativeButton))
                        .setText(negativeText);
                ((TextView) layout.findViewById(R.id.basedialog_negativeButton))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dismissOnClick) {
                                    dialog.dismiss();
                                }
                                if (negativeListener != null)
                                    negativeListener.onClick(dialog, DialogInterface.
                                            BUTTON_NEGATIVE);
                            }
                        });
            }
            else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.basedialog_negativeButton)
                        .setVisibility(View.GONE);
            }
            // hide the button bar when there are no buttons
            if (TextUtils.isEmpty(negativeText) & TextUtils.isEmpty(positiveText)) {
                // The button bar is hidden only when both texts are empty; a single button keeps
                // it visible.
                layout.findViewById(R.id.basedialog_button_layout)
                        .setVisibility(View.GONE);
            }
            else {
                layout.findViewById(R.id.basedialog_button_layout)
                        .setVisibility(View.VISIBLE);
            }
            // Visibility is applied before the content is chosen, so a message set with GONE stays
            // hidden. A non-empty message takes precedence, and contentView is used only when
            // there is no message; it replaces the children of the content container.
            layout.findViewById(R.id.basedialog_message).setVisibility(messageVisibility);
            // set the message or the custom content view
            if (!TextUtils.isEmpty(message)) {
                ((TextView) layout.findViewById(R.id.basedialog_message))
                        .setText(Html.fromHtml(message));
                ((TextView) layout.findViewById(R.id.basedialog_message))
                        .setGravity(messageGravity);

            }
            else if (contentView != null) {
                // 如果用户有自定义的布局方式，将自定义view放于Content
                ((LinearLayout) layout.findViewById(R.id.basedialog_content))
                        .removeAllViews();

                ((LinearLayout) layout.findViewById(R.id.basedialog_content))
                        .addView(contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

            }


            dialog.setContentView(layout);
            return dialog;
        }

    }
}
