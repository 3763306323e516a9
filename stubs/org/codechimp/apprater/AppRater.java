// Stand-in for AppRater (org.codechimp.apprater), which no registry serves: the rate-this-app prompt never shows.
package org.codechimp.apprater;

import android.content.Context;

public class AppRater {
    public static void app_launched(Context context) {
    }
}
