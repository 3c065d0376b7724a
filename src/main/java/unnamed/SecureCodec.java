/*
 * Encrypts and decrypts strings with AES-GCM under a key hashed from any text, putting a fresh
 * random IV in front of the ciphertext and tag and Base64-encoding the whole. encrypt and decrypt
 * both build their Cipher through the private factory, so the same key string always gives the
 * same AES key; the only state shared between calls is the SecureRandom.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM of stored values, as Base64 text of IV and ciphertext. */
public final class SecureCodec {

    /**
     * Any text works as a key, because cipher hashes it down to 32 bytes.
     */
    private static final String DEFAULT_KEY = "apmobilesecuritysdk-config-store";
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes, so encrypting "v1" gives 12 + 2 + 16 = 30 bytes, which is 40
     * Base64 chars.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureCodec() {}

    public static String defaultKey() {
        return DEFAULT_KEY;
    }

    public static String encrypt(String key, String value) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    /** Throws where the text was not made by encrypt with this key. */
    public static String decrypt(String key, String value) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(value);
        // Guarantees that copyOf takes a real IV rather than zero padding; input shorter than 28
        // bytes still fails in doFinal, because the 16-byte tag is missing.
        if (data.length < IV_LENGTH) throw new GeneralSecurityException("too short");
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // A fresh Cipher is made on every call, so no instance is shared between threads or reused
        // for a second encryption with the same IV.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
