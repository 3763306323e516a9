/*
 * A collage cell that shows a placeholder until the user picks a picture, then shows that picture
 * in a zoomable image view inside a border with rounded corners. A click on the placeholder or a
 * single tap on the picture opens the picker. The chosen URL goes through onUrlSelected, which
 * loads it with Universal Image Loader, rotates it if needed, and shows it either at once or when
 * the picker's animation data runs its display action. Border insets from setBorder are reapplied
 * on every layout to size the image view by its margins. dispatchDraw clips to the inner area and
 * paints the corners in the chosen color. Camera and gallery results arrive through EditActivity
 * only while the cell is attached to a window.
 */
package com.torvirex.Camly.ui.edit.view.collage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.picker.AnimationDataKt;
import com.torvirex.Camly.ui.picker.AnimationDataRect;
import com.torvirex.Camly.ui.picker.IAnimationData;
import com.torvirex.Camly.ui.picker.PickerActivity;
import com.torvirex.Camly.ui.picker.ScaleType;
import com.torvirex.Camly.utils.BitmapUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewAwareCenter;
import com.torvirex.Camly.utils.view.WaiterDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public class ImageViewTouchCollage extends FrameLayout  implements EditActivity.OnActivityResultListener, View.OnLongClickListener, View.OnClickListener, ImageViewTouch.OnImageViewTouchSingleTapListener {

    private View imageChoice;
    private ImageViewTouch imageView;
    private String selectedUrl;

    /**
     * Corner radius for the frame; it is truncated to an int when drawn.
     */
    private double corners;
    /**
     * Inner area in this view's coordinates (left, top, width - right, height - bottom), used for
     * the clip, the rounded frame and the units of getDrawRect01.
     */
    private Rect paddings = new Rect();
    /**
     * Raw border insets as passed to setBorder, kept so updateBorder can recompute paddings and
     * margins once the view's size changes.
     */
    private Rect paddingsRect = new Rect();
    private int color = Color.WHITE;
    /**
     * Set when a URL different from selectedUrl is chosen; nothing in this class clears it.
     */
    private boolean isUriChanged = false;

    /**
     * Request codes drawn per instance; onActivityResult compares them to decide which handler
     * runs.
     */
    private int requestCaptureImage;
    private int requestPickImage;
    /**
     * Camera output URI; when it is null, onUriSelectedFromCamera reads it from the application's
     * global storage under "photoUriTemp".
     */
    private Uri photoUriTemp;
    private ViewRect viewRect;

    protected DisplayImageOptions displayOptions;


    public ImageViewTouchCollage(Context ctx){
        super(ctx, null);

        new WaiterDrawable(getResources().getDrawable(R.drawable.edit_image_waiter), getResources().getDrawable(R.drawable.edit_waiter_bg));


        // The displayer does nothing, so the loader never paints into the view itself; the
        // listener in onUrlSelected sets the bitmap after any rotation and any picker animation.
        displayOptions = new DisplayImageOptions.Builder()
             .cacheInMemory(true)
             .cacheOnDisk(true)
             .displayer((bitmap, imageAware, loadedFrom) -> {})
             .extraForDownloader("initialLoadCollage")
             .considerExifParams(true).build();

        requestCaptureImage = Utils.randomInt(65000);
        requestPickImage = Utils.randomInt(65000);

        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_collage_item, this);


        this.imageChoice = findViewById(R.id.select_image);
        this.imageView   = (ImageViewTouch) findViewById(R.id.touch_image);
        this.imageView.setDoubleTapEnabled(false);

        imageChoice.setOnClickListener(this);
        this.imageView.setSingleTapListener(this);

    }

    private void choiceImage(){

        // Supplies the rectangle the picker animates to: the image view's on-screen area minus its
        // padding, mapped through the parent's matrix when the parent is a CollageView2, or a unit
        // rect when there is no image view.
        AnimationDataRect animationData = new AnimationDataRect(() -> {

            if (imageView != null) {

                RectF result = AnimationDataKt.getViewRectOnScreen(imageView);

                result.top     += imageView.getPaddingTop();
                result.left    += imageView.getPaddingLeft();
                result.right   -= imageView.getPaddingRight();
                result.bottom  -= imageView.getPaddingBottom();

                if (getParent() instanceof CollageView2){
                    Matrix matrix = ((CollageView2) getParent()).getTransformationMatrixFromScreenForAnimationPicker();
                    if (matrix != null) {
                        matrix.mapRect(result);
                    }
                }


                return result;
            } else {
                return new RectF(0f, 0f, 1f, 1f);
            }

        }, ScaleType.CENTER_CROP);

        // The picked URL, rotation and this animation data all go to onUrlSelected, so the display
        // can wait for the picker's transition.
        PickerActivity.show(getActivity(), animationData, new Function3<String, Intent, Integer, Unit>() {
            @Override
            public Unit invoke(String imageUrl, Intent intent, Integer rotation) {
                if (imageUrl.startsWith("/")){
                    imageUrl = "file://" + imageUrl;
                }
                onUrlSelected(imageUrl, animationData, rotation);
                return Unit.INSTANCE;
            }
        });


    }


    /**
     * Gallery result: resolves the content URI to a file path and shows it; a missing Intent or
     * URI only shows a toast.
     */
    private void onUriSelected(Intent data) {
        Uri uri = data != null? data.getData(): null;
        if (uri != null) {
            String path = Utils.getPathFromURI(getActivity(), uri);
            onUrlSelected(path);
        } else {
            Toast.makeText(getContext(), R.string.edit_collage_gallery_cannot_receive_image, Toast.LENGTH_SHORT).show();
        }
    }

    private void onUriSelectedFromCamera(Intent data) {


       HashMap<String, String> map = new HashMap<>();
        try {
            map.put("data", "" + data);
            map.put("photoUri", "" + photoUriTemp);
            if (data != null){
                map.put("data_uri", "" + data.getData());
                map.put("data_path", "" + Utils.getPathFromURI(getContext(), data.getData()));

                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        map.put(key, "" + bundle.get(key));
                    }
                }
            }
        } catch (Throwable e){
            e.printStackTrace();
        }


        // The field is null on an instance that did not start the capture, so the stored value is
        // used instead.
        if (photoUriTemp == null) {
            photoUriTemp = (Uri) BaseApplication.getInstance().getGlobalStorage().get("photoUriTemp");
        }


        Uri uri = data != null? data.getData(): null;
        boolean ok = uri == null && photoUriTemp != null;
        if (ok){
            String path = photoUriTemp.toString();
            path = path.replaceAll("file://", "");
            onUrlSelected(path);
            Utils.copyImageToGalleryAsync(path, getContext());
            return;
        }



        // Camera returned a URI: the file is copied to a temporary file named "temp" plus the
        // current millis. The original entry is deleted only if that copy succeeded, and the path
        // switches to the copy only if the delete does not throw.
        if (uri != null) {



            String path = Utils.getPathFromURI(getActivity(), uri);

            File fileCopyFile = Utils.getOutputMediaFileHash("temp" + System.currentTimeMillis(), getActivity());
            String fileCopy = fileCopyFile != null ? fileCopyFile.getAbsolutePath() : null;

           if (fileCopy != null && Utils.copy(path, fileCopy))
           {
               try {
                   getActivity().getContentResolver().delete(uri, null, null);
                   path = fileCopy;
               } catch (Throwable e) {
                   e.printStackTrace();
               }
            }

            onUrlSelected(path);
            Utils.copyImageToGalleryAsync(path, getContext());
        } else {
            Toast.makeText(getContext(), R.string.edit_collage_camera_cannot_receive_image, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * No animation and no rotation, so the image is shown as soon as it loads.
     */
    private void onUrlSelected(String url){
        onUrlSelected(url, null, 0);
    }

    private void onUrlSelected(String imageUrl, IAnimationData animationData, Integer rotation){

        // Empty or null URLs are ignored, leaving the current picture and state unchanged.
        if (TextUtils.isEmpty(imageUrl)) return;

        if (imageUrl.startsWith("/")){
            imageUrl = "file://" + imageUrl;
        }

        // Picking the same URL again leaves isUriChanged as it was.
        if (!imageUrl.equals(selectedUrl)) isUriChanged = true;

        selectedUrl = imageUrl;

        ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAwareCenter(imageView), displayOptions, new SimpleImageLoadingListener(){

            @Override
            public void onLoadingComplete(String imageUrl, View v, Bitmap sourceBitmap) {


                Bitmap rotatedBitmap = sourceBitmap;

                // Null, 0 and 360 leave the bitmap as loaded; any other angle, such as 90,
                // produces a rotated copy.
                if (rotation != null && rotation != 0 && rotation != 360) {
                    rotatedBitmap = BitmapUtils.rotateBitmap(sourceBitmap, rotation);
                }


                final Bitmap finalRotatedBitmap = rotatedBitmap;
                // Sets the bitmap and invalidates both this cell and its parent, so the collage
                // redraws with the new picture.
                Function0<Unit> onImageDisplayed = () -> {
                    imageView.setImageBitmap(finalRotatedBitmap);

                    super.onLoadingComplete(imageUrl, v, finalRotatedBitmap);

                    invalidate();
                    postInvalidate();

                    if (getParent() instanceof  View){
                        ((View) getParent()).invalidate();
                        ((View) getParent()).postInvalidate();
                    }

                    return Unit.INSTANCE;
                };

                if (animationData == null) {
                    onImageDisplayed.invoke();
                }

                // The display action is registered before onImageLoadedByBack, so it is in place
                // when the animation data learns that the load finished.
                if (animationData != null) {
                    animationData.setDisplayAction(onImageDisplayed);
                    animationData.onImageLoadedByBack();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);

                ImageViewAwareCenter awareCenter = new ImageViewAwareCenter(imageView);
                String messageExeption = "";
                messageExeption += " \nurl=\""+imageUri+"\" ";
                messageExeption += " \nwidth=" + awareCenter.getWidth()+" height=" + awareCenter.getHeight();
                messageExeption += " \nfailReason="+failReason;
                if (failReason != null) {
                    messageExeption += " \nfailReason.Type"+failReason.getType();
                    messageExeption += " \nfailReason.Cause" +failReason.getCause();
                    try {
                        if (failReason.getCause() != null && failReason.getCause().getStackTrace() != null) {
                            messageExeption += " \nfailReason.Cause="+"\n";
                            StringWriter stringWriter = new StringWriter();
                            PrintWriter writer = new PrintWriter(stringWriter);
                            failReason.getCause().printStackTrace(writer);
                            messageExeption += "\n"+stringWriter.toString() + "\n";
                        }
                    } catch (Throwable e){
                        e.printStackTrace();
                    }
                }

                if (HandledException.isLogImageNotOpenException()) {
                    if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
                        HandledException.logHandled(messageExeption, ((EditActivity) Utils.getEditActivity(getContext())).getDataUrlIntent());
                    }
                }
            }

        });

        // The placeholder is hidden at once, before loading finishes, so isImageLoaded returns
        // true from here on.
        imageChoice.setVisibility(View.GONE);

        if (getParent() instanceof CollageView) {
            ((CollageView) getParent()).setDirty(true);
        }
    }

    private void updateBorder(){
        setBorder(paddingsRect.left, paddingsRect.top, paddingsRect.right, paddingsRect.bottom);
    }

    /**
     * Sizes the image view to keep the cell's aspect ratio while covering the inner area. Example:
     * a 200x100 cell with 10 on each side has an inner area of 180x80 centred at (100,50), so k =
     * max(0.9, 0.8) = 0.9. The view becomes 180x90 with margins of left 10, top 5, right 10 and
     * bottom 5, overhanging the inner area by 5 above and below.
     */
    private void updateBorderMergins(int left, int top, int right, int bottom, int width, int height){

        float sizeWidth  = width  - left - right;
        float sizeHeight = height - top  - bottom;

        float translateX = left + sizeWidth / 2f;
        float translateY = top + sizeHeight / 2f;

        float k = Math.max(sizeWidth / width, sizeHeight / height);

        float w = width * k;
        float h = height * k;

        float tx = translateX - w / 2f;
        float ty = translateY - h / 2f;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        int oldTop = layoutParams.topMargin, oldLeft = layoutParams.leftMargin, oldRight = layoutParams.rightMargin, oldBottom = layoutParams.bottomMargin;
        layoutParams.topMargin    = (int) ty;
        layoutParams.leftMargin   = (int)  tx;
        layoutParams.rightMargin  = (int) ( width - (translateX + w / 2f));
        layoutParams.bottomMargin = (int) ( height - (translateY + h / 2f));


        // Only changed margins ask for a new layout: onLayout comes here every pass, and asking each
        // time would lay the cell out again on every frame.
        if (oldTop != layoutParams.topMargin || oldLeft != layoutParams.leftMargin || oldRight != layoutParams.rightMargin || oldBottom != layoutParams.bottomMargin)
            imageView.setLayoutParams(layoutParams);



    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clipping to the inner area hides the parts of the image view that overhang it.
        canvas.clipRect(paddings);

        super.dispatchDraw(canvas);

        int radius = (int) corners;
        // create a Path that covers everything outside the rounded rect
        Path path = new Path();
        // An inverse fill paints only what lies outside the rounded rect within the clip, which is
        // just the corners; with a radius of 0 nothing is painted.
        path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        path.addRoundRect(new RectF(paddings), radius, radius, Path.Direction.CCW);

        // create a Paint and use it to paint
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // draw the path on the canvas using the Paint
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        try {
            super.onDraw(canvas);

        } catch (Throwable throwable){
            throwable.printStackTrace();
        }

    }

    /**
     * Returns null when the context does not resolve to an EditActivity.
     */
    public EditActivity getActivity() {
        return Utils.getEditActivity(getContext()) instanceof EditActivity? (EditActivity) Utils.getEditActivity(getContext()): null;
    }

    /**
     * A null bitmap shows the waiter drawable; either way the placeholder is hidden, so
     * isImageLoaded becomes true.
     */
    public void setBitmap(final Bitmap sourceBitmap) {

        if (sourceBitmap == null) {
            Drawable backgroundDrawable = getResources().getDrawable(R.drawable.edit_waiter_bg);
            WaiterDrawable waiterDrawable = new WaiterDrawable(getResources().getDrawable(R.drawable.edit_image_waiter), backgroundDrawable);

            imageView.setImageDrawable( waiterDrawable );
        } else {
            imageView.setImageBitmap( sourceBitmap );

        }
        imageChoice.setVisibility(View.GONE);
    }

    /**
     * Takes effect at the next draw; no invalidate is requested here.
     */
    public void setColor(int color){
        this.color = color;
    }

    public void setCorners(double corners){
        this.corners = corners;
    }

    /**
     * Before the first layout the size is 0, so margins are skipped here; onLayout calls
     * updateBorder on every pass, which applies them later.
     */
    public void setBorder(int left, int top, int right, int bottom){
        paddingsRect.set(left, top, right, bottom);
        paddings.set(left, top, getWidth() - right, getHeight() - bottom);

        imageChoice.setPadding(left, top, right, bottom);


        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            updateBorderMergins(left, top, right, bottom, width, height );
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateBorder();
        super.onLayout(changed, left, top, right, bottom);



        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();

        // Lays the image view out directly from its margins, so margins changed earlier in this
        // same pass apply now rather than on a later layout.
        imageView.layout( layoutParams.leftMargin, layoutParams.topMargin, getWidth() - layoutParams.rightMargin, getHeight() - layoutParams.bottomMargin);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true, consuming the long press.
        choiceImage();
        return true;
    }

    @Override
    public void onClick(View v) {
        choiceImage();
    }

    @Override
    public void onSingleTapConfirmed() {
        choiceImage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestCaptureImage && resultCode == Activity.RESULT_OK)  {
            onUriSelectedFromCamera(data);
        }
        if (requestCode == requestPickImage && resultCode == Activity.RESULT_OK)  {
            onUriSelected(data);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        // Registered only while attached, and removed again on detach, so a detached cell gets no
        // results.
        getActivity().addOnActivityResult(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        getActivity().removeOnActivityResult(this);
        super.onDetachedFromWindow();
    }

    public String getSelectedUrl() {
        return selectedUrl;
    }

    /**
     * Returns the picture's bounds in units of the inner area. Example: with paddings
     * (10,10,190,90) and the image view at (10,5) showing a bitmap mapped to (0,0,180,90), the
     * offset gives (0,-5,180,85). Dividing by 180 and 80 then gives (0,-0.0625,1,1.0625). The
     * bitmap comes from the drawable, or from EditActivity when the drawable holds none.
     */
    public RectF getDrawRect01(){

        Bitmap bitmap = null;
        if (imageView.getDrawable() instanceof FastBitmapDrawable)  {
            bitmap = ((FastBitmapDrawable) imageView.getDrawable()).getBitmap();
        } else if (imageView.getDrawable() instanceof BitmapDrawable){
            bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        }

        if (bitmap == null && Utils.getEditActivity(getContext()) instanceof EditActivity){
            bitmap = ((EditActivity)Utils.getEditActivity(getContext())).getBitmap();
        }


        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight= bitmap.getHeight();

        RectF result = new RectF(0f, 0f, bitmapWidth, bitmapHeight);

        // Bitmap bounds in image view coordinates, moved into the inner area's frame (the image
        // view keeps the cell's aspect ratio, so it can overhang that area), then divided by the
        // inner area size so the result is in units of that area.
        imageView.getImageMatrix().mapRect(result);
        result.offset(imageView.getLeft() - paddings.left, imageView.getTop() - paddings.top);

        result.left /= paddings.width();
        result.right /= paddings.width();
        result.top /= paddings.height();
        result.bottom /= paddings.height();

        return result;
    }

    public boolean isImageLoaded(){
        // True once onUrlSelected or setBitmap has hidden the placeholder, even if loading has not
        // finished.
        return imageChoice.getVisibility() != View.VISIBLE;
    }

    public boolean isUriChanged() {
        return isUriChanged;
    }

    /**
     * Only stored and returned here; this class never reads it.
     */
    public ViewRect getViewRect() {
        return viewRect;
    }

    public void setViewRect(ViewRect viewRect) {
        this.viewRect = viewRect;
    }

    /**
     * The cell's picture (view_edit_collage_item). imagezoom 2.3.0 takes the view's left/top in its parent for its
     * view port and adds them to the picture's base matrix; the cell lays the view out inside its border, so the
     * picture would be shifted by the border and cut at the right and bottom. The view port is the view's own area.
     */
    public static class CellImageView extends ImageViewTouch {
        public CellImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onViewPortChanged(float left, float top, float right, float bottom) {
            super.onViewPortChanged(0, 0, right - left, bottom - top);
        }
    }
}
