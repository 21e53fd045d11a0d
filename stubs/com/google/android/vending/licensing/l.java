// Stand-in for the licence policy that MoodSentry builds, from a library no registry serves.
package com.google.android.vending.licensing;

import android.content.Context;

public class l implements Policy {
    public l(Context context, AESObfuscator obfuscator) {
    }
}
