/*
 * Builds automatic selfie edits from a bitmap and its detected faces. createFilteredBitmap starts
 * from a skin selection, removes the eye and mouth regions, limits the result to a soft face
 * rectangle, and then runs noise reduction and clarity through AdjustAction masks.
 * createPreFilteredBitmap applies four global adjustments in a chain. createBgBlurBitmap gets a
 * subject mask from a remote background-removal service, then from an embedded depth map, then
 * from on-device Deeplab segmentation, and stops at the first source that yields one. It returns
 * the input with the masked subject erased, and the helpers recycle their intermediate bitmaps as
 * they go.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torvirex.Camly.service.errors.ResponseCodeError
import com.torvirex.Camly.service.errors.ResponseError
import com.torvirex.Camly.service.errors.ResponseErrorHelper
import com.torvirex.Camly.service.invokers.ApiListener
import com.torvirex.Camly.service.invokers.RemoveBgInvoker
import com.torvirex.Camly.service.invokers.RemoveBgResponse
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.SpotItem
import com.torvirex.Camly.ui.edit.view.adjust.paint.QueueLinearFloodFiller
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.GlobalStorage
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.div
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.plus
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp01
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.copy
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.scale
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.Logger
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils._editActivity
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader

import cz.msebera.android.httpclient.client.HttpResponseException

import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

import pp.imagesegmenter.Deeplab
import pp.imagesegmenter.env.ImageUtils

import ru.zenberen.di.DI
import ru.zenberen.lowpolymy.JavaBitmap

/**
 * Holds no fields, and every call builds its own bitmaps and AdjustAction instances, so nothing
 * carries over between calls.
 */
object FaceMeshDistortionAutoSelfieHelper {
    /**
     * Returns the input unchanged when any argument is null or when the skin selection produces no
     * bitmap. Otherwise the adjustments run on a mutable ARGB_8888 copy rather than on the
     * caller's bitmap.
     */
    @Throws(IOException::class)
    fun createFilteredBitmap(bitmap: Bitmap?, face: Face?, context: Context?): Bitmap? {
        if (bitmap != null && face != null && context != null) {
            val inputBitmap = bitmap
            val zones = LightSpotViewFragment.recreateSkinSelection(inputBitmap, null, context)
            val zoneBitmap = zones.blackToAlpha()
            if(zoneBitmap == null){
                return bitmap
            }
            // The eye and mouth mask is built at half the input size and the face mask at a
            // quarter, and both are blurred so their edges fade instead of cutting off.
            val eyeMouthMask = createEyeMouthMask(inputBitmap, face)
            val faceBitmap = createFaceRectBitmap(inputBitmap, face)
            // The order matters. Eyes and mouth are removed from the skin zone first, then SRC_IN
            // keeps only what lies inside the face rectangle, so smoothing stays off the features
            // and off areas outside the face.
            zoneBitmap.exclude(eyeMouthMask)
            zoneBitmap.blendPorterDufMode(faceBitmap, PorterDuff.Mode.SRC_IN)
            // The face mask is no longer needed after the blend. The NotEq guard avoids recycling
            // the bitmap that is still in use.
            faceBitmap.recycleSafeNotEq(zoneBitmap)

            // Drawing the mask onto itself with the default SRC_OVER raises the coverage of
            // semi-transparent pixels. For example, alpha 0.5 becomes 0.5 + 0.5 × 0.5 = 0.75.
            Canvas(zoneBitmap).drawBitmap(zoneBitmap, 0f, 0f, null)
            // Noise reduction at strength 0.5 is limited to the skin zone, while clarity uses the
            // eye and mouth mask, so detail work lands on exactly the features the smoothing
            // excluded.
            val noisereduction = AdjustAction("noisereduction", 0.5, context).also { action ->
                action.mask = zoneBitmap
            }

            val clarity = AdjustAction("clarity", 0.5, context).also { action ->
                action.mask = eyeMouthMask
            }
            val sharpness = AdjustAction("sharpness", 0.5, context).also { action ->
                action.mask = eyeMouthMask
            }
            val lightSpot = createLightSpotAdjust(face, inputBitmap, context)

            val bitmapOut = inputBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val bitmapNoise = noisereduction.apply(bitmapOut)

            // Clarity takes the noise-reduced output, so the two adjustments stack in this order.
            val bitmapClarity = clarity.apply(bitmapNoise)
            // The masks are recycled only after both apply calls finish, because the actions refer
            // to them through their mask fields until then.
            zoneBitmap.recycleSafeNotEq(bitmapClarity)
            faceBitmap.recycleSafeNotEq(bitmapClarity)
            eyeMouthMask.recycleSafeNotEq(bitmapClarity)

            return bitmapClarity
        }
        return bitmap
    }

