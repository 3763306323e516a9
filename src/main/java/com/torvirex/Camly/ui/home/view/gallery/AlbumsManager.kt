/*
 * Builds the gallery's album list from the device MediaStore images table. updateAlbums queries
 * every external image sorted by date taken ascending and passes each row with a non-empty path to
 * addToAlbums, which groups images by bucket name. It then orders the albums by image count,
 * largest first, and puts an all-photos album holding every grouped image at index 0. Any
 * exception during the query is logged, and the albums gathered up to that point are still
 * returned.
 */
package com.torvirex.Camly.ui.home.view.gallery

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.home.view.gallery.model.Album
import com.torvirex.Camly.ui.home.view.gallery.model.Image
import com.torvirex.Camly.utils.ELog
import java.io.File

object AlbumsManager {
    /**
     * Rows whose file no longer exists on disk are skipped, a null name goes into the "-" album,
     * and null numbers become 0. Albums are matched by exact title with a linear scan, so the
     * first image of a bucket creates its album and later ones are added to it in cursor order.
     */
    private fun addToAlbums(
        name: String?,
        path: String,
        thumbnail: String,
        dateModified: Long?,
        id: Long?,
        w: Long?,
        h: Long?,
        orientation: Long?,
        albums: MutableList<Album>
    ) {
        if (!File(path).exists()) return
        val albumName = name ?: "-"
        val photo = Image()
        photo.image = path
        photo.date = dateModified ?: 0L
        photo.id = id ?: 0L
        photo.width = w ?: 0L
        photo.height = h ?: 0L
        photo.orientation = orientation ?: 0L
        var album: Album? = null
        for (dir in albums) {
            if (dir.title == albumName) {
                album = dir
                break
            }
        }
        if (album != null) {
            album.add(photo)
        } else {
            val newAlbum = Album(albumName)
            newAlbum.add(photo)
            albums.add(newAlbum)
        }
    }

    fun updateAlbums(context: Context): List<Album> {
        var cursor: Cursor? = null
        val albums: MutableList<Album> = ArrayList()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.MINI_THUMB_MAGIC,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.ORIENTATION
        )
        val projection16 = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.MINI_THUMB_MAGIC,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.ORIENTATION
        )
        // Width and height columns are requested only from Jelly Bean on, so on older versions w
        // and h stay 0 for every image.
        val projectionCurrent: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            projection16
        } else {
            projection
        }
        try {
            val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val sortOrder: String = MediaStore.Images.Media.DATE_TAKEN + " asc"
            cursor = context.contentResolver.query(uri, projectionCurrent, null, null, sortOrder)
            // An empty result makes moveToFirst return false, so albums stays empty and the method
            // returns only an empty all-photos album.
            if (cursor != null && cursor.moveToFirst()) {
                val bucketColumn: Int = cursor.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                )
                val thumbnailColumn: Int = cursor.getColumnIndex(
                    MediaStore.Images.Media.MINI_THUMB_MAGIC
                )
                val dateColumn: Int = cursor.getColumnIndex(
                    MediaStore.Images.Media.DATE_TAKEN
                )
                val pathColumn: Int = cursor.getColumnIndex(
                    MediaStore.Images.Media.DATA
                )
                val idColumn: Int = cursor.getColumnIndex(
                    MediaStore.Images.Media._ID
                )
                var heightColumn = 0
                var widthColumn = 0
                val orientationColumn: Int = cursor.getColumnIndex(
                    MediaStore.Images.Media.ORIENTATION
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    heightColumn = cursor.getColumnIndex(
                        MediaStore.Images.Media.HEIGHT
                    )
                    widthColumn = cursor.getColumnIndex(
                        MediaStore.Images.Media.WIDTH
                    )
                }
                do {
                    val id = cursor.getLong(idColumn)
                    val bucketName = cursor.getString(bucketColumn) ?: "-"
                    val dateModified = cursor.getLong(dateColumn)
                    var path = cursor.getString(pathColumn) ?: ""
                    val thumbnail = cursor.getString(thumbnailColumn) ?: ""
                    val thumbnailOrientation = cursor.getLong(orientationColumn)
                    var h: Long = 0
                    var w: Long = 0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        h = cursor.getLong(heightColumn)
                        w = cursor.getLong(widthColumn)
                    }

                    // Rows with a null or empty data path are dropped here, before addToAlbums
                    // checks whether the file exists.
                    if (!TextUtils.isEmpty(path)) {
                        addToAlbums(
                            bucketName,
                            path,
                            thumbnail,
                            dateModified,
                            id,
                            w,
                            h,
                            thumbnailOrientation,
                            albums
                        )
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            ELog.e(e)
        } finally {
            // The finally block closes the cursor both on success and after a logged exception.
            cursor?.close()
        }
        // All photos are collected album by album, in the order the albums were first created, so
        // this list is grouped by bucket rather than strictly ordered by date.
        val resultAllPhotos = Album(context.resources.getString(R.string.home_gallery_all_photos))
        albums.forEach {
            it.images.forEach {
                resultAllPhotos.add(it)
            }
        }
        // sortedBy is stable and reversed also flips ties: Camera (3 images) seen before
        // Screenshots (5) and Downloads (3) gives Screenshots, Downloads, Camera.
        val query: List<Album> = albums.sortedBy { it.images?.size ?: 0 }.reversed()
        val result = query.toMutableList()
        // It is inserted at index 0, so the all-photos album always comes first, even when it is
        // empty.
        result.add(0, resultAllPhotos)
        return result
    }
}
