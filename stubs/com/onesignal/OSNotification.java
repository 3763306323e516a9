// Stand-in for OneSignal 3.x: see OneSignal.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
