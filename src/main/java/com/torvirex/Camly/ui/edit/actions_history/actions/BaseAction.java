/*
 * Base class for edit steps that render a bitmap. Each instance records an icon and title, read at
 * construction from global storage keys that the static setters write, plus a transform and the
 * URIs of its undo files. apply wraps the subclass's applyWithOOM: it hands over a mutable version
 * of the input and recycles the input and that version unless one of them is the result. On
 * OutOfMemoryError it frees caches and retries on ever smaller rescaled versions of the input; any
 * other failure is logged and rethrown.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.renderscript.RSRuntimeException;
import android.text.TextUtils;
import android.util.Log;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

abstract public class BaseAction implements Action {
    private PointF[] transform;
    private String iconResName = null;
    private String title = null;
    private String originalUri = null;
    private String previewUri = null;

    /**
     * Picks up whatever setAdjustIcon and setAdjustTitle last stored, so those must run before the
     * action is created; the icon id is kept as a resource name via iconResIdToResName.
     */
    public BaseAction() {
        iconResName = iconResIdToResName((String)BaseApplication.getInstance().getGlobalStorage().get("lastAdjustIcon"));
        title = (String)BaseApplication.getInstance().getGlobalStorage().get("lastAdjustTitle");
    }

    /**
     * Frees the image loader's memory cache and the SVG map, then requests a garbage collection,
     * before each retry.
     */
    private void clearMem(){
        ImageLoader.getInstance().clearMemoryCache();
        SvgHash.getInstance().getMap().clear();
        System.gc();
    }

    private String iconResIdToResName(String iconResId){
        if (TextUtils.isEmpty(iconResId))
            return null;
        if (iconResId.startsWith("drawable://")) {
            String iconResIdn = iconResId.substring(11);
            if (TextUtils.isDigitsOnly(iconResIdn)) {
                String resEntryName = BaseApplication.getInstance().getResources().getResourceEntryName(Integer.parseInt(iconResIdn));
                return "drawable://" + resEntryName;
            }
        }
        return iconResId;
    }

    /**
     * Does nothing when the exception or context is null or when the settings flag for
     * RenderScript exception logging is off.
     */
    public static void logRsException(Context context, RSRuntimeException e){
        if (e == null) return;
        if (context == null) return;
        if (!InitDI.Companion.injectSettingsApp().getRsExceptionsLog())
            return;

        HandledException.logHandledThrow("Rs apply fail : ", e);
    }

    static public void setAdjustIcon(long resourceId){
        BaseApplication.getInstance().getGlobalStorage().put("lastAdjustIcon", "drawable://" + resourceId);
    }

    static public void setAdjustTitle(String val){
        BaseApplication.getInstance().getGlobalStorage().put("lastAdjustTitle", val);
    }

    static public void setAdjustIconAndTitle(int resId, String title){
        setAdjustIcon(resId);
        setAdjustTitle(title);
    }

    /**
     * On success the caller's bitmap is recycled unless it is itself the result, so callers should
     * use only the returned bitmap.
     */
    @Override
    public Bitmap apply(Bitmap resBitmap) throws IOException {
        // Thrown before the try, so a missing or recycled input skips the downscale retries and
        // the logging below.
        if (resBitmap == null || resBitmap.isRecycled())
            throw new OutOfMemoryError("action");
        try{
            Bitmap copy = Utils.convertToMutable(resBitmap);
            if (copy == null || copy.isRecycled())
                throw new OutOfMemoryError("Can't copy bitmap.");

            // applyWithOOM may draw into copy and return it, or return a new bitmap; the two
            // recycleIfNew calls free whichever of resBitmap and copy is not the result.
            Bitmap dstBitmap = applyWithOOM(copy);
            recycleIfNew(resBitmap, dstBitmap);
            recycleIfNew(copy, dstBitmap); // if filter don't require bitmap copy do not recycle

            return dstBitmap;
        } catch (OutOfMemoryError e){
            clearMem();

            // if we can't copy bitmap simply decrease size
            ///// DOWNSCALE /////

            float downscale = 0.9f;

            if (resBitmap == null || resBitmap.isRecycled())
                throw new OutOfMemoryError("action");

            int resWidth = resBitmap.getWidth();
            int resHeight = resBitmap.getHeight();

            while (downscale >= 0.1){
                Bitmap downscaled;
                try{
                    if (resBitmap == null || resBitmap.isRecycled())
                        throw new OutOfMemoryError("action");

                    // Target sizes come from the first input's dimensions, not the current
                    // source's. For a 4000x3000 input the first try asks for 3600x2700; if
                    // applying that fails, the next scales the 3600x2700 bitmap to 3200x2400.
                    downscaled = Bitmap.createScaledBitmap(resBitmap, (int)(resWidth * downscale), (int)(resHeight * downscale), true);

                    if (downscaled == null || downscaled.isRecycled()) // sometimes Bitmap.createScaledBitmap return null or recycled bitmap
                        throw new OutOfMemoryError("Can't copy bitmap.");
                    // Once the smaller bitmap exists, the previous source is recycled, so later
                    // steps can only scale down from it.
                    recycleIfNew(resBitmap, downscaled);
                } catch (OutOfMemoryError e1) {
                    // scaling failed, keep the current source bitmap
                    downscaled = null;
                }

                // When scaling itself failed, the source is kept, and the loop frees memory and
                // tries the next smaller factor.
                if (downscaled != null) {
                    try{
                        Bitmap mutable = Utils.convertToMutable(downscaled);
                        if (mutable == null || mutable.isRecycled())
                            throw new OutOfMemoryError("Can't copy bitmap.");

                        Bitmap dstBitmap = applyWithOOM(mutable);
                        recycleIfNew(downscaled, dstBitmap);
                        recycleIfNew(mutable, dstBitmap); // if filter don't require bitmap copy do not recycle
                        return dstBitmap;
                    } catch (OutOfMemoryError e1) {
                        // bitmap is too big, we will decrease more then
                        resBitmap = downscaled;
                    }
                }

                clearMem();
                downscale = (float) (downscale - 0.1);
            }

            ///// DOWNSCALE /////

            throw new OutOfMemoryError("action");
        } catch (RSRuntimeException e){
            // Reached only by RenderScript errors a subclass did not catch. Errors thrown inside
            // the OutOfMemoryError handler, such as its final OutOfMemoryError, skip both later
            // clauses and are not logged here.
            HandledException.logHandledThrow("RSRuntimeException", e);
            throw e;
        } catch (Throwable e){
            // Any other failure, including an IOException from applyWithOOM, is logged and
            // rethrown; Java's precise rethrow lets this compile with only IOException declared.
            HandledException.logHandledThrow("BaseAction apply exception", e);
            throw e;
        }
    }

    @Override
    public PointF[] applyTransform(PointF[] rect) {
        // Default for actions that keep the geometry; actions that crop, rotate or replace the
        // image override it.
        return UtilsRect.clonePoints(rect);
    }

    /**
     * May draw into res and return it, or return a new bitmap; throwing OutOfMemoryError makes
     * apply retry on a smaller bitmap.
     */
    protected abstract Bitmap applyWithOOM(Bitmap res) throws OutOfMemoryError, IOException;

    @Override
    public String getIcon() {
        // An empty icon falls back to a fixed drawable. A stored name that no longer resolves
        // makes getIdentifier return 0, and the name is returned as stored, as is a numeric id.
        String icon = iconResName;
        if (TextUtils.isEmpty(icon))
            icon = "drawable://2131231344";
        else
            if (icon.startsWith("drawable://")){
                // stored resource names are resolved to the current resource id
                String iconDrow = icon.substring(11);
                if (!TextUtils.isDigitsOnly(iconDrow)) {
                    int resourceRes = BaseApplication.getInstance().getResources().getIdentifier(iconDrow, "drawable", BaseApplication.getInstance().getPackageName());
                    if (resourceRes != 0)
                        icon = "drawable://" + resourceRes;
                }
            }

        return icon;
    }

    @Override
    public String getOriginalUri() {
        return originalUri;
    }

    @Override
    public String getPreviewUri() {
        return previewUri;
    }

    // for progress bar creation
    @Override
    public int getProgressWeight(){
        // Subclasses with heavier work raise it; CollageAction returns 3.
        return 1;
    }

    @Override
    public String getTitle() {
        // Falls back to the class's simple name when no title was stored.
        if (title == null)
            return toString();
        else
            return title;
    }

    @Override
    public PointF[] getTransform() {
        return transform;
    }

    public void log(String str){
        Log.e("BaseAction", getClass().getSimpleName() + ": " + str);
    }

    protected void recycle(Bitmap bitmap){
        if (bitmap==null)
            return;
        if (bitmap.isRecycled())
            return;
        bitmap.recycle();
    }

    /**
     * Recycles bitmap1 only when bitmap2 is a different, non-null, unrecycled bitmap and bitmap1
     * is still live, that is, once a real replacement exists; recycleIfNew(a, a) does nothing.
     */
    protected void recycleIfNew(Bitmap bitmap1, Bitmap bitmap2){
        if (bitmap1 == bitmap2)
            return;
        if (bitmap2 == null)
            return;
        if (bitmap2.isRecycled())
            return;

        if (bitmap1 == null)
            return;
        if (bitmap1.isRecycled())
            return;
        bitmap1.recycle();
    }

    @Override
    public void removeFiles() {
        // Removes the preview and original undo files; CollageAction extends this to also remove
        // its collage data's files.
        Utils.removeFileFromUndo(previewUri);
        Utils.removeFileFromUndo(originalUri);
    }

    public void setIcon(String url){
        // Applies the same id-to-name conversion as the constructor.
        iconResName = iconResIdToResName(url);
    }

    @Override
    public void setOriginalUri(String path) {
        originalUri = path;
    }

    @Override
    public void setPreviewUri(String path) {
        previewUri = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setTransform(PointF[] rect) {
        // getTransform later returns whatever array clonePoints produced here.
        this.transform = UtilsRect.clonePoints(rect);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
