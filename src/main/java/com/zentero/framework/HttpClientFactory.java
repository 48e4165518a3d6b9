/*
 * Builds an Apache DefaultHttpClient in which one timeout value bounds both connecting and each
 * socket read, with HTTP/1.1 and UTF-8 content. HTTPS on port 443 uses TlsSocketFactory, built
 * with this factory and an empty key store, only below Android 2.2; from 2.2 on it uses the
 * library's default SSL socket factory. createClient stores host and port before it builds the
 * socket factory, and TlsSocketFactory reads them back for logging. A setup failure is logged and
 * a client is still returned.
 */
package com.zentero.framework;

import android.os.Build;

import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * HTTP请求工厂
 */
public final class HttpClientFactory {

    /**
     * log TAG
     */
    static String TAG = "MyHttpClient";

    /**
     * Host from the latest createClient call; TlsSocketFactory logs it beside the host it actually
     * connects to.
     */
    String host;

    int port;

    public final HttpClient createClient(int timeout, String host, int port) {

        this.host = host;

        this.port = port;

        DefaultHttpClient client = null;

        try {

            client = new DefaultHttpClient();

            //设置请求参数
            HttpParams params = client.getParams();

            //HTTP连接超时
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);

            //HTTP收发数据超时
            params.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);

            //设置版本
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            //设置字符集
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // A KeyStore must be loaded before use; loading with a null stream and password
            // creates it empty.
            trustStore.load(null, null);

            SSLSocketFactory socketFactory = new TlsSocketFactory(this, trustStore);

            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {

                LogUtil.d(TAG, "小于2.2");

                registry.register(new Scheme("https", socketFactory, 443));

            } else {

                registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            }

        } catch (Exception e) {

            // A failure after construction returns the client with whatever settings were applied
            // before the exception; a new default client is made only when none exists.
            LogUtil.e(TAG, "Exception", e);

            if (client == null) {

                client = new DefaultHttpClient();

            }

        }

        return client;

    }

}
