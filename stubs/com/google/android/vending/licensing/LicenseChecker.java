// Stand-in for the Google Play licensing library's LicenseChecker, which no registry serves.
// It stands for the licence server, which can't be reached here: every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Answers at once on the caller's thread, unlike the library, which consults its Policy
        // and the Play licensing service.
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
