/*
 * Lets the user pick a palette image from the gallery or camera and turns it into a four-channel
 * tone curve for the photo being edited. initMaskFilter must run first: it creates the preview
 * filter, wires the button to choiceImage and registers for activity results. The result arrives
 * in onActivityResult, which hands a path to onUrlSelected; that loads the bitmap and calls
 * updateCurve, which fills the four shared point arrays and re-renders the preview.
 * applyFilterChild then wraps those arrays in a SelectiveCurveAction, which applies the curves
 * with RenderScript and falls back to GPUImage.
 */
package com.torvirex.Camly.ui.edit.view.adjust

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import android.renderscript.Allocation
import android.renderscript.RSRuntimeException
import android.renderscript.RenderScript
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction
import com.torvirex.Camly.utils.Utils
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.tormeren.ToneCurveFilter

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter


class SelectCurveRawViewFragment : BasePercentViewFragment, EditActivity.OnActivityResultListener {

    /**
     * Preview-only filter. It is lateinit, so updateCurve must not run before initMaskFilter has
     * assigned it.
     */
    private lateinit var filter: GPUImageToneCurveFilter
    /**
     * Each instance draws its own request codes, so onActivityResult can tell a camera result from
     * a gallery result.
     */
    private val requestCaptureImage = Utils.randomInt(65000)
    private val requestPickImage = Utils.randomInt(65000)
    private val displayOptions: DisplayImageOptions = DisplayImageOptions.Builder().cacheInMemory(true)
        .cacheOnDisk(true).considerExifParams(true)
        .build()
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
    }

    /**
     * URI handed to the camera app. It is also mirrored in global storage so the camera result can
     * still find it when this field is null.
     */
    private var photoUriTemp: Uri? = null

    /**
     * Left empty, so moving the seek bar does not re-render the preview; the percent is read only
     * when applyFilterChild builds the action.
     */
    override fun updatePercentage(percentage: Float) {

    }

    /**
     * Shows a two-item dialog: index 0 starts the gallery picker and index 1 starts the camera.
     * Any failure while starting either one is printed and reported with a toast, and a failing
     * toast is swallowed.
     */
    private fun choiceImage() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.edit_collage_image_choice_title)
        builder.setItems(
            arrayOf(
                context.getString(R.string.edit_collage_image_choice_gallery),
                context.getString(R.string.edit_collage_image_choice_cam)
            )
        ) { dialog: DialogInterface?, which: Int ->

            if (which == 0) {
                try {
                    Utils.pickImage(requestPickImage, activity as AppCompatActivity)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    try {
                        Toast.makeText(
                            context,
                            R.string.home_camera_cannot_receive_image,
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e1: Throwable) {
                        e1.printStackTrace()
                    }
                }
            }
            if (which == 1) {
                try {
                    // The capture URI is kept here because a camera result may carry no data URI.
                    photoUriTemp = Utils.captureImage(requestCaptureImage, activity as AppCompatActivity)
                    if (photoUriTemp != null) {
                        BaseApplication.getInstance().globalStorage.put("photoUriTemp", photoUriTemp!!)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    try {
                        Toast.makeText(
                            context,
                            R.string.home_camera_cannot_receive_image,
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e1: Throwable) {
                        e1.printStackTrace()
                    }
                }
            }
        }
        builder.show()

    }

    /**
     * Gallery result: resolves the returned URI to a file path and loads it. If the intent or its
     * URI is null, it shows a toast instead.
     */
    private fun onUriSelected(data: Intent?) {
        val uri = data?.data
        if (uri != null) {
            val path: String = Utils.getPathFromURI(activity, uri)
            onUrlSelected(path)
        } else {
            Toast.makeText(
                context,
                R.string.edit_collage_gallery_cannot_receive_image,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun onUriSelectedFromCamera(data: Intent?) {
        val diagnostics = HashMap<String, String>()
        try {
            diagnostics["data"] = "" + data!!
            diagnostics["photoUri"] = "" + photoUriTemp!!
            diagnostics["data_uri"] = "" + data.data!!
            diagnostics["data_path"] = "" + Utils.getPathFromURI(context, data.data)
            val extras = data.extras
            if (extras != null) {
                for (k in extras.keySet()) {
                    diagnostics[k] = "" + extras[k]!!
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Falls back to the copy saved by choiceImage when the field is null at this point.
        if (photoUriTemp == null) {
            photoUriTemp = BaseApplication.getInstance().globalStorage["photoUriTemp"] as Uri?
        }

        var path: String
        val uri = data?.data
        if (uri == null && photoUriTemp != null) {
            path = photoUriTemp!!.toString().replace("file://".toRegex(), "")
            onUrlSelected(path)
            Utils.copyImageToGalleryAsync(path, context)
        } else if (uri != null) {
            path = Utils.getPathFromURI(activity, uri)

            // A returned URI is copied into a new timestamp-named file and the original entry is
            // deleted, so the copy is what gets loaded. If the copy or the delete fails, the
            // original path is used unchanged.
            val output = Utils.getOutputMediaFileHash("temp" + System.currentTimeMillis(), activity)
            val photoSavePath: String? = output?.absolutePath

            if (photoSavePath != null && Utils.copy(path, photoSavePath)) {
                try {
                    activity.contentResolver.delete(uri, null, null)
                    path = photoSavePath
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            onUrlSelected(path)
            Utils.copyImageToGalleryAsync(path, context)
        } else {
            Toast.makeText(
                context,
                R.string.edit_collage_camera_cannot_receive_image,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun onUrlSelected(url: String) {
        if (TextUtils.isEmpty(url)) return
        val imgUrl = if (url.startsWith("/")) "file://$url" else url
        ImageLoader.getInstance().loadImage(imgUrl, object : SimpleImageLoadingListener() {

            override fun onLoadingComplete(
                imageUri: String?,
                view: View?,
                loadedImage: Bitmap?
            ) {
                super.onLoadingComplete(imageUri, view, loadedImage)

                if (loadedImage != null) {
                    updateCurve(loadedImage)
                }
            }
        })
    }

    private fun updateCurve(paletteInBmp: Bitmap) {
        // The curves are read from rows 27, 80 and 134, columns 0..255: a smaller palette leaves
        // them as they were.
        if (paletteInBmp.width < 256 || paletteInBmp.height < 135) {
            Toast.makeText(context, R.string.edit_collage_camera_cannot_receive_image, Toast.LENGTH_SHORT).show()
            return
        }
        // The curves Apply records come from the picked palette, as SelectCurveViewFragment reads them.
        SelectCurveViewFragment.updateCurve(paletteInBmp, rgbPoints, redPoints, greenPoints, bluePoints)
        // The preview shows them with the same red/blue pairing as SelectiveCurveAction.
        filter.setRedControlPoints(bluePoints)
        filter.setRgbCompositeControlPoints(rgbPoints)
        filter.setGreenControlPoints(greenPoints)
        filter.setBlueControlPoints(redPoints)
        // Without this request the preview keeps showing the previous curves.
        gpuImage.requestRender()
    }

    /**
     * Maps the seek bar percent onto a value centred on zero, for example percent 0.75 gives 0.75
     * * 2 - 1 = 0.5. The action receives the live point arrays, not copies.
     */
    override fun applyFilterChild(): AdjustAction {

        return SelectiveCurveAction(seekBar.percent * 2 - 1.0, context, rgbPoints, redPoints, greenPoints, bluePoints)
    }

    /**
     * Named, not anonymous, so a saved history keeps it: ActionJson stores it under its own field
     * and restores it with its curves, and setContext gives it the context back.
     */
    class SelectiveCurveAction(value: Double, @Transient private var ctx: Context?,
            private val rgbPoints: Array<PointF?>, private val redPoints: Array<PointF?>,
            private val greenPoints: Array<PointF?>, private val bluePoints: Array<PointF?>)
        : AdjustAction("selectivecurve", value, ctx) {
            /**
             * ctx is transient, so it is empty after restoring; this puts the context back before
             * the action is applied.
             */
            override fun setContext(context: Context?) {
                super.setContext(context)
                ctx = context
            }

            /**
             * Builds fresh PointF objects so neither filter holds the arrays' own instances. A
             * null entry becomes (0, 0).
             */
            private fun clonePoints(rgb: Array<PointF?>): ArrayList<PointF> {
                val points = ArrayList<PointF>()
                for (f in rgb) {
                    points.add(PointF(f?.x ?: 0F, f?.y ?: 0F))
                }
                return points
            }

            /**
             * Fallback path. It uploads the bitmap to a GPUImage with a tone curve filter and
             * reads back a new filtered bitmap. Red and blue are swapped here just as in the
             * preview. The GPU image is deleted only after the filtered copy has been read.
             */
            private fun applayGPUImage(result: Bitmap): Bitmap {
                val gpuImage = GPUImage(ctx)
                val filter = GPUImageToneCurveFilter()

                if (rgbPoints.isNotEmpty()) {
                    filter.setRgbCompositeControlPoints(clonePoints(rgbPoints.toList().toTypedArray()).toTypedArray())
                }
                if (redPoints.isNotEmpty()) {
                    filter.setRedControlPoints(clonePoints(bluePoints.toList().toTypedArray()).toTypedArray())
                }
                if (greenPoints.isNotEmpty()) {
                    filter.setGreenControlPoints(clonePoints(greenPoints.toList().toTypedArray()).toTypedArray())
                }
                if (bluePoints.isNotEmpty()) {
                    filter.setBlueControlPoints(clonePoints(redPoints.toList().toTypedArray()).toTypedArray())
                }

                gpuImage.setFilter(filter);
                gpuImage.setImage(result)

                val cache = gpuImage.bitmapWithFilterApplied

                recycleIfNew(result, cache)

                gpuImage.deleteImage()
                return cache
            }

            /**
             * Filters the bitmap in place. The curves are set first, then updateToneCurveTexture
             * turns them into the lookup the kernel uses. The kernel writes into a second
             * allocation of the same type, and its content is copied back into result.
             */
            private fun applayRenderScript(result: Bitmap) {
                val rs = RenderScript.create(ctx)
                try {
                val script = ToneCurveFilter(rs)
                // The red and blue curves are handed to the RenderScript filter swapped
                if (rgbPoints.isNotEmpty()) {
                    script.setRgbCompositeControlPoints(
                        clonePoints(rgbPoints.toList().toTypedArray())
                    )
                }
                if (redPoints.isNotEmpty()) {
                    script.setRedControlPoints(clonePoints(bluePoints.toList().toTypedArray()))
                }
                if (greenPoints.isNotEmpty()) {
                    script.setGreenControlPoints(clonePoints(greenPoints.toList().toTypedArray()))
                }
                if (bluePoints.isNotEmpty()) {
                    script.setBlueControlPoints(clonePoints(redPoints.map() { it }.toTypedArray()))
                }

                script.updateToneCurveTexture()
                val input: Allocation = Allocation.createFromBitmap(
                    rs, result,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT
                )
                val output = Allocation.createTyped(rs, input.type)

                script.invoke_filter(script, input, output);
                output.copyTo(result)

                output.destroy()
                input.destroy()

                script.destroy()
                } finally {
                    rs.destroy()
                }
            }

            /**
             * Works on a mutable ARGB_8888 copy, so the caller's bitmap is never written to by
             * RenderScript. If RenderScript throws RSRuntimeException, the exception is logged and
             * the same copy goes through applayGPUImage, whose return value replaces it.
             */
            override fun applyWithOOM(bitmap: Bitmap): Bitmap {
                var result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                try {
                    applayRenderScript(result)
                } catch (e: RSRuntimeException) {
                    BaseAction.logRsException(ctx, e)
                    e.printStackTrace()
                    result = applayGPUImage(result)
                }
                return result
            }
        }

    /**
     * Creates the preview filter before anything can trigger updateCurve, and subscribes this view
     * to the activity's results. The subscription is what lets the gallery and camera answers
     * reach onActivityResult.
     */
    override fun initMaskFilter() {
        super.initMaskFilter()
        filter = GPUImageToneCurveFilter()
        gpuImage.setFilter(filter)
        findViewById<View>(R.id.button2).setOnClickListener {
            choiceImage()
        }
        activity.addOnActivityResult(this)
    }

    /**
     * Only RESULT_OK answers to this instance's own request codes are handled; cancellations and
     * other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == requestCaptureImage && resultCode == Activity.RESULT_OK) {
            onUriSelectedFromCamera(data)
        }
        if (requestCode == requestPickImage && resultCode == Activity.RESULT_OK) {
            onUriSelected(data)
        }
    }


    protected override fun init() {
        super.init()
        setTitle(R.string.edit_tool_lights_contrast)
    }

    protected override fun getBaseLayout(): Int {
        return R.layout.view_edit_lights_select_curve
    }

    /**
     * Fixed screen name that is reported for tracking, independent of the title shown on screen.
     */
    public override fun getScreenTitleForTrack(): String {
        return "android.camly.ui.edit.Contrast"
    }

    /**
     * There are four fixed 256-slot curves. They start as the identity diagonal (the picture is
     * left as it is) until a picked palette fills them.
     */
    private val rgbPoints = Array<PointF?>(256) { PointF(it / 255F, it / 255F) }
    private val redPoints = Array<PointF?>(256) { PointF(it / 255F, it / 255F) }
    private val greenPoints = Array<PointF?>(256) { PointF(it / 255F, it / 255F) }
    private val bluePoints = Array<PointF?>(256) { PointF(it / 255F, it / 255F) }
}
