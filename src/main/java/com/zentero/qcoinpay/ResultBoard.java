/*
 * A column of three text rows for title, status and description. All are created empty for callers
 * to fill, and the title is larger with a fixed opaque color.
 */
package com.zentero.qcoinpay;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 订单结果面板
 */
final class ResultBoard {

    final LinearLayout rootView;

    final TextView titleView;

    final TextView statusView;

    final TextView descView;

    ResultBoard(Activity activity) {

        rootView = ActivityLayout.column(activity);

        titleView = ActivityLayout.text(activity, "", 22, 0xFF2E7D32);

        statusView = ActivityLayout.text(activity, "", 16, Color.BLACK);

        descView = ActivityLayout.text(activity, "", 16, Color.DKGRAY);

        rootView.addView(titleView);

        rootView.addView(statusView);

        rootView.addView(descView);

    }

}
