// Stand-in for OneSignal 3.x push (com.onesignal), which needs Google Play services and OneSignal's servers:
// the device never registers, no notification arrives, tags and user ids are kept here only.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {
    private static String externalUserId;
    private static JSONObject tags;

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void setExternalUserId(String id) {
        externalUserId = id;
    }

    public static void sendTags(JSONObject keyValues) {
        tags = keyValues;
    }

    public static class Builder {
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribeWhenDisabled;
        private NotificationOpenedHandler openedHandler;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenDisabled = set;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
        }
    }
}
