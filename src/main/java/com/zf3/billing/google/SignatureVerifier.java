/*
 * Decides whether a purchase is genuine. It rejects missing inputs up front, builds an RSA public
 * key from the base64 X.509 key, and checks the base64 signature over the UTF-8 bytes of
 * signedData with SHA1withRSA. Any failure, from a bad key to malformed base64, is logged and
 * yields false, so callers only ever get a yes or no.
 */
package com.zf3.billing.google;

import android.text.TextUtils;
import android.util.Base64;

import com.platform.core.ZLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's public Play key (RSA, SHA1withRSA, base64).
 * Without a key every purchase is refused.
 */
public class SignatureVerifier {
    private static final String TAG = "Billing";

    /** The app's base64 public key from the Play Console; this build holds none. */
    private static final String PUBLIC_KEY = "";

    public static boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(PUBLIC_KEY) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            ZLog.error(TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers these exact bytes, so signedData must arrive exactly as it was
            // signed.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            ZLog.errorWithException(TAG, "Purchase verification failed.", e);
            return false;
        }
    }
}
