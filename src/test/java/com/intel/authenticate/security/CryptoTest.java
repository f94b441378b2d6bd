/*
 * Checks the crypto helpers with fixed inputs and freshly made RSA pairs. HMAC signing is compared
 * with a known vector, and verification must fail after one bit flips. RSA decryption returns
 * null, not an exception, for the wrong key. The Cipher wrapper is checked for the transformation
 * names it builds and against the JDK cipher for plaintexts of several lengths. The trust-manager
 * test builds key messages by hand with TlvDictionary to make each refusal happen, and the last
 * test fixes the index rules of the byte helpers.
 */
package com.intel.authenticate.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.intel.authenticate.Screens;
import com.intel.authenticate.communication.BtConnection;
import com.intel.authenticate.communication.ConnectionMessenger;
import com.intel.authenticate.core.controllers.TrustEstablishmentManager;
import com.intel.authenticate.exception.EnrollmentException;
import com.intel.authenticate.utils.commonutils.ByteArrayUtils;
import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;
import com.intel.mfab.android.communication.btmessages.BtMessages.BtMessageTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.AndroidKeyStoreStandIn;

/** CryptoMethods, the Cipher wrapper, the trust manager's refusals and the byte helpers. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    /**
     * The same key and IV serve the JDK encryption and the wrapper's decryption, so only agreement
     * between the two ciphers is tested.
     */
    private static final byte[] KEY = new byte[16];
    private static final byte[] IV = new byte[16];

    private static KeyPair rsaPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Test
    public void hmacMatchesTheRfc4231VectorAndVerifiesOnlyItsOwnSignature() {
        byte[] data = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
        byte[] key = "Jefe".getBytes(StandardCharsets.US_ASCII);
        byte[] signature = CryptoMethods.hmacSignData(data, key);
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                String.format("%064x", new BigInteger(1, signature)));
        assertTrue(CryptoMethods.hmacVerifySignature(data, signature, key));
        // Flipping the lowest bit of the first byte must make verification fail.
        signature[0] ^= 1;
        assertFalse(CryptoMethods.hmacVerifySignature(data, signature, key));
    }

    @Test
    public void rsaDecryptOpensOnlyWithTheMatchingKey() throws Exception {
        KeyPair pair = rsaPair();
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, pair.getPublic());
        byte[] sealed = rsa.doFinal(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, CryptoMethods.rsaDecrypt(sealed, pair.getPrivate()));
        // A second, unrelated pair cannot open the data, and rsaDecrypt gives null.
        assertNull(CryptoMethods.rsaDecrypt(sealed, rsaPair().getPrivate()));
    }

    @Test
    public void cipherNamesItsTransformationAndRefusesAnUnknownProvider() throws Exception {
        com.intel.crypto.Cipher.Algorithm aes = com.intel.crypto.Cipher.Algorithm.AES;
        // Padding.PKCS1 with AES gives PKCS5Padding in the name, CFB8 with NONE gives NoPadding,
        // and RSA uses ECB.
        assertEquals("AES/CBC/PKCS5Padding", new com.intel.crypto.Cipher(aes, com.intel.crypto.Cipher.BlockMode.CBC,
                com.intel.crypto.Cipher.Padding.PKCS1, "BC").getTransformation());
        assertEquals("AES/CFB8/NoPadding", new com.intel.crypto.Cipher(aes, com.intel.crypto.Cipher.BlockMode.CFB8,
                com.intel.crypto.Cipher.Padding.NONE, "BC").getTransformation());
        assertEquals("RSA/ECB/NoPadding", new com.intel.crypto.Cipher(com.intel.crypto.Cipher.Algorithm.RSA,
                com.intel.crypto.Cipher.BlockMode.ECB, com.intel.crypto.Cipher.Padding.NONE, "BC").getTransformation());
        // An unknown provider name is refused in the constructor with EnrollmentException.
        assertThrows(EnrollmentException.class, () -> new com.intel.crypto.Cipher(aes,
                com.intel.crypto.Cipher.BlockMode.CBC, com.intel.crypto.Cipher.Padding.PKCS1, "NoSuchProvider"));
    }

    @Test
    public void cipherDecryptsWholeAndPartialBlocks() throws Exception {
        com.intel.crypto.Cipher cipher = new com.intel.crypto.Cipher(com.intel.crypto.Cipher.Algorithm.AES,
                com.intel.crypto.Cipher.BlockMode.CBC, com.intel.crypto.Cipher.Padding.PKCS1, "BC");
        javax.crypto.Cipher reference = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The lengths cover empty input, a partial block, an exact block that gains a whole
        // padding block, and two blocks plus one byte; for example, 16 bytes encrypt to 32.
        for (int length : new int[]{0, 15, 16, 33}) {
            byte[] plain = new byte[length];
            for (int i = 0; i < length; i++) plain[i] = (byte) i;
            reference.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            byte[] encrypted = reference.doFinal(plain);
            assertArrayEquals(plain, cipher.decrypt(encrypted, new SecretKeySpec(KEY, "AES"), IV));
        }
    }

    /**
     * Builds the key message the PC sends: the enc and MAC keys in a TLV sealed with RSA to
     * sealTo, a DATA part holding N_0 and an encrypted block, and an HMAC over that DATA made with
     * signingKey. Each case below varies one of these inputs so that establishSessionKey refuses
     * the message.
     */
    private static BufferView kMessage(PublicKey sealTo, byte[] kEnc, byte[] kMac, byte[] signingKey) throws Exception {
        TlvDictionary keys = new TlvDictionary();
        keys.add(BtMessageTag.BTTLV_TAG_K_ENC.toShort(), BufferView.createFrom(kEnc));
        keys.add(BtMessageTag.BTTLV_TAG_K_MAC.toShort(), BufferView.createFrom(kMac));
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, sealTo);
        TlvDictionary kMsgKey = new TlvDictionary();
        // These sizes give DATA a fixed layout for the HMAC to cover.
        kMsgKey.add(BtMessageTag.BTTLV_TAG_N_0.toShort(), BufferView.createFrom(new byte[16]));
        kMsgKey.add(BtMessageTag.BTTLV_TAG_DATA_ENCRYPTED.toShort(), BufferView.createFrom(new byte[48]));
        byte[] data = kMsgKey.writeObject();
        TlvDictionary kMessage = new TlvDictionary();
        kMessage.add(BtMessageTag.BTTLV_TAG_DATA_ENCRYPTED.toShort(), BufferView.createFrom(rsa.doFinal(keys.writeObject())));
        kMessage.add(BtMessageTag.BTTLV_TAG_SIGNATURE.toShort(), BufferView.createFrom(CryptoMethods.hmacSignData(data, signingKey)));
        kMessage.add(BtMessageTag.BTTLV_TAG_DATA.toShort(), BufferView.createFrom(data));
        return BufferView.createFrom(kMessage.writeObject());
    }

    @Test
    public void trustManagerRefusesBadEnvelopeBadHmacShortKeyNoPinAndNoPhoneKey() throws Exception {
        AndroidKeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        SecureDataStore store = new SecureDataStore(context);
        TrustEstablishmentManager manager = new TrustEstablishmentManager(
                new BtConnection(context, new ConnectionMessenger(context.getResources())), store);
        // With no phone key stored, sending the public-key response throws EnrollmentException.
        store.deleteRsaKey();
        assertThrows(EnrollmentException.class,
                () -> manager.sendAndroidPublicKeyResponse(new byte[8], BufferView.createFrom(new byte[16])));
        PublicKey phoneKey = Screens.storePhoneKey();
        byte[] kMac = new byte[32];
        // One nonzero byte makes kMac differ from the plain 32-byte array used below as the wrong
        // signing key.
        kMac[0] = 1;

        // There are three refusals, each returning null: keys sealed to another RSA key, an HMAC
        // made with a different key, and a 30-byte enc key, shorter than the 32 bytes of the other
        // cases.
        assertNull(manager.establishSessionKey(kMessage(rsaPair().getPublic(), new byte[32], kMac, kMac)));
        assertNull(manager.establishSessionKey(kMessage(phoneKey, new byte[32], kMac, new byte[32])));
        assertNull(manager.establishSessionKey(kMessage(phoneKey, new byte[30], kMac, kMac)));
        // A phone key now exists, so null as the first argument is what makes the response throw.
        assertThrows(EnrollmentException.class,
                () -> manager.sendAndroidPublicKeyResponse(null, BufferView.createFrom(new byte[16])));
    }

    @Test
    public void subbytesTakesAnEndIndexAndMergeKeepsOrder() {
        byte[] b = {0, 1, 2, 3, 4, 5};
        // subbytes(b, 2, 5) treats 5 as an end index and gives indexes 2 to 4. The two-argument
        // form runs to the end, and mergeArrays puts the first array's bytes first.
        assertArrayEquals(new byte[]{2, 3, 4}, ByteArrayUtils.subbytes(b, 2, 5));
        assertArrayEquals(new byte[]{3, 4, 5}, ByteArrayUtils.subbytes(b, 3));
        assertArrayEquals(new byte[]{9, 0, 1}, ByteArrayUtils.mergeArrays(new byte[]{9}, new byte[]{0, 1}));
    }
}
