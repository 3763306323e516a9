/*
 * Handles the result of the picker started by PickerActivity.show. When the callback arrives for
 * its own request code, it unregisters itself from the host BaseActivity, so it reacts at most
 * once. On a successful result it reads the photo path and the extra rotation from the returned
 * Intent. If animation data was supplied, it moves that data into its closing state and arranges
 * for the pending display action to run once the image has loaded. It then passes path, Intent and
 * rotation to the caller's callback.
 */
package com.torvirex.Camly.ui.picker;

import android.app.Activity;
import android.content.Intent;

import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.EditActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

final class ImagePickResultListener implements EditActivity.OnActivityResultListener {

    final int requestPickImageFromActivity;
    final BaseActivity baseActivity;
    final Function3<String, Intent, Integer, Unit> onImagePicked;
    final IAnimationData animationData;

    ImagePickResultListener(int requestPickImageFromActivity, BaseActivity baseActivity, Function3<String, Intent, Integer, Unit> onImagePicked, IAnimationData animationData) {
        this.requestPickImageFromActivity = requestPickImageFromActivity;
        this.baseActivity = baseActivity;
        this.onImagePicked = onImagePicked;
        this.animationData = animationData;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored and the listener stays registered; a
        // matching code removes it whether the result is OK, cancelled or empty.
        if (requestPickImageFromActivity == requestCode) {
            baseActivity.removeOnActivityResult(this);
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String uri = intent.getStringExtra(PickerActivity.EXTRA_KEY_PHOTO_URI);
                int additionalRotation = intent.getIntExtra("KEY_ADDITIONAL_ROTATION", 0);
                if (onImagePicked != null) {
                    // Marks the open animation as ended and the close as started, then waits for
                    // the image-loaded broadcast before showing the result.
                    if (animationData != null) {
                        animationData.onAnimationEnd();
                        animationData.onCloseAnimationStart();
                        IAnimationData cp = animationData;
                        // The display action is cleared before it is invoked, so a second loaded
                        // broadcast finds null and does nothing.
                        animationData.addBroadcastOnImageLoadedByBack(() -> {
                            Function0<Unit> displayAction = cp.getDisplayAction();
                            if (displayAction != null) {
                                cp.setDisplayAction(null);
                                displayAction.invoke();
                            }
                            return Unit.INSTANCE;
                        });
                    }
                    onImagePicked.invoke(uri, intent, additionalRotation);
                }
            }
        }
    }
}
