/*
 * Encrypts and decrypts byte arrays with AES-GCM under one key kept in the app's files folder.
 * Both methods fetch the key through loadOrCreateKey, so whichever runs first creates it. Each
 * output is laid out as a 12-byte IV followed by the ciphertext and its 16-byte tag, and decrypt
 * expects that same layout.
 */
package org.teldeto.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// CryptoUtil with random IV prepended
public class CryptoUtil {
    private static final String KEY_FILE = "secret.key";
    private static final String ALGO = "AES";
    private static final String TRANS = "AES/GCM/NoPadding";

    public static byte[] encrypt(Context ctx, byte[] raw) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = loadOrCreateKey(ctx);
        SecretKeySpec ks = new SecretKeySpec(keyBytes, ALGO);
        Cipher c = Cipher.getInstance(TRANS);
        // A fresh random IV is drawn for each call, so encrypting the same input twice gives
        // different output.
        byte[] iv = new byte[12];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(iv);
        c.init(Cipher.ENCRYPT_MODE, ks, new GCMParameterSpec(128, iv));
        // GCM adds its 128-bit tag to the end of the ciphertext, so 5 input bytes give 21 bytes
        // here and 33 bytes in the output below.
        byte[] ct = c.doFinal(raw);
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return out;
    }

    public static byte[] decrypt(Context ctx, byte[] enc) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = loadOrCreateKey(ctx);
        SecretKeySpec ks = new SecretKeySpec(keyBytes, ALGO);
        Cipher c = Cipher.getInstance(TRANS);
        byte[] iv = new byte[12];
        // The first 12 bytes are the IV, so enc must hold at least 12 bytes or this copy throws.
        System.arraycopy(enc, 0, iv, 0, iv.length);
        c.init(Cipher.DECRYPT_MODE, ks, new GCMParameterSpec(128, iv));
        byte[] ct = new byte[enc.length - iv.length];
        System.arraycopy(enc, iv.length, ct, 0, ct.length);
        // If the tag does not match the key and data, doFinal throws a BadPaddingException
        // subclass rather than returning altered bytes.
        return c.doFinal(ct);
    }

    /**
     * The first call writes a random 16-byte key, which makes AES-128. Later calls read back the
     * whole file, so replacing or deleting it makes earlier output impossible to decrypt.
     */
    public static byte[] loadOrCreateKey(Context ctx) throws IOException {
        File f = new File(ctx.getFilesDir(), KEY_FILE);
        if (!f.exists()) {
            byte[] key = new byte[16];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(key);
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(key); fos.close();
            return key;
        } else {
            FileInputStream fis = new FileInputStream(f);
            byte[] key = new byte[(int)f.length()];
            fis.read(key); fis.close();
            return key;
        }
    }
}
