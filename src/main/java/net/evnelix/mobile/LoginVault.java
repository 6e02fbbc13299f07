/*
 * Keeps one saved login as encrypted JSON in the private "login-vault" preferences. key() fetches,
 * or creates once, an AES-GCM key in the Android Keystore, and both read() and save() go through
 * it. save() encrypts the JSON and stores the IV and ciphertext together; read() splits them and
 * decrypts. clear() wipes the stored entry; the key stays.
 */
package net.evnelix.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class LoginVault {
    private static final String ALIAS = "evnelix.login.v1";
    private final Context context;

    LoginVault(Context context) {
        this.context = context;
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with a null parameter, before it can be queried.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        // The keystore key is returned as a handle, and cipher work is done with the key held
        // inside the keystore.
        return (SecretKey) store.getKey(ALIAS, null);
    }

    JSONObject read() throws Exception {
        String encoded = context.getSharedPreferences("login-vault", Context.MODE_PRIVATE)
                .getString("encrypted", "");
        // A missing or empty entry, for example after clear(), means there is no saved login, so
        // null is returned rather than an exception.
        if (encoded.isEmpty()) return null;
        // Stored as "<base64 IV>:<base64 ciphertext>".
        String[] parts = encoded.split(":", -1);
        if (parts.length != 2) throw new IllegalStateException("Invalid saved login");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        // GCM checks the 128-bit tag here; changed data, or a different key, throws rather than
        // returning plaintext.
        byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        try {
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
            // The decrypted bytes are zeroed whether or not parsing succeeds.
            java.util.Arrays.fill(plain, (byte) 0);
        }
    }

    void save(JSONObject account) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher makes a fresh random IV for each save; getIV() reads it
        // back to be stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] plain = account.toString().getBytes(StandardCharsets.UTF_8);
        byte[] encrypted;
        try {
            encrypted = cipher.doFinal(plain);
        } finally {
            java.util.Arrays.fill(plain, (byte) 0);
        }
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(encrypted, Base64.NO_WRAP);
        // commit() writes synchronously and returns false on failure, which is turned into an
        // exception so the caller knows the login was not kept.
        if (!context.getSharedPreferences("login-vault", Context.MODE_PRIVATE)
                .edit().putString("encrypted", encoded).commit()) {
            throw new IllegalStateException("Cannot save login");
        }
    }

    void clear() {
        // Removes every entry in "login-vault", so the next read() returns null.
        context.getSharedPreferences("login-vault", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
