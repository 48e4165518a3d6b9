/*
 * Loads bitmaps by name and keeps recent ones in memory. init must run first, because get reads
 * appContext and ResourceUtil reads it too. Calling init again replaces the cache with an empty
 * one.
 */
package com.zentero.qcoinpay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.zentero.framework.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片缓存，按名字从ResourcePaths.baseFolder读取图片
 */
final class ImageCacheHolder {

    static ImageCache imageCache;

    static Context appContext;

    static ImageCacheHolder instance;

    static ImageCacheHolder init(Activity activity) {

        appContext = activity.getApplicationContext();

        imageCache = new ImageCache();

        instance = new ImageCacheHolder();

        return instance;

    }

    static final class ImageCache {

        /**
         * With the default sizeOf, the limit counts entries, so at most 16 bitmaps stay cached.
         */
        final LruCache memoryCache = new LruCache(16);

        Bitmap get(String name) {

            Bitmap bitmap = (Bitmap) memoryCache.get(name);

            if (bitmap != null) {

                return bitmap;

            }

            String path = ResourcePaths.baseFolder + name;

            // A path starting with "/" is read from the file system, and any other path from
            // assets.
            try (InputStream in = path.startsWith("/") ? new FileInputStream(path) : appContext.getAssets().open(path)) {

                bitmap = BitmapFactory.decodeStream(in);

                // A failed decode is not cached, so the next call tries again, and get may return
                // null.
                if (bitmap != null) {

                    memoryCache.put(name, bitmap);

                }

            } catch (IOException e) {

                LogUtil.e("ImageCache", "no image " + path, e);

            }

            return bitmap;

        }

    }

}
