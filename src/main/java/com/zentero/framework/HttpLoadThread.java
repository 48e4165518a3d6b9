package com.zentero.framework;

import android.os.Bundle;
import android.os.Message;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求线程：按参数顺序以表单POST，结果交给HttpResponseHandler
 */
public final class HttpLoadThread extends Thread {

    public static final int STATE_SUCCESS = 1;

    public static final int STATE_FAILED = 2;

    static final int TIMEOUT = 20000;

    final String url;

    final LinkedHashMap params;

    final Map headers;

    final HttpResponseHandler handler;

    volatile boolean canceled;

    volatile HttpPost post;

    HttpLoadThread(String url, LinkedHashMap params, Map headers, HttpResponseHandler handler) {

        this.url = url;
        this.params = params;
        this.headers = headers;
        this.handler = handler;

    }

    @Override
    public void run() {

        int state = STATE_FAILED;

        String json = null;

        try {

            URI uri = URI.create(url);

            post = new HttpPost(uri);

            List pairs = new ArrayList();

            for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {

                Map.Entry entry = (Map.Entry) it.next();

                pairs.add(new BasicNameValuePair((String) entry.getKey(), (String) entry.getValue()));

            }

            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

            if (headers != null) {

                for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {

                    Map.Entry entry = (Map.Entry) it.next();

                    post.addHeader((String) entry.getKey(), (String) entry.getValue());

                }

            }

            HttpResponse response = new HttpClientFactory().createClient(TIMEOUT, uri.getHost(), uri.getPort()).execute(post);

            if (response.getStatusLine().getStatusCode() == 200) {

                json = EntityUtils.toString(response.getEntity(), "UTF-8");

                state = STATE_SUCCESS;

            }

        } catch (Exception e) {

            LogUtil.e(HttpCreater.TAG, "request failed: " + url, e);

        }

        if (canceled) {

            return;

        }

        Message msg = handler.obtainMessage();

        Bundle bundle = msg.getData();

        bundle.putInt("state", state);

        bundle.putString("json", json);

        handler.sendMessage(msg);

    }

    /**
     * 取消请求，之后不再回调
     */
    public void cancel() {

        canceled = true;

        HttpPost p = post;

        if (p != null) {

            p.abort();

        }

        handler.removeCallbacksAndMessages(null);

    }

}
