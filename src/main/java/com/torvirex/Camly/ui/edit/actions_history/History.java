/*
 * Keeps the edit timeline for one image as two stacks: actions, applied oldest first, and
 * actionsRedo, whose last element is the next to restore. addAction appends and empties the redo
 * stack, while undo, redo, undoToAction and undoToOriginal only move actions between the stacks.
 * Each new action inherits the crop transform and original URI of the action before it, falling
 * back to initUrl and a start rectangle. Preview files on disk gate hasRedo and, with two or more
 * actions, hasUndo.
 */
package com.torvirex.Camly.ui.edit.actions_history;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;

import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.PresetTransformAction;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class History {
    /**
     * The last entry supplies the current transform, original URI and preview.
     */
    private List<Action> actions = new ArrayList<>();

    /**
     * undo pushes onto the end and redo pops from the end. It is transient, so it is left out when
     * the object is serialized, and undo and redo check it for null.
     */
    private transient List<Action> actionsRedo = new ArrayList<>();

    private String initUrl;

    private String originalUrlForCrop;

    private String id;

    public History() {
        id = UUID.randomUUID().toString();
    }

    public History(String initUrl) {
        this();
        this.initUrl = initUrl;
    }

    public History(String initUrl, String originalUrlForCrop) {
        this();
        this.initUrl = initUrl;
        this.originalUrlForCrop = originalUrlForCrop;
    }

    public History(String initUrl, String originalUrlForCrop, List<Action> actions) {
        this();
        this.initUrl = initUrl;
        this.originalUrlForCrop = originalUrlForCrop;
        // Stores the caller's list itself, so later changes to that list are shared with this
        // history.
        this.actions = actions;
    }

    public boolean containsAction(Class classAction) {
        if (getActions() == null)
            return false;

        for (Action action : getActions()) {
            if (action == null)
                continue;
            // Matches when a stored action's runtime class is classAction or one of its
            // supertypes; null entries are skipped.
            if (action.getClass().isAssignableFrom(classAction))
                return true;
        }

        return false;
    }

    private void updateOriginalUri(Action action) {
        String lastOriginalUrl = getLastOriginalUrl();

        // Only fills a missing URI, so an action that already has its own source keeps it.
        if (TextUtils.isEmpty(action.getOriginalUri())) {
            action.setOriginalUri(lastOriginalUrl);
        }
    }

    private void updateTransform(Action action) {
        // The previous crop points go through the action's applyTransform, and a copy of the
        // result becomes its transform.
        action.setTransform(UtilsRect.clonePoints(action.applyTransform(getLastCropData())));
    }

    public void addAction(Action action) {
        // Both steps read the current last action, so they must run before the new one is
        // appended; any new action discards the redo branch.
        updateTransform(action);
        updateOriginalUri(action);

        actions.add(action);
        actionsRedo.clear();
    }

    public Bitmap apply(Bitmap bitmap) throws IOException {
        Bitmap result = bitmap;
        for (Action action : actions) {
            result = action.apply(result);
        }

        return result;
    }

    public void clearRedo() {
        if (this.actionsRedo != null) {
            this.actionsRedo.clear();
        }
    }

    public List<Action> getActions() {
        return actions;
    }

    public List<Action> getActionsAll() {
        ArrayList<Action> res = new ArrayList<>();
        res.addAll(actions);
        // Redo is walked backwards so the list reads in timeline order, e.g. actions [A] with redo
        // [C,B] gives [A,B,C].
        for(int i = actionsRedo.size() - 1; i >= 0; i--){
            res.add(actionsRedo.get(i));
        }
        return res;
    }

    public List<Action> getActionsRedo() {
        return actionsRedo;
    }

    public String getId() {
        return id;
    }

    public PointF[] getLastCropData() {
        // Start rectangle when nothing is applied, otherwise a copy of the last transform, so
        // callers may change the points freely.
        PointF[] points = UtilsRect.createStartRect10();
        if (actions.size() > 0) {
            points = UtilsRect.clonePoints(actions.get(actions.size() - 1).getTransform());
        }

        return points;
    }

    public String getLastOriginalUrl() {
        String url = initUrl;
        if (actions.size() > 0) {
            url = actions.get(actions.size() - 1).getOriginalUri();
        }

        return url;
    }

    public String getLastOriginalUrlForCrop() {
        String url = getLastOriginalUrl();
        // Only the initial URL, compared ignoring case, is swapped for originalUrlForCrop; a URL
        // coming from an action is returned as is.
        if (url.equalsIgnoreCase(initUrl) && originalUrlForCrop != null) {
            url = originalUrlForCrop;
        }

        return url;
    }

    public String getLastPreviewUrl() {
        String url = getLastOriginalUrlForCrop();
        if (actions.size() > 0) {
            url = actions.get(actions.size() - 1).getPreviewUri();
        }

        return url;
    }

    public boolean hasRedo() {
        if (actionsRedo.size() <= 0)
            return false;

        Action a = actionsRedo.get(actionsRedo.size() - 1);
        if (a == null)
            return false;
        if (a.getPreviewUri() == null)
            return false;
        return (new File(a.getPreviewUri().replace("file://", ""))).exists();
    }

    /**
     * Undo is offered when the preview that would become current exists: with actions [A,B] that
     * is A's file. A lone PresetTransformAction is never undoable, while a lone other action is,
     * since undoing it falls back to the initial image.
     */
    public boolean hasUndo() {
        if (actions.size() <= 0)
            return false;

        if (actions.size() == 1 && actions.get(0) instanceof PresetTransformAction)
            return false;

        if (actions.size() > 1) {
            Action a = actions.get(actions.size() - 2);
            if (a == null)
                return false;
            if (a.getPreviewUri() == null)
                return false;
            return (new File(a.getPreviewUri().replace("file://", ""))).exists();
        }

        return true;
    }

    /**
     * Get initial url without cropping action <br>
     * This method does NOT do any operations on url string. Example: does not remove "file://"
     */
    public String innerGetInitUrl() {
        return initUrl;
    }

    /**
     * @see History#innerGetInitUrl()
     */
    public String innerGetOriginalUrlForCrop() {
        return originalUrlForCrop;
    }

    /**
     * @see History#innerGetInitUrl()
     */
    public void innerSetInitUrl(String uri) {
        this.initUrl = uri;
    }

    /**
     * Looks at the whole timeline including redo, so undone actions still count; a lone
     * PresetTransformAction counts as nothing visible.
     */
    public boolean isVisibleActionsExist() {
        if (getActionsAll().size() <= 0)
            return false;

        if (getActionsAll().size() == 1 && getActionsAll().get(0) instanceof PresetTransformAction)
            return false;

        return true;
    }

    public boolean redo() {
        if (actions == null) return false;
        if (actionsRedo == null) return false;
        if (actionsRedo.size() <= 0)
            return false;

        int lastIndex = actionsRedo.size() - 1;
        Action action = actionsRedo.get(lastIndex);
        actionsRedo.remove(lastIndex);
        actions.add(action);

        return true;
    }

    /**
     * Deletes originalUrlForCrop plus every preview and action-owned file in both stacks; initUrl
     * is not passed for deletion. The first exception is printed and ends the loop, so later files
     * stay in place.
     */
    public void removeFiles() {
        try {
            Utils.removeFileFromUndo(originalUrlForCrop);

            for (Action items: actions) {
                Utils.removeFileFromUndo(items.getPreviewUri());
                items.removeFiles();
            }
            for (Action items: actionsRedo) {
                Utils.removeFileFromUndo(items.getPreviewUri());
                items.removeFiles();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOriginalUrlForCrop(String originalUrlForCrop) {
        this.originalUrlForCrop = originalUrlForCrop;
    }

    public boolean undo() {
        if (actions == null) return false;
        if (actionsRedo == null) return false;
        if (actions.size() <= 0)
            return false;

        int lastIndex = actions.size() - 1;
        Action action = actions.get(lastIndex);
        actions.remove(action);
        actionsRedo.add(action);

        return true;
    }

    /**
     * Makes the given action the last applied one. If it is in actions, every later action moves
     * to redo from the end, so [A,B,C] to A leaves [A] with redo [C,B]. Otherwise redo entries
     * from the end down to and including it move back, so redo [C,B] to C restores [A,B,C].
     * Returns true even when the action is in neither list.
     */
    public boolean undoToAction(Action action) {
        if (actions == null) return false;
        if (actionsRedo == null) return false;

        if (actions.size() > 0) {
            int index = actions.indexOf(action);
            if (index >= 0 && index < actions.size()) {
                for(int i = actions.size() - 1; i > index; i--){
                    Action a = actions.remove(i);
                    actionsRedo.add(a);
                }
                return true;
            }
        }
        if (actionsRedo.size() > 0) {
            int index = actionsRedo.indexOf(action);
            if (index >= 0 && index < actionsRedo.size()) {
                for(int i = actionsRedo.size() - 1; i >= index; i--){
                    Action a = actionsRedo.remove(i);
                    actions.add(a);
                }
            }
        }
        return true;
    }

    /**
     * Moves every action to redo, newest first, so redo can replay them in order; a
     * PresetTransformAction at index 0 stays applied.
     */
    public void undoToOriginal() {
        if (actions == null) return;
        if (actionsRedo == null) return;
        if (actions.size() > 0) {
            for(int i = actions.size() - 1; i >= 0; i--){
                if (i == 0 && actions.get(i) instanceof PresetTransformAction)
                    continue;
                Action a = actions.remove(i);
                actionsRedo.add(a);
            }
        }
    }
}
