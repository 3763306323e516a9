package org.telegram.messenger;

import android.content.Context;

/**
 * Screen density for the crop views, read once from the context given to init.
 */
public class AndroidUtilities {
    public static float density = 1;

    public static void init(Context context) {
        if (context != null) {
            density = context.getResources().getDisplayMetrics().density;
        }
    }

    public static int dp(float value) {
        return value == 0 ? 0 : (int) Math.ceil(density * value);
    }
}
