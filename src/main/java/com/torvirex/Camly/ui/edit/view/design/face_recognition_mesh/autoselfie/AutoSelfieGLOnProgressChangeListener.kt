/*
 * Builds a GPUImage beauty-filter pipeline for one photo: it locates faces, prepares per-feature
 * filter presenters from those faces and chains their filters into one group. findFace tries
 * several sources in turn and stores the merged faces. Each later stage runs only while no face
 * with contours has been found, and the last stage runs only when nothing was found at all.
 * initFilters then hands the bitmap and faces to every presenter and sets their starting
 * strengths, and updateResultFilter assembles the presenters' filters into resultFilter in a fixed
 * order. The progress handlers adjust one presenter and mark its filter through setDirt on that
 * group.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.SparseArray

import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceSearchMerger
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceSearcher
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshFacesModel
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.toList
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.transformFace
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterAcnePresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterBackgroundBlurPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterClarityPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterContrastPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterCurveToothPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterExposurePresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterEyeBagPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterEyesDetailPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterGammaPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterLipsSaturationPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterMeshPresenter_old
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterRetouchSkinPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterSaturationPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterSharpenPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterSmoothSkinPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterTemperaturePresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterTintPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterWhiteToothPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.GPUImageFilterGroup_AS
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.post
import com.torvirex.Camly.utils.get_editActivity
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaAntiPremultiplyBlendFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

import kotlin.math.min

class AutoSelfieGLOnProgressChangeListener(val context: Context) {

    /**
     * Faces from the last successful findFace run, after merging; read as the default faces of
     * initFilters and by updateBgForce.
     */
    public var faces: List<Face>? = null

    /**
     * Starts as a group holding a single pass-through GPUImageFilter; updateResultFilter replaces
     * it with the full chain, and the progress handlers only call setDirt on whatever group is
     * current.
     */
    public var resultFilter: GPUImageFilterGroup_AS? = GPUImageFilterGroup_AS(arrayListOf(GPUImageFilter()))

    public var filterGammaPresenter = FilterGammaPresenter()
    public var filterAcnePresenter = FilterAcnePresenter()
    public var filterTemperaturePresenter = FilterTemperaturePresenter()
    public var filterTintPresenter = FilterTintPresenter()
    public var filterSharpenPresenter = FilterSharpenPresenter()
    public var filterContrastPresenter = FilterContrastPresenter()
    public var filterExposurePresenter = FilterExposurePresenter()
    public var filterSaturationPresenter = FilterSaturationPresenter()
    public var filterMeshPresenter = FilterMeshPresenter_old()
    public var filterClarityPresenter = FilterClarityPresenter()
    public var filterBackgroundBlurPresenter = FilterBackgroundBlurPresenter()
    public var filterSmoothSkinPresenter = FilterSmoothSkinPresenter()
    public var filterEyesDetailPresenter = FilterEyesDetailPresenter()
    public var filterLipsSaturationPresenter = FilterLipsSaturationPresenter()
    public var filterWhiteToothPresenter = FilterWhiteToothPresenter()
    public var filterRetouchSkinPresenter = FilterRetouchSkinPresenter()
    public var filterEyeBagPresenter = FilterEyeBagPresenter()
    public var filterCurveToothPresenter = FilterCurveToothPresenter()

    /**
     * Starts with a mix of 0f; initFilters gives it the rounded-corner mask bitmap, and
     * updateResultFilter places it in the chain and also passes it to setCorners.
     */
    public var corners = GPUImageAlphaAntiPremultiplyBlendFilter(0f)


    /**
     * Collects candidate faces from up to five sources into one list, then merges them and
     * publishes the result to faces. A null bitmap returns at once and leaves faces unchanged, and
     * so does any throw caught below, because the assignment to faces is the last step.
     */
    fun findFace(bitmapSrc: Bitmap?) {

        if (bitmapSrc == null) {
            return
        }

        try {
            var list = arrayListOf<Face>()

            // Faces cached from earlier searches
            safe {
                var meshFacesModel = MeshFacesModel()
                meshFacesModel.faces = SparseArray()

                // Fills meshFacesModel from faces cached earlier for this bitmap; whatever it
                // holds is copied into list so the later gates can see it.
                MeshPresenter.preloadOldCachedFaces(meshFacesModel, bitmapSrc, context)

                list.addAll(meshFacesModel.faces?.toList() ?: listOf())
            }

            // Landmark detector on the whole bitmap, then again per face on a rotated copy
            safe {
                // The gate counts faces whose contours list is non-empty. A cached or earlier face
                // without contours does not close it, so later stages can still add faces next to
                // such entries.
                if (list.count { (it?.contours?.size ?: 0) > 0 } <= 0) {
                    val detector = FaceDetector.Builder(BaseApplication.getInstance())
                        .setTrackingEnabled(false)
                        .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .setMode(FaceDetector.ACCURATE_MODE)
                        .build()

                    val frame = Frame.Builder().setBitmap(bitmapSrc).build()
                    val array: SparseArray<Face> = detector.detect(frame)
                    // Each detected face goes through transformFace with an identity Matrix, and
                    // nulls are dropped; a null SparseArray yields an empty list.
                    val newData = array?.let { it.toList() }?.map { it.transformFace(Matrix()) }?.filterNotNull()?.toList() ?: listOf()

                    detector.release()

                    list.addAll(newData)
                    // The second pass runs only when the first found at least one face, since each
                    // found face supplies the centre and angle for one rotated copy.
                    if (newData.size > 0) {
                        // Re-detect each found face on a copy rotated to cancel its tilt

                        val detector = FaceDetector.Builder(BaseApplication.getInstance())
                            .setTrackingEnabled(false)
                            .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                            .setLandmarkType(FaceDetector.CONTOUR_LANDMARKS)
                            .setMode(FaceDetector.SELFIE_MODE)
                            .build()

                        // A mutable ARGB_8888 copy serves as the drawing surface for every rotated
                        // attempt; it is recycled after the loop.
                        val targetBitmap = bitmapSrc.copy(Bitmap.Config.ARGB_8888, true)
                        val canvasTarget = Canvas(targetBitmap)
                        val paintTarget = Paint()
                        paintTarget.isAntiAlias = true
                        paintTarget.isFilterBitmap = true
                        paintTarget.isDither = true

                        newData.forEach { faceExt ->
                            canvasTarget.save()
                            // Multiplying by transparent sets every pixel to zero alpha, so the
                            // rotation from the previous face leaves nothing behind before the
                            // next draw.
                            canvasTarget.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)

                            var bound = faceExt.rect
                            var mtx = Matrix()
                            var radians = -faceExt.eulerZ
                            // The angle is the negated eulerZ passed through Math.toDegrees,
                            // applied about the bounding-box centre; for example eulerZ 0.5 gives
                            // -0.5, about -28.6 degrees around rect.centerX(), rect.centerY().
                            mtx.postRotate(Math.toDegrees(radians.toDouble()).toFloat(), bound.centerX(), bound.centerY())

                            canvasTarget.drawBitmap(bitmapSrc, mtx, paintTarget)
                            canvasTarget.restore()

                            val frame = Frame.Builder().setBitmap(targetBitmap).build()
                            val array: SparseArray<Face> = detector.detect(frame)
                            // Faces found on the rotated copy go through transformFace with
                            // mtx.invert(), built from this iteration's rotation, rather than the
                            // identity used for unrotated detections.
                            var newData = array?.let { it.toList() }?.map { it.transformFace(mtx.invert()) }?.filterNotNull()?.toList() ?: listOf()
                            list.addAll(newData)
                        }

                        detector.release()
                        targetBitmap.recycle()
                    }

                }
            }

            // Second detector configuration on the unrotated bitmap
            safe {
                // Runs a contour-landmark detector in selfie mode on the unrotated bitmap, only if
                // neither the cache nor the rotated pass produced a contoured face.
                if (list.count { (it?.contours?.size ?: 0) > 0 } <= 0) {
                    val detector = FaceDetector.Builder(BaseApplication.getInstance())
                        .setTrackingEnabled(false)
                        .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                        .setLandmarkType(FaceDetector.CONTOUR_LANDMARKS)
                        .setMode(FaceDetector.SELFIE_MODE)
                        .build()

                    val frame = Frame.Builder().setBitmap(bitmapSrc).build()
                    val array: SparseArray<Face> = detector.detect(frame)
                    var newData = array?.let { it.toList() }?.map { it.transformFace(Matrix()) }?.filterNotNull()?.toList() ?: listOf()
                    list.addAll(newData)
                    detector.release()
                }
            }

            // Fallback to FaceSearcher
            safe {
                // FaceSearcher is tried only while still no contoured face exists; its faces are
                // used only when onFaceSearch is a FaceSearchMerger, otherwise this stage adds
                // nothing.
                if (list.count { (it?.contours?.size ?: 0) > 0 } <= 0) {
                    val faceSearcher = FaceSearcher(context)
                    faceSearcher.startSearch(bitmapSrc)
                    val listFaces = when (val listProvider = faceSearcher.onFaceSearch) {
                        is FaceSearchMerger -> listProvider.faceItems
                        else -> null
                    }?.toList()?.map { it.transformFace(Matrix()) }?.filterNotNull() ?: listOf()

                    list.addAll(listFaces)

                    try {
                        val mFaceData = MeshFacesModel()
                        mFaceData.faces = SparseArray()
                        // Keys are assigned as 0, 1, 2 and so on from the current size, so each
                        // item gets the next free index in insertion order.
                        listFaces.forEach { item ->
                            mFaceData.faces?.put(mFaceData.faces?.size() ?: 0, item)
                        }
                        // The previously searched faces are cleared before the new ones are
                        // preloaded, so the cache for this bitmap reflects this search; a failure
                        // here is printed and does not undo the faces already added to list.
                        MeshPresenter.clearSearchedFaces(context?.get_editActivity())
                        MeshPresenter.preloadOldCachedFaces(mFaceData, bitmapSrc, context)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }

            // Last resort: prominent face only, when nothing was found at all
            safe {
                // Checks the total count rather than contoured faces, so it runs only when every
                // earlier stage came back empty; its faces are not passed through transformFace.
                if (list.size <= 0) {
                    val detector = FaceDetector.Builder(BaseApplication.getInstance())
                        .setTrackingEnabled(false)
                        .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .setProminentFaceOnly(true)
                        .setMode(FaceDetector.ACCURATE_MODE)
                        .build()

                    val frame = Frame.Builder().setBitmap(bitmapSrc).build()
                    val array: SparseArray<Face> = detector.detect(frame)
                    var newData = array?.let { it.toList() }?.filterNotNull()?.toList() ?: listOf()
                    list.addAll(newData)
                    detector.release()
                }
            }

            val faceSearchMerger = FaceSearchMerger()
            // The list can hold the same face several times, once from each stage that ran, so
            // everything goes through FaceSearchMerger before publishing.
            faceSearchMerger.invoke(list)

            // If the merger leaves faceItems null, faces becomes null rather than an empty list.
            faces = faceSearchMerger.faceItems?.map { it.transformFace(Matrix()) }?.filterNotNull()

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    /**
     * Prepares every presenter for bitmapSrc and resets the adjustable ones to starting strengths.
     * The faces default is read from the field at call time, so findFace should run first. The
     * faces!! below throws when faces is null.
     */
    fun initFilters(bitmapSrc: Bitmap?, faces: List<Face>? = this.faces, bgOrig: Bitmap? = null) {

        filterSharpenPresenter.bitmap = bitmapSrc

        // The mesh presenter is initialised here but not given a starting value; its eye, lens,
        // mouth, nose and smile amounts change only through the handlers.
        filterMeshPresenter.init(bitmapSrc, faces)
        filterLipsSaturationPresenter.init(bitmapSrc, faces, context)
        filterWhiteToothPresenter.init(bitmapSrc, faces, context)
        filterEyesDetailPresenter.init(bitmapSrc, faces, context)
        filterClarityPresenter.init(bitmapSrc)
        filterBackgroundBlurPresenter.init(bitmapSrc, faces, context, bgOrig)
        filterSmoothSkinPresenter.init(bitmapSrc, faces, context)
        filterRetouchSkinPresenter.init(bitmapSrc, faces, context)
        filterEyeBagPresenter.init(bitmapSrc, faces, context)
        filterAcnePresenter.init(bitmapSrc, faces, context)
        // Must come after filterBackgroundBlurPresenter.init, because it reads bitmapBgOrig that
        // the background presenter holds after its init.
        filterCurveToothPresenter.init(bitmapSrc, faces!!, context, filterBackgroundBlurPresenter.bitmapBgOrig)

        // Tonal and detail filters start at the midpoint 0.5f, while background blur, smooth skin,
        // retouch and eye bag start at 0f.
        filterGammaPresenter.update(.5f)
        filterTemperaturePresenter.update(.5f)
        filterTintPresenter.update(.5f)
        filterSharpenPresenter.update(.5f)
        filterContrastPresenter.update(.5f)
        filterExposurePresenter.update(.5f)
        filterSaturationPresenter.update(.5f)
        filterClarityPresenter.update(.5f)
        filterBackgroundBlurPresenter.update(0f)
        filterSmoothSkinPresenter.update(0f)
        filterRetouchSkinPresenter.update(0f)
        filterEyeBagPresenter.update(0f)
        filterEyesDetailPresenter.update(0.5f)
        filterLipsSaturationPresenter.update(0.5f)
        filterWhiteToothPresenter.update(0.5f)
        filterAcnePresenter.update(0.5f)
        filterCurveToothPresenter.update(0.5f)

        // Mask with rounded corners cut out of the edit area background
        corners.setBitmap(bitmapSrc.scaleInRect(700, true)?.apply {
            val c = Canvas(this)
            // The whole bitmap is first filled with the edit-area background colour.
            c.drawColor(context.resources.getColor(R.color.autoselfie_dialog_gl_edit_area_bg))
            // CLEAR punches a transparent rounded rectangle over the full area, leaving the colour
            // only outside the rounded corners. The radius scales with the short side: 22 × min(w,
            // h) / 417, so a 700 × 525 bitmap gets 22 × 525 / 417 ≈ 27.7 px.
            c.drawRoundRect(
                RectF(
                    0f,
                    0f,
                    c.width.toFloat(),
                    c.height.toFloat()
                ), 22f * min(c.width.toFloat(), c.height.toFloat()) / 417f, 22f * min(c.width.toFloat(), c.height.toFloat()) / 417f, Paint().apply {
                    this.color = Color.TRANSPARENT
                    this.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }
            )
        })
    }


    /**
     * Each handler follows the same pattern: push the new progress into one presenter, then mark
     * that presenter's filter in resultFilter. A filter is only found in the group after
     * updateResultFilter has built the chain from these presenter objects.
     */
    public fun onViewAcneProgressChanged(progress: Float) {
        filterAcnePresenter.update(progress)
        resultFilter?.setDirt(filterAcnePresenter.filter)
    }

    /**
     * isSync is forwarded to the background presenter, defaulting to false.
     */
    public fun onViewBlurProgressChanged(progress: Float, isSync: Boolean = false) {
        filterBackgroundBlurPresenter.update(progress, isSync)
        resultFilter?.setDirt(filterBackgroundBlurPresenter.filter)
    }

    public fun onViewClarityProgressChanged(progress: Float) {
        filterClarityPresenter.update(progress)
        resultFilter?.setDirt(filterClarityPresenter.filter)
    }

    public fun onViewContrastProgressChanged(progress: Float) {
        filterContrastPresenter.update(progress)
        resultFilter?.setDirt(filterContrastPresenter.filter)
    }

    /**
     * The tooth-curve presenter contributes two filters, one in the person part of the chain and
     * one in the background part, so both are marked.
     */
    public fun onViewCurveProgressChanged(progress: Float) {
        filterCurveToothPresenter.update(progress)
        resultFilter?.setDirt(filterCurveToothPresenter.filterBg)
        resultFilter?.setDirt(filterCurveToothPresenter.filterPerson)
    }

    public fun onViewExposureProgressChanged(progress: Float) {
        filterExposurePresenter.update(progress)
        resultFilter?.setDirt(filterExposurePresenter.filter)
    }

    public fun onViewEyeBagProgressChanged(progress: Float) {
        filterEyeBagPresenter.update(progress)
        resultFilter?.setDirt(filterEyeBagPresenter.getFilter())
    }

    /**
     * Eye size, lens, mouth, nose and smile all drive the single mesh filter, each through its own
     * update method.
     */
    public fun onViewEyeSizeProgressChanged(progress: Float) {
        filterMeshPresenter.updateEye(progress)
        resultFilter?.setDirt(filterMeshPresenter.filter)
    }

    public fun onViewEyesDetailProgressChanged(progress: Float) {
        filterEyesDetailPresenter.update(progress)
        resultFilter?.setDirt(filterEyesDetailPresenter.filter)
    }

    public fun onViewGammaProgressChanged(progress: Float) {
        filterGammaPresenter.update(progress)
        resultFilter?.setDirt(filterGammaPresenter.filter)
    }

    public fun onViewLenseProgressChanged(progress: Float) {
        filterMeshPresenter.updateLense(progress)
        resultFilter?.setDirt(filterMeshPresenter.filter)
    }

    public fun onViewLipsSaturationProgressChanged(progress: Float) {
        filterLipsSaturationPresenter.update(progress)
        resultFilter?.setDirt(filterLipsSaturationPresenter.filter)
    }

    public fun onViewMouthSizeProgressChanged(progress: Float) {
        filterMeshPresenter.updateMouth(progress)
        resultFilter?.setDirt(filterMeshPresenter.filter)
    }

    public fun onViewNoseSizeProgressChanged(progress: Float) {
        filterMeshPresenter.updateNose(progress)
        resultFilter?.setDirt(filterMeshPresenter.filter)
    }

    public fun onViewRetouchSkinProgressChanged(progress: Float) {
        filterRetouchSkinPresenter.update(progress)
        resultFilter?.setDirt(filterRetouchSkinPresenter.filter)
    }

    public fun onViewSaturationProgressChanged(progress: Float) {
        filterSaturationPresenter.update(progress)
        resultFilter?.setDirt(filterSaturationPresenter.filter)
    }

    public fun onViewSharpenProgressChanged(progress: Float) {
        filterSharpenPresenter.update(progress)
        resultFilter?.setDirt(filterSharpenPresenter.filter)
    }

    public fun onViewSmileProgressChanged(progress: Float) {
        filterMeshPresenter.updateSmile(progress)
        resultFilter?.setDirt(filterMeshPresenter.filter)
    }

    public fun onViewSmoothSkinProgressChanged(progress: Float) {
        filterSmoothSkinPresenter.update(progress)
        resultFilter?.setDirt(filterSmoothSkinPresenter.filter)
    }

    public fun onViewTemperatureProgressChanged(progress: Float) {
        filterTemperaturePresenter.update(progress)
        resultFilter?.setDirt(filterTemperaturePresenter.filter)
    }

    public fun onViewTintProgressChanged(progress: Float) {
        filterTintPresenter.update(progress)
        resultFilter?.setDirt(filterTintPresenter.filter)
    }

    public fun onViewWhiteToothProgressChanged(progress: Float) {
        filterWhiteToothPresenter.update(progress)
        resultFilter?.setDirt(filterWhiteToothPresenter.filter)
    }


    /**
     * Re-initialises the background presenter from origBitmap on a new thread, using the current
     * faces field, then hands onUpdated to post. It does not rebuild resultFilter.
     */
    fun updateBgForce(origBitmap: Bitmap?, onUpdated: (() -> Unit)?) {
        Thread {
            safe {
                filterBackgroundBlurPresenter.init(origBitmap, faces, context)
                post {
                    safe {
                        onUpdated?.invoke()
                    }
                }
            }
        }.start()
    }


    /**
     * Builds a new group in a fixed order from the presenters' current filter objects. Face and
     * skin filters come first. Then a full-mix blend with the background presenter's bitmapBgOrig,
     * background blur and the background tooth-curve filter. Global tone and detail filters
     * follow, then the corner mask, and the mesh warp comes last. Each call replaces resultFilter,
     * so it must run after initFilters and again whenever a presenter swaps its filter object.
     */
    fun updateResultFilter() {
        var filtersGPU = arrayListOf<GPUImageFilter>()

        filtersGPU.add(filterAcnePresenter.filter)
        filtersGPU.add(filterEyeBagPresenter.getFilter())
        filtersGPU.add(filterRetouchSkinPresenter.filter)
        filtersGPU.add(filterSmoothSkinPresenter.filter)
        filtersGPU.add(filterEyesDetailPresenter.filter)
        filtersGPU.add(filterWhiteToothPresenter.filter)
        filtersGPU.add(filterCurveToothPresenter.filterPerson)


        // A fresh blend filter with mix 1f is made on each build and takes whatever bitmapBgOrig
        // the background presenter holds at that moment.
        filtersGPU.add(GPUImageAlphaAntiPremultiplyBlendFilter(1f).apply { this.setBitmap(filterBackgroundBlurPresenter.bitmapBgOrig) })
        filtersGPU.add(filterBackgroundBlurPresenter.filter)
        filtersGPU.add(filterCurveToothPresenter.filterBg)

        filtersGPU.add(filterClarityPresenter.filter)
        filtersGPU.add(filterGammaPresenter.filter)
        filtersGPU.add(filterTemperaturePresenter.filter)
        filtersGPU.add(filterTintPresenter.filter)
        filtersGPU.add(filterSharpenPresenter.filter)
        filtersGPU.add(filterContrastPresenter.filter)
        filtersGPU.add(filterExposurePresenter.filter)
        filtersGPU.add(filterSaturationPresenter.filter)
        filtersGPU.add(corners)
        filtersGPU.add(filterMeshPresenter.filter)


        // The corner mask is both a link in the chain and handed to the group through setCorners.
        resultFilter = GPUImageFilterGroup_AS(filtersGPU).apply {
            setCorners(corners)
        }
    }


}
