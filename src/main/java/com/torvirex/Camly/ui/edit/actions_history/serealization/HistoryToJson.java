/*
 * Moves an editing History to and from JSON through ActionsList and ActionJson, and can also
 * export the history's actions as a filter preset. toJson wraps each action with
 * ActionJson.create, and fromJson unwraps each entry with getNotNullAction in the same order.
 * storeHistory gathers effects from the supported action types, writes any curve data to separate
 * .acv files, and then writes the filter as a JSON text file under the public Pictures folder.
 */
package com.torvirex.Camly.ui.edit.actions_history.serealization;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurRsAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceHCLAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.FilterAction;
import com.torvirex.Camly.utils.AcvGenerator;
import com.torvirex.Camly.utils.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class HistoryToJson {

    /**
     * Does nothing unless the settings report isFaceSubscription. Any Throwable, from reflection
     * or file I/O, ends in an error toast. Curve files already written by then stay on disk, but
     * the main filter file is not written.
     */
    public static void storeHistory(Context context, List<ActionJson> actionJsons) {
        if (InitDI.Companion.injectSettingsApp().isFaceSubscription()) {
            try {
                // A single timestamp, down to the second, is shared by the filter file name and
                // every curve file name from this export.
                String name = "from_" + new SimpleDateFormat("yyyy_MM_dd___HH_mm_ss").format(new Date());
                List<Effect> effects;
                List<Effect> resultEffects = new ArrayList<>();
                for (ActionJson actionJson : actionJsons) {
                    Action action = actionJson.getNotNullAction(context);

                    // Reset on every pass, so an action that matches none of the branches below
                    // adds nothing.
                    effects = null;

                    // The checks are separate ifs, not else-ifs, so if an action matches more than
                    // one type, the last matching branch's effects replace the earlier ones.
                    if (action instanceof AdjustAction) {
                        effects = ((AdjustAction) action).getFilter().getEffects();
                    }
                    if (action instanceof FilterAction) {
                        effects = ((FilterAction) action).getFilter().getEffects();
                    }
                    if (action instanceof AdjustColorBalanceAction) {
                        Effect effect = new Effect("curves");
                        // The action keeps the red curve in blue and the blue curve in red.
                        byte[] acv = new AcvGenerator(context).createAcv(((AdjustColorBalanceAction) action).getRgb(),
                                ((AdjustColorBalanceAction) action).getBlue(),
                                ((AdjustColorBalanceAction) action).getGreen(),
                                ((AdjustColorBalanceAction) action).getRed());

                        String path = Utils.getApplicationName(context);
                        // The random UUID keeps file names distinct when several curve actions are
                        // exported within the same second.
                        String fileName = "acv_" + name + UUID.randomUUID() + ".acv";

                        File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        // The target folder is Pictures/<application name>. FileOutputStream does
                        // not create missing parent folders, so that folder has to exist or the
                        // export fails.
                        File dest = new File(sd, path + "/" + fileName);

                        try (FileOutputStream fos = new FileOutputStream(dest)) {
                            fos.write(acv);
                        }

                        // Only the bare file name is stored, so the curve file is found relative
                        // to where the filter file is saved, which is the same folder.
                        effect.setAcv(fileName);

                        effects = new ArrayList<>();
                        effects.add(effect);
                    }

                    if (action instanceof AdjustColorBalanceHCLAction) {
                        Effect effect = new Effect("curves_hcl");
                        // Uses the same argument order as the colour-balance branch: getBlue comes
                        // before getRed.
                        byte[] acv = new AcvGenerator(context).createAcv(((AdjustColorBalanceHCLAction) action).getRgb(),
                                ((AdjustColorBalanceHCLAction) action).getBlue(),
                                ((AdjustColorBalanceHCLAction) action).getGreen(),
                                ((AdjustColorBalanceHCLAction) action).getRed());

                        String path = Utils.getApplicationName(context);
                        String fileName = "acv_" + name + UUID.randomUUID() + ".acv";

                        File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File dest = new File(sd, path + "/" + fileName);

                        try (FileOutputStream fos = new FileOutputStream(dest)) {
                            fos.write(acv);
                        }

                        effect.setAcv(fileName);

                        effects = new ArrayList<>();
                        effects.add(effect);
                    }

                    if (action instanceof AdjustBlurAction) {
                        Effect effect = new Effect("blur");
                        // A plain blur stores its radius as the effect value, while the
                        // RenderScript blur below stores a layer URL instead.
                        effect.setValue(((AdjustBlurAction) action).getBlurRadius());
                        effects = new ArrayList<>();
                        effects.add(effect);
                    }

                    if (action instanceof AdjustBlurRsAction) {
                        Effect effect = new Effect("blur");
                        effect.setLayer(((AdjustBlurRsAction) action).getBlurUrl());
                        effects = new ArrayList<>();
                        effects.add(effect);
                    }

                    if (effects != null) {
                        resultEffects.addAll(effects);
                    }
                }

                //create main file
                Filter filter = new Filter();
                filter.setName(name);
                // Effects are appended in history order, so the exported filter applies them in
                // the same sequence as the edits.
                filter.getEffects().addAll(resultEffects);

                String js = new Gson().toJson(filter);

                String path = Utils.getApplicationName(context);
                String fileName = "filter_" + name + ".txt";

                File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File dest = new File(sd, path + "/" + fileName);

                try (FileOutputStream fos = new FileOutputStream(dest)) {
                    // getBytes uses the platform's default charset to encode the JSON.
                    fos.write(js.getBytes());
                }
                Toast.makeText(context, "Success \n" + dest.getPath(), Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                e.printStackTrace();
                Toast.makeText(context, "Error \n" + e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each entry goes through getNotNullAction, so every restored action gets the context where
     * its class declares setContext. An entry whose fields are all null throws
     * IllegalArgumentException and stops the whole load.
     */
    public History fromJson(final String json, Context context) {
        ActionsList actionsList = new Gson().fromJson(json, ActionsList.class);
        List<ActionJson> actionJsons = actionsList.getActionJsons();

        List<Action> actions = new ArrayList<>();

        for (ActionJson actionJson : actionJsons) {
            actions.add(actionJson.getNotNullAction(context));
        }

        // The two URLs go to the constructor, and the parsed actions are appended afterwards in
        // their saved order.
        History history = new History(actionsList.getInitUrl(), actionsList.getOriginalUrlForCrop());
        history.setId(actionsList.getId());
        history.getActions().addAll(actions);
        return history;
    }

    /**
     * ActionJson.create throws for any action whose type has no field in ActionJson, so one such
     * action makes the whole conversion fail.
     */
    public String toJson(History history) {
        List<ActionJson> actionJsons = new ArrayList<>();
        for (int i = 0; i < history.getActions().size(); i++) {
            ActionJson actionJson = ActionJson.create(history.getActions().get(i));
            actionJsons.add(actionJson);
        }

        ActionsList actionsList = new ActionsList();
        actionsList.setActionJsons(actionJsons);
        actionsList.setInitUrl(history.innerGetInitUrl());
        actionsList.setId(history.getId());
        actionsList.setOriginalUrlForCrop(history.innerGetOriginalUrlForCrop());
        return new Gson().toJson(actionsList);
    }
}
