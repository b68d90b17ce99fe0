/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding. The key is the UTF-8
 * bytes of a string, and the ciphertext travels as Base64 without line wraps. Each call builds a
 * fresh key and Cipher, and any failure is logged and returns null.
 */
package com.solvetra.jsview.core.internal;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * The key string's UTF-8 length must be 16, 24 or 32 bytes. Any other length makes cipher.init
     * throw, and the calling method returns null.
     */
    private static SecretKeySpec createKey(String key) {
        try {
            return new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        } catch (UnsupportedEncodingException ex) {
            Log.e("AESUtils", "createKey error:", ex);
            return null;
        }
    }

    public static String encrypt(String strToEncrypt, String key) {
        try {
            SecretKeySpec secretKey = createKey(key);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("AESUtils", "encrypt error:", e);
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String strToDecrypt, String key) {
        try {
            // Decoding with NO_WRAP matches encrypt, so output from encrypt round-trips here when
            // the same key string is used.
            byte[] encrypted = Base64.decode(strToDecrypt, Base64.NO_WRAP);
            SecretKeySpec secretKey = createKey(key);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(encrypted), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
