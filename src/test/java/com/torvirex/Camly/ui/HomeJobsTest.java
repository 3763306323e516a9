/*
 * Robolectric tests that drive the home activity's buttons and its launch-time network work
 * against a local HTTP server the class rule starts once for the whole class. Each test builds a
 * fresh HomeActivity and clicks a view, or polls with await until an intent or dialog appears. It
 * then builds the started activity from that intent to check what it shows or starts next. Several
 * tests set the package's versionName through the shadow package manager before the home screen is
 * built. Tests that need a different server point the "camly.server_url" system property at it and
 * restore the class server's URL in finally, so later tests see the shared server again.
 */
package com.torvirex.Camly.ui;

import static localserver.LocalServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivityOnLaunch;
import com.torvirex.Camly.ui.pro_baner.ProBanerActivity;
import com.torvirex.Camly.ui.shop.about.AboutActivity;
import com.torvirex.Camly.ui.shop.about.WebActivity;

import localserver.LocalServer;
import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen's buttons, its about screen, and what its launch fetches: the version check, news, the partner app banner. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * A static class rule, so one server serves every test here; its URL is the base the
     * subscription and news page assertions are built from.
     */
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    /** The media store, holding one picture at PATH. */
    public static class Media extends ContentProvider {
        static final String PATH = "/sdcard/DCIM/Camera/IMG_1.jpg";
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and sort order and answers every query with the same single
         * row. The row holds one value, so a projection of any other width makes
         * MatrixCursor.addRow throw.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{PATH});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Asserts that the intent targets EditActivity. It then creates the editor from that intent
     * without running its lifecycle and returns getStartUrl's result.
     */
    private static String editorUrl(Intent started) {
        assertEquals(EditActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EditActivity.class, started).get().getStartUrl();
    }

    @Test
    public void photoButtonBringsTheCameraPictureToTheEditor() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // As on a device, for an app targeting API 24+: a file:// URI handed to another app is refused.
        StrictMode.enableDeathOnFileUriExposure();
        // The click runs inside try so that finally always turns the death penalty off again, even
        // if the click throws, and it cannot carry over into later tests.
        try {
            home.findViewById(R.id.photo).performClick();
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        // A null latest toast shows the click reported no error to the user.
        assertNull(ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The URI the camera was told to write to; the editor must later start from this same URI.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // A null data intent stands for a camera that writes to EXTRA_OUTPUT and returns no data,
        // so the editor's URL can only come from the output URI given earlier.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(output.toString(), editorUrl(shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void galleryButtonBringsThePickedPictureToTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(Media.class).create("media");
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, new IntentFilter(Intent.ACTION_PICK, "image/*"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals("file://" + Media.PATH, editorUrl(shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void galleryButtonWithoutAPickerLeavesTheOtherButtonsWorking() {
        // With activity checks on, starting an intent that no activity resolves throws, which is
        // how a missing picker shows up here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The device has no picker app.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.gallery).performClick();
        // The toast shows the failed start was handled and the activity kept running, so the info
        // button can still be tested.
        assertEquals(home.getString(R.string.home_gallery_not_found), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.info).performClick();
        // (the launch's subscription screen is passed over)
        Intent started;
        // Takes started intents one by one until the about screen's. If the queue runs out first,
        // started is null and assertNotNull fails.
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (started != null && !AboutActivity.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
    }

    @Test
    public void theLaunchShowsTheSubscriptionScreenWhoseBuyTheStoreRefuses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent[] started = new Intent[1];
        // Each poll takes one started intent and keeps it only if it is the subscription screen,
        // so any intents before it are dropped. The one-element array lets the lambda hand its
        // result out.
        await(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(SubscriptionActivityOnLaunch.class.getName()));
        SubscriptionActivityOnLaunch screen = Robolectric.buildActivity(SubscriptionActivityOnLaunch.class, started[0]).setup().get();
        // The screen's web view loads the page from the class server, with platform=android as the
        // query.
        assertEquals(SERVER.getUrl() + "files/subscription.html?platform=android",
                shadowOf((android.webkit.WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        screen.findViewById(R.id.buyButton).performClick();
        // The buy click's work is posted, so the main looper is drained before checking that the
        // screen stayed open and nothing was recorded as purchased.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertFalse(InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased());

        // Once per launch: neither a recreate (a rotation) nor a later home screen in the same process shows it again.
        Robolectric.buildActivity(HomeActivity.class).setup().recreate();
        // The sleep gives the new home screen's background launch work time to post to the main
        // looper before it is drained.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the application's queue of started activities, so starts from both the new and the
        // recreated home activity are checked, until the queue is empty.
        for (Intent again; (again = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(again.getComponent().getClassName().equals(SubscriptionActivityOnLaunch.class.getName()));
        }
    }

    @Test
    public void aboutScreenShowsTheVersionAndItsLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the version the about screen must show; changing the mutable package info changes
        // what PackageManager reports for this package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.info).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

        about.findViewById(R.id.mail).performClick();
        // The send intent travels inside the started intent as its EXTRA_INTENT extra.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(about.getString(R.string.about_mail_recipient), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        about.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.web).performClick();
        // The started data string must equal the URL resource in lower case.
        assertEquals(about.getString(R.string.about_web_url).toLowerCase(), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.close).performClick();
        // isFinishing shows the close button finished the screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void aNewerVersionOnTheServerOffersTheMarketPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 0.9 is set as the installed version so the server's version is newer and the launch
        // offers an update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The dialog only appears after the version comes back from the server, so this polls
        // instead of checking once.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper is drained before reading the
        // started market intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void newsOpensOnceInAWebPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent[] web = new Intent[1];
        // (the launch's subscription screen is passed over)
        await(() -> (web[0] = shadowOf(home).getNextStartedActivity()) != null && web[0].getComponent().getClassName().equals(WebActivity.class.getName()));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web[0]).setup().get();
        // The news page comes from the class server's files.
        assertEquals(SERVER.getUrl() + "files/news.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.web)).getLastLoadedUrl());

        // A second home screen in the same process must not open the news again. After a second's
        // wait and a drained looper it has started nothing.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void partnerAppBannerShowsOnceItsImagesAreCachedAndOpensTheMarket() throws Exception {
        // The server's config here also names a partner app, with one banner image.
        LocalServer promoServer = LocalServer.start(0, LocalServerRule.dataWith("layapp",
                "{\"images\": [\"{base}files/upgrade_1.png\"], \"appId\": \"com.example.layapp\", \"enable\": true, \"showBanner\": true}"));
        // Set before the home screen is built, so its launch uses the promo server. The finally
        // block restores the class server's URL and stops the promo server.
        System.setProperty("camly.server_url", promoServer.getUrl());
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // show is called only after isProBannerShow turns true, so the banner is not launched
            // before it is ready.
            await(() -> ProBanerActivity.isProBannerShow(home));
            ProBanerActivity.show(home);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(ProBanerActivity.class.getName(), started.getComponent().getClassName());
            ProBanerActivity banner = Robolectric.buildActivity(ProBanerActivity.class, started).setup().get();
            assertFalse(banner.isFinishing());
            banner.findViewById(R.id.buy_button).performClick();
            // The buy button opens the market page for the appId named in the config above.
            assertEquals("market://details?id=com.example.layapp", shadowOf(banner).getNextStartedActivity().getDataString());
        } finally {
            System.setProperty("camly.server_url", SERVER.getUrl());
            promoServer.stop();
        }
    }
}
