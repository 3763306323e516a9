// Stand-in for the Facebook SDK core (com.facebook), which needs Facebook's servers: nothing is sent.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
