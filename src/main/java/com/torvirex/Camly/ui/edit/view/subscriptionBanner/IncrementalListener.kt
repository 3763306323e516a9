/*
 * Forwards FilterStorage download callbacks, replacing each pack index with its own running
 * counter so the wrapped listener sees packs numbered 1 to packsCount.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import com.torvirex.Camly.storage.FilterStorage

// Reports several sequential pack downloads to the wrapped listener as one process.
class IncrementalListener(val packsCount: Int, val listener: FilterStorage.Listener?): FilterStorage.Listener {

    var currentPack = 0
        private set

    /**
     * Only an init arriving before any pack has started is forwarded, and it reports packsCount
     * instead of the inner count.
     */
    override fun onInit(packs: Int) {
        if (currentPack == 0) {
            listener?.onInit(packsCount)
        }
    }

    override fun onStart(pack: Int) {
        currentPack++
        listener?.onStart(currentPack)
    }

    override fun onDownload(percent: Double) {
        listener?.onDownload(percent)
    }

    override fun onUnZip(pack: Int) {
        listener?.onUnZip(currentPack)
    }

    override fun onStore(pack: Int) {
        listener?.onStore(currentPack)
    }

    /**
     * Finish is passed on only once currentPack equals packsCount, e.g. after the third start when
     * packsCount is 3.
     */
    override fun onFinish() {
        if (currentPack == packsCount) {
            listener?.onFinish()
        }
    }
}
