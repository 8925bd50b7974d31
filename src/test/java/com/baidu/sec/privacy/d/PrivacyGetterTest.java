/*
 * Tests g.a against the switches and flags set through com.baidu.sec.privacy.b.a and the agreement
 * flag set through c. Each lambda getter counts its calls or returns a scripted answer, so a test
 * can tell whether g.a called it or answered from its cache. reset runs after every test and puts
 * those statically called settings back to the state both tests expect at the start.
 */
package com.baidu.sec.privacy.d;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** g over the privacy stand-ins: a day's cache of getter values, switches and blocked getters. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyGetterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A one-element array, so the lambda can change the count.
     */
    private final int[] calls = {0};
    private final com.baidu.sec.privacy.c.a.a<Integer> imei = (key, params) -> {
        calls[0]++;
        return 42;
    };

    @After
    public void reset() {
        com.baidu.sec.privacy.b.a.clear();
        com.baidu.sec.privacy.b.a.setAllowed(5, true);
        com.baidu.sec.privacy.b.a.setSwitch(5, true);
        com.baidu.sec.privacy.b.a.setSwitch(64, true);
        com.baidu.sec.privacy.b.a.setSkipChecks(false);
        c.agree(false);
    }

    @Test
    public void valueIsCachedForTheDayAndBlockedGettersFallBack() {
        assertEquals(42, g.a(ctx, 5, "imei", -1, true, imei));
        assertEquals(42, g.a(ctx, 5, "imei", -1, true, imei));
        // Two calls but one getter call, so the second result comes from the cache.
        assertEquals(1, calls[0]);

        com.baidu.sec.privacy.b.a.setAllowed(5, false);
        // With 5 not allowed, the value already cached under "imei" is still returned.
        assertEquals(42, g.a(ctx, 5, "imei", -1, true, imei));
        // nothing cached under another key: the fallback code, or the default without encoding
        int code = c.b(ctx) ? -1001 : -1000;
        assertEquals(code, g.a(ctx, 5, "oaid", -1, true, imei));
        // With the boolean argument false, the default -1 comes back as given.
        assertEquals(-1, g.a(ctx, 5, "oaid", -1, false, imei));
        assertEquals(1, calls[0]);
        c.agree(true);
        // After c.agree(true) the getter runs again for "oaid".
        assertEquals(42, g.a(ctx, 5, "oaid", -1, true, imei));
        assertEquals(2, calls[0]);

        com.baidu.sec.privacy.b.a.setSwitch(5, false);
        // With switch 5 off, the default comes back although "imei" is cached, and the getter is
        // not called.
        assertEquals(-1, g.a(ctx, 5, "imei", -1, true, imei));
        assertEquals(2, calls[0]);
    }

    @Test
    public void defaultsAreNeverCachedAndKey64SkipsTheChecks() {
        int[] answer = {-1};
        com.baidu.sec.privacy.c.a.a<Integer> flaky = (key, params) -> answer[0];
        // A result equal to the default is not cached, so the next call asks again and gets 7.
        assertEquals(-1, g.a(ctx, 5, "mac", -1, true, flaky));
        answer[0] = 7;
        assertEquals(7, g.a(ctx, 5, "mac", -1, true, flaky));
        answer[0] = -1;
        // Once 7 is cached, the getter's -1 is not seen.
        assertEquals(7, g.a(ctx, 5, "mac", -1, true, flaky));

        com.baidu.sec.privacy.c.a.a<String> id = (key, params) -> "android-" + params[0];
        com.baidu.sec.privacy.b.a.setSwitch(64, false);
        // With switch 64 off the result is "" and id is not consulted.
        assertEquals("", g.a(ctx, 64, true, id, "x1"));
        com.baidu.sec.privacy.b.a.setSkipChecks(true);
        assertEquals("android-x1", g.a(ctx, 64, true, id, "x1"));
        // With checks skipped, the call with "x2" still returns the "x1" result, so the cached
        // value is returned regardless of the parameters.
        assertEquals("android-x1", g.a(ctx, 64, true, id, "x2"));
    }
}
