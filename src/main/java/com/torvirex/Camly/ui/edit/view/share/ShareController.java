package com.torvirex.Camly.ui.edit.view.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.PinkiePie;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.GenericFileProvider;
import com.torvirex.Camly.service.gcm.PushHandler;
import com.torvirex.Camly.service.managers.StateRestoreManager;
import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.SimpleOnTouchListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout that is itself the panel. It keeps the owning EditActivity from construction but
 * inflates nothing until show() runs init(), so every view field below is null before that.
 */
public class ShareController extends FrameLayout implements View.OnClickListener {
    private EditActivity activity;

    private View viewBase;

    private View cancelView;

    private View facebookView;
    private View twitterView;
    private View instagramView;
    private View saveView;
    private View otherView;

    private View otherWaiter;
    private View saveWaiter;
    private View instagramWaiter;
    private View twitterWaiter;
    private View facebookWaiter;

    private View otherText;
    private View saveText;
    private View instagramText;
    private View twitterText;
    private View facebookText;

    /**
     * Each task field is set when its task is created and set back to null in that task's
     * onPostExecute; isSameTaskExecute reads all three to refuse a second start while one is
     * pending.
     */
    private AsyncTask<Void, Void, File> saveAsyncTask;
    private AsyncTask<Void, Void, String> otherAsyncTask;
    private AsyncTask<Void, Void, String> shareByNameAsyncTask;

    /**
     * Created lazily on the main thread in the save task's onPostExecute and reused by later
     * saves.
     */
    private Handler handler;

    public ShareController(EditActivity activity) {
        super(activity);

        this.activity = activity;
    }

    /**
     * cancel(true) asks each pending task to interrupt its worker; AsyncTask then calls
     * onCancelled rather than onPostExecute for that task.
     */
    private void cancelAllAsyncTasts() {
        if (saveAsyncTask != null)   saveAsyncTask.cancel(true);
        if (otherAsyncTask != null)  otherAsyncTask.cancel(true);
        if (shareByNameAsyncTask != null) shareByNameAsyncTask.cancel(true);
    }

    /**
     * Work is cancelled before the panel is detached, so no result callback updates a panel that
     * has already left the center view. The activity's back and share controls, which show() hid,
     * are then made visible again.
     */
    private void close() {
        cancelAllAsyncTasts();

        activity.getCenterView().removeView(this);
        activity.setBackAndShareVisibility(View.VISIBLE);
    }

    private void hideAllWaiters() {
        otherWaiter.setVisibility(View.INVISIBLE);
        saveWaiter.setVisibility(View.INVISIBLE);
        instagramWaiter.setVisibility(View.INVISIBLE);
        twitterWaiter.setVisibility(View.INVISIBLE);
        facebookWaiter.setVisibility(View.INVISIBLE);
    }

    private void hideNotInstalldeViews() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            PackageManager packManager = activity.getPackageManager();

            boolean instagram = false;
            boolean twitter = false;
            boolean facebook = false;


            // If the query or a lookup throws, the catch prints it, and any button not yet set
            // keeps the visibility it has in the layout.
            List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(shareIntent, 0);
            if (!resolvedInfoList.isEmpty()) {
                for (ResolveInfo resolveInfo : resolvedInfoList) {
                    // One ResolveInfo can set several flags. For example, a package name
                    // containing "facebook" sets facebook and leaves the other two unchanged.
                    if (isInfoContains(resolveInfo, "facebook")) facebook = true;
                    if (isInfoContains(resolveInfo, "instagram")) instagram = true;
                    if (isInfoContains(resolveInfo, "twitter")) twitter = true;
                }
            }

