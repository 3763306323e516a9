/*
 * Provides a full-screen panel where the user adjusts face meshes with controller buttons and a
 * percent scroller, all driven by a MeshPresenter, and then bakes the result into the activity
 * bitmap. show(activity) must be called after construction, because activity is lateinit and most
 * handlers read it. The presenter's callbacks switch the controls on when faces arrive and off
 * when none are found, and onClick routes every button tap. Apply runs the action on a worker
 * thread and posts the outcome to the main thread. Both apply and cancel end in onCancel, which
 * detaches the panel, removes the header controls and hands the display matrix back to the main
 * image view.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.actions.Action
import com.torvirex.Camly.ui.edit.actions_history.actions.MeshAction
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.view.PercentScroller
import com.torvirex.Camly.utils.view.PercentScrollerInterface

import java.io.IOException

/**
 * Subclasses customise the panel by overriding getBaseLayout, initAdjusts, isPaidBySubscription,
 * getAdjustAction, getScreenTitleForTrack and closeAfterApply.
 */
open class MeshDistortion : FrameLayout, View.OnClickListener, IBitmapLoadListener {

    protected var percentScroller: PercentScrollerInterface? = null
    protected var imageView: ImageViewMesh? = null
    protected lateinit var activity: EditActivity

    private var originalView: ImageView? = null
    protected var applayView: View? = null
    private var cancelView: View? = null
    private var toolbarView: View? = null
    private var faceSelectionView: View? = null
    private var clearStatsView: View? = null
    private var noFacesView: TextView? = null
    private var subscriptionBanner: SubscriptionBanner? = null
    protected var waiterView: View? = null

    protected var presenter: MeshPresenter? = null
    protected var adjusts: List<Pair<ControllerType, View>>? = null

    private var isFirstLayout = true
    private var isCanceled = false
    /**
     * Gates onClick. It is cleared while apply runs so that a second tap cannot start another
     * worker thread, and it is set back to true only when apply fails.
     */
    protected var isClickable_ = true
    /**
     * init posts this with a 2000 ms delay, and both the faces-found and no-faces paths remove it,
     * so the spinner appears only when detection takes longer than two seconds.
     */
    val showWaiterRunnable = Runnable { waiterView?.visibility = View.VISIBLE }

    val mHandler = Handler(Looper.getMainLooper())

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Keeps at most one controller button selected by clearing all of them before one is marked.
     */
    private fun deselectStates() {
        adjusts?.forEach {
            it.second.isSelected = false
        }
    }

