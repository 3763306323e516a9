/*
 * Variant of the mesh panel limited to the two drag tools: after the base show it hides both
 * tap-tool buttons, sets the linear title and shows the tutorial. It reports analytics under its
 * own screen name, which also prefixes the apply event.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;

public class MeshDistortionLinear extends MeshDistortion {
    public MeshDistortionLinear(Context context) {
        super(context);
    }

    public MeshDistortionLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeshDistortionLinear(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Reshape";
    }

    @Override
    protected void onInfoClicked() {
        // The info button resets the tutorial's show settings before showing it, unlike the call
        // made from show.
        TutorialMeshLinearActivity t = new TutorialMeshLinearActivity(getContext());
        t.resetShowSettings();
        t.show();
    }

    @Override
    public void show(EditActivity activity) {
        super.show(activity);
        radialExternalView.setVisibility(GONE);
        radialInnerView.setVisibility(GONE);
        ((TextView)findViewById(R.id.tool_name)).setText(R.string.edit_toolbar_mesh_linear);
        TutorialMeshLinearActivity t = new TutorialMeshLinearActivity(getContext());
        t.show();
    }
}
