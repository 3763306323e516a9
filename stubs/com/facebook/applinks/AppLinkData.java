// Stand-in for the Facebook SDK app links (com.facebook.applinks), which need Facebook's servers: no app link
// is ever found, in the launching intent or deferred.
package com.facebook.applinks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    private Uri targetUri;

    public static AppLinkData createFromActivity(Activity activity) {
        return null;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