    /**
     * Builds a single white light spot covering the face, with coordinates normalized to the
     * bitmap size, and wraps it in a light_spot action at strength 1.0.
     */
    private fun createLightSpotAdjust(face: Face, bitmap: Bitmap, context: Context): AdjustAction {
        val spotColors = intArrayOf(Color.WHITE)
        val spots = mutableListOf<SpotItem>()
        SpotItem().let { spot ->
            val rect = face.rect.run { RectF(left/bitmap.width, top/bitmap.height, right/bitmap.width, bottom/bitmap.height) }
            spot.spotRect = floatArrayOf(rect.left, rect.top, rect.right, rect.bottom)
            spot.spotPosition =
                    floatArrayOf(rect.centerX(), rect.centerY(), 1.0f)
            spot.spotForce = 0.05f
            // With a one-element palette, any index modulo 1 is 0, so the colour is always white.
            spot.spotColor =
                    spotColors[spot.index % spotColors.size]
            spots.add(spot)
        }
        return AdjustAction("light_spot", 1.0, context).also { action ->
            val filter = action.filter
            filter?.effects?.getOrNull(0)?.apply {
                // The spot list is serialized as JSON into the first effect's contentMode. If the
                // filter or its first effect is missing, nothing is set.
                contentMode = Gson().toJson(spots)
                // The effect value is face width relative to image width. For example, a 300px
                // face in a 1200px image gives 0.25.
                value = face.width * 1.0 / bitmap.width.toFloat()
            }
        }
    }

    /**
     * Returns an ARGB_8888 mask at half the input size. It holds blurred discs over both eyes, the
     * mouth centre, and the two points between the mouth centre and each corner.
     */
    private fun createEyeMouthMask(bitmap: Bitmap, face: Face?): Bitmap {
        val mask = Bitmap.createBitmap(bitmap.width / 2, bitmap.height / 2, Bitmap.Config.ALPHA_8)

        val canvas = Canvas(mask)
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }

        // This is the scale from image to mask coordinates, about 0.5. For example, an odd width
        // of 1001 gives 500/1001.
        val k0 = mask.width * 1.0f / bitmap.width
        // A landmark that was not found is skipped, so a missing eye simply leaves its disc out.
        fun drawMark(p0: PointF?, radius: Float){
            val pp = p0 ?: return
            canvas.drawCircle(pp.x * k0, pp.y * k0, radius * k0, paint)
        }

        val leftEye = face?.landmarks?.find { it.type == Landmark.LEFT_EYE }?.position
        val rightEye = face?.landmarks?.find { it.type == Landmark.RIGHT_EYE }?.position
        // The eye distance sets the disc size. Without both eyes it is 0, and every disc gets zero
        // radius.
        val dA = if (leftEye != null && rightEye != null) {
            val dx = leftEye.x - rightEye.x
            val dy = leftEye.y - rightEye.y
            sqrt(dx * dx + dy * dy)
        } else {
            0f
        }


        // Example: eyes 100px apart give a radius of 25 image pixels, drawn as 12.5 in the mask.
        val radius = dA/4f

        val p0 = face?.landmarks?.find { it.type == Landmark.LEFT_MOUTH }?.position
        val p1 = face?.landmarks?.find { it.type == Landmark.RIGHT_MOUTH }?.position

        drawMark(leftEye, radius)
        drawMark(rightEye, radius)
        drawMark((p0 + p1)/2f, radius)
        // These two points lie halfway between each mouth corner and the mouth centre. They use
        // half the radius, spreading smaller discs across the lip width.
        drawMark(((p0 + (p0 + p1)/2f)/2f), radius/2f)
        drawMark(((p1 + (p0 + p1)/2f)/2f), radius/2f)


        // The blur radius is radius/4 in image units, for example 6.25 for eyes 100px apart. The
        // unblurred mask is recycled when blurAlpha returned a different bitmap.
        val blurredMask = mask.blurAlpha(radius/4f, BlurMaskFilter.Blur.NORMAL).also { if(mask != it) mask.recycle()}

