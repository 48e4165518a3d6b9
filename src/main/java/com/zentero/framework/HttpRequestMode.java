package com.zentero.framework;

/**
 * 请求方式
 */
public enum HttpRequestMode {

    POST

}
