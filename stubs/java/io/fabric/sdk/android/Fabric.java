package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK, which is not served by any registry. with() keeps the context and
 * the kits it is given; nothing is sent anywhere.
 */
public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        // Each call replaces the kept instance, whereas the Fabric SDK keeps its first instance
        // and ignores later calls.
        singleton = new Fabric(context.getApplicationContext(), kits);
        return singleton;
    }
}
