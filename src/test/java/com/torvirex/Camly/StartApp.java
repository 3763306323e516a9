/*
 * Starts the app's launcher activity, found through the manifest, with a local server on a free
 * port serving stubs/localserver/data, lets it settle and draws its window to home.png. When
 * camly.image names a file, a gallery activity is registered so the home screen's gallery button
 * can start a pick. The pick is answered with that file's uri, and the editor intent that follows
 * is built into an EditActivity, drawn to editor.png once its bitmap loads or ten seconds pass.
 * The server and its url property are undone in finally.
 */
package com.torvirex.Camly;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.torvirex.Camly.ui.edit.EditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (build/start.sh, not part of the suite): the launcher activity of the manifest through the real
 * BaseApplication against the server stand-in, its screen written as a PNG; given -Dcamly.image, that image picked
 * through the home screen's gallery button and the editor written as a PNG. Shots go to -Dcamly.shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        LocalServer server = LocalServer.start(0, new File("stubs/localserver/data"));
        // Set before any activity is built and cleared in finally, so only this run's activities
        // point at this server.
        System.setProperty("camly.server_url", server.getUrl());
        try {
            // A relative path resolves against the working directory and is made absolute so the
            // printed shot paths are complete; mkdirs leaves an existing directory as it is.
            File shots = new File(System.getProperty("camly.shots", "target/shots")).getAbsoluteFile();
            shots.mkdirs();
            Context app = ApplicationProvider.getApplicationContext();
            // Null when the manifest declares no MAIN/LAUNCHER activity, hence the assertion
            // before its component is read.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup takes the activity through create, start, resume and visible with the launch
            // intent, as a real launch would hand it.
            Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
            idle(1000);
            shoot(home, new File(shots, "home.png"));

            String image = System.getProperty("camly.image", "");
            if (image.isEmpty()) {
                return;
            }
            // A gallery app to answer the gallery button's pick (none is installed here); its answer, the picked
            // file's uri, reaches HomeActivity's onActivityResult, which opens the editor.
            ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
            IntentFilter pickFilter = new IntentFilter(Intent.ACTION_PICK);
            pickFilter.addDataType("image/*");
            Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
            Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, pickFilter);
            Shadows.shadowOf(home).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            home.findViewById(R.id.gallery).performClick();
            // Robolectric records activities started for a result instead of running them; null
            // here means the click started none.
            ShadowActivity.IntentForResult pick = Shadows.shadowOf(home).getNextStartedActivityForResult();
            assertNotNull("the gallery button started no picker", pick);
            // Delivers RESULT_OK with the file's uri to the home activity's onActivityResult for
            // the request that pick made.
            Shadows.shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(image).getAbsoluteFile())));
            Intent edit = Shadows.shadowOf(home).getNextStartedActivity();
            assertNotNull("the editor was not started", edit);
            EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
            // Polls at most 100 times 100 ms, about ten seconds, and stops as soon as the bitmap
            // is set; the shot is taken either way.
            for (int i = 0; i < 100 && editor.getBitmap() == null; i++) {
                idle(100);
            }
            idle(1000);
            System.out.println("StartApp: editor bitmap " + (editor.getBitmap() == null ? "not loaded"
                    : editor.getBitmap().getWidth() + "x" + editor.getBitmap().getHeight()));
            shoot(editor, new File(shots, "editor.png"));
        } finally {
            System.clearProperty("camly.server_url");
            server.stop();
        }
    }

    /** Lets background loads finish, then runs the main looper (posts, frames, animations) over as much clock time. */
    private static void idle(long ms) throws InterruptedException {
        // The real sleep lets background threads finish their work, then the main looper clock
        // moves by the same span so posted work and frames due in it run.
        Thread.sleep(ms);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void shoot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, since a zero width or height makes createBitmap
        // throw; with w411dp-h891dp-xxhdpi, three pixels per dp, that is about 1233 by 2673
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + activity.getClass().getSimpleName() + " -> " + png);
    }
}
