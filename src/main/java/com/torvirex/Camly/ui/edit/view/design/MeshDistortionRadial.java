/*
 * A radial version of the mesh distortion tool. show runs the parent's setup, hides the big and
 * small linear views, fires the radial inner view's click handling, sets the tool title and
 * displays the radial tutorial. The info button builds its own tutorial and calls
 * resetShowSettings before showing it; the tutorial opened from show skips that call.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;

public class MeshDistortionRadial extends MeshDistortion {
    public MeshDistortionRadial(Context context) {
        super(context);
    }

    public MeshDistortionRadial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeshDistortionRadial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Resize";
    }

    @Override
    protected void onInfoClicked() {
        TutorialMeshRadialActivity tutorialMeshRadialActivity = new TutorialMeshRadialActivity(getContext());
        tutorialMeshRadialActivity.resetShowSettings();
        tutorialMeshRadialActivity.show();
    }

    @Override
    public void show(EditActivity activity) {
        super.show(activity);

        linearBigView.setVisibility(View.GONE);
        linearSmallView.setVisibility(View.GONE);
        // performClick runs whatever click listener is set on radialInnerView, as if the user had
        // tapped it. It comes after super.show, so the parent's setup is already in place when
        // that handler runs.
        radialInnerView.performClick();

        ((TextView)findViewById(R.id.tool_name)).setText(R.string.edit_toolbar_mesh_radial);
        new TutorialMeshRadialActivity(getContext()).show();
    }
}
