package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

/**
 * A row of the reorderable list: the wrapped object, a stable id, whether the row may be swiped
 * away at all (deletable) and whether it has been (deleted, undoable until the row is removed).
 */
public class ItemWrapper {
    public int id;
    public Object object;
    public boolean deletable;
    public boolean deleted = false;

    public ItemWrapper(int id, Object object, boolean deletable) {
        this.id = id;
        this.object = object;
        this.deletable = deletable;
    }

    @Override
    public String toString() {
        return "ItemWrapper" + id;
    }
}
