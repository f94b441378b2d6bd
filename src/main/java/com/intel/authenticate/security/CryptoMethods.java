/*
 * Static helpers for RSA decryption with a caller-supplied key and for HMAC-SHA256 signing and
 * verification. Both HMAC methods build a fresh Mac through getHmac, so no state is shared between
 * calls. Each public method catches security failures, logs them, and returns null or false
 * instead of throwing, so callers must check the result.
 */
package com.intel.authenticate.security;

import com.intel.authenticate.utils.MfaLog;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoMethods {
    private static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
    private static final String HMAC_SHA_ALGORITHM = "HmacSHA256";

    //RSA Decryption with the specified private key
    //padding is PKCS1Padding
    public static byte[] rsaDecrypt(byte[] data, Key privateKey)
    {
        try
        {
            // ECB here means one RSA block per call, so the input must be a single ciphertext
            // block, for example at most 256 bytes with a 2048-bit key.
            Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            return cipher.doFinal(data);
        }
        catch(GeneralSecurityException e)
        {
            MfaLog.e("Error performing RSA decrypt: error=" + e.getMessage());
        }

        // Null is reached only after a logged failure.
        return null;
    }

    private static Mac getHmac(byte[] key) throws NoSuchAlgorithmException, InvalidKeyException
    {
        //Initialize HMAC with key
        SecretKeySpec secretKey = new SecretKeySpec(key, HMAC_SHA_ALGORITHM);
        // Same algorithm as the key spec, so init accepts the key without a type mismatch.
        Mac            mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKey);
        return mac;
    }

    public static byte[] hmacSignData(byte[] data, byte[] key) {
        try
        {
            return getHmac(key).doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            MfaLog.e("hmacSignData: error=" + e.getMessage());
        }
        return null;
    }

    public static boolean hmacVerifySignature(byte[] data, byte[] signature, byte[] key) {
        // Stays false on any failure, so a key or algorithm error reads the same as a mismatched
        // signature.
        boolean result = false;
        try
        {
            Mac mac = getHmac(key);
            // Sized from the Mac itself, which gives 32 bytes for HmacSHA256.
            byte verificationSignature[] = new byte[mac.getMacLength()];

            //Pass data to be signed for verification
            mac.update(data);
            // Writes the tag into the buffer at offset 0 rather than allocating a new array.
            mac.doFinal(verificationSignature, 0);

            //Compare calculated signature to passed signature, in time that does not depend on where they differ
            result = MessageDigest.isEqual(verificationSignature, signature);
        }
        catch (GeneralSecurityException e)
        {
            MfaLog.e("Error verifying HMAC signature: error=" + e.getMessage());
        }
        return result;
    }
}
