/*
 * Tests AlbumsManager.updateAlbums against a fake media store registered under the "media"
 * authority. The provider returns one row for each entry of its static ROWS list, which the test
 * fills with bucket names and paths. Only some of those paths point to files created in a
 * temporary folder. The expected albums show an all-photos album first, then the folders ordered
 * by size, counting only files that exist.
 */
package com.torvirex.Camly.ui.home.view.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torvirex.Camly.ui.home.view.gallery.model.Album;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlbumsManagerTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** The media store: one row per picture (bucket, path). */
  public static class Media extends ContentProvider {
    /**
     * Static so the test can fill it before Robolectric creates the provider; the test clears it
     * first.
     */
    static final List<String[]> ROWS = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      MatrixCursor cursor = new MatrixCursor(projection);
      long id = 0;
      for (String[] row : ROWS) {
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
          String column = projection[i];
          // Each column is filled by name: the bucket from row[0], the path from row[1], ids
          // counting up from 1 per row, and 0 for any other column. For example, projection {_ID,
          // DATA} over two rows gives (1, path1) and (2, path2).
          values[i] = column.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? row[0]
              : column.equals(MediaStore.Images.Media.DATA) ? row[1]
              : column.equals(MediaStore.Images.Media._ID) ? ++id : 0;
        }
        cursor.addRow(values);
      }
      return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Creates an empty file so the path exists on disk.
   */
  private String picture(String name) throws IOException {
    return folder.newFile(name).getAbsolutePath();
  }

  @Test
  public void groupsByFolderAllPhotosFirstThenLargest() throws IOException {
    Media.ROWS.clear();
    Media.ROWS.add(new String[]{"Camera", picture("1.jpg")});
    Media.ROWS.add(new String[]{"Screens", picture("2.jpg")});
    Media.ROWS.add(new String[]{"Screens", picture("3.jpg")});
    // This path is never created, so only one Camera picture exists.
    Media.ROWS.add(new String[]{"Camera", new File(folder.getRoot(), "gone.jpg").getAbsolutePath()});
    // Registers the provider under the media store's authority so the app's queries reach it.
    Robolectric.buildContentProvider(Media.class).create("media");

    List<Album> albums = AlbumsManager.INSTANCE.updateAlbums(RuntimeEnvironment.getApplication());

    assertEquals(3, albums.size());
    assertEquals("All photos", albums.get(0).getTitle());
    // Three, not four: the missing gone.jpg is not counted.
    assertEquals(3, albums.get(0).getSize());
    // Screens (2) comes before Camera (1): the folders follow the all-photos album in descending
    // size.
    assertEquals("Screens", albums.get(1).getTitle());
    assertEquals(2, albums.get(1).getSize());
    assertEquals("Camera", albums.get(2).getTitle());
    assertEquals(1, albums.get(2).getSize());
  }
}
