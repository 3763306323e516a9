package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.graphics.Bitmap
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction

/**
 * The result of a save, applied later: adds [adjustAction] to the history and shows [result]
 * (see [AutoSelfieSaveResultTask], which does it only with a subscription).
 */
internal class AfterSaveApplyRunnable(private val saveProcess: SaveProcessRunnable,
                                      private val result: Bitmap?,
                                      private val adjustAction: AdjustAction) : Runnable {
    override fun run() {
        AutoSelfieSaveResultTask(saveProcess.dialog, result, adjustAction).run()
    }
}
