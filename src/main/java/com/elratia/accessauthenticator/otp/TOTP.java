package com.elratia.accessauthenticator.otp;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238) with HMAC-SHA1, keyed by a Base32 secret.
 */
public class TOTP {
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private TOTP() { }

    /**
     * @param secret the shared secret in Base32 (RFC 4648); case, spaces and '=' padding are ignored
     * @param time seconds since the epoch
     * @param period the length of one step in seconds
     * @param digits the length of the code
     * @throws IllegalArgumentException when the secret is not Base32
     */
    public static String generateTOTP(String secret, long time, long period, int digits) {
        byte[] key = decodeBase32(secret);
        long counter = time / period;
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) counter;
            counter >>>= 8;
        }

        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "RAW"));
            hash = mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }

        // Dynamic truncation (RFC 4226): the low nibble of the last byte picks four bytes.
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        long code = binary % (long) Math.pow(10, digits);

        StringBuilder result = new StringBuilder(Long.toString(code));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    private static byte[] decodeBase32(String secret) {
        String text = secret.replace(" ", "").replace("=", "").toUpperCase();
        byte[] out = new byte[text.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (char c : text.toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("Secret is not Base32: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out[index++] = (byte) (buffer >> bits);
            }
        }
        return out;
    }
}
