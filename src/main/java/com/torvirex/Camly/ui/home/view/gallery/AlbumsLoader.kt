/*
 * Loads gallery albums off the main thread, but only once storage permission is granted. It
 * reports the missing permission, the start of loading and the results through the constructor
 * callbacks. Results are posted to the main looper and dropped if isCanceled has been set by then.
 */
package com.torvirex.Camly.ui.home.view.gallery

import android.os.Handler
import android.os.Looper
import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.home.view.gallery.model.Album
import java.util.concurrent.atomic.AtomicBoolean

class AlbumsLoader(
    val activity: BaseActivity,
    var onPermissionNeeded: () -> Unit = {},
    var onAlbumsLoaded: (List<Album>) -> Unit = {},
    var onLoadingStart: () -> Unit = {}
) {
    var isCanceled = AtomicBoolean(false)
    val isInProgress = AtomicBoolean(false)

    fun updateImages() {
        if (!activity.permissionsChecker.checkPermissionStorage()) {
            onPermissionNeeded()
            return
        }
        // A second call while a load is running returns without starting another thread or firing
        // onLoadingStart.
        if (isInProgress.get()) return
        isInProgress.set(true)
        onLoadingStart()

        BaseApplication.getInstance().onLaunchActions.logGalleryAllowed.run()
        Thread {
            val list = AlbumsManager.updateAlbums(activity)
            isInProgress.set(false)
            Handler(Looper.getMainLooper()).post {
                if (isCanceled.get()) return@post
                onAlbumsLoaded(list)
            }
        }.start()
    }
}
