/*
 * Copies a video into the gallery on an AsyncTask pool thread. Back on the main thread, a failed
 * copy shows an error toast. A successful copy instead posts a notification that opens the copy,
 * launches the system share chooser for it and shows a success toast. share returns before any of
 * this happens.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.torvirex.Camly.R;
import com.torvirex.Camly.service.GenericFileProvider;
import com.torvirex.Camly.service.gcm.PushHandler;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.Utils;

import java.io.File;

public class VideoShareHelper {
    private String videoPath;
    private Context context;
    /**
     * Optional large icon for the notification; null leaves the icon unset.
     */
    private final Bitmap cover;

    public VideoShareHelper(String videoPath, Bitmap cover, Context context) {
        this.videoPath = videoPath;
        this.context = context;
        this.cover = cover;
    }

    private Context getContext() {
        return context;
    }

    private void shareGallery() {
        // doInBackground runs on the shared thread pool and onPostExecute on the main thread,
        // where the toasts and activity start happen. A null copy result counts as failure.
        new AsyncTask<Object, Object, File>() {
            @Override
            protected File doInBackground(Object... params) {
                File copyResult = Utils.copyToGallery(videoPath, getContext());
                return copyResult;
            }

            @Override
            protected void onPostExecute(File r) {
                if (r == null) {
                    Toast.makeText(getContext(),
                            com.torvirex.Camly.R.string.edit_tensor_share_error_cant_save_result,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Both the notification and the chooser point at the gallery copy, not at
                    // videoPath.
                    showNotify(r, cover);
                    shareOther(r);

                    Toast.makeText(getContext(),
                            getContext().getString(R.string.edit_tensor_share_to_gallery_success),
                            Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void shareOther(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getString(R.string.edit_tensor_share_message_title));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getContext().getString(R.string.edit_tensor_share_message_text));
        // The URI from GenericFileProvider goes with FLAG_GRANT_READ_URI_PERMISSION so the chosen
        // app may read the file. If no activity can take the chooser, the failure is only logged.
        shareIntent.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUri(file, getContext()));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.edit_tensor_share_system_title)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showNotify(File file, Bitmap cover) {
        // Any failure while building or posting is caught and logged, so a notification problem
        // does not stop the share chooser that follows.
        try {
            Context context = getContext();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(GenericFileProvider.getUri(file, context), "video/mp4");

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // A random request code below 65000 keeps one share's PendingIntent from matching
            // another's. Without FLAG_UPDATE_CURRENT, any matching PendingIntent stays as it was.
            PendingIntent pIntent = PendingIntent.getActivity(context, Utils.randomInt(65000), intent, PendingIntent.FLAG_IMMUTABLE);

            String message_popup_text = getContext().getString(R.string.edit_tensor_share_to_gallery_success);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PushHandler.getChannelId(context));
            mBuilder.setContentIntent(pIntent);
            mBuilder.setContentText(message_popup_text);
            mBuilder.setContentTitle(Utils.getApplicationName(context));
            mBuilder.setTicker(message_popup_text);
            mBuilder.setSmallIcon(R.drawable.ic_notify);
            if (cover != null) {
                mBuilder.setLargeIcon(cover);
            }


            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message_popup_text));

            Notification notification = mBuilder.getNotification();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Auto-cancel removes the notification when it is tapped. Cancelling and posting under
            // the fixed id 1 replaces the previous share notification rather than adding another.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.cancel(1);
            notificationManager.notify(1, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void share() {
        shareGallery();
    }
}
