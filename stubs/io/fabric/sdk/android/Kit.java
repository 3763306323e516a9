// Stand-in for Fabric: see Fabric.
package io.fabric.sdk.android;

public abstract class Kit {
}
