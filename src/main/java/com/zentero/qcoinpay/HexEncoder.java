/*
 * Turns bytes into lowercase hex, two digits per byte, and empty input gives an empty string.
 */
package com.zentero.qcoinpay;

final class HexEncoder {

    /**
     * 小写十六进制
     */
    static String encode(byte[] data) {

        StringBuilder builder = new StringBuilder();

        for (byte b : data) {

            // Masking with 0xF drops the sign extension, so byte -1 gives "ff".
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));

        }

        return builder.toString();

    }

}
