/*
 * Builds a signed POST of a coin amount to the wallet's pay endpoint and hands it to the
 * framework's HTTP creator, which reports to the given callback.
 */
package com.zentero.qcoinpay;

import android.app.Activity;

import com.zentero.framework.HttpCreater;
import com.zentero.framework.HttpLoadThread;
import com.zentero.framework.HttpLoaderCallback;
import com.zentero.framework.HttpRequestMode;
import com.zentero.framework.MD5;

import java.util.LinkedHashMap;

/**
 * Q币支付请求
 */
public final class PayRequester {

    /**
     * 钱包接口地址
     */
    public static String baseUrl = "https://api.wallet.example";

    final Activity activity;

    final HttpLoaderCallback callback;

    PayRequester(Activity activity, HttpLoaderCallback callback) {

        this.activity = activity;
        this.callback = callback;

    }

    HttpLoadThread requestPay(String coins, String token, String secKey) {

        // A millisecond timestamp as text, used in both the form fields and the signature.
        String ts = System.currentTimeMillis() + "";

        LinkedHashMap params = new LinkedHashMap();

        params.put("coins", coins);

        params.put("token", token);

        params.put("ts", ts);

        // The signature is the MD5 of coins, token and ts joined as a query string with secKey
        // appended directly, e.g. "coins=10&token=t&ts=1" followed by the key.
        params.put("sign", MD5.getMD5("coins=" + coins + "&token=" + token + "&ts=" + ts + secKey));

        return new HttpCreater().create(activity, HttpRequestMode.POST, baseUrl + "/securePay/pay", params, null, callback);

    }

}
