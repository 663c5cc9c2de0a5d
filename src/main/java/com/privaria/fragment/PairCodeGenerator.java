/*
 * Digests the given string once and returns the result as 32 lower-case hex characters. The
 * constructor only stores the input, so generate can be called any number of times and gives the
 * same result each time.
 */
package com.privaria.fragment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Pairing code posted with a scanned PC-login token. The caller hands in "saltforpc" + token and
 * calls the input the "unencrypted" pair, so the code is a one-way digest of the salted token.
 * The digest is MD5, the one the app names elsewhere (CloudConfig.KEY_PASSWD_MD5,
 * CloudStorage.nativeGetStrMD5), written as lower-case hex.
 */
public class PairCodeGenerator {
    private final String pairWithUnencryptedToken;

    public PairCodeGenerator(String pairWithUnencryptedToken) {
        this.pairWithUnencryptedToken = pairWithUnencryptedToken;
    }

    public String generate() throws NoSuchAlgorithmException {
        // Encoding with UTF-8 makes the digest the same whatever the device's default charset.
        byte[] digest = MessageDigest.getInstance("MD5").digest(pairWithUnencryptedToken.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff" rather than as a
            // negative number. %02x keeps a leading zero, giving exactly two characters per byte.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
