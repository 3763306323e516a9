/*
 * Turns an edit history into a flat list of Effect objects that can be stored as a preset filter.
 * convertHistoryToEffects walks the actions in order and, by action type, either deep-copies the
 * action's own effects through copyResources or builds a new effect. copyResources relocates each
 * referenced acv and layer file under media_Preset. New effects are a curves file written by
 * effectsFromAdjustColorBalanceAction, or a blur carrying the action's value. The writeShort
 * extension supplies the two-byte encoding used by the curve file.
 */
package com.torvirex.Camly.ui.edit.actions_history.serealization

import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.text.TextUtils
import com.torvirex.Camly.storage.FilterStorage
import com.torvirex.Camly.storage.model.Effect
import com.torvirex.Camly.ui.edit.actions_history.actions.Action
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurAction
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurRsAction
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceHCLAction
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction
import com.torvirex.Camly.ui.edit.actions_history.actions.BorderAction
import com.torvirex.Camly.ui.edit.actions_history.actions.CollageAction
import com.torvirex.Camly.ui.edit.actions_history.actions.FilterAction
import com.torvirex.Camly.ui.edit.actions_history.actions.FingerShiftAction
import com.torvirex.Camly.ui.edit.actions_history.actions.HealingAction
import com.torvirex.Camly.ui.edit.actions_history.actions.InpaintAction
import com.torvirex.Camly.ui.edit.actions_history.actions.InstaSizeAction
import com.torvirex.Camly.ui.edit.actions_history.actions.MaskAction
import com.torvirex.Camly.ui.edit.actions_history.actions.MeshAction
import com.torvirex.Camly.ui.edit.actions_history.actions.PresetTransformAction
import com.torvirex.Camly.ui.edit.actions_history.actions.SkewAction
import com.torvirex.Camly.ui.edit.actions_history.actions.StickersAction
import com.torvirex.Camly.ui.edit.actions_history.actions.TensorAction
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines.distance
import com.torvirex.Camly.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream

class HistoryToFilter(private val context: Context) {

