/*
 * Lets the user place coloured light spots on the faces in the current photo and renders them
 * through a GPU blend filter. Faces come from the presenter and are merged into facesList.
 * recreateFilter turns each new face into spotItemsPerFace SpotItem entries. It then binds three
 * textures to GPUImageLightSpotBlendFilter: blurred normals, an outline overlay of the faces, and
 * a skin mask. Touches on the GL surface go through onTouchGl and the GestureDetector, which
 * select and drag the current spot. onMotionMatrixChanged keeps the floating spot icons aligned
 * with the image. applyFilterChild serialises the spots into an AdjustAction.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment
import com.torvirex.Camly.ui.edit.view.adjust.Blur
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorSelectorPanel
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.DrawableFaceOval
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.DrawableFaceRect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceSearchMerger
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceSearcher
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.ImageViewMesh
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.BlurBuilder
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blendPorterDufMode
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.getContour
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.maxSize
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.mapPoint
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.toRect
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.post
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.UtilsView
import com.torvirex.Camly.utils._editActivity
import com.google.android.gms.vision.face.Face
import com.google.gson.Gson

import jp.co.cyberagent.android.gpuimage.GPUImage

import ru.zenberen.di.DI

/**
 * Adjust panel for the light-spot tool; the spot list, the current spot and the cached bitmaps
 * live here and feed one shared filter instance.
 */
class LightSpotViewFragment : BasePercentViewFragment {

    /**
     * Edge length in pixels of each floating spot icon, from 57dp; it also sets the touch radius
     * through updateSpotAreaSizes.
     */
    val spotSize = Utils.dpToPx(57f, context).toInt()

    /**
     * Fade animation for the spot areas; kept so that restartAnimationHide can cancel a running
     * fade before starting a new one.
     */
    var transparentAnimator: ValueAnimator? = null
    /**
     * Every spot for every face, in creation order; the filter receives this same list, and
     * applyFilterChild stores it as JSON.
     */
    var spotItems: MutableList<SpotItem> = ArrayList()
    /**
     * Three icon views filled in show(); the items of the current face are matched to them by
     * position, so items past the third get no icon.
     */
    var spotViews: MutableList<AppCompatImageView>? = ArrayList()
    var colorSelectorPanel: ColorSelectorPanel? = null
    var spotType1View: View? = null
    var spotType2View: View? = null
    var spotType3View: View? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Created by recreateFilter. Texture slot 0 holds the normals, slot 1 the face outlines and
     * slot 2 the skin mask.
     */
    private var filter: GPUImageLightSpotBlendFilter? = null

    /**
     * Cached normals bitmap for texture slot 0; it is rebuilt only while null and recycled in
     * onCancel.
     */
    private var postBluredNormals: Bitmap? = null
    /**
     * Cached skin mask for texture slot 2, computed once from the source bitmap without face
     * contours.
     */
    private var skinMask: Bitmap? = null
    /**
     * Mutable ARGB copy of the source bitmap that is cleared and redrawn with face outlines each
     * time updateFaceRects runs.
     */
    private var faceRectsBitmap: Bitmap? = null

    private val faceSearcher = FaceSearcher(context)
    /**
     * Created on first access; setBitmap passes it the bitmap, and its model.facesList is the
     * source of detected faces.
     */
    val presenter: MeshPresenter? by lazy { MeshPresenterFactory(this)() }

    /**
     * Faces that already have spot items. recreateFilter only adds items for faces missing from
     * this list, so clearing it forces a full rebuild.
     */
    private var facesList: MutableList<Face> = ArrayList()

    val drawableFaceRect: DrawableFaceRect? by lazy { DrawableFaceRect() }
    val drawableFaceOval: DrawableFaceOval? by lazy { DrawableFaceOval() }

    /**
     * Starts the seek bar at zero with 10 steps and keeps the apply button disabled until
     * updateViews finds at least one face.
     */
    override fun init() {
        super.init()
        setTitle(R.string.edit_tool_lights_spot)
        seekBar?.setFromZero(true)
        seekBar?.setCountItems(10)
        applayView?.setEnabled(false)
        applayView?.setSelected(false)

        setPurchaseBySubscription(true)
    }

