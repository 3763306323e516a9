/*
 * Runs a two-level mask toolbar inside a container view. A base panel with three buttons is shown
 * first, and its first button swaps in a second panel holding ten mask buttons and a back button.
 * init inflates both panels once and attaches only the base. onClick swaps the panels by clearing
 * the container, opens the sticker or text screen, or opens a mask fragment for the tapped mask
 * button.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.mask.MaskViewFragment;
import com.torvirex.Camly.ui.edit.view.scale.text.TextEditActivity;
import com.torvirex.Camly.ui.edit.view.stickers.StickersShopActivity;
import com.torvirex.Camly.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ToolMaskController implements View.OnClickListener{
    private EditActivity activity;
    private ViewGroup baseLayout;
    private View toolMaskBase;
    private View toolMaskSticker;
    private View toolMaskText;
    /**
     * Holds the ten mask buttons in layout order, so a button's list index becomes the mask number
     * passed to MaskViewFragment: 0 for tool_mask_1 through 9 for tool_mask_10.
     */
    private List<View> toolMask = new ArrayList<>();
    private View panelBase;
    private View panelMasks;
    private View panelMasksBack;

    public ToolMaskController() {
    }

    public void init(View layout, EditActivity activity) {
        this.activity = activity;
        baseLayout = (ViewGroup) layout;

        // Inflated without a parent so the panel can be attached and detached by hand. With a null
        // root, the layout's own root layout params are not applied.
        panelBase = LayoutInflater.from(activity).inflate(R.layout.view_edit_filter_mask_base, null);
        toolMaskBase = panelBase.findViewById(R.id.tool_mask_base_0);
        toolMaskSticker = panelBase.findViewById(R.id.tool_mask_base_1);
        toolMaskText = panelBase.findViewById(R.id.tool_mask_base_2);

        panelMasks = LayoutInflater.from(activity).inflate(R.layout.view_edit_filter_mask_base_masks, null);
        panelMasksBack = panelMasks.findViewById(R.id.back);
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_1));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_2));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_3));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_4));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_5));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_6));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_7));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_8));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_9));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_10));

        for(View view : toolMask){
            view.setOnClickListener(this);
        }

        toolMaskBase.setOnClickListener(this);
        toolMaskSticker.setOnClickListener(this);
        toolMaskText.setOnClickListener(this);
        panelMasksBack.setOnClickListener(this);

        // Only the base panel is attached at first. panelMasks is kept detached until toolMaskBase
        // is tapped.
        baseLayout.addView(panelBase);
    }

    @Override
    public void onClick(View view) {
        Utils.disableTemporary(view);
        if (view == panelMasksBack) {
            // Clearing the container first keeps exactly one panel attached. It also detaches the
            // current panel, since a View may have only one parent and the panel must be free
            // before it is added again later.
            baseLayout.removeAllViews();
            baseLayout.addView(panelBase);

        } else if(view == toolMaskBase){
            baseLayout.removeAllViews();
            baseLayout.addView(panelMasks);
        } else if(view == toolMaskSticker){
            StickersShopActivity.show(activity);
        } else if(view == toolMaskText){
            TextEditActivity.show(activity, null);
        } else {
            // Any other view is looked up in the mask list. Tapping tool_mask_3 gives index 2,
            // while a view not in the list gives -1 and is ignored.
            int id = toolMask.indexOf(view);
            if(id >= 0){
                new MaskViewFragment(activity, id).show(activity);
            }
        }
    }

}
