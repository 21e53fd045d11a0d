// Stand-in for the Google Play licensing library's obfuscator, which no registry serves.
// It only holds what it is given: the stand-in licence check stores nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
    /**
     * Ignores its arguments here, unlike the library's, which derives an AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