    /**
     * Runs from every constructor. initAdjusts has to run before listeners are attached because
     * adjusts is still null until then, and the non-null casts require the layout to contain the
     * image, scroller, toolbar, apply and cancel ids.
     */
    protected open fun init() {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(getBaseLayout(), this)
        imageView = findViewById<View>(R.id.gl_surface_view) as ImageViewMesh
        toolbarView = findViewById(R.id.toolbar)
        percentScroller = findViewById<View>(R.id.percentScroller) as PercentScrollerInterface
        cancelView = findViewById(R.id.tool_cancel)
        applayView = findViewById(R.id.tool_applay)
        faceSelectionView = findViewById(R.id.face_selection)
        clearStatsView = findViewById(R.id.clear_stats)
        noFacesView = findViewById<View>(R.id.no_faces_view) as TextView?
        waiterView = findViewById(R.id.waiter)

        // Apply stays disabled until enableUi runs after the presenter reports faces.
        applayView?.isEnabled = false
        waiterView?.visibility = View.GONE
        mHandler.postDelayed(showWaiterRunnable, 2000)

        initAdjusts(layoutInflater)

        adjusts?.forEach { it.second.setOnClickListener(this) }
        applayView!!.setOnClickListener(this)
        cancelView!!.setOnClickListener(this)
        clearStatsView?.setOnClickListener(this)
        faceSelectionView?.setOnClickListener(this)
        toolbarView!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.up))
        presenter = MeshPresenter(context)
        imageView!!.meshPresenter = presenter
        // Converts the current value into a scroller fraction inside the controller's visible
        // range. For example, a range of -50..50 with a value of 25 gives (25+50)/100 = 0.75.
        imageView!!.faceSwitchListener = {
            // Position the scroller at the current value within the visible range
            val typeValueRange = getVisibleRangeByControllerType(presenter!!.model.currentControllerType)
            percentScroller!!.setPercent((presenter!!.model.currentControllerValue - typeValueRange.start) / (typeValueRange.endInclusive.toFloat() - typeValueRange.start.toFloat()))
        }
        presenter?.onNoFacesFound = { onNoFacesFound() }
        presenter?.onFacesUpdatedListener = { onFacesUpdatedListener() }
        // The presenter receives scroller changes directly, so this view never reads the scroller
        // value itself.
        percentScroller!!.setListener(presenter as PercentScroller.Listener)

        faceSelectionView?.isSelected = true
        imageView?.isFaceSelection = faceSelectionView?.isSelected ?: true

        // Controls start disabled and are enabled only from onFacesUpdatedListener.
        setAdjustsEnable(false)
    }

    protected open fun getBaseLayout(): Int {
        return R.layout.view_edit_distortion_mesh_face
    }

    /**
     * Inflates one Button per ControllerType into scrollerID and tags each with its name. adjusts
     * is then built by tag lookup, so a layout without scrollerID must already hold views with
     * those tags, or the cast of a missing view fails.
     */
    protected open fun initAdjusts(layoutInflater: LayoutInflater) {

        val rootView = findViewById<View>(R.id.scrollerID) as ViewGroup?
        if (rootView != null) {
            ControllerType.values().forEach {
                val itemView = layoutInflater.inflate(R.layout.view_edit_distortion_mesh_face_item, rootView, false) as Button
                itemView.tag = it.toString()
                itemView.text = it.toString()
                rootView.addView(itemView)
            }
        }

        adjusts = ControllerType.values().map { Pair(it, findViewWithTag<View>(it.toString()) as View) }
    }

    /**
     * Adds the hold-to-compare and landmark toggle controls to the activity header; onCancel
     * removes both of them.
     */
    private fun initHeaderViews(activity: EditActivity) {
        LayoutInflater.from(context).inflate(R.layout.view_edit_mask_original_facemesh, activity.headerLayout)
        originalView = activity.headerLayout.findViewById<View>(R.id.curves_original) as ImageView
        originalView!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN)
                showOriginal(true)
            // Any release, cancel or outside event goes back to the edited image. Returning true
            // consumes the gesture, so the UP event still reaches this listener after DOWN.
            if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL || motionEvent.action == MotionEvent.ACTION_OUTSIDE) // reset
                showOriginal(false)
            true
        }
        // Flips landmark dragging on the image view, and postInvalidate redraws the handles.
        activity.headerLayout.findViewById<View>(R.id.landmarkMoveEnabled)?.setOnClickListener {
            imageView?.let { iv ->
                iv.isLandmarkDragEnabled = !(imageView?.isLandmarkDragEnabled ?: true)
            }
            imageView?.postInvalidate()
        }
    }

    /**
     * Treats a back key press as cancel. Other keys return false without reaching super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    close()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Called once the activity finishes loading its bitmap, which covers the case where show found
     * no bitmap yet.
     */
    override fun onBitmapLoadedComplete() {
        setBitmap(activity.bitmap)
        hideWater()
    }

    /**
     * With no faces the adjustment controls stay disabled, a message is shown, and both the
     * spinner and its pending delayed show are cancelled.
     */
    private fun onNoFacesFound() {
        setAdjustsEnable(false)
        noFacesView?.visibility = View.VISIBLE
        waiterView?.visibility = View.GONE
        mHandler.removeCallbacks(showWaiterRunnable)
    }

    /**
     * face_selection and clear_stats are looked up by id again here rather than through the cached
     * fields.
     */
    private fun setAdjustsEnable(isEnabled_: Boolean) {
        adjusts?.forEach { it?.second?.isEnabled = isEnabled_ }
        findViewById<View>(R.id.face_selection)?.isEnabled = isEnabled_
        findViewById<View>(R.id.clear_stats)?.isEnabled = isEnabled_
    }

    protected open fun isPaidBySubscription() : Boolean {
        return false
    }

    /**
     * When the subscription check fails, apply stops. A null banner compares unequal to false, so
     * unpaid panels skip the check. Otherwise the action is built and applied on a new thread, and
     * every outcome posts back to the main looper.
     */
    protected fun onApplay() {
        if (isPaidBySubscription() && subscriptionBanner?.checkForApply(applayView) == false) {
            return
        }
        isClickable_ = false
        showWater()
        GoogleAnalyticsUtils.getInstance(context).trackScreen(getScreenTitleForTrack() + ".Apply")
        val runnable = Runnable {
            try {
                activity.clearFingerMaskCache()
                val adjustAction = getAdjustAction()
                val bitmapsrc = imageView!!.bitmap
                val result = applyActionLocal(adjustAction, bitmapsrc)
                // A null or recycled result counts as failure: history is left unchanged and
                // clicks are re-enabled.
                if (result != null && !result.isRecycled) {
                    activity.history.addAction(adjustAction)
                    Handler(Looper.getMainLooper()).post {
                        activity.bitmap = result
                        hideWater()
                        closeAfterApply()
                    }
                } else
                    Handler(Looper.getMainLooper()).post {
                        isClickable_ = true
                        hideWater()
                    }
            } catch (e: Throwable) {
                Handler(Looper.getMainLooper()).post {
                    isClickable_ = true
                    e.printStackTrace()
                    hideWater()
                }
            }
        }
        Thread(runnable).start()
    }

    protected open fun getAdjustAction(): Action {
        val adjustAction = MeshAction()
        adjustAction.mesh01 = presenter!!.getMesh01()
        return adjustAction
    }

    /**
     * Posting through the waiter view makes this callable from the worker thread in onApplay.
     */
    private fun showWater() {
        waiterView?.post {
            waiterView?.visibility = View.VISIBLE
        }
    }

    internal fun hideWater() {
        waiterView?.post { waiterView?.visibility = View.GONE }
    }

    @Throws(IOException::class)
    open fun applyActionLocal(adjustAction: Action, bitmapSrc: Bitmap?) :Bitmap? {
        return adjustAction.apply(bitmapSrc)
    }

    open fun getScreenTitleForTrack(): String {
        return "android.camly.ui.edit.Mesh"
    }

    /**
     * By default a successful apply closes the panel the same way cancel does.
     */
    open fun closeAfterApply() {
        close()
    }

    protected fun close() {
        onCancel()
    }

    /**
     * Once faces arrive, the first controller is selected and the presenter is switched to its
     * type, so the scroller always drives a concrete controller.
     */
    protected open fun onFacesUpdatedListener() {
        setAdjustsEnable(true)
        enableUi()

        deselectStates()
        adjusts?.firstOrNull()?.second?.isSelected = true
        adjusts?.firstOrNull()?.first?.let { presenter?.setControllerType(it) }
    }

    /**
     * Face switching is enabled only for more than one non-null face. For example, a list of
     * [faceA, null] counts as 1 and leaves the control disabled.
     */
    protected open fun enableUi() {
        noFacesView?.visibility = View.GONE
        findViewById<View>(R.id.face_selection)?.let {
            val facesCount = presenter?.model?.facesList?.filterNotNull()?.size ?: 0
            it.isEnabled = facesCount > 1
        }
        applayView?.isEnabled = true
        waiterView?.visibility = View.GONE
        mHandler.removeCallbacks(showWaiterRunnable)
    }

    /**
     * Tears down in this order: stop the presenter, detach, restore back and share, then remove
     * the header views. Finally the mesh view's display matrix is copied to the main image view so
     * zoom and pan carry over.
     */
    protected fun onCancel() {
        presenter?.cancel()

        isCanceled = true
        if (parent is ViewGroup)
            (parent as ViewGroup).removeView(this)
        activity.setBackAndShareVisibility(View.VISIBLE)
        hideWater()
        activity.headerLayout.removeView(originalView)
        activity.headerLayout.let {
            safe { activity.headerLayout.removeView(activity.headerLayout.findViewById(R.id.landmarkMoveEnabled)) }
        }
        subscriptionBanner?.hide()
        if (activity.bitmap != null && !activity.bitmap!!.isRecycled)
            activity.filterViewFragment.imageView.setSuppMatrix(imageView!!.displayMatrix)
    }

    /**
     * Each branch compares the view by identity independently, and every tap is ignored while an
     * apply is in progress.
     */
    override fun onClick(view: View) {
        if (!isClickable_)
            return
        if (applayView === view) {
            onApplay()
        }
        if (cancelView === view)
            close()
        if (faceSelectionView === view) {
            faceSelectionView?.isSelected = !(faceSelectionView?.isSelected ?: false)
            imageView?.isFaceSelection = faceSelectionView?.isSelected ?: true
            imageView?.invalidate()
        }
        // Clears only the current face's controller meshes and values, recomputes the meshes, and
        // centres the scroller at 0.5.
        if (clearStatsView === view) {
            val currentFace = presenter?.model?.currentFace

            presenter?.model?.let { model ->
                model.faceControllers?.get(currentFace)?.let { mesh ->
                    mesh.controllersMeshes?.clear()
                    mesh.controllersValues?.clear()
                }
            }
            presenter?.updateMeshesFast()
            percentScroller!!.setPercent(0.5)
            imageView?.invalidate()
        }
        // Selects the tapped controller, switches the presenter to it, and moves the scroller to
        // that controller's stored value within its visible range.
        adjusts?.forEach {
            if (it.second == view) {
                deselectStates()
                it.second.isSelected = true
                presenter!!.setControllerType(it.first)
                val typeValueRange = getVisibleRangeByControllerType(it.first)
                percentScroller!!.setPercent((presenter!!.model.currentControllerValue - typeValueRange.start) / (typeValueRange.endInclusive.toFloat() - typeValueRange.start.toFloat()))
            }
        }
    }

    /**
     * Every size change resets the matrix to identity. Only the first layout copies the main
     * editor's matrix, so the panel opens at the same zoom as the image behind it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            imageView!!.setSuppMatrix(Matrix())
            if (isFirstLayout) {
                isFirstLayout = false
                if (activity.bitmap != null && !activity.bitmap!!.isRecycled)
                    imageView!!.setSuppMatrix(activity.filterViewFragment.imageView.displayMatrix)
            }
        }

    }

    /**
     * Consumes all touches so they never reach views underneath the panel.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    /**
     * A null bitmap is ignored, and the previous image and presenter bitmap are kept.
     */
    fun setBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            imageView!!.setImageBitmap(bitmap)
            presenter!!.bitmap = bitmap
        }
    }

    /**
     * Assigns activity first, because setBitmap's callers, onLayout and the header setup all read
     * it.
     */
    open fun show(activity: EditActivity) {
        this.activity = activity
        setBitmap(activity.bitmap)
        activity.centerView.addView(this)
        activity.setBackAndShareVisibility(View.GONE)
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()

        // With no bitmap yet, the waiter shows until onBitmapLoadedComplete supplies one.
        if (activity.bitmap == null)
            showWater()
        initHeaderViews(activity)

        // Only subclasses that report being paid by subscription create the banner that onApplay
        // checks.
        if (isPaidBySubscription()) {
            subscriptionBanner = SubscriptionBanner()
            subscriptionBanner?.show(findViewById<View>(R.id.size_center) as FrameLayout)
        }

        GoogleAnalyticsUtils.getInstance(context).trackScreen(getScreenTitleForTrack())
        if (activity.bitmap != null && !activity.bitmap!!.isRecycled)
            imageView!!.setSuppMatrix(activity.filterViewFragment.imageView.displayMatrix)
    }

    open fun showOriginal(isShowOriginal: Boolean) {
        imageView!!.showOriginal(isShowOriginal)
    }
}
