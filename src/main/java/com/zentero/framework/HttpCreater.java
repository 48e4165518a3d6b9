package com.zentero.framework;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 创建网络请求线程，须在UI线程调用
 */
public final class HttpCreater {

    public static final String TAG = "HttpCreater";

    public final HttpLoadThread create(Activity activity, HttpRequestMode mode, String url, LinkedHashMap params,
            Map headers, HttpLoaderCallback callback) {

        LogUtil.d(TAG, mode + " " + url);

        return new HttpLoadThread(url, params, headers, new HttpResponseHandler(callback, this));

    }

}
