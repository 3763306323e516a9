/*
 * Shows full-size studio images in a ViewPager, with one SubsamplingScaleImageView page per entry
 * in images. instantiateItem inflates a page and fills in any missing size and EXIF orientation
 * through loadSizeIfNeeded. It takes the thumbnail bitmap already shown for the same position in
 * the list below and uses it as a rotated preview. It then loads the image by URI and retries once
 * without tiling if loading fails. The entries in images are changed in place as pages are built,
 * and destroyItem removes and recycles each page view.
 */
package com.torvirex.Camly.ui.home.view.studio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.ImageMyDecodeUtils2
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.home.view.gallery.preview.PagerAdapter
import com.torvirex.Camly.ui.home.view.gallery.preview.ViewPager
import com.torvirex.Camly.utils.Utils
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import java.io.FileNotFoundException

import kotlin.math.max
import kotlin.math.min

class PreviewAdapter(
    val context: Context
) : PagerAdapter() {

    /**
     * Page data by position; instantiateItem indexes it directly, so a position must be below its
     * size.
     */
    val images = arrayListOf<StudioItem>()

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE marks every existing page as stale on notifyDataSetChanged, so all pages
        // are destroyed and rebuilt instead of being kept at their positions.
        return POSITION_NONE
    }

    override fun getCount(): Int {
        return images.count()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = LayoutInflater.from(context).inflate(R.layout.view_home_image_preview_item, container, false)
        val layoutParams = itemView.layoutParams
        Log.e("TAGA", "$layoutParams \n view=$itemView")
        (container as ViewPager).addView(itemView, layoutParams)

        // Only a layout root that is a SubsamplingScaleImageView gets an image; any other root is
        // added and returned empty.
        val view = itemView as? SubsamplingScaleImageView

        if (view != null) {
            val padding = view.resources.getDimensionPixelSize(R.dimen.headerHeight)
            val footerHeight = view.resources.getDimensionPixelSize(R.dimen.edit_toolbar_height)
            // Keeps the image clear of the header and the edit toolbar; the same two heights are
            // subtracted from the usable height below.
            view.setPadding(0, padding, 0, footerHeight)

            // Thumbnail of the same item in the list below, used as a preview while the full image loads
            val imageView = (container.parent?.parent as? ViewGroup)?.findViewById<RecyclerView>(R.id.imagesView_recycler)
                ?.findViewHolderForAdapterPosition(position)
                ?.itemView
                ?.findViewById<ImageView>(R.id.imageView)

            val drawable = imageView?.drawable as? BitmapDrawable
            val bitmap: Bitmap? = drawable?.bitmap
            // A recycled bitmap cannot be drawn or copied, so it is dropped and the page loads
            // without a preview.
            val preBitmap = if(drawable == null || bitmap == null || bitmap.isRecycled) null else bitmap

            val item = images[position]
            // Decodes width, height and orientation only while either size is still zero or less.
            item.loadSizeIfNeeded(view.context)

            // If bounds decoding left no size, the thumbnail's pixel size is used so the scale
            // math and the ImageSource dimensions are not zero.
            if(preBitmap != null && (item.width <= 0L || item.height <= 0L)) {
                item.width = preBitmap.width.toLong()
                item.height = preBitmap.height.toLong()
            }

            Log.e("TAGA", "orientation = ${item.orientation}  size = ${item.width}x${item.height}")

            val width: Float = item.width.toFloat()
            val height: Float = item.height.toFloat()

            val screenWidth = container.width.toFloat()
            val screenHeight = container.height.toFloat() - padding - footerHeight

            val scale1 = screenWidth / width
            val scale2 = screenHeight / height

            // Fit scale for the whole image; for example, a 1080x1600 area and a 4000x3000 image
            // give min(0.27, 0.533) = 0.27.
            val scale = min(scale1, scale2)

            // The thumbnail is turned by the negative orientation, so an item with orientation 90
            // gets a -90 degree copy; filter true smooths the resampled pixels.
            var rotatedBitmap: Bitmap? = if(preBitmap != null) {
                val bitmapWidth = preBitmap.width
                val bitmapHeight = preBitmap.height

                val matrix = Matrix().apply {
                    postRotate(item.orientation!! * -1f)
                }

                Bitmap.createBitmap(preBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true)
            } else {
                null
            }

            try {
                view.setOnImageEventListener(object : SubsamplingScaleImageView.OnImageEventListener {
                    override fun onPreviewReleased() {}
                    override fun onPreviewLoadError(e: java.lang.Exception?) {}
                    override fun onReady() {}
                    override fun onImageLoaded() {}
                    override fun onTileLoadError(e: java.lang.Exception?) {}
                    // Clearing the listener first means a second failure cannot start another
                    // retry; the retry uses the same preview and state but with tiling disabled.
                    override fun onImageLoadError(e: java.lang.Exception) {
                        // Retry once without tiling
                        view.setOnImageEventListener(null)
                        view.setImage(
                            ImageSource
                                .uri(item.imageUrl)
                                .dimensions(item.width.toInt(), item.height.toInt())
                                .tilingDisabled(),
                            rotatedBitmap?.let { ImageSource.cachedBitmap(it) },
                            if (imageView != null) {
                                // Near-zero scale at point 0,0, with the view's orientation set
                                // from EXIF orientation plus user rotation passed through
                                // Utils.normalizeAngle; it is built only when a thumbnail view was
                                // found.
                                ImageViewState(
                                    0.0001f, PointF(0f, 0f),
                                    Utils.normalizeAngle(item.orientation!!.toInt() + item.rotation.toDouble()).toInt()
                                )
                            } else null
                        )
                    }
                })

                // The library needs the main image's dimensions whenever a preview bitmap is
                // given; the cached preview shows until the full image is decoded.
                view.setImage(
                    ImageSource
                        .uri(item.imageUrl)
                        .dimensions(item.width.toInt(), item.height.toInt()),
                    rotatedBitmap?.let { ImageSource.cachedBitmap(it) },
                    if (imageView != null) {
                        ImageViewState(0.0001f,
                            PointF(0f, 0f),
                            Utils.normalizeAngle(item.orientation!!.toInt() + item.rotation.toDouble()).toInt()
                        )
                    } else null
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                // If setup throws, the page falls back to the bare URI with no preview, dimensions
                // or state.
                view.setImage(
                    ImageSource
                        .uri(item.imageUrl)
                )
            }

            val minimumScaleType = 10f

            // Max zoom is ten times the fit scale, but never below 10; a fit scale of 0.27 gives
            // 10, and a fit scale of 2 gives 20.
            view.setMaxScale(minimumScaleType * max(scale, 1f))

            itemView.tag = item
        }

        return itemView
    }

    override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any) {
        // recycle releases the view's decoded bitmaps once its page leaves the pager.
        val view = `object` as? View
        container?.removeView(view)
        (view as? SubsamplingScaleImageView)?.recycle()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself as the key object, so identity of view and
        // key is the whole check.
        return view == `object`
    }

    // Reads the image bounds and EXIF orientation when the size is not known yet
    fun StudioItem.loadSizeIfNeeded(context: Context) {
        try {
            // A known size returns early, so orientation is not read again either.
            if (width > 0 && height > 0) return

            // The source is imageUrl, then the history's last preview URL, then empty.
            val url = imageUrl ?: history?.lastPreviewUrl ?: ""
            val normalizedUrl = if (url.startsWith("/file:/")) {
                url.replace("/file:/", "file://")
            } else {
                url
            }

            val imageUrl = if (normalizedUrl.startsWith("/")) "file://$normalizedUrl" else normalizedUrl

            val options = BitmapFactory.Options().apply {
                // A bounds-only decode returns no bitmap and fills only outWidth and outHeight.
                inJustDecodeBounds = true
            }

            try {
                val boundsStream = context.contentResolver.openInputStream(Uri.parse(imageUrl))
                ImageMyDecodeUtils2.update(options)
                BitmapFactory.decodeStream(boundsStream, null, options)
                // When decoding fails, BitmapFactory reports -1 for both sizes, so the
                // early-return check lets a later call try again.
                width = options.outWidth.toLong()
                height = options.outHeight.toLong()
                boundsStream!!.close()

                // A second stream is opened because the bounds decode has already consumed the
                // first.
                val stream = context.contentResolver.openInputStream(Uri.parse(imageUrl))

                // Reset before reading EXIF, so only the 90 and 270 tags give a non-zero value;
                // 180, flips and missing tags leave 0.
                orientation = 0

                val sRotate = stream.use {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                    } else {
                        ExifInterface(imageUrl.replace("file://", "")).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                    }
                }


                if (sRotate == ExifInterface.ORIENTATION_ROTATE_90) {
                    orientation = 90

                }
                if (sRotate == ExifInterface.ORIENTATION_ROTATE_270) {
                    orientation = 270
                }

            } catch (e: FileNotFoundException) {
                e.printStackTrace()

                // If the content resolver cannot open the URI, bounds are decoded straight from a
                // file path; orientation is not read here and keeps its earlier value.
                ImageMyDecodeUtils2.update(options)
                BitmapFactory.decodeFile(imageUrl.removePrefix("file://"), options)
                width = options.outWidth.toLong()
                height = options.outHeight.toLong()
            }

        } catch (e: Throwable) {
            // Any other failure is logged, and the item keeps whatever fields were set before it.
            e.printStackTrace()
        }
    }

}
