/*
 * Dialog click listener with no state of its own. A click passes the dialog and which-value to the
 * static EditActivity._lambda$showExitDialog$3.
 */
package com.torvirex.Camly.ui.edit;

import android.content.DialogInterface;

public final class _$$Lambda$EditActivity$UqDE_liXXRujX_eMDSdDPyjsQcI implements DialogInterface.OnClickListener {
    /**
     * Shared instance; the private constructor keeps other code from creating more.
     */
    public static final _$$Lambda$EditActivity$UqDE_liXXRujX_eMDSdDPyjsQcI INSTANCE = new _$$Lambda$EditActivity$UqDE_liXXRujX_eMDSdDPyjsQcI();

    private _$$Lambda$EditActivity$UqDE_liXXRujX_eMDSdDPyjsQcI() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        EditActivity._lambda$showExitDialog$3(dialogInterface, i);
    }
}
