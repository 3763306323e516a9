/*
 * Wraps the bound controller's onProgressChanged as a (SeekBar?, Int, Boolean) -> Unit function
 * value. Its name, owner and signature describe that method for reflection, and invoke forwards
 * each call to the controller.
 */
package com.torvirex.Camly.ui.edit.view.retouch

import android.widget.SeekBar
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Function reference to AdditionalProgressBarController.onProgressChanged
internal class ProgressChangedFunction(controller: AdditionalProgressBarController) :
    FunctionReference(3, controller),
    Function3<SeekBar?, Int, Boolean, Unit> {
    override val name: String
        get() = "onProgressChanged"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(AdditionalProgressBarController::class.java)

    /**
     * JVM descriptor form: a SeekBar, an int and a boolean in, with a void return.
     */
    override fun getSignature(): String = "onProgressChanged(Landroid/widget/SeekBar;IZ)V"

    /**
     * receiver is the controller given to the constructor.
     */
    override fun invoke(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        (receiver as AdditionalProgressBarController).onProgressChanged(seekBar, progress, fromUser)
    }
}
