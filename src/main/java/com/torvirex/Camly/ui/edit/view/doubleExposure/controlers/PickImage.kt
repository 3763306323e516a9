/*
 * Shows a two-item dialog that asks whether to take an image from the gallery or the camera, then
 * starts the chosen request through Utils with a request code held by this instance. Before each
 * launch it registers itself as an activity-result listener on baseActivity. onActivityResult
 * removes that registration for either of its codes and sends successful results to the gallery or
 * camera handler. Both handlers resolve a path and pass it through onUrlSelected, which hands a
 * URL to the optional listener. The camera uri is kept both in a field and in global storage so it
 * can be recovered when the field is null.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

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

class PickImage(val baseActivity: BaseActivity, onImageSelectedListener: ((url: String) -> Unit)?) : EditActivity.OnActivityResultListener {
    /**
     * Random code from 0 to 999, chosen once per instance.
     */
    val requestPickImage = (Math.random() * 1000).toInt()
    /**
     * The offset added to requestPickImage runs from 1 to 999, so modulo 1000 the two codes never
     * match; for example pick 500 with random part 600 gives (500+1+600)%1000 = 101.
     */
    val requestCaptureImage = (requestPickImage + 1 + (Math.random() * 999).toInt()) % 1000
    var photoUriTemp: Uri? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Unregisters for any result carrying one of its codes, including cancelled ones, before
        // handling it, so the listener is not left attached.
        if(requestCode == requestCaptureImage || requestCode == requestPickImage) {
            baseActivity.removeOnActivityResult(this)
        }

        if(requestCode == requestCaptureImage) {
            if(resultCode == Activity.RESULT_OK) {
                onUriSelectedFromCamera(data)
            }
        }

        if(requestCode == requestPickImage) {
            if(resultCode == Activity.RESULT_OK) {
                onUriSelected(data)
            }
        }
    }

    /**
     * When null, a selected image is resolved but nobody is notified.
     */
    val onImageSelectedListener: ((url: String) -> Unit)? = onImageSelectedListener

    fun pickImage() {
        val alert = AlertDialog.Builder(baseActivity)
        alert.setTitle(R.string.edit_collage_image_choice_title)
        val items = arrayOf(baseActivity.getString(R.string.edit_collage_image_choice_gallery), baseActivity.getString(R.string.edit_collage_image_choice_cam))
        // which follows the order of items, so 0 is the gallery and 1 is the camera.
        alert.setItems(items) { dialog, which ->
            if (which == 0) {
                try {
                    // Registers before launching so the result can reach this object; if the
                    // launch throws, the catch removes the registration again.
                    baseActivity.addOnActivityResult(this)
                    Utils.pickImage(requestPickImage, baseActivity)
                } catch (t: Throwable) {
                    baseActivity.removeOnActivityResult(this)
                    t.printStackTrace()
                    try {
                        Toast.makeText(baseActivity, R.string.home_camera_cannot_receive_image, Toast.LENGTH_SHORT).show()
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }

                }

            }
            if (which == 1) {
                try {
                    baseActivity.addOnActivityResult(this)
                    this.photoUriTemp = Utils.captureImage(requestCaptureImage, baseActivity)
                    if(this.photoUriTemp != null) {
                        // Saved under "photoUriTemp" so the camera handler can read it back when
                        // the field is null.
                        BaseApplication.getInstance().globalStorage["photoUriTemp"] = this.photoUriTemp
                    }
                } catch (t: Throwable) {
                    baseActivity.removeOnActivityResult(this)
                    t.printStackTrace()
                    try {
                        Toast.makeText(baseActivity, R.string.home_camera_cannot_receive_image, Toast.LENGTH_SHORT).show()
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }

                }

            }
        }
        alert.show()
    }

    private fun onUriSelected(data: Intent?) {
        // A missing intent or a missing data uri leads only to a toast, and the listener is not
        // called.
        if (data != null && data.data != null) {
            val uri = data.data!!
            val url2 = Utils.getPathFromURI(baseActivity, uri)
            onUrlSelected(url2)
        } else {
            Toast.makeText(baseActivity, R.string.edit_collage_gallery_cannot_receive_image, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onUriSelectedFromCamera(data: Intent?) {
        var url: String
        // Collects the contents of the camera result as text; the map is not used further
        val dataAsString = HashMap<String, String>()
        try {
            if (data == null) {
                throw NullPointerException()
            }

            dataAsString["data"] = "$data"

            dataAsString["photoUri"] = "$photoUriTemp"

            dataAsString["data_uri"] = "${data.data ?: throw NullPointerException()}"

            dataAsString["data_path"] = "${Utils.getPathFromURI(baseActivity, data.data)}"

            val extras = data.extras
            if (extras != null) {
                for (key in extras.keySet()) {
                    dataAsString[key] = "${extras.get(key) ?: throw NullPointerException()}"
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // Fall back to the capture uri kept in global storage
        if(photoUriTemp == null) {
            photoUriTemp = BaseApplication.getInstance().globalStorage["photoUriTemp"] as Uri?
        }

        var inputUri: Uri? = null
        if (data != null && data.data != null) {
            inputUri = data.data!!
        }
        if(inputUri == null) {
            if(photoUriTemp != null) {
                url = "${photoUriTemp.toString()}".replace("file://", "")
                onUrlSelected(url)
                Utils.copyImageToGalleryAsync(url, baseActivity)
                return
            }
        }

        if (inputUri != null) {
            url = Utils.getPathFromURI(baseActivity, inputUri)

            // The image is copied to a new file named with the current time; only after a
            // successful copy is the source entry deleted and the copy's path used, and if the
            // delete throws, the original path is kept.
            val fBmpTempOut = Utils.getOutputMediaFileHash("temp" + "${System.currentTimeMillis()}", baseActivity)

            if(fBmpTempOut != null && Utils.copy(url, fBmpTempOut.absolutePath)) {
                try {
                    baseActivity.contentResolver.delete(inputUri, null, null)
                    url = fBmpTempOut.absolutePath
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            onUrlSelected(url)
            Utils.copyImageToGalleryAsync(url, baseActivity)
        } else {
            Toast.makeText(baseActivity, R.string.edit_collage_camera_cannot_receive_image, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onUrlSelected(url: String) {
        if (!TextUtils.isEmpty(url)) {



                var finalUrl: String
                if (url.startsWith("/")) {
                    finalUrl = "file://$url"
                } else {
                    finalUrl = url
                }

                onImageSelectedListener?.invoke(finalUrl)
        }
    }
}
