/*
 * Static one-call wrappers around platform biometric prompt and keystore key builder methods, each
 * passing its arguments straight through.
 */
package compat;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;

import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

import callback.ResultCallback;

public abstract class BiometricCompat {
    public static BiometricPrompt.CryptoObject newCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    /**
     * applyNegativeButton and applyNegativeButtonAlt make the same call with the same arguments.
     */
    public static void applyNegativeButton(BiometricPrompt.Builder builder,
                                           CharSequence text,
                                           ExecutorService executor,
                                           ResultCallback callback) {
        builder.setNegativeButton(text, executor, callback);
    }

    public static void applyNegativeButtonAlt(BiometricPrompt.Builder builder,
                                           CharSequence text,
                                           ExecutorService executor,
                                           ResultCallback callback) {
        builder.setNegativeButton(text, executor, callback);
    }

    public static void doNothing() {}

    public static BiometricPrompt.Builder newBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    /**
     * Asks for the key to live in StrongBox hardware; generating the key fails on devices without
     * it.
     */
    public static void setStrongBoxBacked(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }

    /**
     * Returns the builder so the call can be chained, unlike requireUnlockedDevice, which sets the
     * same flag and returns nothing.
     */
    public static KeyGenParameterSpec.Builder withUnlockedDeviceRequired(KeyGenParameterSpec.Builder builder) {
        return builder.setUnlockedDeviceRequired(true);
    }

    public static void requireUnlockedDevice(KeyGenParameterSpec.Builder builder) {
        builder.setUnlockedDeviceRequired(true);
    }

    public static void checkAuthResult(Object result) {
        // The cast throws ClassCastException for anything other than an AuthenticationResult.
        BiometricPrompt.AuthenticationResult authResult = (BiometricPrompt.AuthenticationResult) result;
    }
}
