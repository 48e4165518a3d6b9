/*
 * Reads an app string by resource name through the context stored by ImageCacheHolder.init, which
 * must run first.
 */
package com.zentero.qcoinpay;

import android.content.Context;

/**
 * 按名字读取应用的文字资源
 */
final class ResourceUtil {

    static String getString(String name) {

        Context context = ImageCacheHolder.appContext;

        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));

    }

}
