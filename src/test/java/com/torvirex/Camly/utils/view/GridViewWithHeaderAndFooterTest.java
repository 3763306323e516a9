/*
 * Checks the adapter that GridViewWithHeaderAndFooter exposes once a header and a footer are
 * added. Each of them takes a full row of cells, the items fill the rows between, and the last
 * item row is padded with empty cells.
 */
package com.torvirex.Camly.utils.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GridViewWithHeaderAndFooterTest {

  @Test
  public void headerAndFooterTakeRowsOfTheirOwn() {
    Application context = RuntimeEnvironment.getApplication();
    GridViewWithHeaderAndFooter grid = new GridViewWithHeaderAndFooter(context);
    grid.setNumColumns(3);
    View header = new View(context);
    View footer = new View(context);
    grid.addHeaderView(header);
    grid.addFooterView(footer);
    grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c", "d"}));

    ListAdapter cells = grid.getAdapter();
    // header row, two item rows (4 items and 2 empty cells), footer row
    assertEquals(12, cells.getCount());
    // With 3 columns the item cells start at index 3, after the header row, so "a" is at 3 and "d"
    // at 6. Cell 7 is padding and holds no item.
    assertEquals("a", cells.getItem(3));
    assertEquals("d", cells.getItem(6));
    assertNull(cells.getItem(7));
    // Cell 0 returns a container that holds the header view itself. The footer row begins at 9,
    // after 3 header cells and 6 item cells.
    assertSame(header, ((ViewGroup) cells.getView(0, null, grid)).getChildAt(0));
    assertSame(footer, ((ViewGroup) cells.getView(9, null, grid)).getChildAt(0));
  }
}
