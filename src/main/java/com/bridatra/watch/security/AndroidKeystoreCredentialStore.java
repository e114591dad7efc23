/*
 * Keeps each device sync credential encrypted at rest. save serializes the credential to JSON with
 * Gson and encrypts it with an AES-GCM key held in the Android Keystore. It then writes the Base64
 * ciphertext and IV into private SharedPreferences, under two entries keyed by a hash of the
 * account, wearer and device ids. load reverses these steps and checks that the decoded credential
 * belongs to the requested ids, while clear removes both entries. getOrCreateSecretKey creates the
 * key on first use and reuses it for every later save and load.
 */
package com.bridatra.watch.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AndroidKeystoreCredentialStore {
    private static final String ANDROID_KEYSTORE =
            "AndroidKeyStore";

    private static final String KEY_ALIAS =
            "yishan_watch_sync_credential";

    private static final String AES_GCM_TRANSFORMATION =
            "AES/GCM/NoPadding";

    private static final String PREFERENCES_NAME =
            "yishan_watch_secure_credentials";

    /**
     * The ciphertext and IV for one credential share the same hashed suffix and differ only by
     * these prefixes.
     */
    private static final String CIPHER_TEXT_KEY_PREFIX =
            "ciphertext:";

    private static final String INITIALIZATION_VECTOR_KEY_PREFIX =
            "iv:";

    /**
     * Uses a full 128-bit GCM authentication tag; decryption fails if the stored ciphertext or IV
     * was altered.
     */
    private static final int GCM_TAG_LENGTH_BITS = 128;

    private final SharedPreferences sharedPreferences;
    private final Gson gson;

    public AndroidKeystoreCredentialStore(Context applicationContext) {
        sharedPreferences = applicationContext
                .getApplicationContext()
                .getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE
                );
        gson = new Gson();
    }

    public void save(DeviceSyncCredential credential) {
        try {
            Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
            // No IV is passed here. With randomized encryption required, the keystore cipher
            // generates a fresh IV for each save, which getIV reads back below.
            cipher.init(
                    Cipher.ENCRYPT_MODE,
                    getOrCreateSecretKey()
            );

            byte[] cipherText = cipher.doFinal(
                    gson.toJson(credential)
                            .getBytes(StandardCharsets.UTF_8)
            );

            // This runs inside the try, so blank ids surface from save as IllegalStateException,
            // just like a cipher failure.
            String storageKey = CredentialStorageKeyFactory.storageKey(
                    credential.getAccountId(),
                    credential.getWearerSubjectId(),
                    credential.getDeviceId()
            );

            // Both entries are written in one edit, overwriting any earlier credential for the
            // same ids; apply persists the change asynchronously.
            sharedPreferences.edit()
                    .putString(
                            CIPHER_TEXT_KEY_PREFIX + storageKey,
                            Base64.encodeToString(
                                    cipherText,
                                    Base64.NO_WRAP
                            )
                    )
                    .putString(
                            INITIALIZATION_VECTOR_KEY_PREFIX +
                                    storageKey,
                            Base64.encodeToString(
                                    cipher.getIV(),
                                    Base64.NO_WRAP
                            )
                    )
                    .apply();

        } catch (Exception exception) {
            throw new IllegalStateException(
                    "无法安全保存设备同步凭证",
                    exception
            );
        }
    }

    /**
     * Returns null when nothing is stored. If stored data can't be decrypted or doesn't match,
     * load deletes it and throws IllegalStateException, so a later load returns null until the
     * next save. Blank ids throw IllegalArgumentException from storageKey before the try, and
     * nothing is cleared in that case.
     */
    public DeviceSyncCredential load(
            String accountId,
            String wearerSubjectId,
            String deviceId
    ) {
        String storageKey = CredentialStorageKeyFactory.storageKey(
                accountId,
                wearerSubjectId,
                deviceId
        );

        String cipherTextValue = sharedPreferences.getString(
                CIPHER_TEXT_KEY_PREFIX + storageKey,
                null
        );

        String initializationVectorValue =
                sharedPreferences.getString(
                        INITIALIZATION_VECTOR_KEY_PREFIX +
                                storageKey,
                        null
                );

        // If only one entry of the pair exists, the credential is treated as absent rather than
        // decrypted.
        if (
                cipherTextValue == null ||
                        initializationVectorValue == null
        ) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance(
                    AES_GCM_TRANSFORMATION
            );

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateSecretKey(),
                    new GCMParameterSpec(
                            GCM_TAG_LENGTH_BITS,
                            Base64.decode(
                                    initializationVectorValue,
                                    Base64.NO_WRAP
                            )
                    )
            );

            byte[] plainText = cipher.doFinal(
                    Base64.decode(
                            cipherTextValue,
                            Base64.NO_WRAP
                    )
            );

            DeviceSyncCredential credential = gson.fromJson(
                    new String(
                            plainText,
                            StandardCharsets.UTF_8
                    ),
                    DeviceSyncCredential.class
            );
            validateLoadedCredential(
                    credential,
                    accountId,
                    wearerSubjectId,
                    deviceId
            );
            return credential;

        } catch (Exception exception) {
            // Any failure clears the stored pair before the exception is rethrown. This includes
            // bad Base64, a failed tag check, malformed JSON or an ownership mismatch.
            clear(accountId, wearerSubjectId, deviceId);
            throw new IllegalStateException(
                    "设备同步凭证已失效，请重新绑定手表",
                    exception
            );
        }
    }

    public void clear(
            String accountId,
            String wearerSubjectId,
            String deviceId
    ) {
        String storageKey = CredentialStorageKeyFactory.storageKey(
                accountId,
                wearerSubjectId,
                deviceId
        );

        sharedPreferences.edit()
                .remove(CIPHER_TEXT_KEY_PREFIX + storageKey)
                .remove(
                        INITIALIZATION_VECTOR_KEY_PREFIX +
                                storageKey
                )
                .apply();
    }

    /**
     * Rejects a credential whose own ids differ from the ids it was loaded under, comparing them
     * with exact equals. A null id in the decoded JSON raises NullPointerException, which load
     * also handles by clearing.
     */
    private static void validateLoadedCredential(
            DeviceSyncCredential credential,
            String expectedAccountId,
            String expectedWearerSubjectId,
            String expectedDeviceId
    ) {
        if (credential == null) {
            throw new IllegalStateException("凭证解密结果为空");
        }
        if (
                !credential.getAccountId().equals(expectedAccountId) ||
                !credential.getWearerSubjectId().equals(expectedWearerSubjectId) ||
                !credential.getDeviceId().equals(expectedDeviceId)
        ) {
            throw new IllegalStateException("凭证归属与存储键不一致");
        }
    }

    private SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The Android Keystore must be loaded before use, and it takes no stream or password.
        keyStore.load(null);

        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.SecretKeyEntry entry =
                    (KeyStore.SecretKeyEntry)
                            keyStore.getEntry(KEY_ALIAS, null);
            return entry.getSecretKey();
        }

        // Reached only when the alias is absent. Entries written under an earlier key then fail
        // decryption, and load clears them.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE
        );

        // Restricts the key to encrypt and decrypt with GCM and no padding, matching
        // AES_GCM_TRANSFORMATION.
        keyGenerator.init(
                new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT
                                | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(
                                KeyProperties.BLOCK_MODE_GCM
                        )
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_NONE
                        )
                        .setRandomizedEncryptionRequired(true)
                        .build()
        );

        return keyGenerator.generateKey();
    }
}
