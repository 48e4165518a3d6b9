/*
 * Events the payment views send upward: exit, payment-password setup, opening the Q-coin view,
 * starting a payment and closing a view.
 */
package com.zentero.qcoinpay;

import android.view.View;

/**
 * 支付界面事件，由QcoinActivity实现
 */
interface PayViewListener {

    void showExitDialog();

    void initPaypwd(String loginpass, String paypass, String question, String answer);

    void showQcoinView(String name, String url, View view);

    void startQcoinPay(View view, String name, String coins);

    void onViewClosed(String name);

}
