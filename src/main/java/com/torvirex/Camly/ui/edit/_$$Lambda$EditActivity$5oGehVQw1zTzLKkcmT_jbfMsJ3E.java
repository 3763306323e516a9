/*
 * Dialog click listener bound to one EditActivity. A click passes the dialog and the clicked
 * button's which-value on to that activity's _lambda$showExitDialog$2$EditActivity method.
 */
package com.torvirex.Camly.ui.edit;

import android.content.DialogInterface;

public final class _$$Lambda$EditActivity$5oGehVQw1zTzLKkcmT_jbfMsJ3E implements DialogInterface.OnClickListener {
    private final EditActivity f$0;

    public _$$Lambda$EditActivity$5oGehVQw1zTzLKkcmT_jbfMsJ3E(EditActivity editActivity) {
        this.f$0 = editActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$showExitDialog$2$EditActivity(dialogInterface, i);
    }
}
