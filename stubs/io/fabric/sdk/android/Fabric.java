// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: kits are taken and nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;

    public static Fabric with(Context context, Kit... kits) {
        if (instance == null) instance = new Fabric();
        return instance;
    }
}
