/*
 * Exports a filter pack as a JSON file, plus copies of its media, under the public Pictures
 * directory in an app-named MyFilters folder. export deep-copies the pack through a Gson round
 * trip. It then points the cover and each effect's acv and layer at a media/ path, after copying
 * the files that FilterStorage resolves. Any failure is caught in export and shown in a toast
 * rather than thrown.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyToFilter

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import android.widget.Toast

import com.torvirex.Camly.storage.FilterStorage
import com.torvirex.Camly.storage.model.Effect
import com.torvirex.Camly.storage.model.Filter
import com.torvirex.Camly.storage.model.FilterPack
import com.torvirex.Camly.utils.Utils
import com.google.gson.Gson

import java.io.File

class FitersPackExporter(val context: Context) {

    fun export(packIn: FilterPack) {

        // clone and export

        try {
            // Serializing and then parsing yields an independent copy, so the edits below leave
            // packIn unchanged.
            val pack = Gson().fromJson(Gson().toJson(packIn), FilterPack::class.java)

            pack.coverUrl = copyFile(pack.coverUrl)

            // Gson skips null fields by default, so clearing actionsJson keeps it out of the
            // written JSON.
            val filters: List<Filter> = pack.filters.mapNotNull {
                it.actionsJson = null
                it
            }

            // Flattens the effects of every filter so each effect gets its files copied.
            val effects = mutableListOf<Effect>().apply {
                filters.forEach { filter ->
                    addAll(filter.effects)
                }
            }

            effects.forEach { effect ->
                effect.acv = copyFile(effect.acv)
                effect.layer = copyFile(effect.layer)
            }

            // The name comes from the pack's name; writeText replaces any earlier contents.
            val file = getFileByName("pack_${packIn.name}.json", null)
            file.writeText(Gson().toJson(pack))

            Toast.makeText(context, "Saved to " + file.absolutePath, Toast.LENGTH_LONG).show()

        } catch (e: Throwable) {
            e.printStackTrace()

            Toast.makeText(context, "Error " + e, Toast.LENGTH_LONG).show()
        }


    }

    /**
     * Copies a stored filter asset into the media folder and returns its path relative to
     * MyFilters, so "a.acv" becomes "media/a.acv". Null or empty names are returned unchanged, and
     * copy errors are logged and rethrown to export.
     */
    private fun copyFile(fileName: String?): String? {
        return try {

            if (TextUtils.isEmpty(fileName)) {
                return fileName
            }
            if (fileName == null) {
                return fileName
            }

            val filterFile = FilterStorage.getFilterFile(fileName, context)

            val newFileName = fileName
            val file = getFileByName(newFileName, "media")

            // getFileByName has already created an empty target, so overwrite must be true or
            // copyTo would throw.
            filterFile.copyTo(file, true)

            "media/$fileName"

        } catch (e: Throwable) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Builds Pictures/<app name>/MyFilters/[subDir/]fileName and creates the parent folders, plus
     * an empty file if none exists.
     */
    private fun getFileByName(fileName: String, subDir: String? = null): File {
        val pictureFolder = Utils.getApplicationName(this.context)
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        // create the target file, with its parent directories, under Pictures
        val file = File(storageDir, "$pictureFolder/MyFilters/${if (subDir == null) "" else subDir + "/" }$fileName")

        file.parentFile.mkdirs()
        file.parentFile.mkdir()

        file.createNewFile()

        return file
    }

}
