/*
 * A white vertical dialog panel. The header row holds an icon from the image cache, a stretching
 * title and a close button, followed by the message and then a row with the confirm and cancel
 * buttons. Texts and click handlers are filled in after construction through the setters, and
 * until a listener is set the button does nothing.
 */
package com.zentero.qcoinpay;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示框：图标、标题、关闭键、内容、确定和取消键（取消文字为空时不显示）
 */
final class ConfirmDialog extends LinearLayout {

    final TextView titleView;

    final TextView messageView;

    final Button closeButton;

    final Button confirmButton;

    final Button cancelButton;

    ConfirmDialog(Activity activity, String image, String confirmText, String cancelText) {

        super(activity);

        setOrientation(VERTICAL);

        setBackgroundColor(Color.WHITE);

        setPadding(ScreenUtil.px(12), ScreenUtil.px(8), ScreenUtil.px(12), ScreenUtil.px(8));

        LinearLayout top = new LinearLayout(activity);

        top.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(activity);

        // Returns null when the image cannot be loaded, which leaves the icon empty but still 32
        // by 32 scaled.
        icon.setImageBitmap(ImageCacheHolder.imageCache.get(image));

        top.addView(icon, ScreenUtil.px(32), ScreenUtil.px(32));

        titleView = ActivityLayout.text(activity, "", 18, Color.BLACK);

        // Zero width with weight 1 lets the title take all the space between the icon and the
        // close button.
        top.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        closeButton = ActivityLayout.button(activity, "×");

        top.addView(closeButton);

        addView(top);

        messageView = ActivityLayout.text(activity, "", 16, Color.DKGRAY);

        addView(messageView);

        LinearLayout buttons = new LinearLayout(activity);

        confirmButton = ActivityLayout.button(activity, confirmText);

        buttons.addView(confirmButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        cancelButton = ActivityLayout.button(activity, cancelText);

        // TextUtils.isEmpty also treats null as empty. A GONE cancel button gives up its share of
        // the row, so confirm then spans the whole row.
        cancelButton.setVisibility(TextUtils.isEmpty(cancelText) ? GONE : VISIBLE);

        buttons.addView(cancelButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        addView(buttons);

    }

    void setTitle(String title) {

        // The leading spaces separate the title from the icon.
        titleView.setText("  " + title);

    }

    void setMessage(String message) {

        messageView.setText(message);

    }

    void setOnConfirmListener(View.OnClickListener listener) {

        confirmButton.setOnClickListener(listener);

    }

    void setOnCancelListener(View.OnClickListener listener) {

        cancelButton.setOnClickListener(listener);

    }

    void setOnCloseListener(View.OnClickListener listener) {

        closeButton.setOnClickListener(listener);

    }

}
