/*
 * Supplies ViewPager pages that each show one gallery Image in a zoomable
 * SubsamplingScaleImageView. instantiateItem inflates a page and fills in missing pixel sizes
 * through loadSizeIfNeeded. It then borrows the matching grid thumbnail as a rotated
 * low-resolution preview and starts the full load, retrying without tiling if that load fails.
 * Pages come from the images list, and destroyItem recycles each page's view when the pager drops
 * it.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.ImageMyDecodeUtils2
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.home.view.gallery.model.Image
import com.torvirex.Camly.utils.Utils
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import java.io.FileNotFoundException

class PreviewAdapter(val context: Context) : PagerAdapter() {
    /**
     * Pages read this list by pager position, and instantiateItem writes decoded sizes back into
     * its Image objects.
     */
    val images = arrayListOf<Image>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated unattached so the XML layout params can be handed to addView below.
        val layout = LayoutInflater.from(context).inflate(R.layout.view_home_image_preview_item, container, false)

        val layoutParams = layout.layoutParams

        Log.e("TAGA", "$layoutParams \n view=$layout")

        val pager = container as ViewPager
        pager.addView(layout, layoutParams)
        // If the inflated root is not a SubsamplingScaleImageView, the page is added and returned
        // empty.
        val previewImageView = layout as? SubsamplingScaleImageView

        if (previewImageView != null) {
            val headerHeight = previewImageView.resources.getDimensionPixelSize(R.dimen.headerHeight)
            val bottomHeight = previewImageView.resources.getDimensionPixelSize(R.dimen.edit_toolbar_height)

            // Keeps the image clear of the header and bottom toolbar; the same heights are
            // subtracted from the pager height for the fit scale.
            previewImageView.setPadding(0, headerHeight, 0, bottomHeight)

            val activity = Utils.getActivity(previewImageView.context)
            // Takes the grid thumbnail two adapter positions ahead of the pager position; it is
            // null when that row is not laid out, and a recycled bitmap is dropped.
            val recyclerImageView = activity?.findViewById<RecyclerView>(R.id.imagesView_recycler)
                ?.findViewHolderForAdapterPosition(position + 2)?.itemView?.findViewById<ImageView>(R.id.imageView)

            val previewBitmap = (recyclerImageView?.drawable as? BitmapDrawable)?.bitmap?.let { if (it.isRecycled) null else it}

            val image = images[position]
            image.loadSizeIfNeeded(previewImageView.context)

            // Falls back to the thumbnail size when the header decode left a zero dimension, or -1
            // when it failed, so the scale below never divides by zero or turns negative.
            if (previewBitmap != null && (image.width <= 0L || image.height <= 0L)) {
                image.width = previewBitmap.width.toLong()
                image.height = previewBitmap.height.toLong()
            }

            Log.e("TAGA", "orientation = ${image.orientation}  size = ${image.width}x${image.height}")

            // Scale that fits the whole image in the padded area, e.g. a 1080x1920 pager with 150
            // and 170 px bars and a 4000x3000 image gives min(0.27, 0.53) = 0.27.
            val min = Math.min(pager.width/image.width.toFloat(), (pager.height - headerHeight - bottomHeight)/image.height.toFloat())

            val bitmap = previewBitmap?.let {
                val w = previewBitmap.width
                val h = previewBitmap.height
                val matrix = Matrix()
                // Rotates a new copy of the thumbnail by minus the orientation (0 when null),
                // leaving the grid's bitmap untouched.
                matrix.postRotate(-1 * (image.orientation?.toFloat() ?: 0f))
                Bitmap.createBitmap(previewBitmap, /*x*/ 0, /*y*/ 0, w, h, matrix, true)
            }

            try {
                previewImageView.setOnImageEventListener(object : SubsamplingScaleImageView.OnImageEventListener {
                    override fun onImageLoaded() {

                    }


                    override fun onReady() {

                    }

                    override fun onPreviewReleased() {

                    }

                    override fun onPreviewLoadError(e: Exception?) {
                    }

                    override fun onTileLoadError(e: Exception?) {
                    }

                    override fun onImageLoadError(e: Exception?) {
                        // Clearing the listener first means a failure of this retry cannot start
                        // another retry.
                        previewImageView.setOnImageEventListener(null)
                        val source = ImageSource.uri(image.image).also {
                            it.dimensions(image.width.toInt(), image.height.toInt())
                                .tilingDisabled()
                        }

                        previewImageView.setImage(source, bitmap?.let { ImageSource.cachedBitmap(bitmap) }, if (recyclerImageView != null) ImageViewState(0.0001f, PointF(0f, 0f), Utils.normalizeAngle((image.orientation?.toInt() ?: 0) + image.rotation.toDouble()).toInt()) else null)
                    }
                })
                val source = ImageSource.uri(image.image).also {
                    it.dimensions(image.width.toInt(), image.height.toInt())
                }

                // The thumbnail serves as the preview during loading; the initial state, combining
                // orientation and user rotation, is passed only when a thumbnail view was found.
                previewImageView.setImage(source, bitmap?.let { ImageSource.cachedBitmap(bitmap) }, if (recyclerImageView != null) ImageViewState(0.0001f, PointF(0f, 0f), Utils.normalizeAngle((image.orientation?.toInt() ?: 0) + image.rotation.toDouble()).toInt()) else null)
            } catch (t: Throwable) {
                t.printStackTrace()
                // Last resort without dimensions, preview or initial state.
                previewImageView.setImage(ImageSource.uri(image.image))
            }

            // Allows zoom to ten times the fit scale or native size, whichever is larger: a fit of
            // 0.27 gives 10, one of 2.16 gives 21.6.
            previewImageView.maxScale = 10*Math.max(min, 1f);
            // Lets code holding the page view reach its Image.
            layout.setTag(image)
        }

        return layout
    }

    /**
     * Member extension that reads only the header when either size is not positive; a failed
     * decode sets -1, and a thrown error leaves the sizes unchanged.
     */
    fun Image.loadSizeIfNeeded(context: Context) {
        try {
            if (width <= 0 || height <=0) {
                var imagePath = this.image
                if (imagePath?.startsWith("/file:/") == true) {
                    imagePath = imagePath.replace("/file:/", "file://")
                }

                if (imagePath?.startsWith("/") == true) {
                    imagePath = "file://" + imagePath
                }

                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true

                try {
                    val stream = context.contentResolver.openInputStream(
                        Uri.parse(
                            imagePath
                        )
                    )
                    ImageMyDecodeUtils2.update(options)
                    stream?.use { BitmapFactory.decodeStream(it, null, options) }
                    width = options.outWidth.toLong()
                    height = options.outHeight.toLong()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    ImageMyDecodeUtils2.update(options)
                    BitmapFactory.decodeFile(imagePath?.removePrefix("file://"), options)
                    width = options.outWidth.toLong()
                    height = options.outHeight.toLong()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }


    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }


    override fun getCount(): Int {
        return images.size
    }

    override fun destroyItem(container: ViewGroup?, position: Int, obj: Any) {
        val view = obj as? View
        // Recycling releases the view's bitmaps once the page is gone.
        container?.removeView(view)
        (view as? SubsamplingScaleImageView)?.recycle()
    }

    override fun getItemPosition(obj: Any): Int {
        // Treats every page as changed, so notifyDataSetChanged recreates all pages.
        return POSITION_NONE
    }
}
