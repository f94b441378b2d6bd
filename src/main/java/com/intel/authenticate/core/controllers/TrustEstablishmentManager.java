package com.intel.authenticate.core.controllers;

import android.support.annotation.NonNull;

import com.intel.authenticate.communication.BtConnection;
import com.intel.authenticate.exception.EnrollmentException;
import com.intel.authenticate.security.CryptoMethods;
import com.intel.authenticate.security.SecureDataStore;
import com.intel.authenticate.utils.MfaLog;
import com.intel.authenticate.utils.commonutils.ByteArrayUtils;
import com.intel.crypto.Cipher;
import com.intel.dal.common.core.BufferView;
import com.intel.mfab.android.communication.btmessages.AndroidPublicKeyMessage;
import com.intel.mfab.android.communication.btmessages.DalKeysMessage;
import com.intel.mfab.android.communication.btmessages.EncryptedAndSignedDataMessage;
import com.intel.mfab.android.communication.btmessages.KMsgKeyMessage;
import com.intel.mfab.android.communication.btmessages.ResponseKMsgKeyMessage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Establishes the session key with the PC engine and sends the Android public key response.
 */
public class TrustEstablishmentManager {

    private static final String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";

    private SecureDataStore _secureDataStore;
    private BtConnection _btConnection;
    private final byte[] _identifier;

    /**
     * Constructor
     * @param btConnection - connection over Bluetooth from PC Engine
     * @param dataStore - secure DAL
     */
    public TrustEstablishmentManager(BtConnection btConnection, SecureDataStore dataStore) {
        _btConnection = btConnection;
        _secureDataStore = dataStore;

        // Fixed 16-byte value placed unchanged in every AndroidPublicKeyMessage built by
        // sendAndroidPublicKeyResponse.
        _identifier = new byte[]{72, 111, 100, 97, 120, 97, 32, 84, 122, 97, 120, 97, 100, 97, 76, 89};
    }

    /**
     * Decrypts the keys message with the private key, verifies the signature of the K message,
     * decrypts the session key and sends the signed response to the PC engine.
     * @param messageBuffer - the message received from the PC Engine
     * @return the session key, or null if decryption or verification failed
     */
    public byte[] establishSessionKey(BufferView messageBuffer) throws IOException, EnrollmentException
    {
        MfaLog.i("establishSessionKey");
        // Receive K Message
        EncryptedAndSignedDataMessage kMessage = new EncryptedAndSignedDataMessage(messageBuffer);

        // RSA Decrypt / Open Envelope
        MfaLog.d("establishSessionKey: rsaDecrypt with privateKey");
        // The RSA envelope carries kEnc and kMac. The HMAC over kMessage.data is checked with kMac
        // before that data is parsed or decrypted. Either failure returns null rather than
        // throwing.
        byte[] keys = CryptoMethods.rsaDecrypt(kMessage.dataEncrypted(), _secureDataStore.getPrivate());
        if (keys == null) {
            MfaLog.i("TrustEstablishmentManager.establishSessionKey: Failed to decrypt KMsg response");
            return null;
        }

        // Receive Keys Message
        DalKeysMessage keysMessage = new DalKeysMessage(BufferView.createFrom(keys));

        // Verify Signature
        if (!CryptoMethods.hmacVerifySignature(kMessage.data(), kMessage.signature(), keysMessage.kMac())) {
            MfaLog.i("TrustEstablishmentManager.establishSessionKey: Signature not verified");
            return null;
        }

        // Received KMsgKey
        MfaLog.i("KMsgKey Signature verified");

        // Decrypt K Message
        KMsgKeyMessage kMsgKeyMessage = new KMsgKeyMessage(kMessage.data());
        byte[] kMsgdata = kMsgKeyMessage.dataEncrypted();
        byte[] kEnc = keysMessage.kEnc();
        // kEnc holds the key followed by the IV. A 32-byte kEnc gives a 16-byte key (bytes 0..15)
        // and a 16-byte IV (bytes 16..31). With an odd length the IV gets the extra byte.
        byte[] kInitVector = ByteArrayUtils.subbytes(kEnc, kEnc.length/2);
        byte[] kEncryption = ByteArrayUtils.subbytes(kEnc, 0, kEnc.length/2);

        // Only a lower bound is enforced. Any key shorter than 16 bytes is rejected, so kEnc must
        // be at least 32 bytes long.
        if (kEncryption.length < 16) {
            MfaLog.i("TrustEstablishmentManager.establishSessionKey: Key length is too short - there is a problem with the engine");
            return null;
        }

        // Unlike the checks above, a failure here surfaces as EnrollmentException, not as a null
        // return.
        byte[] sessionKey = decryptWithSymmetricKey(kEncryption, kInitVector, kMsgdata);
        MfaLog.d("TrustEstablishmentManager.KMsg received");

        byte[] n0 = kMsgKeyMessage.n0();
        // Prepare session key responseMessage
        ResponseKMsgKeyMessage responseMessage = new ResponseKMsgKeyMessage(n0);

        MfaLog.d("TrustEstablishmentManager.establishSessionKey: send SignedMessage");
        // The echoed n0 is signed with the just-decrypted session key. The key is returned only
        // after the send completes; an IOException propagates instead.
        _btConnection.sendToClient(responseMessage.getSignedBuffer(sessionKey));
        return sessionKey;
    }


