package com.torvirex.Camly.ui.edit.view.filter.historyRecycler

import android.graphics.Bitmap

import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction

class OriginalAction : BaseAction() {

    init{
        this.icon = "drawable://" + R.drawable.edit_original_view

        // The title is the localized name from toString(), which needs the BaseApplication
        // instance to exist.
        this.title = toString()

    }


    override fun applyWithOOM(image: Bitmap?): Bitmap? {

        TODO("not implemented")

    }

    override fun toString(): String {
        return BaseApplication.getInstance().resources.getString(R.string.edit_filters_filter_original)
    }

}
