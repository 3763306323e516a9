/*
 * Coordinates a gallery made of an albums list and an images grid, both fed by an AlbumsLoader.
 * The loader is built lazily from the hosting BaseActivity, and its three callbacks send loading,
 * permission and result events to the two child views. Call init after the children are inflated.
 * It links album selection to the grid, refreshes images on each activity resume and hooks the
 * activity's gallery button. The loader is first used in the resume listener, so nothing loads
 * until the activity resumes after init.
 */
package com.torvirex.Camly.ui.home.view.gallery

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.home.view.PickerActivityInterface
import com.torvirex.Camly.ui.home.view.gallery.model.Album
import com.torvirex.Camly.ui.home.view.gallery.preview.GalleryPreview
import com.torvirex.Camly.utils.Utils
import com.torvirex.camlycore.R

class GalleryView : LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * Stays null when the context does not resolve to a BaseActivity, and then no albums are
     * loaded.
     */
    private val albumsLoader by lazy {
        (Utils.getBaseActivity(context) as? BaseActivity)?.let { act ->
            AlbumsLoader(
                act,
                ::onPermissionNeeded,
                ::onAlbumsLoaded,
                ::onAlbumsLoadingStart
            )
        }
    }

    var previewView: GalleryPreview? = null

    private fun onAlbumsLoaded(albums: List<Album>?) {
        val albumsReady =
            albums?.filter { a -> a.size > 0 }

        findViewById<AlbumsView>(R.id.albumsView)?.onAlbumsLoaded(albumsReady)

        // The images grid is cleared only when no non-empty album remains, which includes a null
        // list. For example, albums of sizes 3 and 0 leave one album, so the grid keeps its
        // content.
        if ((albumsReady?.size ?: 0) <= 0) {
            findViewById<ImagesView>(R.id.imagesView)?.onAlbumLoaded(null)
        }
    }

    private fun onAlbumsLoadingStart() {
        findViewById<ImagesView>(R.id.imagesView)?.onAlbumsLoadingStart()
    }

    /**
     * Passing null empties the albums list while the images grid is told that permission is
     * needed.
     */
    private fun onPermissionNeeded() {
        findViewById<ImagesView>(R.id.imagesView)?.onPermissionNeeded()
        findViewById<AlbumsView>(R.id.albumsView)?.onAlbumsLoaded(null)
    }

    val gallery: View?
        get() {
            // Resolved from the activity's view hierarchy on every read, not from this layout's
            // children.
            return Utils.getActivity(context)?.findViewById(com.torvirex.Camly.R.id.gallery)
        }

    fun init() {
        previewView = (parent as? ViewGroup)?.findViewById(com.torvirex.Camly.R.id.previewView)
        // Both children are dereferenced without null checks, so they must already be inflated.
        findViewById<ImagesView>(R.id.imagesView).init()
        findViewById<AlbumsView>(R.id.albumsView).init()

        (Utils.getBaseActivity(context) as? BaseActivity)?.addOnActivityResumeListener {
            albumsLoader?.updateImages()
        }

        findViewById<AlbumsView>(R.id.albumsView)?.onItemSelected = { album ->
            onAlbumSelected(album)
        }

        gallery?.setOnClickListener {
            val adapterCount = findViewById<AlbumsView>(R.id.albumsView)?.adapter?.count ?: 0

            // With albums available, show the album picker; otherwise let the activity handle the gallery button
            if (adapterCount > 0) {
                findViewById<AlbumsView>(R.id.albumsView)?.visibility = View.VISIBLE
                gallery?.visibility = View.GONE
                safe {
                    findViewById<AlbumsView>(R.id.albumsView).performClick()
                }

            } else {
                safe {
                    (Utils.getActivity(context) as? PickerActivityInterface)?.onGalleryButtonClick()
                }
            }

        }
    }

    fun onAlbumSelected(album: Album) {
        findViewById<ImagesView>(R.id.imagesView)?.onAlbumLoaded(album)
    }
}
