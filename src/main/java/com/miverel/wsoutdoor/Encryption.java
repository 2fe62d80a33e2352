/*
 * AES-encrypts a string's UTF-8 bytes under a fixed 16-byte key (ECB mode, PKCS5 padding) and
 * returns the result as Base64 text on one line, in a single static call that keeps no state
 * between calls.
 */
package com.miverel.wsoutdoor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the identifier sent to GEN_Register.
 */
public class Encryption {

    private static final byte[] KEY = "WSOutDoor-Key-16".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        }
        catch (Exception e) {
            // Any failure, even a null text (its NullPointerException is thrown inside the try),
            // comes out as an unchecked IllegalStateException, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
