/*
 * Resource names passed to ResourceUtil.getString, and each one must match a string resource or
 * the lookup fails.
 */
package com.zentero.qcoinpay;

/**
 * strings.xml中的文字名
 */
final class StringRes {

    static final String confirm = "confirm";

    static final String cancel = "cancel";

    static final String dialog_exit = "dialog_exit";

    static final String app_title = "app_title";

    static final String result_msg_title = "result_msg_title";

    static final String result_msg_order = "result_msg_order";

}