    public void sendAndroidPublicKeyResponse(byte[] pinFromClient, BufferView messageBuffer) throws EnrollmentException, IOException {
        MfaLog.i("TrustEstablishmentManager.sendAndroidPublicKeyResponse");
        // A null PIN is an enrollment error rather than a null return, because no signing key can
        // be derived without it.
        if (pinFromClient == null) {
            MfaLog.i("sendAndroidPublicKeyResponse pin == null");
            throw new EnrollmentException("sendAndroidPublicKeyResponse pin == null");
        }

        RSAPublicKey publicKey = _secureDataStore.getRsaPublic();
        byte[] publicExp = publicKey.getPublicExponent().toByteArray();
        // BigInteger.toByteArray is two's complement and prepends a 0x00 sign byte whenever the
        // top bit is set, which always holds for a modulus of full bit length. Dropping byte 0
        // yields the unsigned modulus, for example 257 bytes down to 256 for a 2048-bit key. The
        // exponent keeps its signed encoding.
        byte[] modulus = publicKey.getModulus().toByteArray();
        modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
        AndroidPublicKeyMessage response = new AndroidPublicKeyMessage(_identifier, publicExp, modulus);

        // Generate hash from PIN
        char[] inputPassword = (new String(pinFromClient, Charset.defaultCharset())).toCharArray();
        // The salt is the serialized incoming message, so the derived key depends on both the PIN
        // and that exact message.
        byte[] salt = messageBuffer.writeObject();
        // This 32-byte PBKDF2 output is the key used to sign the public-key response.
        byte[] hash  = generateHashFromInput(inputPassword, salt);

        // Send the public key
        _btConnection.sendToClient(response.getSignedBuffer(hash));
    }




    /**
     * Decrypts the data with AES in CBC mode using PKCS5PADDING, so the decrypted message
     * may have a different size from the encrypted one.
     *
     * @param key
     * @param iv
     * @param data
     * @return the decrypted data encoded using the provided key in CBC mode perform PKCS5PADDING
     * @throws EnrollmentException
     */
    private byte[] decryptWithSymmetricKey(@NonNull byte[] key, @NonNull byte[] iv, @NonNull byte[] data) throws EnrollmentException {
        MfaLog.i("TrustEstablishmentManager.decryptWithSymmetricKey Length of data to encrypt is " + data.length);
        try {
            Cipher aesCipher = getCipherFromAlgorithm(AES_CBC_PKCS5_PADDING);
            SecretKeySpec secretKey = new SecretKeySpec(key, aesCipher.getTransformation());
            return aesCipher.decrypt(data, secretKey, iv);
        }
        catch(IOException ex) {
            throw new EnrollmentException("TrustEstablishmentManager: IOException="+ex.getMessage());
        }
        catch(GeneralSecurityException ex) {
            throw new EnrollmentException("TrustEstablishmentManager: GeneralSecurityException="+ex.getMessage());
        }
    }

