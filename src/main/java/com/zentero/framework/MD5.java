package com.zentero.framework;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名用的MD5
 */
public final class MD5 {

    /**
     * UTF-8文本的小写十六进制MD5
     */
    public static String getMD5(String text) {

        try {

            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));

            return String.format("%032x", new BigInteger(1, digest));

        } catch (NoSuchAlgorithmException e) {

            throw new IllegalStateException(e);

        }

    }

}
