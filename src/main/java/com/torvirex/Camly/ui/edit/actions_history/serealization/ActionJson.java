/*
 * Serializes a single editing action by putting it into the one field of this holder whose type
 * accepts it, and turns it back into an action after parsing. Because Gson leaves out null fields
 * by default, the field name becomes the JSON key that records the action's type. create walks the
 * declared fields and fills the first one whose type matches the object. getNotNullAction walks
 * the fields the same way, returns the first non-null action and, where the action's own class
 * declares setContext(Context), passes the Android context to it first.
 */
package com.torvirex.Camly.ui.edit.actions_history.serealization;

import android.content.Context;

import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurRsAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceHCLAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.BorderAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.CollageAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.DoubleExposureAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.FilterAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.FingerShiftAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.FishEyeAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.HealingAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.InpaintAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.InstaSizeAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.MaskAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.MeshAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.PresetTransformAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.SkewAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.StickersAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.TensorAction;
import com.torvirex.Camly.ui.edit.view.adjust.SelectCurveRawViewFragment;
import com.torvirex.Camly.ui.edit.view.filter.historyRecycler.OriginalAction;
import com.torvirex.Camly.ui.edit.view.retouch.paint.PaintAction;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * After create, at most one field is non-null. A JSON entry parsed into this class may have every
 * field null if none of its keys match a field name.
 */
public class ActionJson {
    private BitmapTransformAction bitmapTransformAction;
    private CollageAction collageAction;
    private TensorAction tensorAction;
    private PresetTransformAction presetTransformAction;
    private SkewAction skewAction;
    private FishEyeAction fishEyeAction;
    private FilterAction filterAction;
    private SelectCurveRawViewFragment.SelectiveCurveAction selectiveCurveAction; // before its parent AdjustAction
    private AdjustAction adjustAction;
    private AdjustColorBalanceAction adjustColorBalanceAction;
    private AdjustColorBalanceHCLAction adjustColorBalanceHCLAction;
    private AdjustBlurAction adjustBlurAction;
    private AdjustBlurRsAction adjustBlurRsAction;
    private BorderAction borderAction;
    private HealingAction healingAction;
    private FingerShiftAction fingerShiftAction;
    private MeshAction meshAction;
    private StickersAction stickersAction;
    private MaskAction maskAction;
    private InpaintAction inpaintAction;
    private InstaSizeAction instaSizeAction;
    private DoubleExposureAction doubleExposureAction;
    private PaintAction paintAction;
    private OriginalAction originalAction;

    /**
     * A field matches through isInstance, which also accepts subclasses, and the first match wins.
     * A subtype field therefore has to be checked before its supertype's field, or the action
     * would be stored under the parent key. A null action matches nothing and ends in the
     * exception below, as does any action type that has no field here.
     */
    public static ActionJson create(final Object action) {
        ActionJson actionJson = new ActionJson();
        Field[] fields = actionJson.getClass().getDeclaredFields();

        if (fields == null){
            throw new IllegalArgumentException("no fields exist");
        }

        for (Field field:fields){
            try {
                // The fields are private, so reflection needs access enabled before it can read or
                // write them.
                field.setAccessible(true);
                if (field.getType().isInstance(action)){
                    field.set(actionJson, action);
                    return actionJson;
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be written is only logged, and the loop goes on to the next
                // field.
                e.printStackTrace();
            }
        }

        throw new IllegalArgumentException("no compared fields");
    }

    /**
     * Called once per entry after parsing. The first non-null field that holds an Action is
     * returned, so the result depends on the same field order that create relies on.
     */
    public Action getNotNullAction(Context context){
        Field[] fields = this.getClass().getDeclaredFields();
        if (fields == null){
            throw new IllegalArgumentException("no fields exist");
        }

        for (Field field:fields){
            Method method;
            field.setAccessible(true);
            Object object = null;
            try {
                object = field.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // Non-null values that are not Actions are passed over, and the loop keeps looking.
            if (object != null && object instanceof Action) {
                try{
                    // getDeclaredMethod finds only methods that the runtime class itself declares,
                    // not inherited ones, so a setContext defined only in a superclass is not
                    // called here.
                    method = object.getClass().getDeclaredMethod("setContext", Context.class);
                    if (method != null){
                        method.invoke(object, context);
                    }

                } catch (NoSuchMethodException e){
                    // this action does not need a context
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                // The action is returned even when setContext threw, because those exceptions are
                // only logged.
                return (Action)object;
            }
        }

        // Reached when every field is null, for example for a JSON entry with no key that matches
        // a field.
        throw new IllegalArgumentException("all fields is null");
    }
}
