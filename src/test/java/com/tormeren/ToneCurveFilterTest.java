/*
 * Tests the tone curve code in four ways: parsing .acv curve files into point lists, turning
 * points into 256-entry lookup tables, merging channel and composite curves into one byte table,
 * and reading back a file written by AcvGenerator. acv() builds the binary input in memory, and
 * DataOutputStream writes every short big-endian.
 */
package com.tormeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.PointF;

import com.torvirex.Camly.utils.AcvGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToneCurveFilterTest {

  /** An .acv file: version 1, then each curve as a point count and (output, input) shorts. */
  private static ByteArrayInputStream acv(int[]... curves) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(1);
    // Curve count, then each curve; curve.length / 2 is its point count, because the arrays hold
    // flat pairs.
    out.writeShort(curves.length);
    for (int[] curve : curves) {
      out.writeShort(curve.length / 2);
      for (int i = 0; i < curve.length; i += 2) {
        // The arrays hold (input, output) pairs, so writing index i + 1 before i puts output
        // first, as the file expects.
        out.writeShort(curve[i + 1]);
        out.writeShort(curve[i]);
      }
    }
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  @Test
  public void acvCurveGivesTableThroughItsPoints() throws IOException {
    // composite S-curve given as (input, output) pairs
    List<ArrayList<PointF>> curves = ToneCurveFilter.readCurveFile(acv(new int[] {0, 0, 64, 48, 192, 208, 255, 255}));
    // The file holds only the composite curve, yet the reader returns four lists; the three it
    // adds must act as the identity.
    assertEquals(4, curves.size());

    int[] table = ToneCurveFilter.createCurve(curves.get(0));
    assertEquals(0, table[0]);
    // Each given point is hit exactly: input 64 gives 48 and input 192 gives 208.
    assertEquals(48, table[64]);
    assertEquals(208, table[192]);
    assertEquals(255, table[255]);
    for (int i = 1; i < 256; i++) {
      assertTrue("not monotonic at " + i, table[i] >= table[i - 1]);
    }
    // An S-curve lies under the diagonal below the middle and over it above, so 100 maps lower and
    // 160 maps higher.
    assertTrue(table[100] < 100 && table[160] > 160);
    // the missing red, green and blue curves are the identity
    assertEquals(128, ToneCurveFilter.createCurve(curves.get(1))[128]);
  }

  @Test
  public void curveIsFlatOutsideItsPoints() {
    // Points sit on a 0..1 scale: 0.2 scales to index 51, and below it the table holds the first
    // output, 0.1 × 255 ≈ 25.5, which rounds to 26.
    int[] table = ToneCurveFilter.createCurve(Arrays.asList(new PointF(0.2f, 0.1f), new PointF(0.8f, 0.9f)));
    assertEquals(Math.round(0.1f * 255), table[0]);
    assertEquals(Math.round(0.1f * 255), table[51]);
    assertEquals(Math.round(0.9f * 255), table[255]);
  }

  @Test
  public void channelCurveRunsBeforeComposite() {
    List<PointF> identity = Arrays.asList(new PointF(0f, 0f), new PointF(1f, 1f));
    List<PointF> invert = Arrays.asList(new PointF(0f, 1f), new PointF(1f, 0f));
    List<PointF> half = Arrays.asList(new PointF(0f, 0f), new PointF(1f, 0.5f));
    // Composite comes first and red second; if they were swapped, red at input 0 would be halved
    // to 0 and then inverted to 255 instead of 128.
    byte[] table = ToneCurveFilter.createToneCurveTable(half, invert, identity, identity);
    // red at input 0: red curve 255, then composite 128; green at input 0 stays 0
    assertEquals(128, table[0] & 0xff);
    // Green runs through identity and then half, so 0 stays 0.
    assertEquals(0, table[1] & 0xff);
    assertEquals(255, table[3] & 0xff);
  }

  @Test
  public void exportedCurveWithTwoPointsOnOneLevelReadsBack() throws IOException {
    // 0.5 and 0.501 both scale to level 127, so only the first of them is written
    PointF[] rgb = {new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(0.501f, 0.6f), new PointF(1f, 1f)};
    // Null red, green and blue curves are passed, so only the composite curve carries the four
    // points.
    byte[] acv = new AcvGenerator(RuntimeEnvironment.getApplication()).createAcv(rgb, null, null, null);

    List<ArrayList<PointF>> curves = ToneCurveFilter.readCurveFile(new ByteArrayInputStream(acv));
    assertEquals(3, curves.get(0).size());
    // The kept point is (0.5, 0.5), so level 127 maps to 127; had the 0.6 point won, it would map
    // to about 153.
    assertEquals(127, ToneCurveFilter.createCurve(curves.get(0))[127]);
    // the red, green and blue curves after it are still the identity
    assertEquals(2, curves.get(3).size());
    assertEquals(128, ToneCurveFilter.createCurve(curves.get(3))[128]);
  }
}
