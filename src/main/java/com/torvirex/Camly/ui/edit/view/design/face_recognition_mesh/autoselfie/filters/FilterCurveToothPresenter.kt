/*
 * Builds tone curves for two GPU filters: a plain one and a masked variant whose second texture is
 * the background bitmap. init shrinks the source to fit 400×400 and reads a grey histogram. It
 * turns the darkest and brightest peaks into shadow and light strengths for the whole photo and,
 * when a background bitmap is given, also for the photo with that bitmap's opaque area cut out
 * (DST_OUT) and with only that area kept (DST_IN). update then picks curve points from those
 * strengths and the slider percentage and loads them as composite curves. init must run before
 * update, otherwise every strength stays 0 and only identity curves result.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.PorterDuff

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blendPorterDufMode
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.scaleInRect
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp01
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.gpufilters.GPUImageToneCurveFilter_WithMask
import com.google.android.gms.vision.face.Face

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter

import ru.zenberen.lowpolymy.JavaBitmap

class FilterCurveToothPresenter() {

    /**
     * Plain tone-curve filter with no mask texture; each update loads curvePointsPerson into it.
     */
    val filterPerson = GPUImageToneCurveFilter()

    /**
     * Tone-curve filter with a mask. init puts the background bitmap, possibly null, into its
     * texture slot 1, and update loads curvePointsBg into it.
     */
    val filterBg = GPUImageToneCurveFilter_WithMask()

    /**
     * Both lists are replaced by new empty lists at the start of every createPoints call, so lists
     * passed in through the setters last only until the next update.
     */
    private var curvePointsPerson: MutableList<PointF> = arrayListOf<PointF>()
    private var curvePointsBg: MutableList<PointF> = arrayListOf<PointF>()

    /**
     * Used only for the width test in createPoints: null or a width of 4 or less sends the code
     * down the no-background branch.
     */
    private var bgBitmap: Bitmap? = null

    private var personLightShiftPercent = 0.0f //процент затекания света в центр лица / человека
    private var personShadowShiftPercent = 0.0f //процент затекания теней в центр лица / человека

    private var bgLightShiftPercent = 0.0f //процент затекания света в центр фона
    private var bgShadowShiftPercent = 0.0f //процент затекания теней в центр фона

    /**
     * Strengths measured on the whole scaled photo. When init gets no background bitmap, only
     * these two are refreshed, so the person and background strengths keep their earlier values.
     */
    private var photoLightShiftPercent = 0.0f
    private var photoShadowShiftPercent = 0.0f

    /**
     * Becomes true only in the fallback branch of createPoints; within this class only
     * setDefaultCurveSeted sets it back to false.
     */
    private var isDefaultCurveSeted = false

    /**
     * Turns a bitmap into a shadow strength and a light strength, each in [0,1]. It converts the
     * bitmap to mono through JavaBitmap, copies entries 0..255 of the first histogram from
     * histogramFloat, and takes the tallest bin in the dark range and in the bright range.
     */
    private fun countLightShadows(scaledBitmap: Bitmap): Pair<Float, Float> {
        val jbmp = JavaBitmap(scaledBitmap)
        jbmp.mono()
        val hist = jbmp.histogramFloat()
        val rHist = arrayListOf<Float>()
        for (i in 0..255) {
            rHist.add(hist.first[i])
        }

        // The dark range is bins 0..63 (64 bins) and the bright range is bins 191..255 (65 bins,
        // because subList excludes 256). Neither list can be empty, so the 0f fallback is never
        // used.
        val maxLeft = rHist.subList(0, 64).max() ?: 0f
        val maxRight = rHist.subList(191, 256).max() ?: 0f

        // Each peak is mapped with Utils.rangeNoAbs using input bounds 0.5..0.66 and output bounds
        // 0..1, and clamp01 then keeps it inside [0,1].
        val shadowsPercent =
            Utils.rangeNoAbs(
                    maxLeft.toDouble(),
                    0.5,
                    0.66,
                    0.0, 1.0
            ).clamp01()
        val lightPercent =
            Utils.rangeNoAbs(
                    maxRight.toDouble(),
                    0.5,
                    0.66,
                    0.0, 1.0
            ).clamp01()

        // Shadow strength comes first and light second, and init reads them in that order.
        return shadowsPercent to lightPercent
    }



    /**
     * These accessors read and write the strengths directly; a new value reaches the filters only
     * when update is called again.
     */
    fun getPersonLightShiftPercent(): Float {
        return personLightShiftPercent
    }

    fun getPersonShadowShiftPercent(): Float {
        return personShadowShiftPercent
    }

    fun getBgLightShiftPercent(): Float {
        return bgLightShiftPercent
    }

    fun getBgShadowShiftPercent(): Float {
        return bgShadowShiftPercent
    }

    fun getPhotoLightShiftPercent(): Float {
        return photoLightShiftPercent
    }

    fun getPhotoShadowShiftPercent(): Float {
        return photoShadowShiftPercent
    }

    fun setPersonLightShiftPercent(personLightShiftPercent: Float) {
        this.personLightShiftPercent = personLightShiftPercent
    }

    fun setPersonShadowShiftPercent(personShadowShiftPercent: Float) {
        this.personShadowShiftPercent = personShadowShiftPercent
    }

    fun setBgLightShiftPercent(bgLightShiftPercent: Float) {
        this.bgLightShiftPercent = bgLightShiftPercent
    }

    fun setBgShadowShiftPercent(bgShadowShiftPercent: Float) {
        this.bgShadowShiftPercent = bgShadowShiftPercent
    }

    fun setPhotoLightShiftPercent(photoLightShiftPercent: Float) {
        this.photoLightShiftPercent = photoLightShiftPercent
    }

    fun setPhotoShadowShiftPercent(photoShadowShiftPercent: Float) {
        this.photoShadowShiftPercent = photoShadowShiftPercent
    }

    /**
     * Returns the live list, not a copy. The next update swaps in a new list, so a held reference
     * stops matching the filter.
     */
    fun getCurvePointsPerson(): List<PointF> {
        return curvePointsPerson
    }

    fun getCurvePointsBg(): List<PointF> {
        return curvePointsBg
    }


    fun setCurvePointsPerson(curvePointsPerson: MutableList<PointF>) {
        this.curvePointsPerson = curvePointsPerson
    }

    fun setCurvePointsBg(curvePointsBg: MutableList<PointF>) {
        this.curvePointsBg = curvePointsBg
    }


    /**
     * Chooses curve points from the stored strengths, and percentage scales every offset. Without
     * a usable background, both curves get the same shadow lift. With a background, photo light is
     * checked first, then photo shadow, then person shadow. When all three are zero, a fixed
     * default lift is applied to the person curve only. Any list left empty here is filled with
     * the identity curve by update.
     */
    private fun createPoints(percentage: Float) {
        curvePointsPerson = arrayListOf<PointF>()
        curvePointsBg = arrayListOf<PointF>()

        // Kotlin binds the elvis operator before the comparison, so this reads (width or 0) <= 4,
        // and a null background counts as none.
        if (bgBitmap?.width ?: 0 <= 4) {

            //если нет фона
            //рисуем просто тени и всё ...
            if (photoShadowShiftPercent > 0.0f) {
                // The shadow lift raises darks and mids and keeps white at 1. With strength 1 and
                // percentage 0.5 the points are (0, 0.033), (0.25, 0.29), (0.5, 0.55), (0.75,
                // 0.79) and (1, 1).
                curvePointsPerson.add(PointF(0f, 0 + 0.066f * photoShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(0.25f, 0.25f + 0.08f * photoShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(0.50f, 0.5f + 0.1f * photoShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(0.75f, 0.75f + 0.08f * photoShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(1.0f, 1f))

                curvePointsBg.add(PointF(0f, 0 + 0.066f * photoShadowShiftPercent * percentage))
                curvePointsBg.add(PointF(0.25f, 0.25f + 0.08f * photoShadowShiftPercent * percentage))
                curvePointsBg.add(PointF(0.50f, 0.5f + 0.1f * photoShadowShiftPercent * percentage))
                curvePointsBg.add(PointF(0.75f, 0.75f + 0.08f * photoShadowShiftPercent * percentage))
                curvePointsBg.add(PointF(1.0f, 1f))
            }

        } else {

            // Photo light takes priority. In this branch photo shadow is ignored, and which curves
            // get built depends on the person and background strengths.
            if (photoLightShiftPercent > 0.0f) {

                // The person curve is lifted only when the person region shows shadows and no
                // light; otherwise the list stays empty and ends up as identity.
                if (personShadowShiftPercent > 0.0f && personLightShiftPercent <= 0.0f) {
                    curvePointsPerson.add(PointF(0f, 0 + 0.066f * personShadowShiftPercent * percentage))
                    curvePointsPerson.add(PointF(0.25f, 0.25f + 0.08f * personShadowShiftPercent * percentage))
                    curvePointsPerson.add(PointF(0.50f, 0.5f + 0.1f * personShadowShiftPercent * percentage))
                    curvePointsPerson.add(PointF(0.75f, 0.75f + 0.08f * personShadowShiftPercent * percentage))
                    curvePointsPerson.add(PointF(1.0f, 1f))
                }

                // The background curve pulls 0.75 down and keeps both ends fixed. With photo light
                // 1 and percentage 1, the middle point becomes 0.75-0.17 = 0.58. The size of the
                // drop comes from the photo light strength; the background light strength only
                // decides whether the curve is built at all.
                if (bgLightShiftPercent > 0) {
                    curvePointsBg.add(PointF(0f, 0f))
                    curvePointsBg.add(
                        PointF(
                            0.75f,
                            0.75f - photoLightShiftPercent * 0.17f * percentage
                        )
                    )

                    curvePointsBg.add(PointF(1f, 1f))
                }

            } else if (photoShadowShiftPercent > 0.0f) {

                //равномерные тени

                curvePointsPerson.add(PointF(0f, 0 + 0.066f * photoShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(0.25f, 0.25f + 0.08f * photoShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(0.50f, 0.5f + 0.1f * photoShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(0.75f, 0.75f + 0.08f * photoShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(1.0f, 1f))

                // Unlike the person-only branch below, this branch lifts the background curve as
                // well.
                curvePointsBg.add(PointF(0f, 0 + 0.066f * photoShadowShiftPercent * percentage))
                curvePointsBg.add(PointF(0.25f, 0.25f + 0.08f * photoShadowShiftPercent * percentage))
                curvePointsBg.add(PointF(0.50f, 0.5f + 0.1f * photoShadowShiftPercent * percentage))
                curvePointsBg.add(PointF(0.75f, 0.75f + 0.08f * photoShadowShiftPercent * percentage))
                curvePointsBg.add(PointF(1.0f, 1f))

            } else if (personShadowShiftPercent > 0.0f) {

                // Only the person is lifted here; the background list stays empty and becomes
                // identity.
                curvePointsPerson.add(PointF(0f, 0 + 0.066f * personShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(0.25f, 0.25f + 0.08f * personShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(0.50f, 0.5f + 0.1f * personShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(0.75f, 0.75f + 0.08f * personShadowShiftPercent * percentage))
                curvePointsPerson.add(PointF(1.0f, 1f))

            } else {

                // ну чтоб чёт нарисовать
                isDefaultCurveSeted = true

                // The fallback equals the shadow lift at strength 1, so percentage 1 gives (0,
                // 0.066) through (0.75, 0.83), with white fixed.
                curvePointsPerson.add(PointF(0f, 0 + 0.066f * percentage))
                curvePointsPerson.add(PointF(0.25f, 0.25f + 0.08f * percentage))
                curvePointsPerson.add(PointF(0.50f, 0.5f + 0.1f * percentage))
                curvePointsPerson.add(PointF(0.75f, 0.75f + 0.08f * percentage))
                curvePointsPerson.add(PointF(1.0f, 1f))
            }
        }

    }

    fun isDefaultCurveSeted(): Boolean {
        return isDefaultCurveSeted
    }

    fun setDefaultCurveSeted(isDefaultCurveSeted: Boolean) {
        this.isDefaultCurveSeted = isDefaultCurveSeted
    }

    /**
     * Measures the strengths that later update calls use. The source is scaled and copied as
     * mutable ARGB_8888, then analysed three times: whole, with the background cut out, and with
     * only the background kept. Temporary copies are released through recycleSafeNotEq against the
     * bitmap they came from.
     */
    fun init(bitmapSrc: Bitmap?, faces: List<Face>, context: Context, bgBitmap: Bitmap? = null) {
        // A null or recycled source returns before anything changes, so bgBitmap and every
        // strength keep their earlier values.
        if (bitmapSrc == null || bitmapSrc.isRecycled) return

        this.bgBitmap = bgBitmap
        // The background is stored and handed to the masked filter before any scaling, so it is
        // set even if the analysis below stops early.
        filterBg.setBitmap(1, bgBitmap)

        kotlin.run {
            // If scaling or copying yields null, return@run skips the whole analysis, and the
            // strengths keep their earlier values.
            val bmp = bitmapSrc.scaleInRect(400, 400) ?: return@run

            val scaledBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true) ?: return@run

            // The intermediate bitmap is recycled only when it is neither the copy nor the
            // caller's source.
            if (bmp != scaledBitmap && bmp != bitmapSrc) bmp.recycleSafe()

            scaledBitmap.setHasAlpha(true)

            var hist = countLightShadows(
                scaledBitmap
            )

            photoShadowShiftPercent = hist.first
            photoLightShiftPercent = hist.second

            // Each region pass blends a fresh copy, so scaledBitmap stays unchanged for the next
            // pass. In PorterDuff terms, DST_OUT keeps the photo only where bgBitmap is
            // transparent.
            if (bgBitmap != null) {
                val newBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true)

                //убираем фон - остается человек
                newBitmap.blendPorterDufMode(bgBitmap, PorterDuff.Mode.DST_OUT)

                hist = countLightShadows(
                    newBitmap
                )
                personShadowShiftPercent = hist.first
                personLightShiftPercent = hist.second

                newBitmap.recycleSafeNotEq(scaledBitmap)
            }

            // DST_IN keeps the photo only where bgBitmap is opaque, and this pass yields the
            // background strengths.
            if (bgBitmap != null) {
                val newBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true)

                //оставляем только фон
                newBitmap.blendPorterDufMode(bgBitmap, PorterDuff.Mode.DST_IN)

                hist = countLightShadows(
                    newBitmap
                )
                bgShadowShiftPercent = hist.first
                bgLightShiftPercent = hist.second

                newBitmap.recycleSafeNotEq(scaledBitmap)
            }

            scaledBitmap.recycleSafeNotEq(bitmapSrc)

        }
    }

    /**
     * Rebuilds both curves from the stored strengths. The three-point identity (0,0), (0.5,0.5),
     * (1,1) fills any empty list and resets the red, green and blue curves, so only the composite
     * curve shapes the result.
     */
    fun update(percentage: Float) {

        //естественно старая настройка перетрется полностью

        val default =
            arrayOf(PointF(0.0f, 0.0f), PointF(0.5f, 0.5f), PointF(1.0f, 1.0f))

        createPoints(percentage)

        // An empty list means createPoints found nothing to apply, and the identity curve keeps
        // the filter neutral.
        if (curvePointsPerson.size <= 0) {
            curvePointsPerson.addAll(default)
        }

        if (curvePointsBg.size <= 0) {
            curvePointsBg.addAll(default)
        }


        run {

            // copyOf gives each channel its own array, though the PointF objects inside are still
            // shared.
            filterPerson.setRedControlPoints(default.copyOf())
            filterPerson.setGreenControlPoints(default.copyOf())
            filterPerson.setBlueControlPoints(default.copyOf())

            filterPerson.setRgbCompositeControlPoints(
                curvePointsPerson.toTypedArray()
            )
        }


        run {

            filterBg.setRedControlPoints(default.copyOf())
            filterBg.setGreenControlPoints(default.copyOf())
            filterBg.setBlueControlPoints(default.copyOf())

            filterBg.setRgbCompositeControlPoints(
                curvePointsBg.toTypedArray()
            )
        }


    }
}