    private fun copyFile(file: String?): String? {
        try {
            if (file?.startsWith("file://") == true) return null
            if (TextUtils.isEmpty(file)) return file
            val acvFileName = file ?: return file
            val path = "media_Preset/$file"
            val sourceFile = FilterStorage.getFilterFile(acvFileName, context)
            val destFile = FilterStorage.getFilterFile(path, context)
            // An existing destination is kept as it is, so repeated saves of the same name reuse
            // the earlier copy.
            if (!destFile.exists()) {
                val dir = destFile.parentFile
                dir.mkdir()
                dir.mkdirs()
                sourceFile.copyTo(destFile, true)
            }
            return path
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    private fun copyResources(effects: List<Effect>?): List<Effect>? {
        var usedEffects = effects
        if (usedEffects?.isNotEmpty() == true){
            val gson = Gson()
            // The JSON round trip produces new Effect objects, so rewriting acv and layer below
            // does not change the effects still held by the action.
            val json = gson.toJson(usedEffects)
            usedEffects = gson.fromJson<List<Effect>>(json, object : TypeToken<List<Effect>>(){}.type)
            usedEffects.forEach {  effect->
                effect.acv = copyFile(effect.acv)
                effect.layer = copyFile(effect.layer)

            }
        }
        return usedEffects
    }

    /**
     * Encodes the action's channel curves into a binary .acv file and returns a "curves" effect
     * naming it. The file holds 4, the curve count, then for each curve its point count and its
     * points as output/input pairs.
     */
    private fun effectsFromAdjustColorBalanceAction(action: AdjustColorBalanceAction): Effect {
        val outputStream = ByteArrayOutputStream()
        val list = arrayListOf<Array<PointF>>(
            action.rgb, action.blue, action.green, action.red,
        arrayOf(PointF(0f,0f), PointF(1f,1f)))
            outputStream.writeShort(4)
            outputStream.writeShort(list.size.toShort())
        // A missing channel curve is written as the identity line from (0,0) to (1,1), so the file
        // always holds five curves.
        list.map { it?:arrayOf(PointF(0f,0f), PointF(1f,1f)) }.forEach { points ->

            val mappedPoints = points.map { point ->
                Point((point.x * 255f).toInt(), (point.y * 255f).toInt())
            }

            // Points are scaled from 0..1 to whole 0..255 values, e.g. (0.5, 0.25) becomes (127,
            // 63), and only the first point for each x value is kept.
            val usedPoints = mappedPoints.distinctBy { point -> point.x }.toMutableList()
            // Drop points until at most 16 remain, always removing the one with the shortest adjoining segments
            while (usedPoints.size > 16) {
                val distances = usedPoints.mapIndexed { index, point ->
                    if (index >= 2) {
                        val lastIndex = index - 1

                        // The score belongs to the middle point (index - 1), so the first and last
                        // points can never be removed and the curve keeps its ends.
                        val distance = distance(point, usedPoints[lastIndex]) + distance(usedPoints[lastIndex], usedPoints[index - 2])
                        Pair(first = distance, second = lastIndex)
                    } else null
                }
                // sortedBy is stable, so when two scores are equal the earliest middle point is
                // removed.
                usedPoints.removeAt(distances.filterNotNull().sortedBy { it.first }.first().second)
            }
            outputStream.writeShort(usedPoints.size.toShort())

            usedPoints.forEach {
                // Each point is written y first, then x.
                outputStream.writeShort(it.y.toShort())
                outputStream.writeShort(it.x.toShort())
            }
        }
        val acvBytes = outputStream.toByteArray()
        // Naming the file after the MD5 of its bytes makes identical curves share one file, which
        // is only created when it does not exist yet.
        val hashFileName = "acv_${Utils.md5(acvBytes)}.acv"
        val effect = Effect("curves", null)
        effect.acv = hashFileName
        val acvFile = FilterStorage.getFilterFile(hashFileName, context)
        if (!acvFile.exists()) {
            val dir = acvFile.parentFile
            dir.mkdir()
            dir.mkdirs()
            acvFile.createNewFile()
            acvFile.writeBytes(acvBytes)

        }
        return effect
    }

    /**
     * Returns an empty list for null input and otherwise keeps the effects in history order. The
     * checks are independent ifs, so when several match, the last one decides the effects used.
     * Types whose branch is empty contribute nothing.
     */
    fun convertHistoryToEffects(actions: List<Action>?): ArrayList<Effect> {
        val effectList = arrayListOf<Effect>()
        if (actions != null) {
            // Iterating over a copy keeps the loop unaffected by later changes to the caller's
            // list.
            val copy = ArrayList(actions)
            copy.forEach { action ->
                var effects: List<Effect>? = null
                if (action is AdjustAction) {
                    // A masked adjustment is skipped, because its effects alone would not
                    // reproduce the edit.
                    if (action.maskUrl == null) {
                        effects = copyResources(action.filter.effects)
                    }

                }
                if (action is FilterAction) {
                    effects = copyResources(action.filter.effects)
                }

                if (action is AdjustColorBalanceAction) {
                    effects = arrayListOf(effectsFromAdjustColorBalanceAction(action))
                }

                if (action is AdjustBlurRsAction) {
                    // The Rs blur stores its percentage while the other blur stores its radius,
                    // both under the same "blur" name.
                    effects = arrayListOf(Effect("blur", action.blurPercent))
                }

                if (action is AdjustBlurAction) {
                    effects = arrayListOf(Effect("blur", action.blurRadius))
                }

                if (action is AdjustColorBalanceHCLAction) {

                }
                if (action is InpaintAction) {

                }
                if (action is HealingAction) {

                }
                if (action is InstaSizeAction) {

                }
                if (action is PresetTransformAction) {

                }
                if (action is BitmapTransformAction) {

                }
                if (action is MaskAction) {

                }
                if (action is StickersAction) {

                }
                if (action is BorderAction) {

                }
                if (action is FingerShiftAction) {

                }
                if (action is CollageAction) {

                }
                if (action is SkewAction) {

                }
                if (action is MeshAction) {

                }
                if (action is TensorAction) {

                }


                if (effects != null) effectList.addAll(effects)
            }



        }
        return effectList
    }

}

/**
 * Writes the short big-endian, high byte first, e.g. 300 gives 0x01 then 0x2C.
 * ByteArrayOutputStream.write keeps only the low eight bits of each value.
 */
fun ByteArrayOutputStream.writeShort(short: Short){
    this.write(short.toInt() shr 8)
    this.write(short.toInt() and 0xFF)

}