        // The result is an ARGB_8888 copy. The ALPHA_8 blurred bitmap is recycled unless copy
        // returned the same object.
        return blurredMask!!.copy(Bitmap.Config.ARGB_8888, true).also { if(it != null && blurredMask != it) blurredMask.recycle() }

    }

    /**
     * Returns a quarter-size ARGB_8888 mask containing the face rectangle with soft edges.
     */
    private fun createFaceRectBitmap(bitmap: Bitmap, face: Face): Bitmap? {
        val mask = Bitmap.createBitmap(bitmap.width / 4, bitmap.height / 4, Bitmap.Config.ALPHA_8)
        val k0 = mask.width * 1.0f / bitmap.width
        val rect = face.rect
        // For example, a 400px-wide face in a 1600px image becomes a 100px rectangle in the 400px
        // mask.
        val maskRect = rect * k0

        val canvas = Canvas(mask)
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }
        canvas.drawRect(maskRect, paint)
        // The blur radius is an eighth of the scaled rectangle width, 12.5 in that example, so
        // edge softness follows face size.
        val blurredMask = mask.blurAlpha(maskRect.width()/8f, BlurMaskFilter.Blur.NORMAL).also { if(mask != it) mask.recycle()}
        return blurredMask!!.copy(Bitmap.Config.ARGB_8888, true)?.also { if(blurredMask != it) blurredMask.recycle() }
    }

    // Flood-fills from semi-transparent mask pixels on a 10px grid and multiplies the filled image into the mask.
    private fun extractByWand(bgMask: Bitmap?, bitmap: Bitmap, context: Context): Bitmap? {
        // A null mask is returned as null without any work.
        if (bgMask != null) {
            val queueLinearFloodFiller = QueueLinearFloodFiller(bitmap)
            queueLinearFloodFiller.setFillColor(0)
            queueLinearFloodFiller.setTolerance(25)
            // The blur radius scales with mask size, for example 32 for a 1024px side, which
            // widens the soft band that seeds are taken from.
            val maskBlured = BlurBuilder.blur(context, bgMask, max(bgMask.width, bgMask.height) / 32)
            val maskCopyBlured8888 = maskBlured!!.copy(Bitmap.Config.ARGB_8888, true)
            maskBlured.recycleSafe()
            val javaBitmap = JavaBitmap(maskCopyBlured8888)
            maskCopyBlured8888.recycleSafe()
            javaBitmap.forEachXY { x: Int, y: Int, c: Int ->
                val alpha: Int = c shr 24 and 0xFF
                // Alpha between 2 and 80 selects the faint outer band of the blurred mask.
                // Sampling every tenth pixel in both axes limits how many flood fills run.
                if (alpha >= 2 && alpha <= 80 && x % 10 == 0 && y % 10 == 0) {
                    queueLinearFloodFiller.floodFill(x, y)
                }
            }
            val image = queueLinearFloodFiller.image
            Log.e("queueLinearFloodFiller", image.toString())
            // The filled image is multiplied into bgMask, and that same bitmap object is returned;
            // the fill image is then freed.
            bgMask.blendPorterDufMode(image, PorterDuff.Mode.MULTIPLY)
            image.recycle()
        }
        return bgMask
    }

    /**
     * Returns null for a null or recycled bitmap or a null context.
     */
    @Throws(IOException::class)
    fun createPreFilteredBitmap(bitmap: Bitmap?, context: Context?): Bitmap? {
        if(context == null || bitmap == null){
            return null
        }
        if(bitmap?.isRecycled == true){
            return null
        }


        val contrast =  AdjustAction("contrast", 0.2, context)
        val exposure =  AdjustAction("exposure", 0.05, context)
        val gamma =  AdjustAction("gamma", 0.2, context)
        val temperature =  AdjustAction("temperature", 0.05, context)

        // Each adjustment consumes the previous one's output, so the order contrast, exposure,
        // gamma, temperature shapes the result.
        return temperature.apply(gamma.apply(exposure.apply(contrast.apply(bitmap))))
    }

    /**
     * Returns the input with the subject erased plus false, or null plus the rate-limit flag when
     * no mask could be made. Null or recycled input, or a missing context, returns the input
     * unchanged with false. The server path blocks the calling thread on a request posted to the
     * main looper, so calling this on the main thread would leave that request unable to run.
     */
    fun createBgBlurBitmap(
        inputBitmap: Bitmap?,
        faces: List<Face>?,
        context: Context?
    ): Pair<Bitmap?, Boolean> {
        if (inputBitmap == null) {
            return Pair(inputBitmap, false)
        }
        if(context == null){
            return Pair(inputBitmap, false)
        }
        if(inputBitmap?.isRecycled == true){
            return Pair(inputBitmap, false)
        }
        // Stays null until one path produces a subject mask, and each later path runs only while
        // it is still null.
        var maskBitmap: Bitmap? = null
        // Set true only when the service reported status 429.
        var isShowLock  = false

        if(Utils.isNetworkAvailable(context)){
            // return@server leaves only this run block, so any failure here falls through to the
            // on-device paths.
            if((DI.inject(SettingsApp::class,"") as SettingsApp?)?.config?.autoselfieConfig?.cutBackgroundUsingServer == true) run server@ {
                try {
                    val format = RemoveBgInvoker.Format.alpha

                    val latch = CountDownLatch(1)
                    var data0: RemoveBgResponse? = null
                    // The upload uses a copy scaled to fit 600px. That copy is recycled after the
                    // reply unless scaleInRect returned the input itself.
                    val bitmap = inputBitmap.scaleInRect(600)
                    if(bitmap != null) {
                        // The request starts on the main looper while this thread waits on the
                        // latch until onDataLoad counts it down.
                        Handler(Looper.getMainLooper()).post {
                            GoogleAnalyticsUtils.getInstance(context).logEvent(
                                "remove_bg",
                                "step" to "requested"
                            )
                            RemoveBgInvoker(context, object : ApiListener<RemoveBgResponse> {
                                override fun onDataLoad(
                                    data: RemoveBgResponse?,
                                    error: Throwable?
                                ) {
                                    val statusCode = ResponseErrorHelper.getStatusCode(error)
                                    // Analytics step: a positive non-200 status logs
                                    // failed_server, a non-empty alpha URL logs received, and
                                    // anything else logs failed_connection.
                                    if (statusCode > 0 && statusCode != 200) {
                                        GoogleAnalyticsUtils.getInstance(context).logEvent(
                                            "remove_bg",
                                            "step" to "failed_server"
                                        )
                                    } else if ((data?.alpha?.length ?: 0) > 0) {
                                            GoogleAnalyticsUtils.getInstance(context).logEvent(
                                                "remove_bg",
                                                "step" to "received"
                                            )

                                    } else {
                                            GoogleAnalyticsUtils.getInstance(context).logEvent(
                                                "remove_bg",
                                                "step" to "failed_connection"
                                            )

                                    }

                                    // The 429 code may come from any of three error types, and the
                                    // first non-null code found is the one compared.
                                    isShowLock = (((error as? ResponseCodeError)?.statusCode ?: (error as? HttpResponseException)?.statusCode ?: (error as? ResponseError)?.code) == 429)

                                    Log.e(
                                        "RemoveBgInvoker",
                                        "error=${error} data=${data}"
                                    )
                                    // Written on the main thread and read after await; the latch
                                    // orders that write before the read.
                                    data0 = data
                                    latch.countDown()
                                }

                            }).getRemoveBgUrls(bitmap, format)
                        }
                        latch.await()
                        bitmap.recycleSafeNotEq(inputBitmap)
                    }
                    // Without an alpha URL the block ends and maskBitmap stays null.
                    if((data0?.alpha?.length ?: 0) <= 0){
                        return@server
                    }
                    // Downloads the alpha image synchronously on this thread.
                    var bitmapAlpha: Bitmap? = ImageLoader.getInstance().loadImageSync(data0?.alpha)
                    if(bitmapAlpha == null || bitmapAlpha?.isRecycled == true){
                        return@server
                    }

                    bitmapAlpha.setHasAlpha(true)

                    if(format == RemoveBgInvoker.Format.alpha){

                        val bitmapAlpha1 = bitmapAlpha.copy(Bitmap.Config.ARGB_8888, true).also { it.setHasAlpha(true) }
                        val canvas = Canvas(bitmapAlpha1)
                        // MULTIPLY with a transparent colour zeroes every pixel, leaving an empty
                        // canvas for the filtered mask.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)
                        // moves the red channel of the server mask into the alpha channel
                        val paint = Paint().apply {
                            isAntiAlias = true
                            isFilterBitmap = true
                            // The rows pass R, G and B through unchanged and take A from R. For
                            // example, red 200 yields alpha 200.
                            colorFilter = ColorMatrixColorFilter(
                                floatArrayOf(
                                    1.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    1.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    1.0f,
                                    0.0f,
                                    0.0f,
                                    1.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f
                                )
                            )
                        }
                        canvas.drawBitmap(bitmapAlpha, 0f, 0f, paint)
                        bitmapAlpha.recycleSafeNotEq(bitmapAlpha1)
                        bitmapAlpha = bitmapAlpha1
                    }
                    // The mask, made at the 600px upload scale, is stretched back to the input
                    // size with filtering.
                    maskBitmap = Bitmap.createScaledBitmap(bitmapAlpha, inputBitmap.width, inputBitmap.height, true)

                } catch (e: Throwable) {
                    // Any failure here leaves maskBitmap null for the next path.
                    e.printStackTrace()
                }
            }

        }
        // Tries the depth-map path and then the neural-net path, each skipped once a mask exists.
        if((DI.inject(SettingsApp::class,"") as SettingsApp?)?.config?.autoselfieConfig?.cutBackgroundUsingApp == true) run faceMesh@ {
            if (maskBitmap == null) {
                try {
                    Logger.e("TimeTest", "depthMaps start")
                    val type = "Depth Map"

                    // Records in GlobalStorage, under lastNetType, which source was attempted.
                    GlobalStorage.put("lastNetType", type)

                    val depthMapUrl =
                        context?._editActivity?.history?.lastOriginalUrl

                    // Only local file URLs are read, and the prefix is stripped to get the path.
                    if (depthMapUrl?.startsWith("file") == true) {
                        val path = depthMapUrl?.replace("file:", "")

                        val bytes = File(path).readBytes()

                        // Tries EDOF, then Samsung, then iPhone JPEG extraction, stopping at the
                        // first that returns a bitmap. Errors from the iPhone extractor are
                        // swallowed.
                        var depthBitmap = DepthMapExtractor().extractDepthsEdof(bytes)?.toBitmap()

                        if(depthBitmap == null) {
                            depthBitmap = DepthMapExtractor().extractDepthsSamsung(bytes)?.toBitmap()
                        }
                        if(depthBitmap == null) {
                            try {
                                depthBitmap = DepthMapExtractor().extractDepthsIphoneJpeg(bytes)
                                depthBitmap = depthBitmap?.blackToAlpha()
                            } catch (throwable: Throwable) {
                            }

                        }

                        Logger.e("TimeTest", "depthMaps end")

                        // Assigned now so that a depth map is kept as it is when there is no face
                        // to calibrate against.
                        maskBitmap = depthBitmap

                        System.gc()
                        val face = faces?.firstOrNull()

                        if (depthBitmap != null && face != null) {
                            // Scales the face rectangle into depth-map coordinates. For example, a
                            // 2000px-wide input with a 500px depth map gives kx 0.25.
                            val rect = face
                                .rect.run {
                                    val kx = depthBitmap!!.width * 1f / inputBitmap.width
                                    val ky = depthBitmap!!.height * 1f / inputBitmap.height
                                    this.copy().scale(kx, ky)
                                }
                            val javaBitmap = JavaBitmap(depthBitmap)
                            depthBitmap.recycle()
                            depthBitmap = null
                            // Cleared so that a failure before the rebuild leaves no mask and lets
                            // the neural-net path run.
                            maskBitmap = null

                            // Insetting by a fifth on each side keeps only the central three
                            // fifths of the face in each direction.
                            rect.inset(rect.width() * 1f / 5f, rect.height() * 1f / 5f)

                            var summColor = 0L
                            var summColorsCount = 0L
                            javaBitmap.forRectXY(
                                Rect().also { rect.roundOut(it) }
                            ) { x: Int, y: Int, c: Int ->
                                val red: Int = c shr 16 and 0xFF
                                summColor += red
                                summColorsCount += 1
                            }
                            // Computes the mean red value, which holds the depth, over that area.
                            // If no pixel was visited, the Long division throws
                            // ArithmeticException; the catch below absorbs it and the neural-net
                            // path takes over.
                            val avg: Long = summColor / summColorsCount
                            // This is the largest possible distance from the mean, which keeps
                            // alpha0 within 0..1. For example, avg 200 gives 200.
                            val maxDiff = max(avg - 0, 255 - avg)

                            // alpha falls off with the distance of the depth value from the face's average depth
                            javaBitmap.forEachXY { x: Int, y: Int, c: Int ->

                                val red: Int = c shr 16 and 0xFF
                                val diff: Long = abs(red - avg)
                                // Example with avg 200: red 100 gives diff 100 and alpha0 0.5.
                                // Times 1.06 that is 0.53, and squared times 255 gives 71. Red 200
                                // gives 255.
                                val alpha0: Float = 1f - diff * 1f / maxDiff.toFloat()

                                var alpha1 = alpha0
                                alpha1 *= 1.06f
                                alpha1 = alpha1.clamp01()
                                val alpha: Int = (alpha1 * alpha1 * 255f).toInt() and 0xFF
                                // All four channels get the same value, so the mask is grey with
                                // matching alpha.
                                javaBitmap.set(x, y, alpha shl 24 or (alpha shl 8 or alpha or (alpha shl 16)))
                            }

                            depthBitmap = javaBitmap.toBitmap()
                            maskBitmap = depthBitmap

                        }
                    }
                    Logger.e("TimeTest", "depthMaps Rescale")

                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    Logger.e("TimeTest", "depthMaps error")
                }
            }


            Logger.e("TimeTest", "neuralNet start")
            if (maskBitmap == null) {
                try {
                    val type = "NeuralNet"

                    GlobalStorage.put("lastNetType", type)

                    // The Deeplab input is a fixed 257×257 resize that ignores aspect ratio.
                    val dropSourceData = Bitmap.createScaledBitmap(inputBitmap, 257, 257, true)
                    val transformMatrix =
                        ImageUtils.getTransformationMatrix(
                            inputBitmap.width,
                            inputBitmap.height,
                            257,
                            257,
                            0,
                            false
                        )
                    // The inverted transform maps 257×257 coordinates back to the input size and
                    // is handed to segment.
                    val matrix = Matrix().also {
                        transformMatrix.invert(it)
                    }

                    Logger.e("TimeTest", "neuralNet start")

                    val output =
                        Deeplab.create(context.assets, dropSourceData.width, dropSourceData.height, 0).segment(dropSourceData, matrix)
                    dropSourceData.recycleSafe()

                    // Each segment bitmap is drawn at its location into a full-size ALPHA_8 mask.
                    maskBitmap = Bitmap.createBitmap(inputBitmap.width, inputBitmap.height, Bitmap.Config.ALPHA_8)

                    output.forEach {
                        maskBitmap = maskBitmap?.let { tBitmap ->

                            val canvas = Canvas(tBitmap)
                            canvas.drawBitmap(
                                it.bitmap,
                                it.location.left,
                                it.location.top,
                                null
                            )
                            tBitmap
                        }
                    }

                    // drawing the mask over itself strengthens its partially transparent pixels
                    Canvas(maskBitmap!!).drawBitmap(maskBitmap!!, 0f, 0f, null)

                    Canvas(maskBitmap!!).drawBitmap(maskBitmap!!, 0f, 0f, null)

                    Canvas(maskBitmap!!).drawBitmap(maskBitmap!!, 0f, 0f, null)



                    // The blur radius is the larger side divided by 257 using integer division.
                    // For example, a 1028×771 image gives 4.
                    maskBitmap = maskBitmap?.blurAlpha(
                        (maxOf(
                            maskBitmap!!.width,
                            maskBitmap!!.height
                        ) / 257).toFloat(),
                        BlurMaskFilter.Blur.NORMAL
                    ).also { if(maskBitmap != it) maskBitmap?.recycle()}

                    // Makes an ARGB_8888 copy and recycles the ALPHA_8 bitmap when the copy is a
                    // new object. The final self-draw strengthens the mask once more.
                    maskBitmap = maskBitmap?.copy(Bitmap.Config.ARGB_8888, true).also { if(maskBitmap != it) maskBitmap?.recycle() }
                    maskBitmap?.setHasAlpha(true)
                    maskBitmap?.let { Canvas(it).drawBitmap(it, 0f, 0f, null) }

                    Logger.e("TimeTest", "neuralNet end")
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }
        }

        // This is the only place isShowLock reaches the caller; a successful mask returns false
        // below.
        if(maskBitmap == null){
            return Pair(null, isShowLock)
        }

        Logger.e("TimeTest", "blurMask start")

        var blurMaskBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true)
        // DST_OUT keeps destination times (1 − source alpha). Where the mask is opaque the subject
        // becomes transparent, and the background remains.
        blurMaskBitmap.blendPorterDufMode(maskBitmap!!, PorterDuff.Mode.DST_OUT)
        return Pair(blurMaskBitmap, false)
    }
}
