/*
 * Caches display metrics and a scale factor that turns design sizes into pixels. initMetrics must
 * run before initScale, or the scale is computed from zero sizes.
 */
package com.zentero.qcoinpay;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸，界面大小按短边320像素的比例缩放
 */
final class ScreenUtil {

    static final DisplayMetrics metrics = new DisplayMetrics();

    static float scale = 1;

    static void initMetrics(Activity activity) {

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

    }

    static void initScale(Activity activity) {

        // E.g. 1080 by 1920 gives 1080 / 320 = 3.375, so px(16) is 54.
        scale = Math.min(getWidth(activity), getHeight(activity)) / 320f;

    }

    static int getWidth(Activity activity) {

        return metrics.widthPixels;

    }

    static int getHeight(Activity activity) {

        return metrics.heightPixels;

    }

    /**
     * 按比例缩放的像素值
     */
    static int px(int size) {

        return Math.round(size * scale);

    }

}