            instagramView.setVisibility(instagram ? View.VISIBLE : View.GONE);
            twitterView.setVisibility(twitter ? View.VISIBLE : View.GONE);
            facebookView.setVisibility(facebook ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Has to run before anything reads the view fields. show() calls it each time the panel opens,
     * inflating view_edit_share into this FrameLayout.
     */
    private void init() {
        viewBase = LayoutInflater.from(activity).inflate(R.layout.view_edit_share, this);

        cancelView = viewBase.findViewById(R.id.cancel);

        otherView = viewBase.findViewById(R.id.other_layout);
        saveView = viewBase.findViewById(R.id.save_layout);

        instagramView = viewBase.findViewById(R.id.instagram_layout);
        twitterView = viewBase.findViewById(R.id.twitter_layout);
        facebookView = viewBase.findViewById(R.id.facebook_layout);

        otherWaiter = viewBase.findViewById(R.id.other_waiter);
        saveWaiter = viewBase.findViewById(R.id.save_waiter);

        instagramWaiter = viewBase.findViewById(R.id.instagram_waiter);
        twitterWaiter = viewBase.findViewById(R.id.twitter_waiter);
        facebookWaiter = viewBase.findViewById(R.id.facebook_waiter);

        otherText = viewBase.findViewById(R.id.other);
        saveText = viewBase.findViewById(R.id.save);

        instagramText = viewBase.findViewById(R.id.instagram);
        twitterText = viewBase.findViewById(R.id.twitter);
        facebookText = viewBase.findViewById(R.id.facebook);

        cancelView.setOnClickListener(this);

        otherView.setOnClickListener(this);
        saveView.setOnClickListener(this);

        instagramView.setOnClickListener(this);
        twitterView.setOnClickListener(this);
        facebookView.setOnClickListener(this);

        setOnTouchListener(new SimpleOnTouchListener(true));

        // Focus is taken so that dispatchKeyEvent receives the back key while the panel is shown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // Runs only after the views are found, because it sets their visibility. The waiters are
        // hidden next so no spinner shows before a task starts.
        hideNotInstalldeViews();

        hideAllWaiters();

        // Each button scales its own label on press, not the whole button.
        otherView.setOnTouchListener(new ScaleTouchListaner(otherText));
        saveView.setOnTouchListener(new ScaleTouchListaner(saveText));
        instagramView.setOnTouchListener(new ScaleTouchListaner(instagramText));
        twitterView.setOnTouchListener(new ScaleTouchListaner(twitterText));
        facebookView.setOnTouchListener(new ScaleTouchListaner(facebookText));
    }

    /**
     * Case-insensitive substring test on both the package name and the activity class name. Only
     * the ResolveInfo side is lowered, so value must already be lower case; every caller here
     * passes a lower-case tag.
     */
    private boolean isInfoContains(ResolveInfo resolveInfo, String value) {
        return resolveInfo.activityInfo.packageName.toLowerCase().contains(value) || resolveInfo.activityInfo.name.toLowerCase().contains(value);
    }

    UpgradeBannerManager upgradeBannerManager = null;

    /**
     * Busy flag for all three kinds of work. Any non-null task field blocks a new save or share,
     * and ScaleTouchListaner reads it to stop the press scaling.
     */
    private boolean isSameTaskExecute() {
        if(shareByNameAsyncTask != null) return true;
        if(saveAsyncTask != null) return true;
        if(otherAsyncTask != null) return true;

        return false;
    }

    /**
     * Writes to the gallery through Utils.saveImageToGallery off the main thread. A request made
     * while any task is pending is dropped without feedback.
     */
    private void saveFile() {
        if(isSameTaskExecute()) return;

        Utils.googleActionSend("photo", "save", "lib", activity);

        saveAsyncTask = new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                saveWaiter.setVisibility(View.VISIBLE);
            }

            // True only when the aftersave placement exists and lists at least one network. A null
            // at any step of the chain gives false.
            private boolean isShowAdAfterSave() {
                Config.AdPlacements adPlacements = InitDI.Companion.injectSettingsApp().getAdPlacements();
                if(adPlacements == null){
                    return false;
                }
                if(adPlacements.getAftersave() == null){
                    return false;
                }
                if(adPlacements.getAftersave().getNetworks() == null){
                    return false;
                }
                return adPlacements.getAftersave().getNetworks().size() > 0;
            }

            @Override
            protected File doInBackground(Void... params) {
                // activity.getBitmap() is read on the worker thread. A null file is treated as
                // failure in onPostExecute.
                return Utils.saveImageToGallery(activity.getBitmap(), activity);
            }

            // Runs on the main thread. The dirty flag is cleared and restore data dropped only
            // when saving returned a file.
            @Override
            protected void onPostExecute(File file) {
                saveAsyncTask = null;
                saveWaiter.setVisibility(View.INVISIBLE);
                if (file == null) {
                    Toast.makeText(activity, R.string.edit_share_save_cant_save_file, Toast.LENGTH_LONG).show();
                } else {
                    activity.setDirty(false);
                    new StateRestoreManager(activity).clearRestoreData();
                    showNotify(file, getContext());
                    Toast.makeText(activity, getContext().getString(R.string.edit_share_save_saved_success), Toast.LENGTH_LONG).show();
                }

                if (handler == null) handler = new Handler();

                // The runnable is posted whether or not the save succeeded. It fires 500 ms later,
                // or after 0 ms when the aftersave placement has at least one network.
                long delay = 500;
                if(isShowAdAfterSave()){
                    delay = 0;
                }
                handler.postDelayed(showUpgradeBanner, delay);
            }
        };
        saveAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds one to the sharing count in the app settings, then calls PinkiePie.DianePie(). saveFile
     * posts this runnable, while shareByName and shareOther make the same two calls directly
     * before their tasks start.
     */
    private Runnable showUpgradeBanner = new Runnable() {
        @Override
        public void run() {
            InitDI.Companion.injectSettingsApp().incSharingsCount();
            PinkiePie.DianePie();
        }
    };


