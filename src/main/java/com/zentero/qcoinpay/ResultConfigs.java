/*
 * Result codes that QcoinActivity returns to its caller through setResult.
 */
package com.zentero.qcoinpay;

public class ResultConfigs {

    /**
     * 支付成功返回值
     */
    public static final int RESULT_SUCCESS = 100;

    /**
     * 支付失败返回值
     */
    public static final int RESULT_FAILED = 200;

}
