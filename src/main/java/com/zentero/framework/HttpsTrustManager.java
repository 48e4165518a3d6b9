package com.zentero.framework;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TlsSocketFactory安装的证书校验，交给系统默认的TrustManager
 */
final class HttpsTrustManager implements X509TrustManager {

    final X509TrustManager systemManager;

    final HttpClientFactory clientFactory;

    HttpsTrustManager(TlsSocketFactory socketFactory, HttpClientFactory factory) throws GeneralSecurityException {

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        tmf.init((KeyStore) null);

        systemManager = (X509TrustManager) tmf.getTrustManagers()[0];

        clientFactory = factory;

    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        systemManager.checkClientTrusted(chain, authType);

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        LogUtil.d(HttpClientFactory.TAG, "check server " + clientFactory.host + ":" + clientFactory.port);

        systemManager.checkServerTrusted(chain, authType);

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {

        return systemManager.getAcceptedIssuers();

    }

}
