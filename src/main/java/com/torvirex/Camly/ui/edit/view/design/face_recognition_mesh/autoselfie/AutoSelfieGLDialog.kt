package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterTemperaturePresenter
import android.animation.Animator
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.vision.face.Face
import com.google.gson.Gson
import com.torvirex.Camly.InitDI
import com.torvirex.Camly.R
import com.torvirex.Camly.service.managers.StateRestoreManager
import com.torvirex.Camly.storage.model.Effect
import com.torvirex.Camly.storage.model.Filter
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.SimpleAnimationListener
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.gesture_controller.MatrixControllerBaseLight
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.SeekBarDoubleClick
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.transformFace
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.SettingsApp
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import kotlin.jvm.internal.Ref
import ru.zenberen.lowpolymy.JavaBitmap

fun ViewPropertyAnimator?.onlyOnEndListener(onEnd: (() -> Unit)?): ViewPropertyAnimator? = also {
	it?.setListener(object : SimpleAnimationListener() {
		override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
			onEnd?.invoke()
		}
	})
}

fun ProgressBar.setProgressAnimate(percent: Float?) {
	if (percent == null) return
	// setProgress with animation exists only from API 24 (N). Older devices jump straight to the
	// value.
	if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
		// For example, percent 0.5 with max 100 gives 50, and fractions are truncated.
		setProgress((percent * max).toInt(), true)
	} else {
		progress = (percent * max).toInt()
	}
}

/**
 * Auto selfie screen: the picture drawn through GPUImage with the face filters of
 * [AutoSelfieGLOnProgressChangeListener], a slider per adjustment, and Apply, which records the
 * whole set as one "auto_selfie_gl" [AdjustAction] (replayed by FilterApplayer from an
 * [AutoSelfieModel]). It is a full-screen view laid over the editor's main layout.
 */
class AutoSelfieGLDialog(context: Context, private val face: Face?) : FrameLayout(context) {

    enum class State { edit, save }

    var state = State.edit
    var activity: EditActivity? = null
    var screenTitleForTrack: String? = "android.camly.ui.edit.AutoSelfie"
    var onProgressChangeListener: AutoSelfieGLOnProgressChangeListener? = null
    var origBitmap: Bitmap? = null
    val settingsApp: SettingsApp = InitDI.injectSettingsApp()

    /** Temperature and tint the auto correction sets; 0.5 leaves the picture as it is. */
    var autoCorrectionValueTemperature = 0.5f
    var autoCorrectionValueTint = 0.5f

    var gpuImage: GPUImage? = null
    var matrixController: MatrixControllerBaseLight? = null
    /** Pan and zoom of the GL picture, applied to the renderer's cube. */
    var motionMatrix: Matrix? = Matrix()

    /** The saved result waiting for a subscription before it goes into the history. */
    internal var afterSaveApplayAction: AfterSaveApplyRunnable? = null

    val viewGlSurface: GLSurfaceView? get() = findViewById(R.id.viewGlSurface)
    val viewGlHolder: View? get() = findViewById(R.id.viewGlHolder)
    val viewBlurProgress: SeekBarDoubleClick? get() = FindViewBlurProgress(this)()

    private val isAutoCorrection: Boolean
        get() = FindViewAutoCorrectionCheckBox(this)()?.isSelected == true

    /** The current settings as the history action FilterApplayer replays. */
    val adjustAction: AdjustAction
        get() {
            val effect = Effect(EFFECT_TYPE)
            effect.layer = Gson().toJson(createModel())
            return AdjustAction(Filter(EFFECT_TYPE, arrayListOf(effect)), context)
        }

    fun show(activity: EditActivity) = show(activity, false)

