/*
 * Stand-in for the Baidu privacy SDK's switch table and value cache (the SDK is not served). Every
 * getter number is switched on and allowed until the host says otherwise; values are kept in
 * memory with the time they were stored under key + "la_in", which g reads to decide whether a
 * cached value is still fresh. c() tells whether the host has let key 64 skip the checks.
 */
package com.baidu.sec.privacy.b;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class a {
    private static final Set<Integer> OFF = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> DENIED = ConcurrentHashMap.newKeySet();
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
    private static volatile boolean skipChecks;

    private a() {}

    /** 开关：关闭后该编号的取值一律返回默认值 */
    public static void setSwitch(int numberKey, boolean on) {
        if (on) OFF.remove(numberKey); else OFF.add(numberKey);
    }

    /** 授权：不允许时只能取缓存或降级码 */
    public static void setAllowed(int numberKey, boolean allowed) {
        if (allowed) DENIED.remove(numberKey); else DENIED.add(numberKey);
    }

    public static void setSkipChecks(boolean skip) {
        skipChecks = skip;
    }

    public static void clear() {
        CACHE.clear();
    }

    public static boolean a(int numberKey) {
        return !OFF.contains(numberKey);
    }

    public static boolean b(int numberKey) {
        return !DENIED.contains(numberKey);
    }

    public static boolean c() {
        return skipChecks;
    }

    public static boolean c(String key) {
        return CACHE.containsKey(key);
    }

    public static int a(String key, int defValue) {
        Object v = CACHE.get(key);
        return v instanceof Integer ? (Integer) v : defValue;
    }

    public static long a(String key, long defValue) {
        Object v = CACHE.get(key);
        return v instanceof Long ? (Long) v : defValue;
    }

    public static String a(String key, String defValue) {
        Object v = CACHE.get(key);
        return v instanceof String ? (String) v : defValue;
    }

    public static void b(String key, int value) {
        put(key, value);
    }

    public static void b(String key, String value) {
        put(key, value);
    }

    private static void put(String key, Object value) {
        CACHE.put(key, value);
        CACHE.put(key + "la_in", System.currentTimeMillis());
    }
}
