/*
 * Subscription screen shown as a bottom sheet that opens after creation and closes the activity
 * once it collapses or hides. onCreate wires taps on the close arrow and the empty space to
 * collapse the sheet and finish. It then attaches the sheet behavior to the bottom layout and
 * posts the expansion to the main thread so it runs after onCreate returns. Any failure during
 * setup finishes the activity instead of leaving a half-built sheet.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.torvirex.Camly.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.circularreveal.CircularRevealLinearLayout

class SubscriptionActivityShort : SubscriptionActivity() {


    override fun getLayout(): Int {
        return R.layout.activity_subscription_short
    }

    /**
     * Null until onCreate attaches it; the back press and tap handlers use safe calls, so they do
     * nothing if setup failed.
     */
    var sheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    override fun onBackPressed() {
        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        try {
            findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.closeArrow)?.let {
                it.setOnClickListener {
                    sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                    finish()
                }
            }
            findViewById<View>(com.torvirex.camlycore.R.id.space_holder)?.let {
                it.setOnClickListener {
                    sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED and BottomSheetBehavior.STATE_HIDDEN
                    finish()
                }
            }

            // BottomSheetBehavior.from throws if the view is not a CoordinatorLayout child
            // carrying a BottomSheetBehavior, which lands in the catch below and finishes.
            sheetBehavior = BottomSheetBehavior.from<LinearLayout>(findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.bottom_layout))
            sheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    Log.e("SubscriptionActivity", "onStateChanged = $newState")
                    // Both collapsed and hidden finish the activity, so dragging the sheet down to
                    // its collapsed height closes the screen.
                    when (newState) {
                        BottomSheetBehavior.STATE_HIDDEN -> {
                            finish()
                        }
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            finish()
                        }
                        BottomSheetBehavior.STATE_EXPANDED -> {
                        }
                        BottomSheetBehavior.STATE_DRAGGING -> {
                        }
                        BottomSheetBehavior.STATE_SETTLING -> {
                        }
                        BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
            // Deferred through the main looper so the sheet starts in its layout's initial state
            // and only then moves to expanded.
            post {
                sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            finish()
        }
    }

}
