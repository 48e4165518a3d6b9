/*
 * A white row with a 40 by 40 scaled spinner and a processing message, all sized through
 * ScreenUtil.
 */
package com.zentero.qcoinpay;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * 加载中提示
 */
final class LoadingDialog extends LinearLayout {

    LoadingDialog(Activity activity) {

        super(activity);

        setGravity(Gravity.CENTER_VERTICAL);

        setBackgroundColor(Color.WHITE);

        setPadding(ScreenUtil.px(16), ScreenUtil.px(16), ScreenUtil.px(16), ScreenUtil.px(16));

        addView(new ProgressBar(activity), ScreenUtil.px(40), ScreenUtil.px(40));

        addView(ActivityLayout.text(activity, "  正在处理，请稍候…", 18, Color.BLACK));

    }

}
