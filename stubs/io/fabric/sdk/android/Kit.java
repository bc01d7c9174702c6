// Stand-in for Fabric's Kit (not served by any registry): a component handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
