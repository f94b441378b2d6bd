/*
 * Wraps a javax.crypto.Cipher that is chosen by three enums. The constructor turns the algorithm,
 * block mode and padding into a transformation string and asks the named provider for that cipher.
 * Lookup failures are rethrown as EnrollmentException. decrypt initialises the wrapped cipher
 * again on every call, with an IV when one is given, then feeds the input through it block by
 * block and gathers the output. Every call on one instance works on the same underlying cipher
 * object.
 */
package com.intel.crypto;

import com.intel.authenticate.exception.EnrollmentException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class Cipher {

    private Algorithm mAlgorithm;
    private BlockMode mBlockMode;
    private Padding mPadding;
    /**
     * Created once in the constructor and initialised again by each transform call.
     */
    private javax.crypto.Cipher mCipher;

    public enum Algorithm {
        AES,
        RSA
    }

    public enum BlockMode {
        ECB,
        CFB,
        CBC,
        CFB8
    }

    public enum Padding {
        NONE,
        PKCS1
    }

    public Cipher(Algorithm algorithm, BlockMode blockMode, Padding padding, String cryptoProvider) throws EnrollmentException {
        mAlgorithm = algorithm;
        mBlockMode = blockMode;
        mPadding = padding;

        // getTransformation reads the three fields, so they must be assigned before this call.
        final String transformation = getTransformation();

        try {
            mCipher = javax.crypto.Cipher.getInstance(transformation, cryptoProvider);
        } catch (NoSuchPaddingException e) {
            throw new EnrollmentException("Invalid cypher: NoSuchPaddingException=" + e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new EnrollmentException("Invalid cypher: NoSuchProviderException=" + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new EnrollmentException("Invalid cypher: NoSuchAlgorithmException=" + e.getMessage());
        }
    }

    /**
     * Joins algorithm, mode and padding with slashes: AES, CBC, PKCS1 gives "AES/CBC/PKCS5Padding"
     * and RSA, ECB, NONE gives "RSA/ECB/NoPadding". A null field makes the switch throw
     * NullPointerException.
     */
    public final String getTransformation() {
        String transformation = "";

        switch (mAlgorithm) {
            case AES:
                transformation += "AES";
                break;
            case RSA:
                transformation += "RSA";
                break;
            default:
                throw new RuntimeException("Unsupported algorithm");
        }

        switch (mBlockMode) {
            case ECB:
                transformation += "/ECB";
                break;
            case CFB:
                transformation += "/CFB";
                break;
            case CFB8:
                transformation += "/CFB8";
                break;
            case CBC:
                transformation += "/CBC";
                break;
            default:
                throw new RuntimeException("Unsupported block mode");
        }

        switch (mPadding) {
            case NONE:
                transformation += "/NoPadding";
                break;
            case PKCS1:
                transformation += "/PKCS5Padding";
                break;
            default:
                throw new RuntimeException("Unsupported padding scheme");
        }
        return transformation;
    }

    /**
     * A null iv initialises the cipher without parameters; otherwise the bytes are used as the IV.
     */
    public byte[] decrypt(byte[] data, Key key, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
        return transform(data, key, iv, javax.crypto.Cipher.DECRYPT_MODE);
    }

    private byte[] transform(byte[] data, Key key, byte[] iv, int cipherMode) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {

        if(iv != null) {
            final IvParameterSpec ivParams = new IvParameterSpec(iv);
            // init discards whatever state an earlier call left in the cipher, so each transform
            // starts fresh.
            mCipher.init(cipherMode, key, ivParams);
        }
        else {
            mCipher.init(cipherMode, key);
        }

        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        // For AES this is 16. With 40 input bytes the loop updates bytes 0-15 and 16-31, and
        // doFinal gets the last 8. Because the comparison is strict, a 32-byte input still sends
        // its last full block to doFinal, where padding is checked and removed.
        final int blockSize = mCipher.getBlockSize();
        int offset = 0;
        // Feed whole blocks through update; the remainder goes to doFinal.
        // Non-block ciphers report a block size of 0 and go straight to doFinal.
        while (blockSize > 0 && offset + blockSize < data.length) {
            final byte[] outputBuf = mCipher.update(data, offset, blockSize);
            // update can return null when the input so far has not produced a full block of
            // output.
            if (outputBuf != null) {
                buf.write(outputBuf);
            }
            offset += blockSize;
        }

        final byte[] finalBuf = mCipher.doFinal(data, offset, data.length - offset);
        buf.write(finalBuf);
        buf.flush();

        return buf.toByteArray();
    }

}
