/*
 * Drives the share screen end to end under Robolectric with native graphics. A two-colour PNG is
 * opened in the editor, a 90 degree rotation is added to its history and the edit is applied. The
 * share screen's High size library save must then write a rotated JPEG under Pictures and post one
 * notification. A second test calls the tiled decode directly and checks that its corners and
 * centre are filled. The class rule runs a local server for the whole class.
 */
package com.torvirex.Camly.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.scheduler.PushJobsTest;
import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.utils.Utils;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The share screen's library save at High size replays the History on the original, writes the result and tells so. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushJobsTest.DevicePendingIntent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivitySaveTest {
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    @Test
    public void highSaveWritesTheRotatedOriginal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saving into the shared Pictures folder needs these storage permissions granted on the
        // shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // as on a device, Pictures lies in external storage (where the file provider hands out saved pictures)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // 64x48, top half red, bottom half blue
        File image = File.createTempFile("photo", ".png");
        // The colours are split along the horizontal midline, so the side each colour ends up on
        // shows which way the picture was turned.
        BufferedImage src = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = src.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 64, 24);
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 24, 64, 24);
        ImageIO.write(src, "png", image);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EditActivity.show(image.getAbsolutePath(), home, new Intent().setData(Uri.fromFile(image)));
        // The editor is built from the intent HomeActivity recorded as started, which carries the
        // image's file URI.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        BitmapTransformAction rotate = new BitmapTransformAction(); // as ToolRotateController.rotate90 records it
        rotate.setRotate90(new RectF(0, 0, 64, 48));
        // Adding the action directly to the history records the rotation without driving the
        // rotate tool's own UI.
        editor.getHistory().addAction(rotate);
        editor.findViewById(R.id.applay).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        // Picks the High output size, so the save replays the history on the full original.
        share.findViewById(R.id.choicer_high).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // past the click debounce
        share.findViewById(R.id.save_as_library).performClick();
        // The save runs on a looper thread named "Save thread". Idling that looper here runs the
        // queued save synchronously, and the following main-looper idle delivers whatever the save
        // posts back.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("Save thread".equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // Saves land in Pictures/<application name>. Only .jpg files are counted, and exactly one
        // must exist.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Utils.getApplicationName(app)).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // rotated 90 degrees clockwise: 48x64, the red top now on the right
        assertEquals(48, result.getWidth());
        assertEquals(64, result.getHeight());
        // After a clockwise turn the original blue bottom lies on the left, so x=8 must be blue
        // and x=40 red. The thresholds leave room for JPEG loss.
        assertTrue(Color.blue(result.getPixel(8, 32)) > 200 && Color.red(result.getPixel(8, 32)) < 60);
        assertTrue(Color.red(result.getPixel(40, 32)) > 200 && Color.blue(result.getPixel(40, 32)) < 60);
        // the saved-picture notification (posted once its thumbnail has loaded in the background), whose tap opens the file
        LocalServerRule.await(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);
    }

    @Test
    public void tiledDecodeCoversTheEdges() throws Exception {
        File image = File.createTempFile("photo", ".png");
        // The picture is solid red at 400x300, so a gap between tiles or at a border would show up
        // as a pixel that is not opaque red.
        BufferedImage src = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics g = src.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 400, 300);
        ImageIO.write(src, "png", image);

        // a save's second attempt at a 100x75 limit decodes the picture tile by tile
        Bitmap result = ImageDecoderUtils.getBitmapParticle(2, Uri.fromFile(image).toString(),
                RuntimeEnvironment.getApplication(), 100, 75);
        // For the 100x75 limit the result is asserted as 90x67. The five sampled pixels are its
        // four corners (last column 89, last row 66) and roughly its centre.
        assertEquals(90, result.getWidth());
        assertEquals(67, result.getHeight());
        for (int[] p : new int[][]{{0, 0}, {89, 0}, {0, 66}, {89, 66}, {45, 33}}) {
            int color = result.getPixel(p[0], p[1]);
            assertTrue("pixel " + p[0] + "," + p[1], Color.alpha(color) > 200 && Color.red(color) > 200);
        }
    }
}
