/*
 * Encrypts and decrypts strings and byte arrays with AES in ECB mode with PKCS5 padding, using one
 * key built from the UTF-8 bytes of the constructor's string. Text goes from string to UTF-8 bytes
 * to cipher bytes, and optionally on to unwrapped Base64; decryption runs the same path in
 * reverse. Failures are logged or printed and come back as null instead of being thrown.
 */
package com.lorranix.android.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {


    private SecretKeySpec key;

    public CryptUtil(String keyString) throws UnsupportedEncodingException {
        // AES accepts only 16, 24 or 32 key bytes. Any other length fails when a cipher is
        // initialised, so every encrypt or decrypt then yields null.
        byte[] keyBytes = keyString.getBytes("UTF-8");
        key = new SecretKeySpec(keyBytes, "AES");
    }

    public String encryptToBase64(String input) {
        return Base64.encodeToString(encryptToBytes(input), Base64.NO_WRAP);
    }

    public byte[] encryptBytes(byte[] clearBytes) {
        byte[] encryptedBytes = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptedBytes = cipher.doFinal(clearBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedBytes;
    }

    public String decryptToString(byte[] input)
    {
        String output = null;
    try {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, key);
        output = new String(cipher.doFinal(input));
    } catch (Exception e) {
        Log.e("CryptUtil", "Decrypting Failed", e);
    }
    return output;
}

    public byte[] encryptToBytes(String input) {
        byte[] encryptedBytes = null;
        try {
            byte[] clearBytes = input.getBytes("UTF-8");
            encryptedBytes = encryptBytes(clearBytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encryptedBytes;
    }

    public String decryptBase64(String input) {
        if (input != null && input.length() > 0) {
            try {
                byte[] encryptedBytes = Base64.decode(input, Base64.NO_WRAP);
                return decryptToString(encryptedBytes);
            } catch (Exception e) {
                Log.e("CryptUtil", "Exception in Decrypting", e);
            }
        }
        // Null or empty input, and input that is not valid Base64, come back unchanged. A failed
        // decryption comes back as null from decryptToString.
        return input;
    }
}
