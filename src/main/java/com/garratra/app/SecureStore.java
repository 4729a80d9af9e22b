/*
 * Implements SecretSink by encrypting each value with an AES-GCM key held in the Android Keystore
 * under keyAlias. Each encrypted value is stored as Base64 of the IV followed by the ciphertext,
 * in a private SharedPreferences file. put encrypts with an IV chosen by the cipher, get splits
 * the blob apart and decrypts it, and secretKey creates the key on first use. Entries that fail to
 * decrypt are deleted, so get returns null both for absent and for unreadable names.
 */
package com.garratra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore implements SecretSink {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    private static final int GCM_IV_BYTES = 12;
    private static final int KEY_BITS = 256;
    private final SharedPreferences preferences;
    private final String keyAlias;
    SecureStore(Context context, String preferencesName, String keyAlias) {
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.keyAlias = keyAlias;
    }
    @Override
    public String get(String name) {
        String encoded = preferences.getString(name, null);
        // Missing and empty entries both read as null without touching the keystore.
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            // Stored value is the IV followed by the GCM ciphertext.
            byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
            // A payload shorter than 12 bytes makes arraycopy throw, which the catch below turns
            // into a removal.
            byte[] iv = new byte[GCM_IV_BYTES];
            System.arraycopy(payload, 0, iv, 0, GCM_IV_BYTES);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(),
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            // doFinal checks the 128-bit tag, so altered data or a different key throws instead of
            // returning garbage.
            byte[] plain = cipher.doFinal(payload, GCM_IV_BYTES,
                    payload.length - GCM_IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // The unreadable entry is deleted so later reads return null immediately.
            remove(name);
            return null;
        }
    }
    @Override
    public void put(String name, String value) {
        // A null name is ignored, while a null value deletes the entry.
        if (name == null) return;
        if (value == null) {
            remove(name);
            return;
        }
        // Any failure is swallowed, leaving a previously stored value for name unchanged.
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is supplied because the key requires randomized encryption, so the cipher
            // generates one; get assumes it is GCM_IV_BYTES long.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] payload = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, payload, 0, iv.length);
            System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
            // apply writes asynchronously, but the in-memory preferences update at once, so an
            // immediate get sees the new value.
            preferences.edit().putString(name,
                    Base64.encodeToString(payload, Base64.NO_WRAP)).apply();
        } catch (Exception ignored) {
        }
    }
    @Override
    public void remove(String name) {
        preferences.edit().remove(name).apply();
    }
    /**
     * Deletes every stored entry but leaves the keystore key in place.
     */
    void clear() {
        preferences.edit().clear().apply();
    }
    private SecretKey secretKey() throws Exception {
        KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
        // AndroidKeyStore needs load(null) before use; it takes no stream or password.
        store.load(null);
        Key existing = store.getKey(keyAlias, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        // The generated 256-bit key is limited to GCM without padding, matching TRANSFORMATION,
        // and is reused by alias on later calls.
        generator.init(new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_BITS)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
