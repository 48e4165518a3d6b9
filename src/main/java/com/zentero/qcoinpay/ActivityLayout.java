/*
 * Builds the payment activity's screens in code. The first level is a column with the title, the
 * order details and one button per payment type. A half-transparent mask holds one dialog at a
 * time. Static factories for columns, texts and buttons are shared with the other views. The
 * constructor shows a loading line, and showOrder later swaps it for the order, so showOrder
 * expects to run once after construction. A payment-type button stores its code and the activity's
 * view in currentPayItem.
 */
package com.zentero.qcoinpay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 界面布局：一级的支付方式、二级支付界面、对话框和结果面板
 */
final class ActivityLayout {

    final Activity activity;

    final PayViewListener listener;

    final FrameLayout rootView;

    final LinearLayout payTypeView;

    View secondLevelView;

    /**
     * One instance updated in place by every payment-type click, so it holds only the most recent
     * choice.
     */
    final PayItem currentPayItem = new PayItem();

    ResultBoard resultBoard;

    /**
     * 对话框底下的半透明层
     */
    final FrameLayout mask;

    ActivityLayout(Activity activity, PayParams payParams, PayViewListener listener) {

        this.activity = activity;
        this.listener = listener;

        rootView = new FrameLayout(activity);

        payTypeView = column(activity);

        payTypeView.addView(text(activity, ResourceUtil.getString(StringRes.app_title), 22, Color.BLACK));

        // Sits at index 1, right below the title, which is where showOrder removes it.
        payTypeView.addView(text(activity, "正在获取订单…", 16, Color.DKGRAY));

        rootView.addView(payTypeView);

        mask = new FrameLayout(activity);

        // An ARGB color with alpha 0x80, about half opacity, so the page stays visible behind a
        // dialog.
        mask.setBackgroundColor(0x80000000);

    }

    /**
     * 显示订单和支付方式
     */
    void showOrder(HashMap order, JSONArray payTypes) {

        // Relies on the loading line still being at index 1.
        payTypeView.removeViewAt(1);

        payTypeView.addView(text(activity, "商品：" + order.get("product") + "\n金额：" + order.get("coins") + " Q币\n"
                + ResourceUtil.getString(StringRes.result_msg_order) + order.get("order_id"), 16, Color.DKGRAY));

        payTypeView.addView(text(activity, "请选择支付方式：", 16, Color.BLACK));

        for (int i = 0; i < payTypes.length(); i++) {

            JSONObject type = payTypes.optJSONObject(i);

            String code = type.optString("code");

            String url = type.optString("url");

            Button button = button(activity, type.optString("name"));

            // Only types the activity recognizes as Q-coin types are clickable, and the rest
            // appear disabled.
            button.setEnabled(QcoinActivity.isQcoinPayType(code));

            button.setOnClickListener(v -> {

                // Disabled at once so repeated taps do not open the view twice, and the button
                // itself is handed to the listener along with the code and URL.
                v.setEnabled(false);

                currentPayItem.payCode = code;

                listener.showQcoinView(code, url, v);

                // Read after the listener call, so it stores whatever qcoinView the activity holds
                // once showQcoinView has returned. The cast requires the activity to be a
                // QcoinActivity.
                currentPayItem.payView = ((QcoinActivity) activity).qcoinView;

            });

            payTypeView.addView(button);

        }

    }

    /**
     * @param modal 为false时点对话框外面关闭对话框
     */
    void showDialog(View dialog, boolean modal) {

        mask.removeAllViews();

        // A clickable dialog consumes its own taps, so taps inside it never reach the mask's
        // dismiss listener.
        dialog.setClickable(true);

        // The dialog is four fifths of the cached screen width and centered in the mask, e.g. 1080
        // px gives 864 px.
        mask.addView(dialog, new FrameLayout.LayoutParams(ScreenUtil.getWidth(activity) * 4 / 5,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // A null listener on a modal dialog means taps outside it do nothing.
        mask.setOnClickListener(modal ? null : v -> dismissDialog());

        // Removing first keeps the mask from being added twice, which would throw because a view
        // can have only one parent. Re-adding places it last, on top of the page.
        rootView.removeView(mask);

        rootView.addView(mask);

    }

    void dismissDialog() {

        rootView.removeView(mask);

    }

    /**
     * A vertical layout with 16 by 12 scaled padding, e.g. 54 by 41 px at scale 3.375.
     */
    static LinearLayout column(Context context) {

        LinearLayout layout = new LinearLayout(context);

        layout.setOrientation(LinearLayout.VERTICAL);

        layout.setPadding(ScreenUtil.px(16), ScreenUtil.px(12), ScreenUtil.px(16), ScreenUtil.px(12));

        return layout;

    }

    /**
     * The size is in screen-scaled pixels rather than sp, so 16 becomes 54 px at scale 3.375.
     */
    static TextView text(Context context, String text, int size, int color) {

        TextView view = new TextView(context);

        view.setText(text);

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.px(size));

        view.setTextColor(color);

        view.setPadding(0, ScreenUtil.px(6), 0, ScreenUtil.px(6));

        return view;

    }

    static Button button(Context context, String text) {

        Button button = new Button(context);

        button.setText(text);

        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.px(18));

        return button;

    }

    /**
     * 当前选中的支付方式
     */
    static final class PayItem {

        String payCode;

        QcoinPayView payView;

    }

}
