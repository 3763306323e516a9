/*
 * Shows an editable list of LightSpotConfig values and writes the edited values back into those
 * properties. onCreateView inflates one line per property, and each field builder returns a
 * closure that parses that line's text and sets the property through its KMutableProperty0
 * reference. Save runs every closure and persists only if none failed. Reset restores the face
 * defaults instead. Both paths persist the settings, invoke applyListener and dismiss.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torvirex.Camly.R
import java.util.Locale
import kotlin.reflect.KMutableProperty0

/**
 * applyListener is optional and is called only after the config has been saved, by either save or
 * reset.
 */
class LightSpotConfigDialog(
    var applyListener: (() -> Unit)? = null,
) : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.view_dialog_loght_spot_config, container, false)

        val fieldsLayout = view.findViewById<ViewGroup>(R.id.edit_fields_layout)

        // Fills the line with the property's current value, formatted by format(). The returned
        // closure reads the text when called, not when the field is built, so it sees whatever the
        // user typed.
        fun floatField(value: KMutableProperty0<Float>): () -> Boolean {
            val layout = inflater.inflate(R.layout.view_dialog_loght_spot_config_line,
                fieldsLayout, false)
            fieldsLayout.addView(layout)

            val title = layout.findViewById<TextView>(R.id.title)
            val valueText = layout.findViewById<TextView>(R.id.value)

            // The label is the Kotlin property name as written, e.g. SPOT_DISTANCE.
            title.text = value.name
            valueText.text = value.get().format()
            return {
                // With "1.5", toFloatOrNull gives 1.5f, which is set. With "abc" it gives null, so
                // the error is shown and the property keeps its old value.
                valueText.text?.toString()?.toFloatOrNull().let { float ->
                    if (float == null) {
                        valueText.error = "Wrong value"
                        false
                    } else {
                        value.set(float)
                        true
                    }
                }
            }
        }

        fun boolField(value: KMutableProperty0<Boolean>): () -> Boolean {
            val layout = inflater.inflate(R.layout.view_dialog_loght_spot_config_line,
                fieldsLayout, false)
            fieldsLayout.addView(layout)

            val title = layout.findViewById<TextView>(R.id.title)
            val valueText = layout.findViewById<TextView>(R.id.value)

            title.text = value.name
            valueText.text = value.get().toString()
            return {
                // The check is case-insensitive, so "TRUE" passes and toBoolean turns it into
                // true. "yes" or "1" fails.
                valueText.text.toString().lowercase(Locale.getDefault()).let { float ->
                    if (!arrayOf("true", "false").contains(float)) {
                        valueText.error = "Wrong value"
                        false
                    } else {
                        value.set(valueText.text.toString().toBoolean())
                        true
                    }
                }
            }
        }

        // One edit line per config value, each with a function that validates and applies it
        val applyFunctions = listOf(
            floatField(LightSpotConfig::NORMALS_GENERATE_IMAGE_SIZE_PRESCALE),
            floatField(LightSpotConfig::NORMALS_GENERATE_HEIGHTS_PRESCALE),
            floatField(LightSpotConfig::NORMALS_GENERATE_STEPS_SCALE),
            floatField(LightSpotConfig::NORMALS_GENERATE_PRE_BLUR),
            floatField(LightSpotConfig::NORMALS_GENERATE_POST_BLUR),
            floatField(LightSpotConfig::SPOT_DISTANCE),
            floatField(LightSpotConfig::SPOT_LIGHT_DIFFUSION),
            floatField(LightSpotConfig::SPOT_LIGHT_MIN_VALUE),
            floatField(LightSpotConfig::SPOT_LIGHT_MAX_VALUE),
            boolField(LightSpotConfig::SPOT_LIGHT_NEGATIVE_ENABLE),
        )

        view.findViewById<View>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }
        view.findViewById<View>(R.id.save_button).setOnClickListener {
            // Every field is applied, so each invalid one gets its error shown
            applyFunctions.map {
                // map rather than all/any, so no closure is skipped after a failure. Valid fields
                // are set in memory even when another field fails. In that case nothing is
                // persisted and the dialog stays open.
                it()
            }.filter {
                !it // a failed field was not applied
            }.let {
                if (it.isEmpty()) {
                    LightSpotConfig.saveToSettings()
                    applyListener?.invoke()
                    dismiss()
                }
            }

        }

        view.findViewById<View>(R.id.reset_button).setOnClickListener {
            // Any typed text is ignored here. Only the reset values are saved.
            LightSpotConfig.resetForFace()
            LightSpotConfig.saveToSettings()
            applyListener?.invoke()
            dismiss()
        }

        return view
    }

}
