// Stand-in for the outside MCrypt library (com.serpro.library.String.MCrypt); it shares its key with the content server stand-in (contentserver.ContentServer).
package com.serpro.library.String;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a fixed key and IV; ciphertext travels as lower-case hex.
 * JDK classes only, so the server stand-in can use it outside Android.
 */
public class MCrypt {

    private static final byte[] KEY = "l4l-stand-in-key".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "l4l-stand-in-iv!".getBytes(StandardCharsets.US_ASCII);

    public MCrypt() {
    }

    /** Encrypts the text's UTF-8 bytes and answers the ciphertext as hex. */
    public String encrypt(String text) throws Exception {
        if (text == null || text.isEmpty()) {
            throw new Exception("Empty string");
        }
        byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(out.length * 2);
        for (byte b : out) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** Decrypts hex made by {@link #encrypt}; answers the plain bytes (UTF-8 text). */
    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.isEmpty()) {
            throw new Exception("Empty string");
        }
        if (code.length() % 2 != 0) {
            throw new Exception("Not a hex string");
        }
        byte[] in = new byte[code.length() / 2];
        for (int i = 0; i < in.length; i++) {
            int hi = Character.digit(code.charAt(2 * i), 16);
            int lo = Character.digit(code.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new Exception("Not a hex string");
            }
            in[i] = (byte) ((hi << 4) | lo);
        }
        return cipher(Cipher.DECRYPT_MODE).doFinal(in);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return c;
    }
}