    /**
     * Opens the screen over [activity]. With [isRestore] the sliders come back from the model
     * kept for state restore.
     */
    fun show(activity: EditActivity, isRestore: Boolean) {
        this.activity = activity
        origBitmap = activity.bitmap ?: return
        val initialDataModel = if (isRestore) StateRestoreManager(activity).autoSelfieRestoreData else null
        LayoutInflater.from(context).inflate(R.layout.autoselfie_dialog_gl, this)
        setOnTouchListener(TouchConsumer)
        activity.mainLayout.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        settingsApp.isAutoselfieViewedAtLeastOnce = true

        onProgressChangeListener = AutoSelfieGLOnProgressChangeListener(context).apply { faces = face?.let { listOf(it) } }
        gpuImage = GPUImage(context).apply {
            setGLSurfaceView(viewGlSurface)
            setImage(origBitmap)
        }
        findViewById<android.widget.ImageView>(R.id.viewGlHolder)?.setImageBitmap(origBitmap)
        viewGlSurface?.setOnTouchListener(AutoSelfieOriginalTouchListener(this))
        initView()
        findViewById<View>(R.id.viewWaiterInfinity)?.visibility = View.VISIBLE
        GoogleAnalyticsUtils.getInstance(context).trackScreen(screenTitleForTrack)
        Thread(AutoSelfieInitTask(this, initialDataModel)).start()
    }

    private fun initView() {
        bindSlider(FindViewBlurProgress(this)(), FindViewBlurValue(this)(), SeekBarResetFirst) { onViewBlurProgressChanged(it) }
        bindSlider(FindViewClarityProgress(this)(), FindViewClarityValue(this)(), SeekBarCenterFirst) { onViewClarityProgressChanged(it) }
        bindSlider(FindViewContrastProgress(this)(), FindViewContrastValue(this)(), SeekBarCenterFirst) { onViewContrastProgressChanged(it) }
        bindSlider(FindViewExposureProgress(this)(), FindViewExposureValue(this)(), SeekBarCenterFirst) { onViewExposureProgressChanged(it) }
        bindSlider(FindViewEyeSizeProgress(this)(), FindViewEyeSizeValue(this)(), SeekBarCenterFirst) { onViewEyeSizeProgressChanged(it) }
        bindSlider(FindViewEyesDetailProgress(this)(), FindViewEyesDetailValue(this)(), SeekBarCenterFirst) { onViewEyesDetailProgressChanged(it) }
        bindSlider(FindViewGammaProgress(this)(), null, SeekBarCenterFirst) { onViewGammaProgressChanged(it) }

        FindViewAutoCorrectionCheckBox(this)()?.setOnClickListener {
            // The face subscription unlocks the auto correction.
            if (settingsApp.isFaceSubscription) {
                it.isSelected = !it.isSelected
                applyAutoCorrection()
            }
        }
        FindViewClose(this)()?.setOnClickListener { onCloseClick() }
        findViewById<View>(R.id.viewApply)?.setOnClickListener { onApplyClick() }
        findViewById<View>(R.id.viewBlurRetry)?.setOnClickListener(AutoSelfieGLDialogInitView1(this))
        findViewById<View>(R.id.viewShowOrigOnSave)?.setOnTouchListener { _, event -> showOriginal(event) }
    }

    private fun bindSlider(seekBar: SeekBarDoubleClick?, valueView: TextView?, reset: (SeekBarDoubleClick) -> Unit,
                           onChange: AutoSelfieGLOnProgressChangeListener.(Float) -> Unit) {
        seekBar ?: return
        seekBar.onDoubleClick = reset
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, progress: Int, fromUser: Boolean) {
                valueView?.text = "${seekBar.Progress100}"
                onProgressChangeListener?.onChange(seekBar.Progress01)
                gpuImage?.requestRender()
            }

            override fun onStartTrackingTouch(s: SeekBar?) {}

