/*
 * Turns push payload intents into system notifications. onHandle reads the text, count, image,
 * sound and pushType extras and drops pushes with no text. When a push has an image URL, a small
 * bitmap is loaded on a background thread first. showNotify then skips pushes that the app's
 * free-content flags or a bought subscription make pointless; otherwise it posts a notification
 * whose tap broadcasts the push type to SchedulePushClickReceiver. The static helpers build their
 * own payloads and feed them through the same path.
 */
package com.torvirex.Camly.service.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.scheduler.SchedulePushClickReceiver;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.PromoSubscriptionConfig;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Set;

public class PushHandler {

    private static void clearAllNotifies(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * On Android O and later, a notification posted to a channel that does not exist is not shown,
     * so the channel is created on first use. It gets high importance and a single-space name. On
     * older versions the id is only handed to the builder, which ignores it.
     */
    public static String getChannelId(Context context) {
        String CHANNEL_ID = "channel_id";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);

            if (channel == null){

                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel pannel = new NotificationChannel(CHANNEL_ID, " ", importance);
                notificationManager.createNotificationChannel(pannel);
            }

        }
        return CHANNEL_ID;
    }

    private String parseCount(Intent data){
        return data.getExtras().getString("count");
    }

    private String parseMessage(Context context, Intent data){
        if (data == null)
            return "";
        if (data.getExtras() == null)
            return "";
        String msg = data.getExtras().getString("text");
        if (TextUtils.isEmpty(msg))
            return "";
        else
            return msg;
    }

    /**
     * Accepts the type either as an int or as a numeric string. Bundle.getInt returns the default
     * 0 when the extra is a String, so "5" falls through to parseInt and yields 5. A missing or
     * non-numeric value gives 0.
     */
    private int parsePushType(Intent data){
        int pushType = 0;
        try{
            pushType = data.getExtras().getInt("pushType", 0);
        }catch (Throwable e){ e.printStackTrace();}

        if (pushType != 0)return pushType;

        String pushTypeString = data.getExtras().getString("pushType");
        if (TextUtils.isEmpty(pushTypeString))
            pushTypeString = "0";

        pushType = 0;
        try{
            pushType = Integer.parseInt(pushTypeString);
        }catch (Throwable e){ e.printStackTrace();}

        return pushType;
    }

    public String parseImage(Intent data){
        String image = data.getExtras().getString("image");
        return image;
    }

    /**
     * Only the string "true", in any letter case, turns sound on; a missing extra or a non-string
     * extra gives false.
     */
    private boolean parseSound(Intent data){
        String sound = data.getExtras().getString("sound");
        return "true".equalsIgnoreCase(sound);
    }

    private void showNotify(Context context, String count, boolean isSound, String msg, int Id, Bitmap bitmap, int pushType){
        // Because && binds before ||, any push is skipped whenever isAllFree or isProductsFree is
        // set, and types 5 and -1000 are also skipped once a subscription is bought. Every step is
        // inside the try, so a failed settings lookup or notify call drops the push after printing
        // the trace.
        try{
            // не показываем, если всё бесплатно или подписка уже куплена
            if ((pushType == 1 || pushType == 2)
                    && (InitDI.Companion.injectSettingsApp().isAllFree()
                        || InitDI.Companion.injectSettingsApp().isProductsFree())
                    || (pushType == 5 || pushType == -1000)
                        && InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()
                    || InitDI.Companion.injectSettingsApp().isAllFree()
                    || InitDI.Companion.injectSettingsApp().isProductsFree())
                return;

            // The tap goes to SchedulePushClickReceiver as a broadcast that carries only pushType;
            // the text and image are not passed on.
            Intent intent = new Intent(context, SchedulePushClickReceiver.class);
            intent.putExtra("pushType", pushType);

            // Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent keeps its old extras. The random
            // request code keeps pushes with different types from matching.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Utils.randomInt(5*13000), intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, getChannelId(context))
                            .setContentIntent(pendingIntent);

            // Shows the count as content info, for example "10" from testShow; a null or empty
            // count leaves it unset.
            if (!TextUtils.isEmpty(count))
                builder.setContentInfo(count);

            builder.setContentText(msg);
            builder.setContentTitle(Utils.getApplicationName(context));
            builder.setTicker(msg);

            builder.setSmallIcon(R.drawable.ic_notify);

            if (isSound)
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            if (bitmap != null)
                builder.setLargeIcon(bitmap);

            // The big-text style lets a long message expand past one line; the same text is also
            // used as the content text and the ticker.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(msg);
            builder.setStyle(bigTextStyle);

            Notification notification = builder.getNotification();
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);

            // оповещение закрывается по нажатию
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            // Every call from startProcessing passes id 1, so each new push replaces the one shown
            // before instead of stacking.
            notificationManager.cancel(Id);
            notificationManager.notify(Id, notification);
        }catch (Throwable e){ e.printStackTrace(); }
    }

    /**
     * Loads the image at 50 by 50 on the thread pool. A load failure is returned as the result
     * rather than thrown, and onPostExecute, back on the main thread, then posts the notification
     * without a large icon. A null result is handled the same way.
     */
    private void showNotifyWithImage(final Context context, final String msg, final String count,
                                     final String image, final boolean isSound, final int Id, final int pushType){
        new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                try{
                    return ImageLoader.getInstance().loadImageSync(image, new ImageSize(50, 50));
                }catch (Throwable e){ return e;}
            }

            @Override
            protected void onPostExecute(Object o) {
                if (o instanceof Bitmap){
                    Bitmap bitmap = (Bitmap) o;
                    showNotify(context, count, isSound, msg, Id, bitmap, pushType);
                }else
                    showNotify(context, count, isSound, msg, Id, null, pushType);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds the payload as a type 5 promo push with sound on, after logging every incoming
     * extra. pushType is put as the string "5", so parsePushType reads it through its string
     * branch. An empty text makes startProcessing drop the push.
     */
    public static void showSubscriptionPromoNotification(Context context, Intent data){
        PromoSubscriptionConfig.Companion.log("showSubscriptionPromoNotification " + data);

        try{
            Bundle extras = data.getExtras();
            Set<String> keys = extras.keySet();
            for (String key : keys )
                PromoSubscriptionConfig.Companion.log(key + " -> " + extras.get(key));

            Intent intent = new Intent();
            String text = extras.getString("text", "");

            PromoSubscriptionConfig.Companion.log("text = " + text);
            intent.putExtra("text", text);
            intent.putExtra("sound", "true");
            intent.putExtra("pushType", "5");

            PromoSubscriptionConfig.Companion.log("PushHandler().onHandle");
            new PushHandler().onHandle(context, intent);

        }catch (Throwable e){ e.printStackTrace(); }
    }

    /**
     * These early returns protect parseCount, parseImage and parseSound, which call getExtras
     * without checking for null.
     */
    private void startProcessing(Context context, Intent data){

        if (data == null)
            return;
        if (data.getExtras() == null)
            return;

        String msg = parseMessage(context, data);
        final String count = parseCount(data);
        final String image = parseImage(data);
        final boolean isSound = parseSound(data);
        final int pushType = parsePushType(data);

        if (TextUtils.isEmpty(msg))
            return;

        // Without an image the notification is posted right away on the calling thread; with one
        // it waits for the background load.
        if (TextUtils.isEmpty(image))
            showNotify(context, count, isSound, msg, 1, null, pushType);
        else
            showNotifyWithImage(context, msg, count, image, isSound, 1, pushType);

    }

    /**
     * Posts a sample push of type 4 with count "10" and sound on, through the full path including
     * the free-content checks.
     */
    public static void testShow(Context context){
        Intent intent = new Intent();
        intent.putExtra("text", "text");
        intent.putExtra("count", "10");
        intent.putExtra("sound", "true");
        intent.putExtra("pushType", "4");
        new PushHandler().onHandle(context, intent);
    }

    public void onHandle(Context context, Intent data) {
        startProcessing(context, data);
    }

}
