/*
 * Delivers a finished request to its HttpLoaderCallback on the Handler's thread: the message
 * bundle carries an int "state" and an optional "json" string, which is parsed into a JSONObject
 * before the callback runs.
 */
package com.zentero.framework;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求回调，UI线程
 */
final class HttpResponseHandler extends Handler {

    /**
     * 持有HttpCreater的弱引用
     */
    WeakReference createrRef;

    HttpLoaderCallback callback;

    HttpResponseHandler(HttpLoaderCallback callback, HttpCreater creater) {

        createrRef = new WeakReference(creater);
        this.callback = callback;
    }

    @Override
    public final void handleMessage(Message msg) {

        HttpCreater creater = (HttpCreater) createrRef.get();

        // The weak reference decides only this log line; the callback runs whether or not the
        // creator has been collected.
        boolean released = (creater == null);

        if (released) {

            LogUtil.d(HttpCreater.TAG, "the class is done");

        }

        Bundle bundle = msg.getData();

        int state = bundle.getInt("state");

        String json = bundle.getString("json");

        if (json == null) {

            callback.callback(state, null);

            return;

        }

        JSONObject jsonObj = null;

        try {

            jsonObj = new JSONObject(json);

        } catch (JSONException e) {

            // Unparseable text is logged, and the callback gets a null object, as when no json was
            // sent.
            LogUtil.e(HttpCreater.TAG, "JSONException", e);

        }

        callback.callback(state, jsonObj);

    }

}
