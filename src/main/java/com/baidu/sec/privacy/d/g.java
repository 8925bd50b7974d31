/*
 * Fetches an int or string value through a caller-supplied getter and caches non-default results
 * in com.baidu.sec.privacy.b.a under a composite key made of the number plus the Base64 of key. A
 * call is first gated by b.a.a(numberKey), then by b(context, numberKey). Once the timestamp read
 * under the composite key plus "la_in" is a day old or absent, an allowed getter is called, and a
 * blocked one falls back to the cache or a fallback code. Within a day, a non-default cached value
 * wins. Any Throwable is caught and yields the default or an empty string.
 */
package com.baidu.sec.privacy.d;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

public class g {

    /**
     * The result depends on which path is taken: the getter's result, a cached value read with
     * defValue as its default, or a fallback code from a(context, defValue, encode); defValue
     * itself means no value.
     */
    public static int a(Context context, int numberKey, String key, int defValue, boolean encode, com.baidu.sec.privacy.c.a.a<Integer> getInt, Object... params) {
        try {
            // When this check fails, neither the cache nor the getter is consulted.
            if (!com.baidu.sec.privacy.b.a.a(numberKey)) return defValue;

            String numberAndKey = "" + numberKey;
            if (!TextUtils.isEmpty(key)) {
                // Base64.DEFAULT appends a line terminator, so number 5 with key "ab" yields
                // "5YWI=\n"; the same number with different keys caches separately.
                numberAndKey += Base64.encodeToString(key.getBytes(), Base64.DEFAULT);
            }

            // 如果上次获取时间超过1天，重新获取
            if (a(numberAndKey)) {
                int result;

                if (!b(context, numberKey)) {
                    if (com.baidu.sec.privacy.b.a.c(numberAndKey)) {
                        result = com.baidu.sec.privacy.b.a.a(numberAndKey, defValue);
                        // A cached value equal to defValue is treated as absent, so the fallback
                        // code is used instead.
                        if (result == defValue) {
                            result = a(context, defValue, encode);
                        }
                    } else {
                        result = a(context, defValue, encode);
                    }
                } else {
                    // Only results that differ from defValue are stored, so when the getter
                    // returns the default, the previously cached value is returned in its place.
                    result = getInt.b(key, params);
                    if (result != defValue) {
                        com.baidu.sec.privacy.b.a.b(numberAndKey, result);
                    } else if (com.baidu.sec.privacy.b.a.c(numberAndKey)) {
                        result = com.baidu.sec.privacy.b.a.a(numberAndKey, defValue);
                    }
                }

                return result;
            }
            // 如果有本地缓存，取本地信息
            if (com.baidu.sec.privacy.b.a.c(numberAndKey)) {
                final int sdpInt = com.baidu.sec.privacy.b.a.a(numberAndKey, defValue);
                // A cached value equal to defValue falls through to the getter, so a default can
                // never be served from the cache.
                if (sdpInt != defValue) return sdpInt;
            }

            if (b(context, numberKey)) {
                int result = getInt.b(key, params);
                if (result != defValue) {
                    com.baidu.sec.privacy.b.a.b(numberAndKey, result);
                }
                return result;
            } else {
                return a(context, defValue, encode);
            }
        } catch (Throwable e) {
            c.a(e);
        }
        return defValue;
    }

    /**
     * With encode false this returns defValue unchanged; otherwise it returns -1001 when
     * c.b(context) is true and -1000 when it is not.
     */
    public static int a(Context context, int defValue, boolean encode) {
        if (!encode) return defValue;
        return c.b(context) ? -1001 : -1000;
    }

    /**
     * Mirrors the int variant, with an empty string in the role of defValue, so empty results are
     * never cached and empty cached entries count as missing.
     */
    public static String a(Context context, int numberKey, String key, boolean encode, com.baidu.sec.privacy.c.a.a<String> getString, Object... params) {
        try {
            // key 64 skips the switch and permission checks while b.a.c() holds
            boolean checkPermission = numberKey != 64 || !com.baidu.sec.privacy.b.a.c();
            if (checkPermission && !com.baidu.sec.privacy.b.a.a(numberKey)) {
                return "";
            }

            String numberAndKey = "" + numberKey;
            if (!TextUtils.isEmpty(key)) {
                numberAndKey += Base64.encodeToString(key.getBytes(), Base64.DEFAULT);
            }

            if (a(numberAndKey)) {
                String result;

                // When checkPermission is false, this branch is skipped and the getter is always
                // called.
                if (checkPermission && !b(context, numberKey)) {
                    if (com.baidu.sec.privacy.b.a.c(numberAndKey)) {
                        result = com.baidu.sec.privacy.b.a.a(numberAndKey, "");
                        if (TextUtils.isEmpty(result)) {
                            result = a(context, encode);
                        }
                    } else {
                        result = a(context, encode);
                    }
                } else {
                    result = getString.b(key, params);

                    if (!TextUtils.isEmpty(result)) {
                        com.baidu.sec.privacy.b.a.b(numberAndKey, result);
                    } else if (com.baidu.sec.privacy.b.a.c(numberAndKey)) {
                        result = com.baidu.sec.privacy.b.a.a(numberAndKey, "");
                    } else {
                        result = "";
                    }
                }

                return result;
            }

            if (com.baidu.sec.privacy.b.a.c(numberAndKey)) {
                final String sdpString = com.baidu.sec.privacy.b.a.a(numberAndKey, "");
                if (!TextUtils.isEmpty(sdpString)) return sdpString;
            }

            if (!checkPermission || b(context, numberKey)) {
                String result = getString.b(key, params);
                if (!TextUtils.isEmpty(result)) {
                    com.baidu.sec.privacy.b.a.b(numberAndKey, result);
                }

                // The getter's result is returned as is, even when it is empty and therefore not
                // cached.
                return result;
            } else {
                return a(context, encode);
            }
        } catch (Throwable e) {
            c.a(e);
            return "";
        }
    }

    public static String a(Context context, int numberKey, boolean encode, com.baidu.sec.privacy.c.a.a<String> getString, Object... params) {
        // A null key leaves the composite key as the bare number.
        return a(context, numberKey, null, encode, getString, params);
    }

    public static String a(Context context, boolean encode) {
        if (!encode) return "";
        return c.b(context) ? "-1001" : "-1000";
    }

    public static boolean a(Context context, int numberKey) {
        // Both checks must pass, and b.a.a runs first, so b is not evaluated when it fails.
        return com.baidu.sec.privacy.b.a.a(numberKey) && b(context, numberKey);
    }

    // true once a day or more has passed since the last fetch recorded for this key
    public static boolean a(String key) {
        // 24 * 3600 * 1000 is 86,400,000 ms and fits in an int; a key with no stored timestamp
        // reads as 0 and therefore always counts as stale.
        return System.currentTimeMillis() - com.baidu.sec.privacy.b.a.a(key + "la_in", 0L) >= 24 * 3600 * 1000;
    }

    public static boolean b(Context context, int numberKey) {
        // Either check alone is enough to allow the getter call.
        return com.baidu.sec.privacy.b.a.b(numberKey) || c.a(context);
    }
}
