/*
 * A spinner of photo albums that rebuilds its adapter on each album load and ends it with an "open
 * gallery" entry. It restores a saved album by name and reports each chosen album through
 * onItemSelected. Each reported album is also saved to SettingsApp. Selecting a non-album entry
 * opens the system gallery instead of changing the selection. init() must be called to report user
 * selections; onAlbumsLoaded reports on its own.
 */
package com.torvirex.Camly.ui.home.view.gallery

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.home.view.PickerActivityInterface
import com.torvirex.Camly.ui.home.view.gallery.model.Album
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils
import ru.zenberen.di.DI

class AlbumsView : AppCompatSpinner {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    private val arrayAdapter = AlbumsAdapter(this, context, R.layout.home_gallery_spinner_item, ArrayList<Any>()).apply {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Because clear and add do not notify, onAlbumsLoaded has to call notifyDataSetChanged
        // itself after rebuilding the list.
        setNotifyOnChange(false)
    }

    init {
        this.adapter = arrayAdapter
    }

    /**
     * Called with every album that gets reported; by default it does nothing.
     */
    var onItemSelected: (album: Album) -> Unit = {}

    /**
     * Non-album items and null are ignored, so an empty spinner or the gallery entry reports
     * nothing.
     */
    private fun onItemClickedNotify(item: Any?) {
        if (item is Album) {
            onItemSelected(item)
            // getPosition uses equals and gives -1 if the album is no longer in the adapter.
            lastSelectedItem = arrayAdapter.getPosition(item)
            DI.inject(SettingsApp::class, "").setLastSelectedAlbumsGroup(item)
        }
    }

    /**
     * Any exception thrown while opening the dropdown is printed and swallowed, and the click
     * counts as not handled.
     */
    override fun performClick(): Boolean {
        try {
            return super.performClick()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Exceptions, such as a position out of range, are printed and swallowed, and the current
     * selection stays as it was.
     */
    override fun setSelection(position: Int) {
        try {
            val item = adapter.getItem(position)
            if (item is Album) {
                super.setSelection(position)
            } else {
                // The trailing "open gallery" entry opens the system gallery instead of being selected
                ((Utils.getActivity(context)) as? PickerActivityInterface)?.onGalleryButtonClick()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Until this is called, user choices in the dropdown are not passed to onItemClickedNotify.
     */
    fun init() {
        onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onItemClickedNotify(parent?.adapter?.getItem(position))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Adapter position of the last reported album; it is reset to -1 whenever the albums are
     * reloaded.
     */
    var lastSelectedItem = -1

    fun onAlbumsLoaded(albums: List<Album>?) {
        lastSelectedItem = -1
        // The listener is detached while the list is rebuilt, so selection changes during the
        // rebuild are not reported.
        val listener = onItemSelectedListener
        onItemSelectedListener = null
        arrayAdapter.clear()
        albums?.forEach {
            arrayAdapter.add(it)
        }

        // The gallery entry is added only when there is at least one album; no albums leaves the
        // adapter empty.
        if (arrayAdapter.count > 0)
            arrayAdapter.add(OpenGallery(context))

        arrayAdapter.notifyDataSetChanged()
        onItemSelectedListener = listener

        // Restores the saved album only when nothing is selected yet and the list is not empty.
        if (selectedItem == null && arrayAdapter.count > 0) {
            val lastSelectedAlbumsGroup = DI.inject(SettingsApp::class, "").lastSelectedAlbumsGroup
            // When the saved value is the "all photos" label, no search is done and the current or
            // first item is reported.
            if (lastSelectedAlbumsGroup != context.resources.getString(R.string.home_gallery_all_photos)) {
                val itemsList = (0 until arrayAdapter.count).map { arrayAdapter.getItem(it) }
                // Items are matched by toString. For example, with albums A, B, C the adapter
                // holds [A, B, C, gallery entry]; a saved "B" gives index 1.
                val foundObj = itemsList.filter { it.toString() == lastSelectedAlbumsGroup }.firstOrNull()
                val index = itemsList.indexOf(foundObj)
                if (index >= 0) {
                    try {
                        // The spinner is looked up by id through the hosting activity, then shown
                        // and set to the index, and the gallery view is hidden.
                        Utils.getActivity(context)?.findViewById<AlbumsView>(R.id.albumsView)?.apply {
                            // Checks that the index is still in range for the spinner found by id.
                            if (this.adapter?.count ?: 0 > index) {
                                visibility = View.VISIBLE
                                setSelection(index)
                                Utils.getActivity(context)?.findViewById<View>(R.id.gallery)?.apply {
                                    visibility = View.GONE
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
            // The restored album is reported, or item 0 when none was restored above.
            onItemClickedNotify(selectedItem ?: arrayAdapter.getItem(0))
        } else
            onItemClickedNotify(selectedItem)
    }
}
