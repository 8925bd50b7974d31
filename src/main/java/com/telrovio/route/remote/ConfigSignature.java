/*
 * Checks a SHA-256 RSA signature over a payload against a public key embedded as Base64 X.509
 * text. verify parses that key and hands it to verifyWithKey, which accepts any key. Every
 * exception on either path ends in false rather than propagating.
 */
package com.telrovio.route.remote;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Verifies SHA256withRSA signatures of remote configuration bodies. */
public final class ConfigSignature {
    private ConfigSignature() {}

    /**
     * The concatenated text must decode to a DER X.509 SubjectPublicKeyInfo; any change to it
     * makes every verify call return false.
     */
    private static final String PUBLIC_KEY =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA5OHEOvAlh3iOyyC5SoGSi9Brs"
                    + "YzsrOnn1FuvHrn4Cn62Hz8Kz4r/nrwKv+zl+fFFFoNSzi9ongRivWLyPxQUW8z1MZZb/mtk"
                    + "Sc2nZcqC1+VPQ+IBkpKqk7gMJTW4lhJ1/buQLyAce4zgF4f+rPJOYtcSNx0mhnZpbNPeKwh"
                    + "Hn1wPz22i3jn1IJQDiOxca8ctP5zmq5uQ5LUuNwmyqQnWW9bUt0CE5yNE1rpCF5PZfI+CTZ"
                    + "o2pBqBtlot6A/KUC2a3uXwmd8Yh+QZ6vpk0khbL/0zyT3K5GMa+vmq+vSgeVFE2EeuEP0t3"
                    + "1BfhIdYvk3Obke0jtLi9pmlkkjry6uPnkuqrEnNECmQ8TFB9g+soqkDEXa94aDnvdvmo9NC"
                    + "vtAkleAg1xS9kexrStTTExFf5wvz5Lo/P4HGw7lLxk6j/fUtWWDKkWnOy+IXpwPthYVzvkF"
                    + "uudArZ19qvy082G8jWLdWWBuvZ8up+f0jxDSaDtmXFAYjOHLRrcPBiuKPDgExAgMBAAE=";

    public static boolean verify(byte[] payload, byte[] signature) {
        try {
            // The key is decoded and parsed again on every call, with no caching between calls.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            return verifyWithKey(payload, signature, key);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean verifyWithKey(byte[] payload, byte[] signature, java.security.PublicKey key) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(payload);
            // The whole payload is passed to a single update call, and a wrongly sized or
            // malformed signature lands in the catch and returns false.
            return verifier.verify(signature);
        } catch (Exception ignored) {
            return false;
        }
    }
}
