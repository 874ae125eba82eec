package com.google.android.gms.security;

import android.content.Context;

/**
 * Stand-in for Google Play services' ProviderInstaller, which is not served by any registry. The
 * real one updates the security provider so that old devices get TLS 1.2. The platform the app
 * runs on already has it, so there is nothing to install.
 */
public class ProviderInstaller {

    public static void installIfNeeded(Context context) {
    }
}
