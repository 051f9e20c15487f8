/*
 * Encrypts and decrypts stored secret strings with a key resolved again at every create() call.
 * The secret comes from configure(), then the system property, then the environment variable, and
 * deriveKey hashes it into the AES key. encrypt and decrypt share the IV-prefixed layout, so
 * decrypt reads back only what encrypt wrote under the same secret. configure must run before the
 * first create() that should use the application setting.
 */
package com.garravan.irt.util.cipher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Encrypts and decrypts stored secrets (passwords, client secrets, API keys) with AES-256-GCM.
 * The key is derived (SHA-256) from the secret set in the setting {@value #SECRET_KEY_PROPERTY}
 * (also read from the system property of that name or the environment variable
 * {@value #SECRET_KEY_ENV_VARIABLE}). An encrypted value is Base64 of a random 12-byte IV followed
 * by the ciphertext and the 16-byte authentication tag, so the same secret encrypts differently
 * every time and a changed or foreign value fails to decrypt. Null stays null.
 */
public final class GarravanCipher {

    public static final String SECRET_KEY_PROPERTY = "irt.security.cipher-secret-key";
    public static final String SECRET_KEY_ENV_VARIABLE = "IRT_SECURITY_CIPHER_SECRET_KEY";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM's 12-byte IV. decrypt reads exactly this many leading bytes back as the IV.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag, which means GCM appends 16 bytes to each ciphertext.
     */
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Volatile, so a secret set by configure on the startup thread is seen by create() on any
     * thread. It stays null until configure runs.
     */
    private static volatile String configuredSecret;

    private final SecretKey key;

    private GarravanCipher(SecretKey key) {
        this.key = key;
    }

    /**
     * A cipher with the configured key; fails if no key is configured.
     */
    public static GarravanCipher create() {
        // The key is derived at every call. A secret changed through configure therefore affects
        // ciphers created afterwards, while existing instances keep their key.
        return new GarravanCipher(deriveKey(resolveSecret()));
    }

    /**
     * Sets the secret from the application settings; called once at start by
     * {@link GarravanCipherConfiguration}.
     */
    static void configure(String secret) {
        configuredSecret = secret;
    }

    public String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call is what makes repeated encryptions of one secret differ.
            // GCM must not reuse an IV under the same key.
            SECURE_RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The layout is the 12 IV bytes followed by doFinal's output, which is the ciphertext
            // plus the 16-byte tag. For example, a 5-byte UTF-8 secret gives 12+5+16=33 bytes, or
            // 44 Base64 characters.
            return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array()
            );
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Can't encrypt the value", ex);
        }
    }

    public String decrypt(String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText);
            // Data no longer than the IV cannot hold any ciphertext or tag, so it is rejected
            // early. For example, an empty string decodes to 0 bytes.
            if (data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("The value is not an encrypted value");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes serve as the IV, and the rest, tag included, goes to doFinal.
            // doFinal verifies the tag and throws a GeneralSecurityException on a wrong key or
            // altered data.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            byte[] plainText = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new IllegalStateException("Can't decrypt the value: it was not encrypted with the configured key", ex);
        }
    }

    private static String resolveSecret() {
        String secret = configuredSecret;
        // A blank value counts as unset at each step, so an empty setting falls through to the
        // system property and then to the environment variable.
        if (StringUtils.isBlank(secret)) {
            secret = System.getProperty(SECRET_KEY_PROPERTY);
        }
        if (StringUtils.isBlank(secret)) {
            secret = System.getenv(SECRET_KEY_ENV_VARIABLE);
        }
        if (StringUtils.isBlank(secret)) {
            throw new IllegalStateException("No cipher key is configured: set " + SECRET_KEY_PROPERTY);
        }
        return secret;
    }

    private static SecretKey deriveKey(String secret) {
        try {
            // SHA-256 always yields 32 bytes, which fixes the AES key at 256 bits whatever the
            // secret's length.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Can't derive the cipher key", ex);
        }
    }

}
