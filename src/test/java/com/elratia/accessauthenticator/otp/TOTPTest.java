/*
 * Checks TOTP.generateTOTP against fixed six-digit codes for one Base32 secret, at times 59 and
 * 1111111109 with a 30-second step. It also checks that a secret that is not Base32 throws
 * IllegalArgumentException.
 */
package com.elratia.accessauthenticator.otp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TOTPTest {
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    public void matchesTheRfc6238Sha1Vectors() {
        assertEquals("287082", TOTP.generateTOTP(SECRET, 59L, 30L, 6));
        assertEquals("081804", TOTP.generateTOTP(SECRET, 1111111109L, 30L, 6));
        // Case, spaces and padding do not change the key.
        assertEquals("081804", TOTP.generateTOTP("gezd gnbv gy3t qojq gezd gnbv gy3t qojq====", 1111111109L, 30L, 6));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesASecretThatIsNotBase32() {
        // The digit 1 lies outside the Base32 alphabet of A to Z and 2 to 7.
        TOTP.generateTOTP("GEZDGNBV1", 59L, 30L, 6);
    }
}
