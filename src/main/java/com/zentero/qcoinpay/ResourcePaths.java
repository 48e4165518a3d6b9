package com.zentero.qcoinpay;

/**
 * 资源路径
 */
final class ResourcePaths {

    /**
     * 图片目录：以/开头为文件目录，否则为assets下的目录
     */
    static String baseFolder = "qcoinpay/";

}
