package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks and Vault uses: a
 * KeyStore whose entries live in memory for the JVM, one per alias, and an RSA KeyPairGenerator
 * that stores the pair under the alias of the android.security.KeyPairGeneratorSpec it is given.
 * A key's certificate only carries the public key. The provider is registered by install().
 */
public final class DeviceKeyStore extends Provider {
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /** Registers the provider once per JVM (a later class loader finds it registered). */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int size = 2048;

        /**
         * Keeps no alias, so the pair is never stored; AndroidKeyStore's generator throws when it
         * gets no parameter spec.
         */
        @Override public void initialize(int keysize, SecureRandom random) { size = keysize; }

        /** Reads the alias and key size from a KeyPairGeneratorSpec by name, whatever class loader made it. */
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Reads only the alias and size, so the spec's subject, serial and dates, which the
            // device writes into the key's self-signed certificate, are dropped.
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
            } catch (ReflectiveOperationException error) {
                throw new InvalidAlgorithmParameterException(error);
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(size);
                KeyPair pair = rsa.generateKeyPair();
                if (alias != null) KEYS.put(alias, pair);
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair pair = KEYS.get(alias); return pair == null ? null : pair.getPrivate(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[]{c}; }
        @Override public Certificate engineGetCertificate(String alias) { KeyPair pair = KEYS.get(alias); return pair == null ? null : new Holder(pair.getPublic()); }
        /**
         * Gives the time of this call, not the time the key was made, as the device store does.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        /**
         * Throws, whereas the device store accepts imported key entries.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** A certificate that only carries its public key. */
    static final class Holder extends Certificate {
        private final PublicKey key;
        Holder(PublicKey key) { super("X.509"); this.key = key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Accepts any key, where a real certificate checks its signature with that key.
         */
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String provider) { }
        @Override public String toString() { return "DeviceKeyStore certificate " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }
}
