// Stand-in for OneSignal 3.x: see OneSignal. Public fields, as the app reads them.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
