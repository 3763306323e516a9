/*
 * Renders a 300×300 scaled copy of the input bitmap through every filter of the named packs and
 * writes each result as a PNG into a folder on external storage, next to the unfiltered scaled
 * image. start() deletes and recreates that folder first, so earlier output is lost. A failing
 * filter is printed and skipped, and the rest still run.
 */
package com.torvirex.Camly.ui.edit

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.FilterApplyer
import com.torvirex.Camly.utils.SettingsApp
import ru.zenberen.di.DI
import java.io.File

class CreateTestImages(val context: Context, val bitmapIn: Bitmap) {

    val size = 300
    val settings = DI.inject<SettingsApp>()
    val targetDir = File(Environment.getExternalStorageDirectory().absolutePath + "/1_android_test_images/")
    /**
     * Both sides are forced to size, so a non-square input is stretched rather than cropped.
     */
    val bitmapScaled = Bitmap.createScaledBitmap(bitmapIn, size, size, true);

    val filterApplier = FilterApplyer(true)

    fun start() {

        val targetDirNew = targetDir
        targetDirNew.deleteRecursively()

        targetDirNew.mkdirs()
        targetDirNew.mkdir()

        File(targetDirNew.absolutePath+"/original.png").outputStream().use { bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Names of the filter packs whose filters are rendered
        val filterPacks = listOf(
            "Alina", "Atom", "Julia", "Kate", "Nastya", "Oksana", "Polina", "Valeria", "Vitaliy", "Xenia", "Yana"
        )

        // The flatMap sets each filter's filterPack back-reference, which the loop below reads to
        // build the file name.
        val filters = settings.filterPacks.filter{ filterPacks.contains(it.name)}.flatMap {
            pack -> pack.filters.map { it.filterPack = pack; it }
        }

        for (filter in filters) {
            try {
                val filterPack = filter.filterPack!!
                val targetFile = File(targetDirNew.absolutePath+"/${filterPack.name} ${filter.name}.png")
                // Each filter gets its own mutable copy, so one filter's changes never carry into
                // the next.
                val filtered = filterApplier.applayFilter(filter, bitmapScaled.copy(Bitmap.Config.ARGB_8888, true), context, false)
                targetFile.outputStream().use { filtered!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }

        }

    }

}
