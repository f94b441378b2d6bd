/*
 * Keeps one RSA key pair under a fixed alias in the Android keystore and hands back its private
 * and public halves. A pair arrives in one of two ways. A legacy pair read from shared preferences
 * is imported, wrapped in a self-signed certificate because a private key entry needs a chain.
 * Otherwise a fresh 2048-bit pair is generated on a background thread. Enrollment state lives in
 * AuthenticateSettings: generation clears it first, and only a successful import sets it. One
 * static lock serialises every keystore access across all instances and the generator thread.
 */
package com.intel.authenticate.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.intel.authenticate.exception.EnrollmentException;
import com.intel.authenticate.utils.AuthenticateSettings;
import com.intel.authenticate.utils.MfaLog;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

//Class to store and retrieve all items that are required to be stored securely
public class SecureDataStore {

    public final int PUBLIC_KEY_SIZE = 256;
    /**
     * Holds the enrollment flag and remote device name that import and generation update.
     */
    private AuthenticateSettings _settings;
    private static String KEY_STORE_PROVIDER_NAME = "AndroidKeyStore";
    /**
     * Every keystore call here uses this one alias, so the store holds at most one such entry and
     * a new pair takes its place.
     */
    private static String RSA_KEY_NAME = "AuthenticateKey";

    /**
     * Static so that separate SecureDataStore instances and the generator thread all contend on
     * the same lock.
     */
    private static final Object _synchObject = new Object();//used to guard all calls to the Keystore

    public SecureDataStore(Context context) {
        _settings = new AuthenticateSettings(context);
    }

    /**
     * Inner class so run can reach the outer instance's generateRsaKeyPairInStore.
     */
    private class SecureDataStoreKeyGenerator implements Runnable {
        @Override
        public void run() {
            MfaLog.i("SecureDataStoreKeyGenerator: start");
            // Applies to this new thread only, lowering its scheduling priority for the RSA
            // generation.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Generation holds the lock, so a getPrivate or getRsaPublic call that reaches the
            // lock meanwhile waits until the new entry is written.
            synchronized (_synchObject) {
                //generate new key
                SecureDataStore.this.generateRsaKeyPairInStore();
            }
            MfaLog.i("SecureDataStoreKeyGenerator: complete");
        }
    }

