/*
 * A touch-consuming tool panel that lets the user pick a painting tool. It hands each choice to a
 * DrawPresenter by setting the presenter's drawableItemFactory to an item factory obtained from
 * its own BrushesFactory. Construction inflates the layout, wires clicks, links the colour
 * selector to the factory's target colour and builds one image button for each brush, shape and
 * arrow. The top tool buttons choose which sub-panel is visible, while the sub-panel items and the
 * erase button choose the active item factory. The presenter and both update listeners are set
 * from outside, and clearing calls all three in turn.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.app.Dialog
import com.torvirex.Camly.ui.edit.view.design.safe
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.torvirex.Camly.R
import com.torvirex.Camly.utils.Utils

/**
 * Calls show through the safe wrapper.
 */
fun Dialog.showSafe() {
    safe {
        this.show()
    }
}

class BrushesPanelView : LinearLayout, View.OnClickListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The single factory owned by this panel. The colour selector and the settings dialog write
     * into it, and every tool's item factory comes from it.
     */
    val brushesFactory = BrushesFactory()

    /**
     * These lookups run on first access, which happens in init after the layout is inflated.
     * Reading them before that inflate would find no views.
     */
    private val settingsView by lazy { findViewById<View>(R.id.settings_button) }
    private val toolPaintBrush by lazy { findViewById<View>(R.id.tool_paint_brush) }
    private val toolPaintShape by lazy { findViewById<View>(R.id.tool_paint_shape) }
    private val toolPaintArrow by lazy { findViewById<View>(R.id.tool_paint_arrow) }
    private val toolPaintClear by lazy { findViewById<View>(R.id.tool_paint_clear) }
    private val toolPaintErase by lazy { findViewById<View>(R.id.tool_paint_erase) }
    private val toolPaintColor by lazy { findViewById<View>(R.id.tool_paint_color) }
    private val toolsPanelArrows by lazy { findViewById<View>(R.id.tools_panel_arrows) }
    private val toolsPanelBrushes by lazy { findViewById<View>(R.id.tools_panel_brushes) }
    private val toolsPanelShapes by lazy { findViewById<View>(R.id.tools_panel_shapes) }
    private val toolsPanelColor: ColorSelectorPanel by lazy { findViewById<ColorSelectorPanel>(R.id.tools_panel_color) }
    private val toolsShapeFillState by lazy { findViewById<View>(R.id.tools_panel_brushes_shapes_fill) }

    /**
     * Assigning a presenter also resets its item factory to brush1. This does not mark any brush
     * button as selected.
     */
    var drawPresenter: DrawPresenter? = null
        set(value) {
            field = value
            value?.drawableItemFactory = brushesFactory.brush1()
        }

    var pictureUpdateListener: (() -> Unit)? = null
    var undoRedoUpdateListener: (() -> Any)? = null

    /**
     * Holds every item button made by addTool across the brush, shape and arrow containers, so
     * selectBrush can clear the selection in all of them.
     */
    val allBrushesList = mutableListOf<View>()

    val layoutInflater by lazy { LayoutInflater.from(context) }

    /**
     * Order matters here: the layout must be inflated before any of the lazy views are read. The
     * context is also given to the factory before the colour and the brushes are set up.
     */
    init {
        layoutInflater.inflate(R.layout.view_edit_paint_brushes_panel, this, true)

        settingsView.setOnClickListener(this)

        toolPaintBrush.setOnClickListener(this)
        toolPaintShape.setOnClickListener(this)
        toolPaintArrow.setOnClickListener(this)
        toolPaintClear.setOnClickListener(this)
        toolPaintErase.setOnClickListener(this)
        toolPaintColor.setOnClickListener(this)
        toolsShapeFillState.setOnClickListener(this)

        brushesFactory.context = context

        toolsPanelColor.colorChangeListener = {
            brushesFactory.targetColor = it
        }
        // The selector starts at the factory's current target colour.
        toolsPanelColor.setInitialColor(brushesFactory.targetColor)
        createBrushes()
    }

    private fun clearAllPaints() {
        drawPresenter?.clearAllPaints()
        pictureUpdateListener?.invoke()
        undoRedoUpdateListener?.invoke()
    }

    private fun createBrushes() {
        // If any of the three containers is missing, createBrushes returns early and adds no tools
        // at all, not even to the containers that were found.
        val brushesScrollContent = findViewById<ViewGroup>(R.id.brushes_scroll_content) ?: return
        val arrowsScrollContent = findViewById<ViewGroup>(R.id.arrows_scroll_content) ?: return
        val shapesScrollContent = findViewById<ViewGroup>(R.id.shapes_scroll_content) ?: return

        addTool(R.drawable.edit_lights_mask_brush, brushesFactory.brush1(), brushesScrollContent)
        addTool(R.drawable.brush3, brushesFactory.brush2(), brushesScrollContent)
        addTool(R.drawable.edit_lights_mask_brush, brushesFactory.brush3(), brushesScrollContent)
        addTool(R.drawable.edit_lights_mask_brush, brushesFactory.brush4(), brushesScrollContent)
        addTool(R.drawable.brush33, brushesFactory.brush5(), brushesScrollContent)
        addTool(R.drawable.brush33, brushesFactory.brush6(), brushesScrollContent)
        addTool(R.drawable.brush_chalk, brushesFactory.brush7(), brushesScrollContent)

        addTool(R.drawable.selector_edit_tool_blur_total, brushesFactory.shapeRect(), shapesScrollContent)
        addTool(R.drawable.selector_edit_tool_blur_radial, brushesFactory.shapeOval(), shapesScrollContent)
        addTool(R.drawable.selector_edit_tool_blur_linear, brushesFactory.shapeLine(), shapesScrollContent)

        addTool(R.drawable.edit_paint_tool_arrow, brushesFactory.arrow1(), arrowsScrollContent)
        addTool(R.drawable.edit_paint_tool_arrow, brushesFactory.arrow2(), arrowsScrollContent)
        addTool(R.drawable.edit_paint_tool_arrow, brushesFactory.arrow3(), arrowsScrollContent)
    }

    /**
     * Also clears the erase button, so erase and the item buttons are never shown selected at the
     * same time.
     */
    private fun selectBrush(view: View?) {
        allBrushesList.forEach { it.isSelected = false }
        toolPaintErase.isSelected = false
        view?.isSelected = true
    }

    /**
     * The erase button is not cleared here; selectBrush handles it.
     */
    private fun selectTool(view: View?) {
        toolPaintBrush.isSelected = false
        toolPaintShape.isSelected = false
        toolPaintArrow.isSelected = false
        toolPaintClear.isSelected = false
        toolPaintColor.isSelected = false
        view?.isSelected = true
    }

    /**
     * Hides all four sub-panels before showing the chosen one, so passing null leaves every
     * sub-panel hidden.
     */
    private fun showPanel(view: View?) {
        toolsPanelBrushes.visibility = View.GONE
        toolsPanelArrows.visibility = View.GONE
        toolsPanelShapes.visibility = View.GONE
        toolsPanelColor.visibility = View.GONE
        view?.visibility = View.VISIBLE
    }

    /**
     * Inflates an item without attaching it, then adds it by hand. If the inflated root is not an
     * ImageView, the cast yields null and nothing is added. The given factory is captured, and
     * each click on the item hands that same lambda to the presenter.
     */
    fun addTool(resId: Int, brushFactory: ((Float, Float, Float, Float, MotionEvent) -> DrawableItem)?, brushesScrollContent: ViewGroup) {
        (layoutInflater.inflate(R.layout.view_edit_paint_brushes_panel_item, brushesScrollContent, false) as? ImageView)?.apply {
            setImageResource(resId)
            setOnClickListener {
                selectBrush(it)
                drawPresenter?.drawableItemFactory = brushFactory
            }

            allBrushesList.add(this)
            brushesScrollContent.addView(this)
        }
    }

    /**
     * Each branch compares v with a different view, so at most one branch runs per click.
     */
    override fun onClick(v: View) {
        if (settingsView == v) {
            Utils.disableTemporary(v)
            // Each tap builds a new controller and a new dialog over the shared factory.
            BrushSizeDialogController().show(context, brushesFactory)
        }

        if (toolPaintColor == v) {
            selectTool(v)
            showPanel(toolsPanelColor)
        }

        if (toolPaintBrush == v) {
            selectTool(v)
            showPanel(toolsPanelBrushes)
        }

        if (toolPaintShape == v) {
            selectTool(v)
            showPanel(toolsPanelShapes)
        }

        if (toolPaintArrow == v) {
            selectTool(v)
            showPanel(toolsPanelArrows)
        }

        // selectTool marks erase as selected and clears the top buttons, then selectBrush clears
        // the item buttons. The visible sub-panel stays as it was.
        if (toolPaintErase == v) {
            selectTool(v)
            selectBrush(v)
            drawPresenter?.drawableItemFactory = brushesFactory.eraseBrush()
        }

        // Clearing leaves the current tool and brush selection unchanged.
        if (toolPaintClear == v) {
            clearAllPaints()
        }

        // Flips the flag, and the button's selected state mirrors the new value.
        if (toolsShapeFillState == v) {
            brushesFactory.isFilledShapes = !brushesFactory.isFilledShapes
            toolsShapeFillState.isSelected = brushesFactory.isFilledShapes
        }
    }

    /**
     * Child buttons still receive their clicks first. Only touches that no child handles reach
     * this method.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // consume all touch events
        return true
    }

    fun setBitmapSource(bitmapSource: (() -> Bitmap)?) {
        brushesFactory.bitmapSource = bitmapSource
    }

    fun setBrushSize(brushSize: Float) {
        brushesFactory.brushSize = brushSize
    }
}