    /**
     * Adds a plain "Settings" button to the size_center container, but only when the injected
     * settings report isFaceSubscription.
     */
    override fun initMaskFilter() {
        super.initMaskFilter()

        val settings = DI.inject(SettingsApp::class, "")
        if (settings.isFaceSubscription) {

            val button = Button(context)
            button.setText("Settings")
            button.setOnClickListener(InitMaskFilterClickListener(this))
            val view = findViewById<View>(R.id.size_center) as ViewGroup
            view.addView(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun getBaseLayout(): Int = R.layout.view_edit_lights_sun_spot

    /**
     * Stops the presenter and frees the three cached bitmaps before the base class handles
     * cancelling.
     */
    public override fun onCancel() {
        presenter?.cancel()
        postBluredNormals.recycleSafe()
        faceRectsBitmap.recycleSafe()
        skinMask.recycleSafe()

        super.onCancel()
    }

    /**
     * Clears isSpotMove when the gesture ends, so the next gesture starts without a selection.
     * Returning true while a spot is moving keeps the event from reaching other handlers.
     */
    override fun onTouchGl(v: View, event: MotionEvent): Boolean {
        if (isSpotMove && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            isSpotMove = false
        }
        return detector.onTouchEvent(event) || isSpotMove
    }

    /**
     * Re-syncs the overlay after a zoom, pan or layout change. It updates the touch radius, marks
     * which spots belong to the current face, hides every icon, then positions and tints one icon
     * per spot of the current face.
     */
    public override fun onMotionMatrixChanged() {
        if (gpuImage == null) return

        // Matrix from GL coordinates to view coordinates, used to place the icons; its inverse
        // direction is used just below to size the touch area.
        val mtrx: Matrix? = UtilsView.matrixGlToView(gpuImage!!)

        updateSpotAreaSizes(UtilsView.matrixViewToGl(gpuImage!!))

        // spotAreaShow is 1 for spots whose face rect equals the current face's rect and 0 for all
        // others, so the shader shows only the selected face's areas.
        spotItems?.forEach {
            it.spotAreaShow = if (it.face?.rect == currentFace?.rect) 1f else 0f
        }

        if (spotViews == null) return
        spotViews?.filterNotNull()?.forEach {
            if (it.width <= 0) return
            it.visibility = View.GONE
        }

        // Icons are only positioned when a spot is selected and the GL surface has a parent whose
        // size can be read.
        if (spotItems == null || currentSpotItem == null) return
        val parent = gpuImage?.getGlSurfaceView()?.getParent() ?: return

        // A parent that is not a View gives 0, which makes the right and bottom margins below
        // negative.
        val width = (parent as? View)?.width ?: 0
        val height = (parent as? View)?.height ?: 0
        // The list index here counts only the current face's spots, so the first spot of that face
        // uses spot_item_1.
        spotItems.filter { it.face?.rect == currentFace?.rect }
                .forEachIndexed { index, item ->

                    val spotView = spotViews?.getOrNull(index)
                    // Margins are only applied when the icon sits in a FrameLayout.
                    val layoutParams = spotView?.layoutParams as? FrameLayout.LayoutParams

                    if (layoutParams != null) {

                        // The spot position is mapped from GL to view space; a missing coordinate
                        // is treated as 0.
                        val chartCenter =
                                mtrx?.mapPoint(item.spotPosition.getOrNull(0) ?: 0f, item.spotPosition.getOrNull(1)
                                        ?: 0f)
                        val chartLeftTop = mtrx?.mapPoint(item.spotRectObject.left, item.spotRectObject.top)
                        val chartRightBotom = mtrx?.mapPoint(item.spotRectObject.right, item.spotRectObject.bottom)

                        if (chartCenter != null && chartLeftTop != null && chartRightBotom != null) {
                            // Gives the spot's place inside its rect on a -1 to 1 scale. In view
                            // space, a centre at the left edge gives -1, the middle gives 0 and
                            // the right edge gives 1. The value tilts the icon by up to 80 degrees
                            // toward the spot's offset.
                            val dx = ((chartCenter.x - chartLeftTop.x) / (chartRightBotom.x - chartLeftTop.x) * 2f - 1f).clamp(-1f, 1f)
                            val dy = ((chartCenter.y - chartLeftTop.y) / (chartRightBotom.y - chartLeftTop.y) * 2f - 1f).clamp(-1f, 1f)

                            spotView?.setRotationX(-dy * 80f)
                            spotView?.setRotationY(dx * 80f)
                        }

                        // Centres the icon on the mapped point. With a 150 px icon centred at
                        // (400, 300) in an 1000x800 parent, the margins are left 325, top 225,
                        // right 525 and bottom 425.
                        layoutParams.width = spotSize
                        layoutParams.height = spotSize
                        layoutParams.leftMargin =
                                (chartCenter?.x?.toInt() ?: 0) - layoutParams.width / 2
                        layoutParams.topMargin =
                                (chartCenter?.y?.toInt() ?: 0) - layoutParams.height / 2
                        layoutParams.rightMargin = width - layoutParams.leftMargin - layoutParams.width
                        layoutParams.bottomMargin = height - layoutParams.topMargin - layoutParams.height

                        // Tints the icon with the spot's colour; image tint lists need API 21, so
                        // older devices keep the untinted icon.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            spotView?.setImageTintList(ColorStateList.valueOf(item.spotColor))
                        }

                        spotView?.visibility = View.VISIBLE
                        spotView?.requestLayout()
                    }
                }
        parent.requestLayout()
    }

    override fun getScreenTitleForTrack(): String {
        return "android.camly.ui.edit.LightSpot"
    }

    /**
     * A changed layout alters the view-to-GL mapping, so the icons are repositioned.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed) {
            onMotionMatrixChanged()
        }
    }

    /**
     * Touch radius in GL units for every spot. It is half of spotSize mapped from view to GL
     * scale, so it matches half the on-screen icon width at any zoom level.
     */
    fun updateSpotAreaSizes(mtrx: Matrix?) {
        if (mtrx != null) {
            spotItems?.filterNotNull()?.forEach {
                it.spotAreaSize = mtrx.mapRadius(spotSize.toFloat()) / 2f
            }
        }
    }

    /**
     * Called when detection yields no faces; it swaps the loading indicator for the no-faces
     * message, filling in activity first if it is unset.
     */
    fun onNoFacesFound() {
        if (activity == null) {
            activity = context?._editActivity
        }
        hideWaiter()

        val waiterViewNoFaces = findViewById<View>(R.id.no_faces_view)
        waiterViewNoFaces.setVisibility(View.VISIBLE)
    }

    /**
     * The order matters: controls are enabled first, then spots are built for the new faces, then
     * the seek bar value is applied to the current spot.
     */
    fun onFacesUpdatedListener() {
        updateViews()
        recreateFilter()
        updatePercentage()
    }

    /**
     * Builds the undo-able action. Its first effect carries the spot list as JSON and facePrescale
     * as its value, so the same spots can be rendered again outside this view.
     */
    override fun applyFilterChild(): AdjustAction {
        // Maps the seek bar's 0 to 1 percent onto -1 to 1; for example, 0.75 becomes 0.5.
        val value = seekBar!!.getPercent() * 2.0 - 1.0
        val action = AdjustAction("light_spot", value, context)
        val f = action.filter
        if (f != null) {
            val effect = f.getEffects()?.getOrNull(0)
            if (effect != null) {
                effect.setContentMode(Gson().toJson(spotItems))
                effect.setValue(facePrescale(facesList).toDouble())
            }
        }
        return action
    }

    /**
     * Wires up the icons, the spot-count buttons and the colour panel. The seek bar and colour
     * panel stay disabled until faces arrive.
     */
    override fun show(activity: EditActivity) {
        super.show(activity)

        spotViews?.add(findViewById(R.id.spot_item_1))
        spotViews?.add(findViewById(R.id.spot_item_2))
        spotViews?.add(findViewById(R.id.spot_item_3))

        paintViewController?.hideMasksFilters()

        spotType1View = findViewById(R.id.spots_type_1)
        spotType2View = findViewById(R.id.spots_type_2)
        spotType3View = findViewById(R.id.spots_type_3)

        spotType1View?.setOnClickListener(this)
        spotType2View?.setOnClickListener(this)
        spotType3View?.setOnClickListener(this)

        colorSelectorPanel = findViewById(R.id.colorSelectorPanel)
        colorSelectorPanel?.listener = { onColorChanged(it) }

        // ConsumeTouchListener keeps touches on the colour strip from reaching the views
        // underneath.
        colorSelectorPanel
                ?.findViewById<View>(R.id.panelLineColors)
                ?.setOnTouchListener(ConsumeTouchListener)

        seekBar?.setEnabled(false)
        colorSelectorPanel?.setEnabled(false)

        // If one second after showing the presenter still has no faces, the loading indicator is
        // shown.
        post(1000) {
            val model = presenter?.model
            if ((model?.facesList?.filterNotNull()?.size ?: 0) <= 0) {
                showWaiter()
            }
        }
    }

    private fun showWaiter() {
        val waiterView = findViewById<View>(R.id.waiter)
        waiterView.setVisibility(View.VISIBLE)
    }

    private fun hideWaiter() {
        val waiterView = findViewById<View>(R.id.waiter)
        waiterView.setVisibility(View.GONE)
    }

    /**
     * All spot controls follow one rule: they are enabled only when the presenter has at least one
     * non-null face, and the indicator hides once one exists.
     */
    private fun updateViews() {
        val model = presenter?.model
        val size = model?.facesList?.filterNotNull()?.size ?: 0

        spotType1View?.setEnabled(size > 0)
        spotType2View?.setEnabled(size > 0)
        spotType3View?.setEnabled(size > 0)

        seekBar?.setEnabled(size > 0)
        colorSelectorPanel?.setEnabled(size > 0)

        applayView?.setEnabled(size > 0)
        applayView?.setSelected(size > 0)


        if (size > 0) {
            hideWaiter()
        }
    }

    /**
     * Each spot-count button sets 1, 2 or 3 spots per face and rebuilds every spot, because
     * recreateFilter alone would only add spots for new faces.
     */
    override fun onClick(v: View?) {
        super.onClick(v)

        if (v?.getId() == R.id.spots_type_1) {
            spotItemsPerFace = 1
            recreateFilterFull()
        }
        if (v?.getId() == R.id.spots_type_2) {
            spotItemsPerFace = 2
            recreateFilterFull()
        }
        if (v?.getId() == R.id.spots_type_3) {
            spotItemsPerFace = 3
            recreateFilterFull()
        }
    }

    /**
     * Passes the same bitmap to the presenter so that its face model matches the picture being
     * edited.
     */
    override fun setBitmap(bitmap: Bitmap?) {
        super.setBitmap(bitmap)
        presenter?.bitmap = bitmap
    }

    /**
     * Rebuilds the normals from the current source bitmap, scaled by the widest face. The old
     * cache is recycled only when a different bitmap comes back.
     */
    fun recreatePostBluredNormals(faces: List<Face>?): Bitmap? {
        if (gpuImage != null && gpuImage!!.getBitmapSrc() != null) {

            val bitmapSrc = gpuImage!!.getBitmapSrc()!!

            val newPostBluredNormals = LightSpotViewFragment.recreatePostBluredNormals(facePrescale(faces), context, bitmapSrc)
            if (newPostBluredNormals != postBluredNormals) {
                postBluredNormals.recycleSafe()
            }
            postBluredNormals = newPostBluredNormals
            return postBluredNormals
        }
        return null
    }

    /**
     * Setting the selected spot moves the seek bar to its force. When the selection changes, the
     * face outlines are redrawn into texture 1 and a frame is rendered.
     */
    var currentSpotItem: SpotItem? = null
        set(value) {

            val needChange = value != field
            field = value
            seekBar?.setPercent((value?.spotForce ?: 0f).toDouble())

            if (needChange) {
                val bitmapFaceRects = updateFaceRects()
                if (bitmapFaceRects != null) {
                    filter?.setBitmap(1, bitmapFaceRects)
                }
                gpuImage?.requestRender()
            }
        }

    /**
     * Shows all spot areas at full alpha, then after 1 s fades them to 0.1 over 2 s, rendering a
     * frame on each step. Calling it again restarts the cycle.
     */
    fun restartAnimationHide() {

        transparentAnimator?.cancel()

        spotItems.forEach { it.spotAreaAlpha = 1f }
        gpuImage?.requestRender()

        transparentAnimator = ValueAnimator.ofFloat(1f, 0.1f)
        transparentAnimator?.addUpdateListener { animation ->
            spotItems.forEach { it.spotAreaAlpha = animation.animatedValue as? Float ?: 1f }
            gpuImage?.requestRender()
        }
        transparentAnimator?.startDelay = 1000L
        transparentAnimator?.duration = 2000L
        transparentAnimator?.start()
    }

    /**
     * Only the selected spot takes the new colour; the icon tint catches up on the next
     * onMotionMatrixChanged.
     */
    fun onColorChanged(color: Int) {


        currentSpotItem?.spotColor = color

        gpuImage?.requestRender()
    }

    /**
     * Clears the known faces, the spots and the selection, so recreateFilter rebuilds spots for
     * every face using the current spotItemsPerFace.
     */
    private fun recreateFilterFull() {

        facesList?.clear()
        spotItems?.clear()
        currentSpotItem = null
        recreateFilter()
    }

    /**
     * Builds or extends the spots and installs a new filter. It fails with a null pointer
     * exception if gpuImage is null, and it returns early without changing the filter when the
     * source bitmap is missing or recycled, or when no faces are known.
     */
    private fun recreateFilter() {
        val bitmapSrc = gpuImage!!.getBitmapSrc()

        // Starting colours for each spot count: one spot uses the colour picked in the panel,
        // falling back to white, and two or three spots use fixed colours.
        val spotColorsFirst = when (spotItemsPerFace) {
            0 -> arrayListOf(Color.WHITE)
            1 -> arrayListOf(colorSelectorPanel?.colorSelected ?: Color.WHITE)
            2 -> arrayListOf(0xFF_FF007F.toInt(), 0xFF_00FF7F.toInt())
            3 -> arrayListOf(0xFF_FF0000.toInt(), 0xFF_00FF00.toInt(), 0xFF_0000FF.toInt())
            else -> arrayListOf(0xFF_FFFFFF.toInt(), 0xFF_FF0000.toInt(), 0xFF_00FF00.toInt(), 0xFF_0000FF.toInt(), 0xFF_FF00FF.toInt(), 0xFF_00FFFF.toInt(), 0xFF_FFFF00.toInt())
        }

        // Known faces and newly detected faces both go into one merger; its faceItems is the
        // combined list that is checked for emptiness.
        val faces = presenter?.model?.facesList?.filterNotNull()?.toMutableList()
        val faceSearchMerger = FaceSearchMerger()
        faceSearchMerger.invoke(facesList)
        faceSearchMerger.invoke(faces)
        val addFaces = faceSearchMerger.faceItems

        Log.e("facesList", "facesList=" + addFaces.size)

        if (bitmapSrc == null || bitmapSrc.isRecycled() || addFaces.size < 1) {
            return
        }

        (addFaces.filter { facesList.contains(it) == false }).forEach { face ->
            facesList.add(face)
            for (i in 0..(spotItemsPerFace - 1)) {
                spotItems.add(SpotItem().apply {

                    // The face rect is normalised to the 0 to 1 range of the source bitmap; a face
                    // at left 200 on a 1000 px wide image gives 0.2.
                    val rect = (face.rect).let {
                        RectF(it.left / bitmapSrc.width, it.top / bitmapSrc.height, it.right / bitmapSrc.width, it.bottom / bitmapSrc.height)
                    }
                    spotRect = floatArrayOf(rect.left, rect.top, rect.right, rect.bottom)
                    // Each spot starts at the centre of its face rect with a third component of 1
                    // and a force of 0.5.
                    spotPosition = floatArrayOf(rect.centerX(), rect.centerY(), 1f)
                    spotForce = 0.5f
                    spotColor = spotColorsFirst[index % spotColorsFirst.size]
                    this.face = face
                }
                )
            }
        }

        Log.e("spotItems", "spotItems=" + spotItems.size)

        // Selects the first spot only when nothing is selected, so adding faces keeps the user's
        // current choice.
        if (currentSpotItem == null) {
            currentSpotItem = spotItems.getOrNull(0)
        }

        filter = GPUImageLightSpotBlendFilter(spotItems)
        // Height over width; a 1000x1500 image gives 1.5.
        filter?.setAspectRatio(bitmapSrc.height * 1f / bitmapSrc.width)

        // Normals are computed only once and reused while the cache is set; onCancel clears it.
        if (postBluredNormals == null) {
            recreatePostBluredNormals(facesList)
        }

        if (skinMask == null) {
            skinMask.recycleSafe()
            skinMask = recreateSkinSelection(gpuImage?.getBitmapSrc(), null, context)
        }

        // Texture slots: 0 is the normals, 1 is the face-outline overlay and 2 is the skin mask.
        // Slots 1 and 2 are bound only when those bitmaps exist.
        filter!!.setBitmap(0, postBluredNormals)
        updateFaceRects()?.let { filter?.setBitmap(1, it) }
        skinMask?.let { filter?.setBitmap(2, it) }

        gpuImage!!.setFilter(filter)
        onMotionMatrixChanged()
    }

    /**
     * The face of the selected spot, or null when none is selected.
     */
    val currentFace: Face? get() = currentSpotItem?.face

    /**
     * Number of spots created for each face; the type buttons set it to 1, 2 or 3.
     */
    var spotItemsPerFace = 1

    /**
     * Creates the filter lazily on first use, then stores the percentage as the selected spot's
     * force.
     */
    override fun updatePercentage(percentage: Float) {

        if (filter == null) {
            recreateFilter()
        }

        currentSpotItem?.spotForce = percentage
    }

    /**
     * Width of the widest face divided by the image width; for example, 250 px on 1000 px gives
     * 0.25. With no faces the result is 1, and without a source bitmap it is 0.
     */
    private fun facePrescale(facesList: List<Face>?): Float =
            (gpuImage!!.getBitmapSrc()?.let { bitmapSrc: Bitmap -> (facesList?.maxByOrNull { it.width }?.width ?: bitmapSrc.width.toFloat()) / bitmapSrc.width } ?: 0f)

    /**
     * Redraws the outline overlay: the current face as an oval and every other face as a
     * rectangle, on a transparent copy of the source size. It returns null when no source bitmap
     * is available.
     */
    private fun updateFaceRects(): Bitmap? {
        // The copy is made once and then reused; it is only freed in onCancel.
        if (faceRectsBitmap == null) {
            faceRectsBitmap = gpuImage?.getBitmapSrc()?.copy(Bitmap.Config.ARGB_8888, true)
        }
        faceRectsBitmap?.let {
            it.eraseColor(Color.TRANSPARENT)
            // Line thickness is 0.4% of the bitmap's maxSize value; for example, 2000 gives 8.
            val scale = it.maxSize * 0.004f

            val canvas = Canvas(it)

            if (drawableFaceOval != null) {
                facesList.forEach { face ->
                    if (face == currentFace) {
                        canvas.save()

                        // The oval is drawn in its own intrinsic space, and the matrix places it
                        // over the face. The stroke is mapped back through the inverse so that it
                        // ends up about scale pixels thick on the bitmap.
                        val matrix: Matrix = ImageViewMesh.countOvalMatrix(drawableFaceOval!!, face)
                        drawableFaceOval?.strokeWidth = matrix.invert().mapRadius(scale)
                        canvas.concat(matrix)

                        val rect = Rect(0, 0, drawableFaceOval!!.getIntrinsicWidth(), drawableFaceOval!!.getIntrinsicHeight())
                        drawableFaceOval?.setBounds(rect)
                        drawableFaceOval?.draw(canvas)

                        canvas.restore()
                    } else {
                        // Non-selected faces use the face position plus width and height, not the
                        // rect extension.
                        val rect = RectF(face.getPosition().x, face.getPosition().y, face.getPosition().x + face.width, face.getPosition().y + face.height).toRect()
                        drawableFaceRect?.setBounds(rect)
                        drawableFaceRect?.strokeWidth = scale
                        drawableFaceRect?.draw(canvas)
                    }
                }
            }
            return faceRectsBitmap
        }
        return null
    }

    /**
     * True while a touch that began inside a spot is dragging it; it is cleared in onTouchGl when
     * the gesture ends.
     */
    var isSpotMove: Boolean = false
    /**
     * While this is true, scrolls do not move the spot.
     */
    var isAnimate: Boolean = false

    /**
     * Turns raw touches into spot selection (onDown) and spot dragging (onScroll). A gesture is
     * only claimed when it starts on a spot.
     */
    val detector: GestureDetector =
            GestureDetector(context, object : GestureDetector.OnGestureListener {
                override fun onShowPress(e: MotionEvent) {
                }

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    return false
                }

                // A touch selects a spot of the current face when it falls inside the spot's rect
                // and within spotAreaSize of its position.
                override fun onDown(e: MotionEvent): Boolean {

                    val touchP = PointF(e.x, e.y)
                    // The list is walked in reverse and the loop does not stop on a hit, so among
                    // overlapping hits the spot earliest in spotItems becomes current.
                    spotItems?.filter { (it.face == currentFace) }?.reversed()?.forEach { item: SpotItem ->
                        item.run {
                            if (spotRectObject.contains(touchP.x, touchP.y) && spotAreaSize > 0f) {
                                if (PointF.length(touchP.x - spotPositionObject.x, touchP.y - spotPositionObject.y) < spotAreaSize) {

                                    currentSpotItem = this

                                    restartAnimationHide()
                                    onMotionMatrixChanged()

                                    setAlpha(1f)

                                    isSpotMove = true
                                }
                            }
                        }
                    }
                    // True claims the gesture, so the following scroll events drag the spot.
                    return isSpotMove
                }

                override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    return isSpotMove
                }

                // Moves the selected spot by the scroll distance converted to GL units, then
                // restarts the fade and moves the icons.
                override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {

                    if (isAnimate) return isSpotMove
                    val mtrx = UtilsView.matrixViewToGl(gpuImage!!)

                    if (isSpotMove && currentSpotItem != null) {
                        if (mtrx != null) {

                            // The old x is clamped into the spot rect's horizontal range, then
                            // shifted. GestureDetector gives distance as previous minus current,
                            // so subtracting it follows the finger, and the factor of 1.5 makes
                            // the spot move faster than the finger.
                            currentSpotItem!!.spotPosition[0] = (currentSpotItem!!.spotPosition.getOrNull(0)
                                    ?: 0f).clamp((currentSpotItem!!.spotRect.getOrNull(0)
                                    ?: 0f), (currentSpotItem!!.spotRect.getOrNull(2) ?: 0f)) - mtrx.mapRadius(distanceX) * 1.5f

                            // The same step for y, using the rect's top and bottom.
                            currentSpotItem!!.spotPosition[1] = (currentSpotItem!!.spotPosition.getOrNull(1)
                                    ?: 0f).clamp((currentSpotItem!!.spotRect.getOrNull(1)
                                    ?: 0f), (currentSpotItem!!.spotRect.getOrNull(3) ?: 0f)) - mtrx.mapRadius(distanceY) * 1.5f

                            gpuImage?.requestRender()
                        }

                        restartAnimationHide()
                        onMotionMatrixChanged()
                    }

                    return isSpotMove
                }

                override fun onLongPress(e: MotionEvent) {
                    // not use
                }

            })

