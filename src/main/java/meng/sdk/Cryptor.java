/*
 * Encrypts and decrypts strings with AES-GCM under one key that each instance derives the same
 * way, so any instance can decrypt what another encrypted. Encrypt writes a fresh random 12-byte
 * nonce, then the ciphertext and its 128-bit tag, as one Base64 string without line breaks;
 * decrypt splits that layout back apart.
 */
package meng.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor {
    private static final String SECRET = "meng.sdk.Cryptor";
    private static final int NONCE_LENGTH = 12;
    private static final Random RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    public Cryptor() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 always yields 32 bytes, so the key is AES-256; a platform without SHA-256 is
            // rethrown unchecked.
            key = new SecretKeySpec(digest.digest(SECRET.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String encrypt(String clear) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        byte[] clearBytes = clear.getBytes(StandardCharsets.UTF_8);
        // getOutputSize includes the tag, so for "clear text" (10 bytes) it gives 26, the array
        // holds 38 with the nonce, and the result is 52 Base64 characters.
        byte[] cipherText = new byte[cipher.getOutputSize(clearBytes.length) + nonce.length];
        cipher.doFinal(clearBytes, 0, clearBytes.length, cipherText, nonce.length);
        // The nonce goes in front after doFinal, into the 12 bytes left free before the
        // ciphertext.
        System.arraycopy(nonce, 0, cipherText, 0, nonce.length);
        return Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }

    public String decrypt(String ciphertext) throws GeneralSecurityException {
        byte[] data = Base64.decode(ciphertext, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
        // Altered input, or input not made by encrypt, fails the tag check and doFinal throws
        // AEADBadTagException.
        byte[] clear = cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
        return new String(clear, StandardCharsets.UTF_8);
    }
}
