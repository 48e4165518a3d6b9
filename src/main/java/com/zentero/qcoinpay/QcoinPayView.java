/*
 * Builds the second-level Q-coin page in code. A grey root holds a centered content column with a
 * back row and two forms: coin payment and payment-password setup. Only one form is visible at a
 * time, with reset showing the payment form and showPaypwdForm the password form. Buttons forward
 * the typed values to the listener, which does the actual work. The content width follows the
 * screen orientation and is recomputed in onConfigurationChanged.
 */
package com.zentero.qcoinpay;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 二级界面：输入Q币数量支付；钱包要求先设置支付密码时显示设置表单
 */
final class QcoinPayView {

    final Activity activity;

    final PayViewListener listener;

    final RelativeLayout rootLayout;

    final LinearLayout content;

    final LinearLayout payForm;

    final LinearLayout pwdForm;

    final EditText coinsEdit;

    final EditText loginEdit;

    final EditText payEdit;

    final EditText questionEdit;

    final EditText answerEdit;

    QcoinPayView(Activity activity, String url, PayViewListener listener) {

        this.activity = activity;
        this.listener = listener;

        rootLayout = new RelativeLayout(activity);

        rootLayout.setBackgroundColor(0xFFF0F0F0);

        content = ActivityLayout.column(activity);

        // Full width by default. onConfigurationChanged narrows it in landscape and needs these
        // params already attached.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        rootLayout.addView(content, params);

        LinearLayout top = new LinearLayout(activity);

        Button back = ActivityLayout.button(activity, "返回");

        back.setOnClickListener(v -> goBack());

        top.addView(back);

        top.addView(ActivityLayout.text(activity, "  Q币支付", 22, Color.BLACK));

        content.addView(top);

        payForm = ActivityLayout.column(activity);

        payForm.addView(ActivityLayout.text(activity, "请输入支付的Q币数量：", 16, Color.BLACK));

        // Numeric input allows digits only, but the field can still be empty when sent.
        coinsEdit = edit("Q币数量", InputType.TYPE_CLASS_NUMBER);

        payForm.addView(coinsEdit);

        Button pay = ActivityLayout.button(activity, "立即支付");

        pay.setOnClickListener(v -> {

            // Disabled to stop repeat payments. The button itself is handed to the listener along
            // with the fixed name MOBILE_QCOIN.
            v.setEnabled(false);

            listener.startQcoinPay(v, "MOBILE_QCOIN", coinsEdit.getText().toString());

        });

        payForm.addView(pay);

        // Shows the URL passed in by the caller below the pay button.
        payForm.addView(ActivityLayout.text(activity, "Q币充值：" + url, 14, Color.GRAY));

        content.addView(payForm);

        pwdForm = ActivityLayout.column(activity);

        pwdForm.addView(ActivityLayout.text(activity, "请先设置支付密码：", 16, Color.BLACK));

        // Password fields mask what is typed, while the question and answer stay plain text.
        int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

        loginEdit = edit("登录密码", password);

        payEdit = edit("支付密码", password);

        questionEdit = edit("密保问题", InputType.TYPE_CLASS_TEXT);

        answerEdit = edit("密保答案", InputType.TYPE_CLASS_TEXT);

        Button set = ActivityLayout.button(activity, "设置");

        set.setOnClickListener(v -> listener.initPaypwd(loginEdit.getText().toString(), payEdit.getText().toString(),
                questionEdit.getText().toString(), answerEdit.getText().toString()));

        pwdForm.addView(loginEdit);

        pwdForm.addView(payEdit);

        pwdForm.addView(questionEdit);

        pwdForm.addView(answerEdit);

        pwdForm.addView(set);

        content.addView(pwdForm);

        // Starts on the payment form with the password form hidden.
        reset();

        // Runs last, after content has been added with its layout params, because it writes the
        // width into those params.
        onConfigurationChanged(activity.getResources().getConfiguration());

    }

    EditText edit(String hint, int type) {

        EditText edit = new EditText(activity);

        edit.setHint(hint);

        edit.setInputType(type);

        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.px(18));

        return edit;

    }

    RelativeLayout getRootLayout() {

        return rootLayout;

    }

    void goBack() {

        // The class name serves as this view's identifier for the listener.
        listener.onViewClosed(QcoinPayView.class.getName());

    }

    /**
     * 回到支付表单，清空密码
     */
    void reset() {

        pwdForm.setVisibility(View.GONE);

        payForm.setVisibility(View.VISIBLE);

        // Only the two password fields are cleared, so the question and answer keep their text.
        loginEdit.setText("");

        payEdit.setText("");

    }

    void showPaypwdForm() {

        payForm.setVisibility(View.GONE);

        pwdForm.setVisibility(View.VISIBLE);

    }

    /**
     * 横屏时表单宽度取屏幕的三分之二
     */
    void onConfigurationChanged(Configuration newConfig) {

        // Refreshes the shared metrics first so the width reflects the new orientation. This also
        // changes what ScreenUtil gives every other caller.
        ScreenUtil.initMetrics(activity);

        // E.g. a landscape width of 1920 px gives 1280 px, while portrait fills the parent.
        content.getLayoutParams().width = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ScreenUtil.getWidth(activity) * 2 / 3 : ViewGroup.LayoutParams.MATCH_PARENT;

        // Needed because changing the params in place does not by itself start a new layout pass.
        content.requestLayout();

    }

}
