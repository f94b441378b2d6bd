/*
 * Keeps enrollment state, the enrolled remote device name, the file-logging flag and an RSA key
 * pair in SharedPreferences, either the ones passed in or the context's default preferences. Each
 * setter makes its own editor and calls apply, which updates memory at once and writes to disk in
 * the background. setIsEnrolled keeps the device name in step with the flag, storing it when
 * enrolled and clearing it otherwise. The key pair is rebuilt from two stored Base64 strings, and
 * getRsaKeyPair returns null when either string is missing or cannot be turned into an RSA key.
 */
package com.intel.authenticate.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

//*****************************************************************************
public class AuthenticateSettings {

    public static final String  PREFERENCES_LABEL = "MFAB";

    private static final String REMOTE_DEVICE_NAME_LABEL = "remoteDeviceName";
    private static final String ANDROID_PRIVATE_KEY_LABEL = "AndroidPrivateKey";
    private static final String ANDROID_PUBLIC_KEY_LABEL = "AndroidPublicKey";
    private static final String ENROLLED_LABEL = "ENROLLED";
    private static final String LOGGING_LABEL = "LOGGING";

    //*****************************************************************************
    private byte[] stringToByteArray(String s) {
        // Base64.DEFAULT decoding matches strings written with the same flag; line breaks in the
        // stored text are tolerated.
        return Base64.decode(s, Base64.DEFAULT);
    }

    private SharedPreferences _sharedPreferences;

    //*****************************************************************************
    public AuthenticateSettings(SharedPreferences sharedPreferences) {
        _sharedPreferences = sharedPreferences;
    }

    /**
     * Uses the context's default preferences, so every instance built from a context, including
     * the one MfaLog builds, reads and writes the same entries.
     */
    public AuthenticateSettings(Context context) {
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    //*****************************************************************************
    private void clearEntry(String key) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        // Putting null removes the entry, so later reads fall back to their defaults, such as ""
        // in getRemoteDeviceName and rsaKeyExists.
        editor.putString(key, null);
        editor.apply();
    }

    //*****************************************************************************
    private void setRemoteDeviceName(String remoteDeviceName) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString(REMOTE_DEVICE_NAME_LABEL, remoteDeviceName);
        editor.apply();
    }

    //*****************************************************************************
    private void clearRemoteDeviceName() {
        clearEntry(REMOTE_DEVICE_NAME_LABEL);
    }

    //*****************************************************************************
    /**
     * Gets the name of the remote device that was enrolled with.
     */
    public String getRemoteDeviceName() {
        // Returns "" when no name was ever stored or after un-enrolling cleared it.
        return _sharedPreferences.getString(REMOTE_DEVICE_NAME_LABEL, "");
    }

    //*****************************************************************************
    /**
     * Stores the enrolled flag and sets or clears the remote device name.
     */
    public void setIsEnrolled(boolean isEnrolled, String remoteDeviceName) {
        MfaLog.i("AuthenticateSettings: setIsEnrolled=" + isEnrolled);
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        // The flag is applied in its own edit before the name is changed, so the two values are
        // saved as separate writes.
        editor.putBoolean(ENROLLED_LABEL, isEnrolled);
        editor.apply();
        if (isEnrolled) {
            // The name is stored as given; a null name removes the entry just as clearing would.
            setRemoteDeviceName(remoteDeviceName);
        } else {
            clearRemoteDeviceName();
        }
    }

    //*****************************************************************************
    /**
     * Gets whether the Android device is enrolled with a remote device.
     */
    public boolean getIsEnrolled() {
        // A device that never enrolled reads as not enrolled.
        return _sharedPreferences.getBoolean(ENROLLED_LABEL, false);
    }

    //*****************************************************************************
    /**
     * Gets whether logging to a file is enabled.
     */
    public boolean getIsLogging() {
        // Defaults to false, so file logging stays off until setIsLogging(true) is called;
        // MfaLog.initLogging reads this value at start-up.
        return _sharedPreferences.getBoolean(LOGGING_LABEL, false);
    }

    //*****************************************************************************
    /**
     * Remembers the logging flag
     */
    public void setIsLogging(boolean isLogging) {
        MfaLog.i("AuthenticateSettings: setIsLogging=" + isLogging);
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putBoolean(LOGGING_LABEL, isLogging);
        editor.apply();
    }

    //*****************************************************************************
    public void clearRsaKeyPair() {
        // Clearing both halves makes rsaKeyExists false, so getRsaKeyPair returns null until new
        // keys are stored.
        clearEntry(ANDROID_PRIVATE_KEY_LABEL);
        clearEntry(ANDROID_PUBLIC_KEY_LABEL);
    }

    //*****************************************************************************
    private boolean rsaKeyExists() {
        // A missing entry reads as "", so if either half is absent the pair counts as not
        // existing.
        return !_sharedPreferences.getString(ANDROID_PRIVATE_KEY_LABEL, "").isEmpty() &&
               !_sharedPreferences.getString(ANDROID_PUBLIC_KEY_LABEL, "").isEmpty();
    }

    //*****************************************************************************
    public KeyPair getRsaKeyPair() {
        try {
            // If a key doesn't exist, return a null reference
            if (!rsaKeyExists()) {
                return null;
            }

            PublicKey publicKey;
            PrivateKey privateKey;

            // Decode the stored Base64 strings of both private and public keys
            byte[] privateKeyBytes = stringToByteArray(_sharedPreferences.getString(ANDROID_PRIVATE_KEY_LABEL, ""));
            // The private key is expected in PKCS#8 encoding and the public key in X.509 encoding,
            // matching the specs built below.
            byte[] publicKeyBytes = stringToByteArray(_sharedPreferences.getString(ANDROID_PUBLIC_KEY_LABEL, ""));

            // Create public key from the decoded bytes
            X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Bytes that are not a valid X.509 RSA public key raise InvalidKeySpecException, which
            // is caught below and turned into a null result.
            publicKey = keyFactory.generatePublic(x509Spec);

            // Create private key from the decoded bytes
            PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            keyFactory = KeyFactory.getInstance("RSA");
            // A bad PKCS#8 encoding fails the same way, so a half-valid pair never comes back.
            privateKey = keyFactory.generatePrivate(privateSpec);

            // Return a new key pair
            return new KeyPair(publicKey, privateKey);
        } catch (NoSuchAlgorithmException e) {
            MfaLog.e("getRsaKeyPair:  NoSuchAlgorithmException=" + e.getMessage());
            // Callers must treat null as "no usable key", whether the key is missing or the
            // algorithm is unavailable.
            return null;
        } catch (InvalidKeySpecException e){
            // Returns a null value if an exception is thrown
            MfaLog.e("getRsaKeyPair InvalidKeySpecException=" + e.getMessage());
            return null;
        }
    }
}
