/*
 * Issues one random 32-byte database passphrase per installation and ignores the account id. The
 * first call generates it, encrypts it with an AES-GCM key kept in the Android keystore, and saves
 * the Base64 ciphertext and IV in private shared preferences. Later calls read both entries back
 * and decrypt them. The keystore key is created on first use and found again by its alias. Any
 * failure while saving or decrypting surfaces as WatchLocalDatabaseException with the local
 * database error code.
 */
package com.bridatra.watch.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class InstallationDatabaseKeyProvider implements DatabaseKeyProvider {
    private static final String PREFERENCES_NAME = "yishan_watch_room_db_keys";
    private static final String CIPHER_TEXT_KEY = "dbKeyCipher:installation";
    private static final String IV_KEY = "dbKeyIv:installation";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "yishan_watch_room_db_key";
    private static final String AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 32 random bytes give 256 bits of passphrase material.
     */
    private static final int PASSPHRASE_BYTE_LENGTH = 32;
    /**
     * Tag length for decryption; it must match the tag produced when the passphrase was encrypted,
     * or doFinal fails.
     */
    private static final int GCM_TAG_LENGTH_BITS = 128;

    private final SharedPreferences sharedPreferences;
    private final SecureRandom secureRandom = new SecureRandom();

    public InstallationDatabaseKeyProvider(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
    }

    @Override
    public synchronized byte[] passphraseForAccount(String accountId) {
        String cipherText = sharedPreferences.getString(CIPHER_TEXT_KEY, null);
        String iv = sharedPreferences.getString(IV_KEY, null);
        if (cipherText != null && iv != null) {
            return decryptPassphrase(cipherText, iv);
        }
        byte[] passphrase = generateRandomPassphrase();
        // The write goes through apply(), which queues it asynchronously; the freshly generated
        // bytes are returned without waiting for it.
        persistPassphrase(passphrase);
        return passphrase;
    }

    private byte[] generateRandomPassphrase() {
        byte[] passphrase = new byte[PASSPHRASE_BYTE_LENGTH];
        secureRandom.nextBytes(passphrase);
        return passphrase;
    }

    private void persistPassphrase(byte[] passphrase) {
        try {
            Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
            // No IV is supplied because the key requires randomized encryption. The cipher picks a
            // fresh IV, which getIV() reads back so it can be stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
            byte[] encrypted = cipher.doFinal(passphrase);
            sharedPreferences.edit()
                    .putString(CIPHER_TEXT_KEY, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString(IV_KEY, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .apply();
        } catch (Exception exception) {
            throw new WatchLocalDatabaseException("LOCAL_DATABASE_ERROR", "无法安全保存安装级数据库口令", exception);
        }
    }

    private byte[] decryptPassphrase(String cipherText, String iv) {
        try {
            Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateSecretKey(),
                    new GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(iv, Base64.NO_WRAP))
            );
            return cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        } catch (Exception exception) {
            throw new WatchLocalDatabaseException("LOCAL_DATABASE_ERROR", "安装级数据库口令已失效", exception);
        }
    }

    private SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The Android keystore takes no input stream, but it must still be loaded before use.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            // Reuses the key under the alias so ciphertext saved earlier stays decryptable.
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        // The new key is bound to the keystore, limited to GCM with no padding, and valid for both
        // encryption and decryption.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
        keyGenerator.init(
                new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build()
        );
        return keyGenerator.generateKey();
    }
}
