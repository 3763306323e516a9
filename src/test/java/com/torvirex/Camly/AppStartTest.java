/*
 * Launches the app's real activities under Robolectric: the home screen, the editor opened from a
 * gallery pick, and the editor opened by an edit or send intent from another app. A class rule
 * runs a local server for the whole class. Tests idle the main looper so that posted work finishes
 * before views are checked. The pictures are 64×48 PNGs written with ImageIO into temp files.
 */
package com.torvirex.Camly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;

import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.ui.edit.EditActivity;

import java.awt.image.BufferedImage;

import java.io.File;

import javax.imageio.ImageIO;

import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Starts the launcher activity through the real BaseApplication, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * As a ClassRule, it starts once before all the tests in this class and stops after the last
     * one.
     */
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    @Test
    public void homeScreenShowsItsButtons() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // All four home buttons must be visible once setup has finished.
        for (int id : new int[]{R.id.photo, R.id.gallery, R.id.shop, R.id.info}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void galleryImageOpensInTheEditor() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        File image = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        // Robolectric only records a started activity, so the test takes the recorded intent and
        // builds the editor from it by hand.
        EditActivity.show(image.getAbsolutePath(), home, new Intent().setData(Uri.fromFile(image)));
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        // A finishing editor would mean it rejected the intent or the picture.
        assertFalse(editor.isFinishing());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mainLayout).getVisibility());
    }

    @Test
    public void anImageSharedFromAnotherAppOpensInTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With checks on, startActivity throws if no activity in the manifest matches the intent.
        Shadows.shadowOf(app).checkActivities(true);
        // Granted beforehand, so any check for these permissions passes.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File image = File.createTempFile("shared", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        for (String action : new String[]{Intent.ACTION_EDIT, Intent.ACTION_SEND}) {
            // Another app sends the picture to whichever activity takes it, as the system resolves it.
            Intent share = new Intent(action).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
            // Starting from the application rather than an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            app.startActivity(share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Both ACTION_EDIT and ACTION_SEND with an image type must resolve to EditActivity
            // through its manifest filters.
            ActivityInfo target = app.getPackageManager().resolveActivity(share, 0).activityInfo;
            assertEquals(EditActivity.class.getName(), target.name);
            EditActivity editor = Robolectric.buildActivity(EditActivity.class, share).setup().get();
            // Polls up to 100 times, 20 ms apart (about 2 seconds), idling the looper each time so
            // posted results arrive.
            for (int i = 0; i < 100 && editor.getBitmap() == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // A width of 64 shows that the picture written above is the one that was loaded.
            assertEquals(64, editor.getBitmap().getWidth());
        }
    }
}
