// Stand-in for the Google Play licensing library's Policy, which no registry serves.
package com.google.android.vending.licensing;

/**
 * Lacks the library's allowAccess and processServerResponse.
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
}
