/*
 * Checks that VersionComparator orders versions segment by segment as numbers and answers 0 when a
 * side is empty or unparsable.
 */
package com.torvirex.Camly.service.managers;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionComparatorTest {
  private final VersionComparator comparator = new VersionComparator();

  @Test
  public void ordersByNumericSegments() {
    // Numeric, not textual: 2 is below 10, a version with a segment fewer counts lower, and the
    // empty segment in 1..2 is skipped.
    assertEquals(-1, comparator.compare("1.2", "1.10"));
    assertEquals(1, comparator.compare("2.0", "1.9.9"));
    assertEquals(-1, comparator.compare("1.2", "1.2.1"));
    assertEquals(0, comparator.compare("1..2", "1.2"));
  }

  @Test
  public void emptyOrUnparsableCountsAsEqual() {
    assertEquals(0, comparator.compare("", "1.0"));
    assertEquals(0, comparator.compare("beta", "1.0"));
  }
}
