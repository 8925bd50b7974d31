package com.telrovio.route.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** The remote helpers as public calls: popup policy, config signature, integrity guard. */
@RunWith(RobolectricTestRunner.class)
public class RemoteHelpersTest {
    @Test
    public void popupPolicyTargetsAcksClampsAndExpires() {
        assertTrue(PopupPolicy.targets(5, 1, 5, "notice", 5));
        assertFalse(PopupPolicy.targets(5, 1, 5, "update", 5));
        assertTrue(PopupPolicy.targets(5, 1, 5, "update", 6));
        assertFalse(PopupPolicy.targets(6, 1, 5, "notice", 9));
        assertEquals("n1:day:2026-01-02", PopupPolicy.ackKey("daily", "n1", "s1", "2026-01-02"));
        assertEquals("n1:resume:s1", PopupPolicy.ackKey("always", "n1", "s1", "2026-01-02"));
        assertEquals("n1:once", PopupPolicy.ackKey(null, "n1", "s1", "2026-01-02"));
        assertFalse(PopupPolicy.shouldShow(false, "daily", "n1", "n1:day:2026-01-02", "s1", "2026-01-02"));
        assertTrue(PopupPolicy.shouldShow(false, "daily", "n1", "n1:day:2026-01-02", "s1", "2026-01-03"));
        assertTrue(PopupPolicy.shouldShow(true, "once", "n1", "n1:once", "s1", "2026-01-02"));
        assertEquals(10, PopupPolicy.clamp(12, 0, 10));
        assertEquals(5, PopupPolicy.clamp(4, 5, 3));
        long now = 1_800_000_000_000L;
        assertFalse(PopupPolicy.expired(now - 59_999, now, 60));
        assertTrue(PopupPolicy.expired(now - 60_000, now, 60));
        assertTrue(PopupPolicy.expired(0, now, 60));
        assertTrue(PopupPolicy.expired(now, now, 0));
    }

    @Test
    public void configSignatureAcceptsOnlyTheSigningKey() throws Exception {
        byte[] body = "{\"popup\":{\"id\":\"n1\"}}".getBytes(StandardCharsets.UTF_8);
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(body);
        byte[] sig = signer.sign();
        assertTrue(ConfigSignature.verifyWithKey(body, sig, pair.getPublic()));
        assertFalse(ConfigSignature.verifyWithKey("{\"popup\":{}}".getBytes(StandardCharsets.UTF_8), sig, pair.getPublic()));
        // signed by another key than the embedded one, or no real signature at all
        assertFalse(ConfigSignature.verify(body, sig));
        assertFalse(ConfigSignature.verify(body, new byte[384]));
    }

    @Test
    public void integrityGuardFailsClosedAndEnforceFinishes() {
        Context app = RuntimeEnvironment.getApplication();
        Context renamed = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.other.app";
            }
        };
        assertFalse(IntegrityGuard.trusted(renamed));
        // the test host is not signed with the release certificate
        assertFalse(IntegrityGuard.trusted(app));
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertFalse(IntegrityGuard.enforce(activity));
        assertTrue(activity.isFinishing());
        ShadowLooper.idleMainLooper();
        assertEquals("安装包签名校验失败，请安装官方版本", ShadowToast.getTextOfLatestToast());
    }
}
