package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics SDK, which is not served by any registry: the kit handed to
 * Fabric.with. It reports nothing.
 */
public class Crashlytics extends Kit {
}
