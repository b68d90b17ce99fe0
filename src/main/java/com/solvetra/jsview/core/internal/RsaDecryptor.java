/*
 * Decrypts Base64 data that was encrypted with an RSA private key, using the matching public key
 * given as Base64-encoded X.509 bytes. Failures are logged, and decrypt2 then yields an empty
 * string while getPublicKey2 yields null.
 */
package com.solvetra.jsview.core.internal;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaDecryptor {
    public static String decrypt2(String publicKeyStr, String encryptedData) {
        try {
            PublicKey publicKey = getPublicKey2(publicKeyStr);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            
            byte[] encryptedBytes = Base64.decode(encryptedData, Base64.DEFAULT);
            // Input is processed in fixed 256-byte blocks, which is the block size of a 2048-bit
            // key. The input length is expected to be a multiple of 256; for example, 512 bytes
            // gives 2 blocks.
            int keyLength = 256;
            double blockCount = encryptedBytes.length / (double) keyLength;
            int numBlocks = (int) Math.ceil(blockCount);
            
            // Each block unpads to at most 256 plaintext bytes, so this buffer is large enough.
            // totalDecrypted is both the true length and the write offset for the next block.
            byte[] decryptedBytes = new byte[numBlocks * keyLength];
            int totalDecrypted = 0;
            
            for (int i = 0; i < numBlocks; i++) {
                totalDecrypted += cipher.doFinal(encryptedBytes, i * keyLength, keyLength, decryptedBytes, totalDecrypted);
            }
            
            return new String(decryptedBytes, 0, totalDecrypted, "UTF-8");
        } catch (Exception e) {
            Log.e("RsaDecrypt", "--decrypt():", e);
            return "";
        }
    }

    public static PublicKey getPublicKey2(String publicKeyStr) {
        try {
            byte[] keyBytes = Base64.decode(publicKeyStr, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            Log.e("RsaDecrypt", "getPublicKey():", e);
            return null;
        }
    }
}