            override fun onStopTrackingTouch(s: SeekBar?) {
                settingsApp.restoreAutoSelfieModelData = createModel()
            }
        })
    }

    private fun applyAutoCorrection() {
        val on = isAutoCorrection
        onProgressChangeListener?.onViewTemperatureProgressChanged(if (on) autoCorrectionValueTemperature else 0.5f)
        onProgressChangeListener?.onViewTintProgressChanged(if (on) autoCorrectionValueTint else 0.5f)
        AutoSelfieGLDialogViewTintValue(this)()?.text = "${((if (on) autoCorrectionValueTint else 0.5f) * 100).toInt()}"
        gpuImage?.requestRender()
    }

    /**
     * Colour temperature for the auto correction, from the average colour of the bright pixels
     * (luma above 128): bluer than red gives above 0.5 (warm it up), redder gives below.
     */
    fun detectTemperature(): Float = FilterTemperaturePresenter.detectTemperature(origBitmap, 0.5f)

    /** Shows the background blur locked or loading as the blur presenter reports it. */
    fun checkBackgroundLock() {
        val presenter = onProgressChangeListener?.filterBackgroundBlurPresenter ?: return
        viewBlurProgress?.isEnabled = !presenter.isShowLock && !presenter.isLoadingNow
        findViewById<View>(R.id.viewBlurRetry)?.visibility = if (presenter.isShowRetry) View.VISIBLE else View.GONE
        FindViewBackgroundSettingsLayout(this)()?.visibility = if (presenter.isHideTab) View.GONE else View.VISIBLE
    }

    /**
     * Filters are ready: the picture is drawn through them, sliders take the restored values,
     * the waiter goes and the still preview fades out once GL has drawn.
     */
    fun onDataPreloadEnd(model: AutoSelfieModel?) {
        gpuImage?.setFilter(onProgressChangeListener?.resultFilter)
        model?.let {
            setSlider(FindViewBlurProgress(this)(), it.valueBlur)
            setSlider(FindViewClarityProgress(this)(), it.valueClarity)
            setSlider(FindViewContrastProgress(this)(), it.valueContrast)
            setSlider(FindViewExposureProgress(this)(), it.valueExposure)
            setSlider(FindViewEyeSizeProgress(this)(), it.valueEyeSize)
            setSlider(FindViewEyesDetailProgress(this)(), it.valueEyesDetail)
            setSlider(FindViewGammaProgress(this)(), it.valueGamma)
        }
        applyAutoCorrection()
        checkBackgroundLock()
        findViewById<View>(R.id.viewWaiterInfinity)?.visibility = View.GONE
        viewGlHolder?.animate()?.alpha(0f)?.setDuration(250)?.setListener(HideHolderAnimationListener(HideHolderAction(this)))?.start()
    }

    private fun setSlider(seekBar: SeekBarDoubleClick?, value01: Float?) {
        if (seekBar != null && value01 != null) seekBar.progress = (value01 * seekBar.max).toInt()
    }

    fun createMatrixControllerBaseLight() = MatrixControllerBaseLight(context)

    /** Touches the GL view keeps for itself: all of them while the result is being saved. */
    fun onTouchGl(v: View, event: MotionEvent): Boolean = state == State.save

    /** The still preview shows the unmoved picture, so it goes once the picture is moved. */
    fun onMotionMatrixChanged() {
        if (viewGlHolder?.visibility == View.VISIBLE) HideHolderAction(this)()
    }

    private fun showOriginal(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> gpuImage?.setFilter(GPUImageFilter())
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> gpuImage?.setFilter(onProgressChangeListener?.resultFilter)
        }
        gpuImage?.requestRender()
        return true
    }

    private fun onApplyClick() {
        if (state == State.save) return
        state = State.save
        findViewById<View>(R.id.viewWaiterInfinity)?.visibility = View.VISIBLE
        post(AutoSelfieOriginalButtonShowRunnable(this))
        Thread(SaveProcessRunnable(this)).start()
    }

    private fun onCloseClick() {
        AlertDialog.Builder(context)
                .setMessage(R.string.autoselfie_dialog_gl_exit_message)
                .setPositiveButton(R.string.autoselfie_dialog_gl_exit_yes) { di, _ -> di.dismiss(); close() }
                .setNegativeButton(R.string.autoselfie_dialog_gl_exit_no, AutoSelfieExitDialogClickListener)
                .show()
    }

    /** A result saved before the subscription was bought goes into the history on return. */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        val action = afterSaveApplayAction ?: return
        if (hasWindowFocus && InitDI.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
            afterSaveApplayAction = null
            post(action)
        }
    }

    fun close() {
        state = State.edit
        settingsApp.restoreAutoSelfieModelData = null
        gpuImage?.deleteImage()
        (parent as? ViewGroup)?.removeView(this)
    }

    /** A short confirmation over the editor after the result went into the history. */
    fun showApplySucessView() {
        val mainLayout = activity?.mainLayout ?: return
        val view = LayoutInflater.from(context).inflate(R.layout.autoselfie_apply_success, mainLayout, false)
        view.setOnTouchListener(AutoSelfieApplySuccessTouchBlocker)
        mainLayout.addView(view)
        view.postDelayed(AutoSelfieApplySuccessHideRunnable(view, mainLayout), 1500)
    }

    /** Slider values and faces (in 0..1 of the picture) as FilterApplayer replays them. */
    private fun createModel(): AutoSelfieModel {
        val bitmap = origBitmap
        val toUnit = Matrix().apply { if (bitmap != null) postScale(1f / bitmap.width, 1f / bitmap.height) }
        fun value(seekBar: SeekBarDoubleClick?, default: Float) = seekBar?.Progress01 ?: default
        val listener = onProgressChangeListener
        return AutoSelfieModel(
                faces01 = listener?.faces?.mapNotNull { it.transformFace(toUnit) },
                bgOrig = listener?.filterBackgroundBlurPresenter?.bitmapBgOrig,
                valueGamma = value(FindViewGammaProgress(this)(), 0.5f),
                valueTemperature = if (isAutoCorrection) autoCorrectionValueTemperature else 0.5f,
                valueTint = if (isAutoCorrection) autoCorrectionValueTint else 0.5f,
                valueBlur = value(FindViewBlurProgress(this)(), 0f),
                valueClarity = value(FindViewClarityProgress(this)(), 0.5f),
                valueContrast = value(FindViewContrastProgress(this)(), 0.5f),
                valueExposure = value(FindViewExposureProgress(this)(), 0.5f),
                valueEyeSize = value(FindViewEyeSizeProgress(this)(), 0.5f),
                valueEyesDetail = value(FindViewEyesDetailProgress(this)(), 0.5f),
                // initFilters starts these without a slider at 0.
                valueRetouch = 0f,
                valueSmooth = 0f,
                valueEyeBag = 0f
        ).apply { saveBgOrig(context) }
    }

    companion object {
        const val EFFECT_TYPE = "auto_selfie_gl"

        /** A face narrower than this part of the picture is too small for the screen. */
        private const val MIN_ALLOWED_FACE_RES = 0.15f

        /** From the tool panels: faces cached for this picture, else a detection, then the screen. */
        fun showFromPanel(activity: EditActivity, screenTitleForTrack: String?) {
            val bitmap = activity.bitmap ?: return
            val face = Ref.ObjectRef<List<Face>?>()
            activity.showWater()
            Thread {
                AutoSelfieLoadPanelFaces(bitmap, activity, face).invoke()
                if (face.element?.size == 1) {
                    activity.runOnUiThread {
                        activity.hideWater()
                        AutoSelfieOpenDialogFromPanel(activity, face, screenTitleForTrack).run()
                    }
                } else {
                    FaceDetectRunnable(face, bitmap, activity, MIN_ALLOWED_FACE_RES, screenTitleForTrack).run()
                }
            }.start()
        }

        /** A newly opened picture with one large face offers the screen. */
        fun onNewBitmapLoadedWithoutHistory(activity: EditActivity) {
            Thread(AutoSelfieBitmapLoadTask(activity.bitmap, activity)).start()
        }

        /** Reopens the screen when the app was closed with it open. */
        fun showFromStateRestoreIfNeeded(activity: EditActivity) {
            val model = StateRestoreManager(activity).autoSelfieRestoreData ?: return
            val bitmap = activity.bitmap ?: return
            val toBitmap = Matrix().apply { postScale(bitmap.width.toFloat(), bitmap.height.toFloat()) }
            AutoSelfieGLDialog(activity, model.faces01?.firstOrNull()?.transformFace(toBitmap)).show(activity, true)
        }

        /** The first time the screen itself opens; after that a frame round the face offers it. */
        fun showAutoSelfieGLDialogOrFrame(activity: EditActivity, face: Face?) {
            if (!InitDI.injectSettingsApp().isAutoselfieViewedAtLeastOnce) {
                AutoSelfieGLDialog(activity, face).show(activity)
            } else {
                AutoSelfieFrameView(activity).show(activity, face)
            }
        }
    }
}