    //
    // Secure Store key management
    //
    private KeyStore getKeyStore() throws EnrollmentException
    {
        MfaLog.i("SecureDataStore: getKeyStore");
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KEY_STORE_PROVIDER_NAME);
            // The AndroidKeyStore must be loaded before use. It takes no stream or password, hence
            // the nulls.
            keyStore.load(null, null);
        } catch (KeyStoreException e) {
            // Each checked failure is rethrown as EnrollmentException, which also logs it when
            // constructed.
            throw new EnrollmentException("SecureDataStore: KeyStoreException=" + e.getMessage());
        } catch (CertificateException e) {
            throw new EnrollmentException("SecureDataStore: CertificateException=" + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new EnrollmentException("SecureDataStore: NoSuchAlgorithmException=" + e.getMessage());
        } catch (IOException e) {
            throw new EnrollmentException("SecureDataStore: IOException=" + e.getMessage());
        }

        return keyStore;
    }

    //import legacy non-secure key pair into secure store
    public void importLegacyKey(SharedPreferences legacySharedPreferences){
        MfaLog.i("SecureDataStore: checkRsaPrivateKey");

        // Once enrolled, the legacy source is never read again.
        if(_settings.getIsEnrolled()){
            //already imported or generated, nothing to do
            return;
        }

        //import from settings, if available, using a local settings instance
        AuthenticateSettings importSettings = new AuthenticateSettings(legacySharedPreferences);

        KeyPair keyPair = importSettings.getRsaKeyPair();

        //if no key pair in settings
        if(keyPair == null){
            // No legacy pair means nothing changes, including the enrollment flag.
            return;
        }
        try {
            // Enrollment is set and the legacy copy cleared only after a successful import, so a
            // failed import leaves the legacy pair in place for a later call.
            if(this.importRsaKeyPair(keyPair)) {
                //update settings with new key
                _settings.setIsEnrolled(true, importSettings.getRemoteDeviceName());

                //clear old key settings
                importSettings.clearRsaKeyPair();
            }
        }catch(EnrollmentException e)
        {
            // The failure is logged and swallowed; the caller gets no signal and enrollment stays
            // false.
            MfaLog.i("SecureDataStore: importFromSettings EnrollmentException=" + e.getMessage());
        }
    }

    //generate new key pair in the secure store
    public void generateRsaKeyPair(){
        MfaLog.i("SecureDataStore: Generating new key pair");

        //disable authentication by setting "IsEnrolled=false"
        _settings.setIsEnrolled(false, "");

        //run key generation on a new thread
        Thread thread = new Thread(this.new SecureDataStoreKeyGenerator());
        // Returns at once, so the key may not exist yet. Nothing in this class sets enrollment
        // back to true after generation.
        thread.start();
    }

    /**
     * Called only from the generator thread, inside the lock.
     */
    private void generateRsaKeyPairInStore() {
        MfaLog.i("generateRsaKeyPairInStore: key generation in secure store");
        try {
            // Encrypt/decrypt purpose with PKCS#1 v1.5 padding matches the RSA/ECB/PKCS1Padding
            // transformation used by CryptoMethods.rsaDecrypt.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(RSA_KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setKeySize(2048).build();

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", KEY_STORE_PROVIDER_NAME);
            keyPairGenerator.initialize(spec);
            // The returned pair is ignored because the provider stores it under the alias itself;
            // it is read back through getPrivate and getRsaPublic.
            keyPairGenerator.generateKeyPair();

            MfaLog.i("generateRsaKeyPairInStore: safe key generation - Complete");
        } catch (NoSuchProviderException e) {
            MfaLog.e("generateRsaKeyPairInStore: NoSuchProviderException=" + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            MfaLog.e("generateRsaKeyPairInStore: NoSuchAlgorithmException=" + e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            MfaLog.e("generateRsaKeyPairInStore: InvalidAlgorithmParameterException=" + e.getMessage());
        }
    }

    public void deleteRsaKey()
    {
        MfaLog.i("SecureDataStore: deleteRsaKey");

        try {
            synchronized (_synchObject) {
                // Opening and deleting inside the lock keeps deletion from interleaving with
                // generation or import.
                KeyStore keyStore = getKeyStore();
                keyStore.deleteEntry(RSA_KEY_NAME);
            }
        } catch (KeyStoreException e){
            MfaLog.e("deleteRsaKey - FAILED error=" + e.getMessage());
        }
        catch (EnrollmentException e)
        {
            //unable to get KeyStore instance to delete the key
        }
    }

    /**
     * Walks every alias and compares it by equals. Any keystore failure is reported as false, the
     * same as a missing key.
     */
    private boolean keyExists() {
        MfaLog.i("SecureDataStore: keyExists");

        try {
            synchronized (_synchObject) {
                KeyStore keyStore = getKeyStore();
                Enumeration<String> aliases = keyStore.aliases();
                // Guards against a null enumeration before iterating.
                if (aliases == null)
                    return false;

                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (RSA_KEY_NAME.equals(alias))
                        return true;
                }
                return false;
            }
        }
        catch (KeyStoreException e)
        {
            MfaLog.e("keyExists: KeyStoreException=" + e.getMessage());
            return false;
        }
        catch (EnrollmentException e) {
            return false;
        }
    }

    /**
     * Throws EnrollmentException rather than returning null in every failure case: no store, no
     * entry, or no private key.
     */
    public PrivateKey getPrivate() throws EnrollmentException {
        MfaLog.i("SecureDataStore: getPrivate - start");

        synchronized (_synchObject) {
            KeyStore keyStore = getKeyStore();
            if(keyStore == null)
            {
                MfaLog.e("getPrivate.SecureDataStore: keyStore=null");
                throw new EnrollmentException("SecureDataStore: keyStore=null");
            }
            KeyStore.PrivateKeyEntry entry = null;
            try {
                // A null protection parameter is passed because entries here carry no password.
                entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(RSA_KEY_NAME, null);
            } catch (KeyStoreException e) {
                throw new EnrollmentException("SecureDataStore: KeyStoreException=" + e.getMessage());
            } catch (UnrecoverableEntryException e) {
                throw new EnrollmentException("SecureDataStore: UnrecoverableEntryException=" + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                throw new EnrollmentException("SecureDataStore: NoSuchAlgorithmException=" + e.getMessage());
            }

            // A null entry means no key under the alias, for instance before background generation
            // has written one.
            if (entry == null) {
                MfaLog.e("getPrivate.SecureDataStore: entry=null");
                throw new EnrollmentException("SecureDataStore: entry=null");
            }
            // With the Android keystore this is a handle for use in Cipher; the key material
            // itself stays in the store.
            PrivateKey privateKey = entry.getPrivateKey();
            if (privateKey == null) {
                MfaLog.e("getPrivate.SecureDataStore: privateKey=null");
                throw new EnrollmentException("SecureDataStore: privateKey=null");
            }

            MfaLog.i("getPrivate - from secure store: complete");
            return privateKey;
        }
    }

    public RSAPublicKey getRsaPublic() throws EnrollmentException {
        synchronized (_synchObject) {
            KeyStore keyStore = getKeyStore();
            if(keyStore == null) {
                MfaLog.e("getRsaPublic: keyStore=null");
                throw new EnrollmentException("getRsaPublic: keyStore=null");
            }

            RSAPublicKey publicKey = null;
            try {
                // No certificate means no key under RSA_KEY_NAME, reported like a missing public key.
                Certificate certificate = keyStore.getCertificate(RSA_KEY_NAME);
                // For an imported pair this is the legacy public key that
                // generateSelfSignedX509Certificate placed in the certificate.
                if (certificate != null)
                    publicKey = (RSAPublicKey) certificate.getPublicKey();
            } catch (KeyStoreException e) {
                throw new EnrollmentException("getRsaPublic: KeyStoreException=" + e.getMessage());
            }

            // Covers both a missing certificate and a certificate with no public key.
            if (publicKey == null)
                throw new EnrollmentException("getRsaPublic: publicKey=null");

            MfaLog.i("getRsaPublic - from secure store");
            return publicKey;
        }
    }

    /**
     * Returns true after storing; false only when the keystore is null. Keystore errors throw
     * instead.
     */
    private boolean importRsaKeyPair(KeyPair keyPair) throws EnrollmentException {
        MfaLog.i("SecureDataStore: importRsaKeyPair - start");
        synchronized (_synchObject) {
            PrivateKey privateKey = keyPair.getPrivate();

            // Built before the store is opened, so a certificate failure throws before any
            // keystore access.
            Certificate[] chain = new Certificate[]{generateSelfSignedX509Certificate(keyPair.getPublic())};

            KeyStore keyStore = getKeyStore();
            if(keyStore == null)
                return false;

            try {
                // A single-certificate chain with no password. An existing entry under the alias
                // is overwritten.
                keyStore.setKeyEntry(RSA_KEY_NAME, privateKey, null, chain);
            } catch (KeyStoreException e) {
                throw new EnrollmentException("getRsaPublic: KeyStoreException=" + e.getMessage());
            }

            MfaLog.i("importRsaKeyPair: key pair imported into secure store");
            return true;
        }
    }

    /**
     * The certificate carries the given public key, so getRsaPublic returns it. It is signed with a
     * freshly generated 1024-bit pair that is discarded afterwards.
     */
    private X509Certificate generateSelfSignedX509Certificate(PublicKey publicKey) throws EnrollmentException {
        MfaLog.i("SecureDataStore: generateSelfSignedX509Certificate");

        KeyPairGenerator certKeyPairGenerator;
        try {
            certKeyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
        } catch (NoSuchAlgorithmException e){
            throw new EnrollmentException("generateSelfSignedX509Certificate: NoSuchAlgorithmException=" + e.getMessage());
        } catch (NoSuchProviderException e){
            throw new EnrollmentException("generateSelfSignedX509Certificate: NoSuchProviderException=" + e.getMessage());
        }

        // The 1024-bit signing pair exists only to sign this certificate and is not stored.
        certKeyPairGenerator.initialize(1024, new SecureRandom());
        KeyPair certKeyPair = certKeyPairGenerator.generateKeyPair();

        // Registers BouncyCastle when it is absent so the converter below has a provider to use.
        Provider bc = Security.getProvider("BC");

        if (bc == null)
        {
            Security.addProvider(new BouncyCastleProvider());
            bc = Security.getProvider("BC");
        }

        // One clock reading feeds both the start date and the serial, so a reading of 1234 ms
        // yields serial 1234.
        long signStartDate = System.currentTimeMillis(); // time from which certificate is valid
        Date startDate = new Date(signStartDate); // our certificate will be valid from time at which it is signed

        X500Name dnName = new X500Name("cn=authenticate"); // used as both subject and issuer
        BigInteger certSerialNumber = new BigInteger(Long.toString(signStartDate)); // signing timestamp as certificate serial

        // -- 10 years
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Adding years through Calendar handles leap days when computing the end date.
        calendar.add(Calendar.YEAR, 10);
        Date endDate = calendar.getTime(); // our certificate will be valid for 10 years

        try {
            ContentSigner certContentSigner = new JcaContentSignerBuilder("SHA256WithRSA").build(certKeyPair.getPrivate());

            // -- Building Certificate
            X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(dnName, certSerialNumber, startDate,
                    endDate, dnName, publicKey);

            // Marks the certificate as a CA, in a critical extension.
            BasicConstraints basicConstraints = new BasicConstraints(true);
            certificateBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);

            X509CertificateHolder certHolder = certificateBuilder.build(certContentSigner);

            // Converts BouncyCastle's holder into a standard X509Certificate that
            // KeyStore.setKeyEntry accepts in a chain.
            JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider(bc);

            return certConverter.getCertificate(certHolder);
        } catch (OperatorCreationException e) {
            throw new EnrollmentException("generateSelfSignedX509Certificate: OperatorCreationException=" + e.getMessage());
        } catch (CertIOException e) {
            throw new EnrollmentException("generateSelfSignedX509Certificate: CertIOException=" + e.getMessage());
        } catch (CertificateException e){
            throw new EnrollmentException("generateSelfSignedX509Certificate: CertificateException=" + e.getMessage());
        }
    }
}
