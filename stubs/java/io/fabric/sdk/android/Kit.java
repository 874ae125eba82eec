package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK's Kit, which is not served by any registry: the type of the kits
 * passed to Fabric.with.
 */
public abstract class Kit {
}
