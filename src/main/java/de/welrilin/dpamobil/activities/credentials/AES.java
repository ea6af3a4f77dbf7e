/*
 * Encrypts and decrypts strings with AES under a key derived from a password. Both methods build
 * the key the same way, so text encrypted under one password decrypts only with that same
 * password. The ciphertext travels as Base64 text without line breaks.
 */
package de.welrilin.dpamobil.activities.credentials;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private static final String utf8 = StandardCharsets.UTF_8.name();
    private static final String aes = "AES";
    private static final String sha1 = "SHA-1";
    private static final String cipherSpec = "AES/ECB/PKCS5PADDING";

    /**
     * Length of the AES key in bytes; 32 bytes selects AES-256.
     */
    static final int keyLen = 32;

    public String encrypt(String plaintext, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] key = MessageDigest.getInstance(sha1).digest(password.getBytes(utf8));
        // SHA-1 yields 20 bytes, and copying them into 32 pads the tail with 12 zero bytes, so the
        // key is the digest followed by zeros.
        byte[] k = Arrays.copyOf(key, keyLen);
        SecretKeySpec secretKeySpec = new SecretKeySpec(k, aes);
        Cipher c = Cipher.getInstance(cipherSpec);
        c.init(Cipher.ENCRYPT_MODE, secretKeySpec);

        // NO_WRAP keeps the Base64 text on one line, and decrypt must decode with the same flag.
        return Base64.encodeToString(c.doFinal(plaintext.getBytes(utf8)), Base64.NO_WRAP);
    }

    public String decrypt(String ciphertext, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] key = MessageDigest.getInstance(sha1).digest(password.getBytes(utf8));
        byte[] k = Arrays.copyOf(key, keyLen);
        SecretKeySpec secretKeySpec = new SecretKeySpec(k, aes);
        Cipher c = Cipher.getInstance(cipherSpec);
        c.init(Cipher.DECRYPT_MODE, secretKeySpec);

        return new String(c.doFinal(Base64.decode(ciphertext,Base64.NO_WRAP)));
    }
}
