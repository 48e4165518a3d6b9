package com.zentero.framework;

import org.json.JSONObject;

/**
 * 网络请求结果回调，在UI线程执行
 */
public interface HttpLoaderCallback {

    /**
     * @param state HttpLoadThread.STATE_SUCCESS 或 STATE_FAILED
     * @param json  应答解析出的JSON，失败或非JSON时为null
     */
    void callback(int state, JSONObject json);

}
