/*
 * Hashes text with MD5 and runs AES in CBC mode without cipher padding, using a key and IV built
 * from the UTF-8 bytes of two constants. One Cipher is kept per instance and re-initialized at the
 * start of every encrypt and decrypt, so one instance must not be used by two threads at once.
 * Ciphertext travels as hex: bytesToHex writes two lowercase digits per byte, and hexToBytes reads
 * them back.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 hashes for auth strings and PINs, and the AES round trip of passwords sent between the
 * settings server and the unit: encrypt gives raw bytes, sent as bytesToHex, and decrypt takes
 * that hex back. The text is padded with zero bytes to whole blocks, and decrypt strips them.
 */
public class MCrypt {

    private static final String TAG = "MCrypt";

    private static final String KEY = "rd6-local-key-16";
    private static final String IV = "rd6-local-iv-016";

    private SecretKeySpec _keySpec;
    private IvParameterSpec _ivSpec;
    private Cipher _cipher;

    public MCrypt() {
        _keySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
        _ivSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));

        try {
            // A failure here is only logged and leaves _cipher null, so later encrypt or decrypt
            // calls throw instead.
            _cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (Exception e) {
            Log.e(TAG, "MCrypt", e);
        }
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0)
            throw new Exception("Empty string");

        _cipher.init(Cipher.ENCRYPT_MODE, _keySpec, _ivSpec);

        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // rounds up to whole 16-byte blocks; the new bytes stay zero
        byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);

        // NoPadding needs whole blocks. For example, 5 bytes round to (5 + 15) / 16 * 16 = 16, 17
        // bytes round to 32, and 16 stay 16.
        return _cipher.doFinal(padded);
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0)
            throw new Exception("Empty string");

        _cipher.init(Cipher.DECRYPT_MODE, _keySpec, _ivSpec);

        // hexToBytes ignores a trailing odd digit. Input that is not a whole number of 16-byte
        // blocks makes doFinal throw.
        byte[] data = _cipher.doFinal(hexToBytes(code));

        int length = data.length;
        // Walks back over the zero bytes encrypt added. The result is raw bytes, not a String.
        while (length > 0 && data[length - 1] == 0)
            length--;

        return Arrays.copyOf(data, length);
    }

    public static String bytesToHex(byte[] data) {
        if (data == null)
            return null;

        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte part : data) {
            // Shifting and masking each half gives digits 0 to 15 even for negative bytes; for
            // example, -1 becomes "ff".
            builder.append(Character.forDigit((part >> 4) & 0x0f, 16));
            builder.append(Character.forDigit(part & 0x0f, 16));
        }

        return builder.toString();
    }

    private static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];

        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);

        return data;
    }

    /**
     * Gets the lowercase, 32-character hex MD5 of the UTF-8 bytes of the text.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.e(TAG, "md5", e);
        }

        // An empty string, not null, comes back when MD5 is unavailable or the text is null.
        return "";
    }
}
