/*
 * Stand-in for the Baidu privacy SDK's getter callback (the SDK is not served): the host passes
 * one of these to g, which calls b with the key and the extra parameters when a fresh value is
 * allowed.
 */
package com.baidu.sec.privacy.c.a;

public interface a<T> {
    T b(String key, Object... params);
}
