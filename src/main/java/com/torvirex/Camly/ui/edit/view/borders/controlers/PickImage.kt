/*
 * Lets the user take a picture from the gallery or the camera and hands the result to
 * onImageSelectedListener as a URL string. pickImage shows a two-item dialog and registers this
 * object as an activity-result listener before it launches the chosen intent. If the launch
 * throws, it unregisters at once. onActivityResult unregisters when either of its own request
 * codes arrives, then routes successful results to the gallery or camera handler. Both handlers
 * end in onUrlSelected. The camera photo URI is kept in photoUriTemp and in the global storage, so
 * it can be recovered when the field is null.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.utils.Utils

import java.io.File

class PickImage(
        val baseActivity: BaseActivity,
        val onImageSelectedListener: ((String) -> Unit)?
) : EditActivity.OnActivityResultListener {
    /**
     * A value from 0 to 999.
     */
    val requestPickImage: Int = (Math.random() * 1000).toInt()
    /**
     * The added offset is 1 to 999, so modulo 1000 it never equals requestPickImage. For example,
     * 998 plus 1 plus 1 gives 1000, which wraps to 0.
     */
    val requestCaptureImage: Int = (requestPickImage + 1 + (Math.random() * 999).toInt()) % 1000
    var photoUriTemp: Uri? = null

    fun pickImage() {

        val dialogBuilder = AlertDialog.Builder(baseActivity)
        dialogBuilder.setTitle(R.string.edit_collage_image_choice_title)
        val items = arrayOf<CharSequence>(baseActivity.getString(R.string.edit_collage_image_choice_gallery),
                baseActivity.getString(R.string.edit_collage_image_choice_cam))
        // The index follows the items array: 0 is gallery and 1 is camera.
        dialogBuilder.setItems(items) { _, item ->
            if (item == 0) {
                try {
                    // Registered before launching so the result reaches onActivityResult, and
                    // removed in the catch if the launch fails.
                    baseActivity.addOnActivityResult(this)
                    Utils.pickImage(requestPickImage, baseActivity)
                } catch (e: Throwable) {
                    baseActivity.removeOnActivityResult(this)
                    e.printStackTrace()
                    try {
                        Toast.makeText(baseActivity, R.string.home_camera_cannot_receive_image, Toast.LENGTH_SHORT).show()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
            if (item == 1) {
                try {
                    baseActivity.addOnActivityResult(this)
                    photoUriTemp = Utils.captureImage(requestCaptureImage, baseActivity)
                    // Saved under "photoUriTemp" so onUriSelectedFromCamera can read it back if
                    // photoUriTemp is null when the result arrives.
                    photoUriTemp?.let { BaseApplication.getInstance().globalStorage.put("photoUriTemp", it) }
                } catch (e: Throwable) {
                    baseActivity.removeOnActivityResult(this)
                    e.printStackTrace()
                    try {
                        Toast.makeText(baseActivity, R.string.home_camera_cannot_receive_image, Toast.LENGTH_SHORT).show()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
        dialogBuilder.show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes leave this listener registered. Cancelled results for
        // its own codes still unregister it.
        if (requestCode == requestCaptureImage || requestCode == requestPickImage) {
            baseActivity.removeOnActivityResult(this)
        }
        if (requestCode == requestCaptureImage && resultCode == Activity.RESULT_OK) {
            onUriSelectedFromCamera(data)
        }
        if (requestCode == requestPickImage && resultCode == Activity.RESULT_OK) {
            onUriSelected(data)
        }
    }

    private fun onUriSelected(data: Intent?) {
        // A missing intent or URI shows the gallery error toast and calls no listener.
        val uri = data?.data
        if (uri != null) {
            val path: String = Utils.getPathFromURI(baseActivity, uri)
            onUrlSelected(path)
        } else {
            Toast.makeText(baseActivity, R.string.edit_collage_gallery_cannot_receive_image, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onUriSelectedFromCamera(data: Intent?) {
        val debugInfo = HashMap<String, String>()
        try {
            debugInfo["data"] = "${data!!}"
            debugInfo["photoUri"] = "$photoUriTemp"
            debugInfo["data_uri"] = "${data.data!!}"
            debugInfo["data_path"] = "${Utils.getPathFromURI(baseActivity, data.data)}"
            val extras = data.extras
            if (extras != null) {
                for (key in extras.keySet()) {
                    debugInfo[key] = "${extras.get(key)!!}"
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // Restores the URI saved at capture time when the field is empty.
        if (photoUriTemp == null) {
            photoUriTemp = BaseApplication.getInstance().globalStorage["photoUriTemp"] as Uri?
        }
        val uri = data?.data ?: photoUriTemp // Camera result may come without data; fall back to the saved photo uri
        if (uri != null && data?.data == null) {
            val path = uri.toString().replace("file://", "")
            onUrlSelected(path)
            Utils.copyImageToGalleryAsync(path, baseActivity)
        } else if (uri != null) {
            // With a data URI, the image is copied to a new file named "temp" plus the current
            // milliseconds.
            var path: String = Utils.getPathFromURI(baseActivity, uri)
            val outFile: File? = Utils.getOutputMediaFileHash("temp" + System.currentTimeMillis(), baseActivity)
            val newPath = outFile?.absolutePath
            // If the copy succeeds, the source is deleted through the content resolver and the
            // copy is used. If the delete throws, the original path is kept.
            if (newPath != null && Utils.copy(path, newPath)) {
                try {
                    // The copy succeeded, so delete the original file.
                    baseActivity.contentResolver.delete(uri, null, null)
                    path = newPath
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            onUrlSelected(path)
            Utils.copyImageToGalleryAsync(path, baseActivity)
        } else {
            // Neither a data URI nor a saved URI exists.
            Toast.makeText(baseActivity, R.string.edit_collage_camera_cannot_receive_image, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onUrlSelected(url: String) {
        // An empty path is dropped and the listener is not called.
        if (TextUtils.isEmpty(url)) {
            return
        }
        val url2 = if (url.startsWith("/")) "file://$url" else url
        onImageSelectedListener?.invoke(url2);
    }
}