    /**
     * Maps a tag to its spinner by case-insensitive comparison; a tag that matches none of the
     * five names changes nothing. shareByName passes facebook, twitter or instagram here.
     */
    private void setWaiterByName(String socialNetTag, boolean set) {
        if ("facebook".equalsIgnoreCase(socialNetTag)) {
            facebookWaiter.setVisibility(set ? View.VISIBLE : View.INVISIBLE);
        }

        if ("twitter".equalsIgnoreCase(socialNetTag)) {
            twitterWaiter.setVisibility(set ? View.VISIBLE : View.INVISIBLE);
        }

        if ("instagram".equalsIgnoreCase(socialNetTag)) {
            instagramWaiter.setVisibility(set ? View.VISIBLE : View.INVISIBLE);
        }

        if ("save".equalsIgnoreCase(socialNetTag)) {
            saveWaiter.setVisibility(set ? View.VISIBLE : View.INVISIBLE);
        }

        if ("other".equalsIgnoreCase(socialNetTag)) {
            otherWaiter.setVisibility(set ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Builds one ACTION_SEND intent for each resolved activity whose names contain the tag. Each
     * intent is pinned to that app's package with setPackage and carries the image URI from
     * GenericFileProvider.getUri with a read grant. The first intent becomes the chooser's main
     * target and the rest go in EXTRA_INITIAL_INTENTS, so only matching apps are offered. For
     * example, two matching activities give one main target plus one initial intent.
     */
    private void share(String socialNetTag, String subject, String message, Uri uri) {
        try {
            List<Intent> list = new ArrayList<>();
            final Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("image/*");

            PackageManager packManager = activity.getPackageManager();
            List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(intent, 0);

            if (!resolvedInfoList.isEmpty()) {
                for (ResolveInfo resolveInfo : resolvedInfoList) {
                    Intent loopIntent = new Intent(android.content.Intent.ACTION_SEND);
                    loopIntent.setType("image/*");
                    if (isInfoContains(resolveInfo, socialNetTag)) {
                        loopIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        loopIntent.putExtra(Intent.EXTRA_TEXT, message);
                        loopIntent.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUri(uri, getContext()));
                        loopIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        loopIntent.setPackage(resolveInfo.activityInfo.packageName);
                        list.add(loopIntent);
                    }
                }
                // With no match the list is empty, so remove(0) throws IndexOutOfBoundsException;
                // the catch logs it and no chooser opens.
                Intent chooserIntent = Intent.createChooser(list.remove(0), getContext().getString(R.string.edit_share_other_system_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, list.toArray(new Parcelable[]{}));
                activity.startActivity(chooserIntent);
            }
        } catch (Exception e) {
            Log.v("VM", "Exception while sending image on" + socialNetTag + " " + e.getMessage());
        }
    }

    /**
     * The sharing count and PinkiePie.DianePie() run on every accepted click, before the bitmap is
     * written, so they are counted even if the write later fails.
     */
    private void shareByName(final String socialNetName) {
        if(isSameTaskExecute()) return;

        InitDI.Companion.injectSettingsApp().incSharingsCount();
        PinkiePie.DianePie();

        Utils.googleActionSend("photo", "post", "social", activity);

        shareByNameAsyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                setWaiterByName(socialNetName, true);
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Any Throwable, out-of-memory included, becomes null, which onPostExecute
                    // reports with the cannot-save toast.
                    return Utils.saveBitmap(activity.getBitmap(), activity);
                } catch (Throwable e) {return null;}
            }

            @Override
            protected void onPostExecute(String file) {

                shareByNameAsyncTask = null;
                setWaiterByName(socialNetName, false);

                if (TextUtils.isEmpty(file)) {
                    Toast.makeText(activity, R.string.edit_share_save_cant_save_file, Toast.LENGTH_LONG).show();
                } else {
                    activity.setDirty(false);
                    new StateRestoreManager(activity).clearRestoreData();
                    // The saved path string is parsed as a Uri, and share() passes it through
                    // GenericFileProvider.getUri before putting it in each intent.
                    Uri imageUri = Uri.parse(file);
                    share(socialNetName, "", getContext().getString(R.string.edit_share_text_extra), imageUri);
                }
            }
        };
        shareByNameAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes the bitmap the same way shareByName does, but then opens an unrestricted system
     * chooser, so any app that accepts the send can receive the image.
     */
    private void shareOther() {
        if(isSameTaskExecute()) return;

        InitDI.Companion.injectSettingsApp().incSharingsCount();
        PinkiePie.DianePie();

        Utils.googleActionSend("photo", "post", "other", activity);

        otherAsyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                otherWaiter.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return Utils.saveBitmap(activity.getBitmap(), activity);
                } catch (Throwable e) {return null;}
            }

