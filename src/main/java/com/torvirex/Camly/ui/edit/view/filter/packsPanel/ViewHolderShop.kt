/*
 * Binds the shop entry and its badge of not-viewed items. Each bind reads the count on a new
 * background thread from ConfigManager, then posts the badge update to the main looper.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvirex.Camly.R
import com.torvirex.Camly.service.managers.ConfigManager
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayViewFragment

class ViewHolderShop(parent: ViewGroup): ViewHolderBase(
        R.layout.view_edit_filter_shop,
        parent
) {
    /**
     * Looked up once per holder on first use, then reused across binds.
     */
    val shopCount by lazy {
        itemView.findViewById<TextView>(R.id.shop_count)
    }

    override fun bind(item: Any?, position: Int) {
        itemView.setOnClickListener{
            onClick(item)
        }
        itemView.setOnTouchListener(FilterApplayViewFragment.hoverListener)

        // Hides the badge for zero or negative counts, so 0 gives GONE and 3 shows "3".
        val setShopCounter = { count: Int ->

           safe {
               shopCount.text = "$count"
               shopCount.visibility =  if(count <= 0) View.GONE else View.VISIBLE
           }
        }


        Thread{
            // With no activity attached the count is skipped, and the badge keeps its previous
            // state.
            if(activity == null){
                return@Thread
            }
            val configManager = ConfigManager(context)
            val notViewedCount = configManager.getNotViewedCount()
            // View changes must run on the UI thread, so the result is posted back to the main
            // looper.
            Handler(Looper.getMainLooper() )
                    .post{
                        safe { setShopCounter(notViewedCount) }
                    }
        }.start()


    }
}
