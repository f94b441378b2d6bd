/*
 * Stand-in for the phone's key store, the "AndroidKeyStore" JCA provider that Android's platform
 * installs. This machine has no such device, so the host side (a test's setup, the start) installs
 * this plain provider in its place; the app's code is unchanged. It holds real keys in memory, one
 * store for the whole process, and offers only what the app calls: KeyStore "AndroidKeyStore" and
 * KeyPairGenerator "RSA" taking a KeyGenParameterSpec.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyStore.PrivateKeyEntry> _entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the phone's key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** The host's part: put the provider in place of the platform's, as the phone has it. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = _entries.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return _entries.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = _entries.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = _entries.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the time of the call, not when the entry was made, which Android's key store
            // reports.
            return _entries.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            _entries.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not stored");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificate entries are not stored");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            _entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(_entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return _entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return _entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return _entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException("the app looks keys up by alias only");
        }

        /**
         * Both bodies here are empty, so any stream is ignored, whereas Android's key store throws
         * on storing to a stream and on loading from a non-null one.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec _spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            // Throws UnsupportedOperationException, where Android's generator throws
            // IllegalArgumentException when given a key size without a spec.
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            _spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // Only the spec's key size and alias are used. Its purposes and its certificate
                // subject, serial and validity are ignored, whereas Android applies them to the
                // key and its self-signed certificate.
                generator.initialize(_spec.getKeySize());
                KeyPair keyPair = generator.generateKeyPair();
                X500Name subject = new X500Name("CN=" + _spec.getKeystoreAlias());
                Date notBefore = new Date();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(notBefore.getTime()), notBefore,
                                new Date(notBefore.getTime() + 365L * 24 * 3600 * 1000), subject, keyPair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256WithRSA").build(keyPair.getPrivate())));
                _entries.put(_spec.getKeystoreAlias(),
                        new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[]{certificate}));
                return keyPair;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }
}