            @Override
            protected void onPostExecute(String file) {
                otherAsyncTask = null;
                otherWaiter.setVisibility(View.INVISIBLE);

                if (TextUtils.isEmpty(file)) {
                    Toast.makeText(activity, R.string.edit_share_save_cant_save_file, Toast.LENGTH_LONG).show();
                } else {
                    activity.setDirty(false);
                    new StateRestoreManager(activity).clearRestoreData();
                    try {
                        // The image travels as EXTRA_STREAM with a read grant.
                        // Intent.createChooser wraps the intent so the system picker appears even
                        // when one app is set as the default.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setData(GenericFileProvider.getUri(file, getContext()));
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sharingIntent.setType("image/png");
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUri(file, getContext()));
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(sharingIntent, getContext().getString(R.string.edit_share_other_system_title)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        otherAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only back key down is consumed. Other keys are passed to super.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Each action button asks for storage permission first and starts its work only from the
     * granted callback; the denied callback does nothing. Cancel closes the panel without a
     * permission request.
     */
    @Override
    public void onClick(View v) {
        if (facebookView == v) {
            activity.getPermissionsChecker().requestPermissionStorage(() -> {
                shareByName("facebook");
            }, () -> {
            });
        }

        if (twitterView == v) {
            activity.getPermissionsChecker().requestPermissionStorage(() -> {
                shareByName("twitter");
            }, () -> {
            });
        }

        if (instagramView == v) {
            activity.getPermissionsChecker().requestPermissionStorage(() -> {
                shareByName("instagram");
            }, () -> {
            });
        }

        if (saveView == v) {
            activity.getPermissionsChecker().requestPermissionStorage(() -> {
                saveFile();
            }, () -> {
            });
        }

        if (otherView == v) {
            activity.getPermissionsChecker().requestPermissionStorage(() -> {
                shareOther();
            }, () -> {
            });
        }

        if (cancelView == v) {
            close();
        }
    }

    /**
     * metoda do pokazania bloku do opcji "udostepnij"
     */
    public void show() {
        // init() has to come before addView so the panel is wired and focused when it appears.
        // Hiding the activity's back and share controls is undone in close().
        init();
        activity.setBackAndShareVisibility(View.GONE);
        activity.getCenterView().addView(this);
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Share");
    }

    /**
     * Shrinks the given label to 90% on press and restores full size on up, cancel or outside.
     * onTouch returns false on every path, so the button's click listener still fires. While any
     * task is pending, the label is held at full size; below Honeycomb, nothing is scaled.
     */
    private class ScaleTouchListaner implements OnTouchListener {
        private View scaleView;

        public ScaleTouchListaner(View scaleView) {
            this.scaleView = scaleView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return false;

            if(isSameTaskExecute()){
                scaleView.setScaleX(1f);
                scaleView.setScaleY(1f);
                return false;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                scaleView.setScaleX(0.9f);
                scaleView.setScaleY(0.9f);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE
                    || event.getAction() == MotionEvent.ACTION_UP) {
                scaleView.setScaleX(1f);
                scaleView.setScaleY(1f);
            }
            return false;
        }
    }

    /**
     * Loads a thumbnail of the saved file at a 50 by 50 target size off the main thread. It then
     * posts the notification from the main thread with that bitmap, or with no large icon when
     * loading threw or returned something other than a Bitmap, such as null.
     */
    public static void showNotify(final File file, final Context context) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return ImageLoader.getInstance().loadImageSync("file://" + file.getAbsolutePath(), new ImageSize(50, 50));
                } catch (Throwable e) {return e;}
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Bitmap) {
                    showNotify(file, (Bitmap) result, context);
                } else {
                    showNotify(file, null, context);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a notification whose tap opens the saved file as image/png through an immutable
     * PendingIntent. Any Throwable is printed, and no notification is posted if it occurs before
     * notify.
     */
    public static void showNotify(File file, Bitmap bitmap, final Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            intent.setDataAndType(GenericFileProvider.getUri(file, context), "image/png");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The request code comes from Utils.randomInt(65000). PendingIntents with different
            // request codes are kept apart by the system instead of one replacing another.
            PendingIntent pending = PendingIntent.getActivity(context, Utils.randomInt(65000), intent, PendingIntent.FLAG_IMMUTABLE);

            String textVal = context.getString(R.string.edit_share_save_saved_success);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PushHandler.getChannelId(context));
            builder.setContentIntent(pending);
            builder.setContentText(textVal);
            builder.setContentTitle(Utils.getApplicationName(context));
            builder.setTicker(textVal);

            builder.setSmallIcon(R.drawable.ic_notify);

            if (bitmap != null)
                builder.setLargeIcon(bitmap);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(textVal));

            Notification notification = builder.getNotification();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Auto-cancel removes the notification when it is tapped. Because the id is always 1,
            // each new save first cancels and then replaces the previous save notification instead
            // of adding another.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            manager.cancel(1);
            manager.notify(1, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