    /**
     * Use input string to generate a cipher; Throw exception if invalid format or null
     * @param algorithm of the format: XXX/YYY/ZZZ where XXX is the algorithm ("AES" or "RSA");
     *                  YYY is block mode ("ECB", "CFB", "CFB8" or "CBC"); and ZZZ is padding ("NoPadding" or "PKCS5Padding")
     * @return an Intel Cipher containing the appropriate values described above
     * @throws EnrollmentException if the algorithm is empty, not 3 parts (when split by "/") or has an unsupported part
     */
    private Cipher getCipherFromAlgorithm(@NonNull String algorithm) throws EnrollmentException {
        // Expects "ALG/MODE/PADDING". Each part is trimmed and compared case-insensitively, so "
        // aes / cbc / pkcs5padding " is accepted. Any other shape throws EnrollmentException
        // instead of returning null.
        if (algorithm.isEmpty()) {
            throw new EnrollmentException("TrustEstablishmentManager: getCipherFromAlgorithm: algorithm.isEmpty");
        }

        String[] algoArray = algorithm.split("/");
        if (algoArray.length != 3) {
            throw new EnrollmentException("TrustEstablishmentManager: getCipherFromAlgorithm: algoArray.length != 3");
        }

        Cipher.Algorithm alg;
        if (algoArray[0].trim().equalsIgnoreCase("AES")) {
            alg = Cipher.Algorithm.AES;
        }
        else if (algoArray[0].trim().equalsIgnoreCase("RSA")){
            alg = Cipher.Algorithm.RSA;
        }
        else {
            throw new EnrollmentException("TrustEstablishmentManager: getCipherFromAlgorithm: invalid Cipher.Algorithm");
        }

        Cipher.BlockMode mode;
        if (algoArray[1].trim().equalsIgnoreCase("ECB")) {
            mode = Cipher.BlockMode.ECB;
        }
        else if (algoArray[1].trim().equalsIgnoreCase("CFB")){
            mode = Cipher.BlockMode.CFB;
        }
        else if (algoArray[1].trim().equalsIgnoreCase("CFB8")){
            mode = Cipher.BlockMode.CFB8;
        }
        else if (algoArray[1].trim().equalsIgnoreCase("CBC")) {
            mode = Cipher.BlockMode.CBC;
        }
        else {
            throw new EnrollmentException("TrustEstablishmentManager: getCipherFromAlgorithm: invalid algoArray");
        }

        Cipher.Padding padding;
        if (algoArray[2].trim().equalsIgnoreCase("NoPadding")) {
            padding = Cipher.Padding.NONE;
        }
        else if (algoArray[2].trim().equalsIgnoreCase("PKCS5Padding")) {
            padding = Cipher.Padding.PKCS1;
        }
        else {
            throw new EnrollmentException("TrustEstablishmentManager: getCipherFromAlgorithm: invalid Padding");
        }
        return new Cipher(alg, mode, padding, "BC");
    }

    /**
     * Use PBKDF2WithHmacSHA1 to derive a 32-byte key from the input
     * @param password to represent the key
     * @param salt to help generate the key
     * @return Byte array with hashed value to make use of AES with
     * @throws EnrollmentException if there is an issue with the hashing process
     */
    private byte[] generateHashFromInput(char[] password, byte[] salt) throws EnrollmentException {
        final int keyLength = 32;
        // A null PIN or salt is reported as EnrollmentException, the same as the other derivation
        // failures.
        if (password == null || salt == null) {
            throw new EnrollmentException("generateHashFromInput input & salt must not be null");
        }

        try {
            // 32 bytes = 256 bits
            PBEKeySpec spec = new PBEKeySpec(password, salt, 10000, keyLength * Byte.SIZE);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return skf.generateSecret(spec).getEncoded();
        }
        catch(NoSuchAlgorithmException e) {
            throw new EnrollmentException("generateHashFromInput: NoSuchAlgorithmException=" + e.getMessage());
        }
        catch(InvalidKeySpecException e) {
            throw new EnrollmentException("generateHashFromInput:  InvalidKeySpecException=" + e.getMessage());
        }
    }
}
