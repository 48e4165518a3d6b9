/*
 * Encodes text as UTF-8 bytes, with no checked charset exception.
 */
package com.zentero.qcoinpay;

import java.nio.charset.StandardCharsets;

final class Utf8Encoder {

    static byte[] toBytes(String text) {

        return text.getBytes(StandardCharsets.UTF_8);

    }

}
