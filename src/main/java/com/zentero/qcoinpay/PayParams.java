/*
 * Holds a token and a secret key, both fixed at construction.
 */
package com.zentero.qcoinpay;

/**
 * 用户登录信息
 */
final class PayParams {

    final String token;

    final String secKey;

    PayParams(String token, String secKey) {

        this.token = token;
        this.secKey = secKey;

    }

}
