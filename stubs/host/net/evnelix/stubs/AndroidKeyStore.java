package net.evnelix.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android keystore: the java.security provider named "AndroidKeyStore" that
 * Android installs in every app process, and that Robolectric lacks. It keeps secret keys in memory for
 * as long as the JVM runs: KeyStore "AndroidKeyStore" (load(null), containsAlias, getKey, deleteEntry)
 * and KeyGenerator "AES" initialised with a KeyGenParameterSpec, which makes a key of the spec's size
 * (128 bits when it names none) and keeps it under the spec's alias. The keys are plain AES keys, so a
 * Cipher such as "AES/GCM/NoPadding" works on them with the JDK's own AES. install() puts it in place,
 * once, before the app runs.
 *
 * <p>Only the JDK is used here; the spec is read through its getters, so the provider works whichever
 * class loader holds the Android classes.
 */
public final class AndroidKeyStore extends Provider {
    private static final Map<String, SecretKey> keys = new LinkedHashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers the provider unless one named "AndroidKeyStore" is there already. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
    }

    /** The keystore: aliases of the keys made so far. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            synchronized (keys) {
                return keys.get(alias);
            }
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override public Date engineGetCreationDate(String alias) {
            // The date is that of the call, not of the key's creation as on the device.
            return engineContainsAlias(alias) ? new Date() : null;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are kept");
            synchronized (keys) {
                keys.put(alias, (SecretKey) key);
            }
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Encoded entries are not kept");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate certificate)
                throws KeyStoreException {
            throw new KeyStoreException("Certificates are not kept");
        }

        @Override public void engineDeleteEntry(String alias) {
            synchronized (keys) {
                keys.remove(alias);
            }
        }

        @Override public Enumeration<String> engineAliases() {
            synchronized (keys) {
                return Collections.enumeration(new java.util.ArrayList<>(keys.keySet()));
            }
        }

        @Override public boolean engineContainsAlias(String alias) {
            synchronized (keys) {
                return keys.containsKey(alias);
            }
        }

        @Override public int engineSize() {
            synchronized (keys) {
                return keys.size();
            }
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate certificate) {
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The keystore is not written out");
        }

        // As on the device, there is nothing to read: load(null) only opens the store.
        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Makes an AES key and keeps it under the alias of the KeyGenParameterSpec it was given. */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int size = 128;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is needed");
        }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int asked = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                size = asked > 0 ? asked : 128;
            } catch (ReflectiveOperationException | RuntimeException error) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed", error);
            }
            if (alias == null || alias.isEmpty() || (size != 128 && size != 192 && size != 256)) {
                throw new InvalidAlgorithmParameterException("Bad alias or key size");
            }
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is needed");
        }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialised");
            byte[] raw = new byte[size / 8];
            random.nextBytes(raw);
            // The key is a plain SecretKeySpec whose getEncoded gives the raw bytes; on the
            // device, keystore keys keep their material hidden and getEncoded gives null. Only the
            // spec's alias and size are read, so its purposes, block modes and
            // randomized-encryption rule are not enforced, and a Cipher here takes an IV the
            // caller picks.
            SecretKey key = new SecretKeySpec(raw, "AES");
            synchronized (keys) {
                keys.put(alias, key);
            }
            return key;
        }
    }
}
