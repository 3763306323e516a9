/*
 * Robolectric tests for two CImg calls. The first test fills a masked hole in a 40x40 bitmap with
 * inpaintBitmap and checks both the filled pixels and the returned patch list. The second runs
 * blurAnisotropic from one PNG file to another. It compares the mean and standard deviation of
 * seeded grey noise before and after.
 */
package ru.zenberen.cimg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintParams;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CImgTest {
  /**
   * ARGB values. The channels of BLUE, 0x20, 0x40 and 0xC0, are what every filled hole pixel must
   * match within 2.
   */
  private static final int BLUE = 0xFF2040C0;
  private static final int GREEN = 0xFF30A030;

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void inpaintBitmapFillsTheMaskedHoleFromItsSurroundings() {
    // Blue above, green below, a magenta hole (rows and columns 14..21) inside the blue.
    Bitmap source = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    Bitmap mask = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 40; y++) {
      for (int x = 0; x < 40; x++) {
        boolean hole = x >= 14 && x <= 21 && y >= 14 && y <= 21;
        source.setPixel(x, y, hole ? Color.MAGENTA : y < 30 ? BLUE : GREEN);
        // White marks the pixels to fill, and transparent pixels are kept.
        mask.setPixel(x, y, hole ? Color.WHITE : Color.TRANSPARENT);
      }
    }
    // dst starts as a mutable copy of the mask. It must still equal the source outside the hole,
    // as the GREEN check at (5,35) shows, so inpaintBitmap writes the whole image into dst.
    Bitmap dst = mask.copy(Bitmap.Config.ARGB_8888, true);
    InpaintParams p = new InpaintParams();

    int[] patches = CImg.inpaintBitmap(source, mask, dst, p.getPatch_size(), p.getLookup_size(),
        p.getLookup_factor(), p.getLookup_increment(), p.getBlend_size(), p.getBlend_threshold(),
        p.getBlend_decay(), p.getBlend_scales(), p.is_blend_outer());

    for (int y = 14; y <= 21; y++) {
      for (int x = 14; x <= 21; x++) {
        int c = dst.getPixel(x, y);
        assertTrue(String.format("(%d,%d) = %08x", x, y, c), Math.abs(Color.red(c) - 0x20) <= 2
            && Math.abs(Color.green(c) - 0x40) <= 2 && Math.abs(Color.blue(c) - 0xC0) <= 2);
      }
    }
    assertEquals(GREEN, dst.getPixel(5, 35));
    // Patches as source x, y, target x, y: taken from outside the hole, put on it.
    assertTrue(patches.length > 0 && patches.length % 4 == 0);
    for (int i = 0; i < patches.length; i += 4) {
      // The source position of each patch lies outside the 14..21 square in x or y. Each target
      // lies within 13..22, one pixel wider than the hole on every side.
      assertTrue(patches[i] < 14 || patches[i] > 21 || patches[i + 1] < 14 || patches[i + 1] > 21);
      assertTrue(patches[i + 2] >= 13 && patches[i + 2] <= 22 && patches[i + 3] >= 13 && patches[i + 3] <= 22);
    }
  }

  @Test
  public void blurAnisotropicWritesASmoothedCopy() throws Exception {
    // Grey noise around 128; the values are those ManualFilters passes for strength 0.5.
    BufferedImage noise = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
    // Seed 7 gives the same noise on every run. nextInt(129) gives 0..128, so the values span
    // 64..192 around 128.
    Random random = new Random(7);
    for (int y = 0; y < 48; y++) {
      for (int x = 0; x < 48; x++) {
        int v = 64 + random.nextInt(129);
        // Equal R, G and B make a grey pixel, so meanAndDeviation can read the low byte alone.
        noise.setRGB(x, y, v << 16 | v << 8 | v);
      }
    }
    File in = folder.newFile("in.png");
    File out = new File(folder.getRoot(), "out.png");
    ImageIO.write(noise, "png", in);

    // 0.5f * 1.9999999f * 2.0f comes to just under 2 in float arithmetic.
    CImg.blurAnisotropic(in.getPath(), out.getPath(), 1040, 0.7f, 1f, 0.5f * 1.9999999f * 2.0f, 10, 0.79999995f,
        30f, 2f, 0, 1);

    BufferedImage smooth = ImageIO.read(out);
    assertEquals(48, smooth.getWidth());
    double[] before = meanAndDeviation(noise);
    double[] after = meanAndDeviation(smooth);
    // The mean may move by at most 8 levels while the deviation must fall below half. Together
    // these show smoothing without a shift in brightness.
    assertEquals(before[0], after[0], 8);
    assertTrue(after[1] < before[1] / 2);
  }

  /**
   * Gives the population mean and standard deviation of the low byte as sqrt(mean of v² − mean²).
   * For the values 64, 64, 192, 192 that is a mean of 128 and sqrt(20480 − 16384) = 64.
   */
  private static double[] meanAndDeviation(BufferedImage image) {
    double sum = 0, squares = 0;
    int n = image.getWidth() * image.getHeight();
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        int v = image.getRGB(x, y) & 0xff;
        sum += v;
        squares += v * v;
      }
    }
    double mean = sum / n;
    return new double[] {mean, Math.sqrt(squares / n - mean * mean)};
  }
}
