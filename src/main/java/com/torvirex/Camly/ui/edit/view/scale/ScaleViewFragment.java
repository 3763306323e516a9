/*
 * A full-screen sticker editor that show() places into the edit activity's center view. It loads
 * the activity bitmap into an ImageViewRotate, hides back/share, and swaps the header logo for a
 * grid toggle. Toolbar taps either go to the image view (duplicate, align, remove, grid) or open
 * the sticker shop and text editor. Apply draws each controller's item onto the activity bitmap,
 * records a StickersAction and then tears the overlay down through onCancel. Back and the cancel
 * button ask for confirmation first and end in that same teardown.
 */
package com.torvirex.Camly.ui.edit.view.scale;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.StickersAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.StickersAction.StickerItem;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.scale.text.TextEditActivity;
import com.torvirex.Camly.ui.edit.view.scale.text.TextModel;
import com.torvirex.Camly.ui.edit.view.stickers.StickersShopActivity;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.view.Ressumed;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ScaleViewFragment extends FrameLayout implements View.OnClickListener, Ressumed, IBitmapLoadListener
{
	private ImageViewRotate imageView;
	private View applayView, cancelView, shopView, toolbarView, textView;
	private Canvas canvas;
	/**
	 * Guards onClick. It is cleared when applying or closing so repeated taps do nothing, and only
	 * a failed apply sets it back to true.
	 */
	private boolean isClickable = true;
	private ImageView addView, trashView, alignView, gridView;
	private EditActivity activity;
	private boolean gridVisible;
	
	//---------------
	//Constructors
	//---------------
	
	public ScaleViewFragment(Context context)
	{
		// Every constructor ends in init, so the child views exist before show() or any setter
		// runs.
		super(context);
		this.init();
	}
	
	public ScaleViewFragment(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.init();
	}
	
	public ScaleViewFragment(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init();
	}
	
	//---------------
	//Events
	//---------------
	
	@Override
	public void onResume(){
		this.imageView.onResume();
	}
	
	private void close(){
		showExitDialog();
	}
	
	@Override
    public boolean dispatchKeyEvent( KeyEvent event) {
        // Only a Back key-down is handled, and it opens the exit dialog. All other keys return
        // false without calling super, so they are not passed on to child views.
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    close();
                    handled = true;
                    break;
            }
        }
        return handled;
    }
	
	@Override
	public void onClick(View v)
	{
		// Each branch compares the tapped view by identity. A view matches at most one branch, and
		// a null field never equals a real view.
		if (!this.isClickable) return; 
		
		if (applayView == v)
			this.onApplay();
		if (cancelView == v)
			close();
		
		if (shopView == v)
			StickersShopActivity.show(this.activity);
		
		if (this.addView == v)
			this.imageView.duplicateSelectedSvg();
		
		if (this.alignView == v)
			this.imageView.alignSelectedSvg();
		
		if (this.trashView == v)
			this.imageView.removeSelectedSvg();
		
		if (this.textView == v)
			TextEditActivity.show(activity, null);
		
		if (this.gridView == v)
		{
			// The grid state is flipped first and the icon is then picked from the new state.
			// gridView only exists after show() has called initGridSwitcher.
			this.imageView.setGridVisible(!this.imageView.getGridVisible());
			this.gridView.setImageResource(this.imageView.getGridVisible() ? R.drawable.edit_tool_mask_greed_on : R.drawable.edit_tool_mask_greed_off);
		}
	}
	
	//---------------
	//Methods
	//---------------
	
	private void init()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflates into this frame itself. The grid switcher is not wired here because it lives in
		// the activity header.
		inflater.inflate(R.layout.view_edit_lights_scale, this);
		
		this.imageView = (ImageViewRotate)this.findViewById(R.id.sizeView);
		this.shopView = this.findViewById(R.id.shop);
		this.toolbarView = this.findViewById(R.id.toolbar);
		this.cancelView = this.findViewById(R.id.tool_cancel);
		this.applayView = this.findViewById(R.id.tool_applay);
		this.addView = (ImageView) this.findViewById(R.id.add);
		this.alignView = (ImageView) this.findViewById(R.id.align);
		this.trashView = (ImageView) this.findViewById(R.id.trash);
		this.textView = this.findViewById(R.id.text);
		
		this.applayView.setOnClickListener(this);
		this.cancelView.setOnClickListener(this);
		this.shopView.setOnClickListener(this);
		this.trashView.setOnClickListener(this);
		this.addView.setOnClickListener(this);
		this.alignView.setOnClickListener(this);
		this.textView.setOnClickListener(this);
		
		this.toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
		
		// Registers this overlay with the image view before the first redraw.
		this.imageView.setEnableListener(this);
		this.imageView.invalidate();
	}
	
	private void initGridSwitcher(EditActivity activity){
		// onCancel undoes these header changes by showing the logo again and removing gridView.
		activity.getHeaderLayout().findViewById(R.id.logo).setVisibility(View.GONE);
		LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_grid, activity.getHeaderLayout());
		this.gridView = (ImageView)activity.getHeaderLayout().findViewById(R.id.grid_switcher);
		this.gridView.setOnClickListener(this);
	}
	
	private void onApplay()
	{		
		// Cleared before any work, so a second Apply tap during a slow save is ignored.
		isClickable = false;
		try {
			// Falls back to the context as the activity when setActivity was not called. Otherwise
			// the calls below need a non-null activity.
			if (this.activity == null && getContext() instanceof EditActivity)
				this.activity = (EditActivity)getContext();
			
			Bitmap bitmap = this.activity.getBitmap();
			// The canvas draws straight into the activity's bitmap, so the stickers are merged in
			// place. An immutable bitmap makes this constructor throw, and the Throwable handler
			// below catches that.
			Canvas canvas = new Canvas(bitmap);
			
			List<StickerItem> list = new ArrayList<StickerItem>();
			// For each controller, the points come from getDrawRect01 at the bitmap's size. The
			// item type is chosen by the item's runtime class, and an item of any other class
			// keeps only its points. Recording happens before drawing, so the list order matches
			// the draw order.
			for (Controller controller : this.imageView.getControllers())
			{
				PointF[] points01 = controller.getItem().getDrawRect01(bitmap.getWidth(), bitmap.getHeight());
				
				StickerItem item = new StickerItem();
				item.setPoints(points01);
				if (controller.getItem() instanceof PngItem)
				{
					item.setType(StickerItem.Type.png);
					item.setName(((PngItem)controller.getItem()).getName());
					item.setInitRect(((PngItem)controller.getItem()).getImageRect());
				}
				else if (controller.getItem() instanceof SvgItem)
				{
					item.setType(StickerItem.Type.svg);
					item.setName(((SvgItem)controller.getItem()).getName());
					item.setColor(((SvgItem)controller.getItem()).getColor());
					item.setInitRect(((SvgItem) controller.getItem()).getImageRect());
				}
				else if (controller.getItem() instanceof  TextControllerItem){
					item.setType(StickerItem.Type.text);
					item.setColor(((TextControllerItem)controller.getItem()).getColor());
					item.setTextModel((((TextControllerItem)controller.getItem()).getTextModel()));
					item.setInitRect(((TextControllerItem)controller.getItem()).getImageRect());
				}
				
				list.add(item);
				
				controller.getItem().draw(canvas);
			}
			
			// The history entry is added before the merged bitmap is handed back to the activity.
			StickersAction action = new StickersAction(getContext(), list);
			this.activity.getHistory().addAction(action);
			
			this.activity.setBitmap(bitmap);
			
			this.onCancel();
		}
		catch (OutOfMemoryError e){
			// On failure the overlay stays open and taps work again, so the user can retry. The
			// image loader and SVG caches are emptied first to free memory.
			isClickable = true;
			ImageLoader.getInstance().clearMemoryCache();
			SvgHash.getInstance().getMap().clear();
			System.gc();
		}
		catch (Throwable e)
		{
			// Same recovery as the out-of-memory case, but the error is printed first.
			e.printStackTrace();
			isClickable = true;
			ImageLoader.getInstance().clearMemoryCache();
			SvgHash.getInstance().getMap().clear();
			System.gc();
		}
	}
	
	@Override
	public void onBitmapLoadedComplete() {
		// Reloads whatever bitmap the activity now holds, so activity must already be set.
		this.setBitmap(this.activity.getBitmap());
	}
	
	private void onCancel()
	{
		// Blocks further taps, because after teardown this view is detached and its state is
		// stale.
		isClickable = false;
		
		if (getParent() instanceof ViewGroup)
		{ 
			// The drawable is cleared before the view is removed from its parent. The SVG cache is
			// cleared at the end of teardown.
			this.imageView.setImageDrawable(null);
			((ViewGroup)getParent()).removeView(this);
		}
		
		// Needs a non-null activity. Both show() and the onApplay fallback provide one.
		activity.setBackAndShareVisibility(View.VISIBLE);
		activity.getHeaderLayout().findViewById(R.id.logo).setVisibility(View.VISIBLE);
		activity.getHeaderLayout().removeView(this.gridView);
		
		SvgHash.getInstance().getMap().clear();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}
	
	// Consume all touches so they don't reach the views underneath.
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		return true;
	}
	
	public void setActivity(EditActivity activity)
	{
		this.activity = activity;
	}
	
	public void onImageBorderSelected(boolean selected)
	{
		// The first icon set is shown while an item border is selected, and the "_2" variants
		// otherwise.
		this.addView.setImageResource(selected    ? R.drawable.edit_tool_masks_add : R.drawable.edit_tool_masks_add_2);
		this.trashView.setImageResource(selected  ? R.drawable.edit_tool_masks_trash : R.drawable.edit_tool_masks_trash_2);
		this.alignView.setImageResource(selected  ? R.drawable.edit_tool_masks_align : R.drawable.edit_tool_masks_align_2);
	}
	
	public void setBitmap(Bitmap resBitmap)
	{
		this.imageView.setImageBitmap(resBitmap);
	}
	
	public void addSvgByName(String name, int color)
	{
		// Adds an SVG sticker asynchronously through the image view, with null as the third
		// argument.
		this.imageView.addControllerAsynch(name, color, null);
	}
	
	public void addTextSticker(TextModel textModel){
		// Builds a text controller bound to the image view, adds it, centers it and redraws so it
		// appears at once.
		Controller controller = new Controller(this.activity);
		controller.setView(imageView);
		controller.setItem(new TextControllerItem(textModel, activity, imageView));
		imageView.addController(controller);
		imageView.moveControllerToCenter(controller);
		imageView.invalidate();
	}
	
	public void editTextSticker(TextModel textModel){
		this.imageView.editTextSticker(textModel);
	}
	
	public void show(EditActivity activity)
	{
		// The activity is set first because setBitmap reads from it and later teardown depends on
		// it.
		this.setActivity(activity);
		this.setBitmap(activity.getBitmap());
		activity.getCenterView().addView(this);
		activity.setBackAndShareVisibility(View.GONE);
		
		// Focus is requested so that dispatchKeyEvent receives the Back key while the overlay is
		// shown.
		this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        
        initGridSwitcher(activity);
        
        // Reports this screen to analytics under a fixed name.
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.stickers.Edit");
	}
	
	private void showExitDialog(){
		// Neutral button: it only dismisses, leaving the editor open.
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		// Exit button: it closes the overlay without drawing the stickers or adding a history
		// entry.
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onCancel();
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.edit_stickers_exit_dialog_title);
		builder.setMessage(R.string.edit_stickers_exit_dialog_message);
		builder.setNegativeButton(R.string.edit_stickers_exit_dialog_button_exit, exitListener);
		builder.setNeutralButton(R.string.edit_stickers_exit_dialog_button_cancel, cancelListener);
		
		builder.show();
	}
}
