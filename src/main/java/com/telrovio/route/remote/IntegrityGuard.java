/*
 * Confirms that the running app has an expected package name and exactly one signing certificate
 * whose SHA-256 matches a fixed hex digest. enforce runs that check on an Activity and, on
 * failure, shows a toast and closes the task's activities. Any exception while reading package
 * info counts as a failed check.
 */
package com.telrovio.route.remote;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class IntegrityGuard {
    private IntegrityGuard() {}

    /**
     * Lowercase hex of a SHA-256 digest, 64 characters, compared byte-for-byte with the computed
     * value, so uppercase text would never match.
     */
    private static final String CERT = "fa535a5c534de54603b0af02d49119678ec7466cc970e936f77e0c3378089594";

    public static boolean trusted(Context c) {
        try {
            // The package-name test runs first, so a different package name fails without querying
            // the PackageManager.
            if (!"com.fyguiji.prp".equals(c.getPackageName())) return false;
            Signature[] signatures;
            // API 28 and above read signers from signingInfo, while older releases use the
            // deprecated signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = p.signingInfo == null ? null : p.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = p.signatures;
            }
            // Exactly one signer is required, so a missing or multi-signer result fails.
            if (signatures == null || signatures.length != 1) return false;
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff keeps negative bytes positive, so -1 prints as "ff".
            for (byte b : hash) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            // MessageDigest.isEqual compares the two ASCII byte arrays.
            return MessageDigest.isEqual(CERT.getBytes(StandardCharsets.US_ASCII), hex.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean enforce(Activity activity) {
        if (trusted(activity)) return true;
        rejected(activity);
        // This closes the calling activity and those below it in the same task that share its
        // affinity.
        activity.finishAffinity();
        return false;
    }

    public static void rejected(Context c) {
        Context app = c.getApplicationContext();
        // The toast is posted to the main looper, so this can be called from any thread, and it
        // uses the application context so it can still show after the activity finishes.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, "安装包签名校验失败，请安装官方版本", Toast.LENGTH_LONG).show());
    }
}