    companion object {
        var lastSpotIndex = 0

        // Builds a blurred skin mask at half the source size. Pixels inside each face's contour
        // paths are cleared, and the face outline can be filled in. It returns null when there is
        // no context or when the source bitmap is null or recycled.
        fun recreateSkinSelection(bitmapSrc: Bitmap?, faces: List<Face?>?, context: Context?, withFacePath: Boolean = false, cropToFaceArea: Boolean = false): Bitmap? {
            if (context == null) {
                return null
            }
            if (bitmapSrc == null) {
                return null
            }
            if (bitmapSrc.isRecycled) {
                return null
            }

            // Null faces are dropped; with no faces only the colour-based selection is used.
            val facesNotNull: List<Face> = faces?.filterNotNull() ?: emptyList()
            val filter = GPUImageSkinSelector()
            filter.setHslSearchColor(Color.parseColor("#fe7200"))
            filter.setHslSearchSensitivity(0.15f)


            // The filter runs on a half-size copy. This copy is recycled only when the filter
            // returns a different bitmap.
            val bitmapSmall: Bitmap = Bitmap.createScaledBitmap(bitmapSrc,
                    (bitmapSrc.width * 1f / 2f).toInt(),
                    (bitmapSrc.height * 1f / 2f).toInt(), true)

            val gpuImage = GPUImage(context)
            gpuImage.setFilter(filter)
            val newnBitmapFromFilter: Bitmap = gpuImage.getBitmapWithFilterApplied(bitmapSmall, true)
            if (newnBitmapFromFilter != bitmapSmall) {
                bitmapSmall.recycleSafe()
            }

            val canvas = Canvas(newnBitmapFromFilter)
            val matrix = Matrix()
            // Face contours use full-size coordinates, so the canvas is scaled by 0.5 to land them
            // on the half-size mask.
            matrix.postScale(0.5f, 0.5f)
            canvas.concat(matrix)

            val paint = Paint()

            // Each contour list becomes a closed polygon that starts at its first point. The
            // contours are looked up by fixed indices on each face, and a missing contour is
            // skipped.
            facesNotNull.forEach { face ->
                val leftEye = face.getContour(6)?.getPositions()
                val rightEye = face.getContour(7)?.getPositions()
                val upperLip = face.getContour(8)?.getPositions()
                        ?.union(face.getContour(9)?.getPositions()?.reversed() ?: emptyList())
                val lowerLip = face.getContour(10)?.getPositions()
                        ?.union(face.getContour(11)?.getPositions()?.reversed() ?: emptyList())
                val mouth = face.getContour(10)?.getPositions()
                        ?.union(face.getContour(9)?.getPositions()?.toList() ?: emptyList())

                val rightEyeBrow = face.getContour(4)?.getPositions()
                        ?.union(face.getContour(5)?.getPositions()?.reversed()?.toList() ?: emptyList())
                val leftEyeBrow = face.getContour(2)?.getPositions()
                        ?.union(face.getContour(3)?.getPositions()?.reversed()?.toList() ?: emptyList())

                val pathUpperLip: Path? = upperLip?.let {
                    Path().apply {
                        moveTo(it.first().x, it.first().y)
                        it.forEach {
                            lineTo(it.x, it.y)
                        }
                        close()
                    }
                }
                val pathLowerLip: Path? = lowerLip?.let {
                    Path().apply {
                        moveTo(it.first().x, it.first().y)
                        it.forEach {
                            lineTo(it.x, it.y)
                        }
                        close()
                    }
                }
                val pathMouth: Path? = mouth?.let {
                    Path().apply {
                        moveTo(it.first().x, it.first().y)
                        it.forEach {
                            lineTo(it.x, it.y)
                        }
                        close()
                    }
                }

                val pathFace: Path? = face.getContour(1)?.getPositions()?.let {
                    Path().apply {
                        moveTo(it.first().x, it.first().y)
                        it.forEach {
                            lineTo(it.x, it.y)
                        }
                        close()
                    }
                }

                val pathLeftEye: Path? = leftEye?.let {
                    Path().apply {
                        moveTo(it.first().x, it.first().y)
                        it.forEach {
                            lineTo(it.x, it.y)
                        }
                        close()
                    }
                }
                val pathRightEye: Path? = rightEye?.let {
                    Path().apply {
                        moveTo(it.first().x, it.first().y)
                        it.forEach {
                            lineTo(it.x, it.y)
                        }
                        close()
                    }
                }

                val pathRightEyeBrow: Path? = rightEyeBrow?.let {
                    Path().apply {
                        moveTo(it.first().x, it.first().y)
                        it.forEach {
                            lineTo(it.x, it.y)
                        }
                        close()
                    }
                }

                val pathLeftEyeBrow: Path? = leftEyeBrow?.let {
                    Path().apply {
                        moveTo(it.first().x, it.first().y)
                        it.forEach {
                            lineTo(it.x, it.y)
                        }
                        close()
                    }
                }

                // With withFacePath set, the face outline is filled white so the whole face area
                // is included in the mask.
                if (withFacePath) {
                    Paint().apply {
                        color = Color.WHITE
                        isAntiAlias = true
                        isFilterBitmap = true
                    }.also {
                        pathFace?.let { path -> canvas.drawPath(path, it) }
                    }
                }
                // CLEAR mode sets the pixels inside the listed paths to transparent, which removes
                // them from the mask.
                Paint().apply {
                    color = Color.TRANSPARENT
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }.also {
                    pathUpperLip?.let { path -> canvas.drawPath(path, it) }
                    pathLowerLip?.let { path -> canvas.drawPath(path, it) }
                    pathMouth?.let { path -> canvas.drawPath(path, it) }
                    pathLeftEye?.let { path -> canvas.drawPath(path, it) }

                    pathRightEye?.let { path -> canvas.drawPath(path, it) }
                    pathRightEyeBrow?.let { path -> canvas.drawPath(path, it) }
                    pathLeftEyeBrow?.let { path -> canvas.drawPath(path, it) }
                }
            }

            // Without cropping, the mask itself goes on to the final blur.
            var finalBitmap: Bitmap? = newnBitmapFromFilter
            // Cropping needs at least one face: blurred face ovals limit the mask, and the result
            // is drawn over black.
            if (cropToFaceArea && facesNotNull.size > 0) {

                // Blank half-size canvas on which each face rect is drawn as a filled oval.
                val bitmapScalledForBlured =
                        Bitmap.createBitmap(
                                (bitmapSrc.width * 1f / 2f).toInt(),
                                (bitmapSrc.height * 1f / 2f).toInt(), Bitmap.Config.ARGB_8888)

                val canvas = Canvas(bitmapScalledForBlured)
                // The same 0.5 scale maps full-size face rects onto the half-size bitmap.
                val matrix = Matrix()
                matrix.postScale(0.5f, 0.5f)
                canvas.concat(matrix)

                val paintFaceRect = Paint().apply {
                    isAntiAlias = true
                }
                facesNotNull.forEach { face ->
                    canvas.drawOval(face.rect, paintFaceRect)
                }


                // Softens the oval edges with a radius of 1% of maxSize, clamped to 1 to 24; for
                // example, 600 gives 6 and 3000 is clamped to 24.
                finalBitmap = BlurBuilder.blur(context, bitmapScalledForBlured, (bitmapScalledForBlured.maxSize * 1f / 100).clamp(1f, 24f))
                if (finalBitmap != null) {
                    finalBitmap!!.let {
                        bitmapScalledForBlured.recycleSafeNotEq(it)

                        // The mask gets an alpha channel before being combined with the blurred
                        // ovals in DST_IN mode.
                        newnBitmapFromFilter.setHasAlpha(true)
                        newnBitmapFromFilter.blendPorterDufMode(
                                it,
                                PorterDuff.Mode.DST_IN)

                        // The blurred-oval bitmap is reused as the output: it is filled black and
                        // the combined mask is drawn on top.
                        val canvas = Canvas(it)
                        canvas.drawColor(Color.BLACK)
                        val paint = Paint().apply {
                            isAntiAlias = true
                            isFilterBitmap = true
                            isDither = true
                        }
                        canvas.drawBitmap(newnBitmapFromFilter, 0F, 0F, paint)

                        newnBitmapFromFilter.recycleSafeNotEq(it)
                        finalBitmap = it
                    }
                }
            }

            // Final blur radius is 1% of the larger side, at least 1; for example, 1200x800 gives
            // 12.
            val blurRadius: Int = finalBitmap!!.width.let {
                (finalBitmap!!.width.coerceAtLeast(finalBitmap!!.height)) / 100
            }.coerceAtLeast(1)
            val newBitmapBlur = Blur.blur(finalBitmap, blurRadius)
            // The input is freed only when the blur produced a new bitmap.
            if (newBitmapBlur != finalBitmap) {
                finalBitmap.recycleSafe()
            }

            return newBitmapBlur
        }

        // Computes the normals texture: downscale, blur, derive normals from luminance, blur
        // again. Both blur radii scale with facePrescale, so smaller faces get less smoothing. It
        // returns null when there is no source bitmap.
        fun recreatePostBluredNormals(facePrescale: Float, context: Context, bitmapSrc: Bitmap?): Bitmap? {
            if (bitmapSrc != null) {

                // Working size is the source size times the configured prescale factor.
                val bitmapSmall =
                        Bitmap.createScaledBitmap(bitmapSrc,
                                (bitmapSrc.width * LightSpotConfig.NORMALS_GENERATE_IMAGE_SIZE_PRESCALE).toInt(),
                                (bitmapSrc.height * LightSpotConfig.NORMALS_GENERATE_IMAGE_SIZE_PRESCALE).toInt(), true)


                // A radius below 1 after toInt, such as 0.8 becoming 0, skips the blur and keeps
                // the scaled bitmap.
                val radiusPreUnscaled = ((bitmapSmall.width * LightSpotConfig.NORMALS_GENERATE_PRE_BLUR) * facePrescale).toInt()
                val finalBitmapPreBlur: Bitmap =
                        if (radiusPreUnscaled >= 1) {
                            Blur.blur(
                                    bitmapSmall,
                                    radiusPreUnscaled)
                        } else {
                            bitmapSmall
                        }
                // The intermediate is freed only when the blur returned a new bitmap, so the
                // bitmap that is used is never recycled.
                if (bitmapSmall != finalBitmapPreBlur) {
                    bitmapSmall.recycle()
                }

                val gpuImage = GPUImage(context)
                val filterNormals = GPUImageNormalesByLuminanceFilter()
                // The sampling step is a configured number of texels in each direction, expressed
                // in texture coordinates of the blurred bitmap.
                filterNormals.setStep(
                        1.0f / finalBitmapPreBlur.width * LightSpotConfig.NORMALS_GENERATE_STEPS_SCALE,
                        1.0f / finalBitmapPreBlur.height * LightSpotConfig.NORMALS_GENERATE_STEPS_SCALE)
                gpuImage.setFilter(filterNormals)
                val newnBitmapFromFilter: Bitmap = gpuImage.getBitmapWithFilterApplied(finalBitmapPreBlur, true)

                // Same rule as the pre-blur: radius from the normals width times the configured
                // factor and facePrescale, skipped below 1.
                val radiusPostUnscaled = ((newnBitmapFromFilter.width * LightSpotConfig.NORMALS_GENERATE_POST_BLUR) * facePrescale).toInt()
                val finalBitmapPostBlur: Bitmap =
                        if (radiusPostUnscaled >= 1) {
                            Blur.blur(
                                    newnBitmapFromFilter,
                                    radiusPostUnscaled)
                        } else {
                            newnBitmapFromFilter
                        }
                if (newnBitmapFromFilter != finalBitmapPostBlur) {
                    newnBitmapFromFilter.recycle()
                }

                // The temporary GPUImage's image is deleted once the normals have been read back.
                gpuImage.deleteImage()
                return finalBitmapPostBlur
            }
            return null
        }
    }


}
