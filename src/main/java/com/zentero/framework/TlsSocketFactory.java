/*
 * Apache SSLSocketFactory subclass whose sockets come from its own TLS SSLContext, which trusts
 * through a single HttpsTrustManager in place of the platform's trust managers. HttpClientFactory
 * passes itself in, so the layered createSocket can log the host it was asked for next to the one
 * stored there. Hostname checking still runs, through the verifier set on this factory.
 */
package com.zentero.framework;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {

    SSLContext sslContext;

    final HttpClientFactory clientFactory;

    public TlsSocketFactory(HttpClientFactory factory, KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException

    {

        super(truststore);

        clientFactory = factory;

        try

        {

            sslContext = SSLContext.getInstance("TLS");

            // This trust manager is the only one given to init below; the null key managers offer
            // no client certificate, and the null random source means the default one is used.
            HttpsTrustManager trustManager = new HttpsTrustManager(this, clientFactory);

            /**将此TrustManager 添加到系统中*/
            sslContext.init(null, new TrustManager[]{ trustManager }, null);

        }

        catch (Throwable throwable)

        {

            throw rethrowUnchecked(throwable);

        }

    }

    public final Socket createSocket() throws IOException {

        return sslContext.getSocketFactory().createSocket();

    }

    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {

        LogUtil.d(HttpClientFactory.TAG, "host = " + host

                + "port = " + port

                + "mHost = " + clientFactory.host

                + "mPort = " + clientFactory.port);

        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);

        // On a mismatch verify throws an IOException, so the socket is never returned.
        getHostnameVerifier().verify(host, sslSocket);

        return sslSocket;

    }

    /**
     * 不经包装地重新抛出异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {

        // The cast to T is erased, so the original throwable, checked or not, is thrown unchanged;
        // the return type only lets the caller write throw.
        throw (T) throwable;

    }

}
