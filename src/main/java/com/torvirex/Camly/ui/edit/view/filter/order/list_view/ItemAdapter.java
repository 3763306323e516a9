/*
 * Base array adapter for a list whose rows each hold a top view that can be swiped aside to
 * uncover a bottom view with an undo button. getView inflates or reuses a row, tags it with its
 * ItemWrapper, lets the subclass bind it, then places the top view from the item's deleted flag
 * and wires the undo button. Row ids come from a map keyed by each item's toString, built once in
 * the constructor, so they survive removals. animateRemoval records the tops of visible rows,
 * removes the item, and on the next pre-draw slides every row from its old top to its new one.
 */
package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.torvirex.Camly.R;

import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply the layout and binding; the layout's root must be a CustomListItem holding
 * views tagged "TopView" and "BottomView" and a ButtonBottomView with id btnUndo, because getView
 * casts and looks these up without checks.
 */
public abstract class ItemAdapter extends ArrayAdapter<ItemWrapper> implements JBHorizontalSwipe.IJBHorizontalSwipeAdapter {

    private final String TAG_LOG = "PersonAdapter";
    private final String TAG_TOP_VIEW = "TopView";
    private final String TAG_BOTTOM_VIEW = "BottomView";
    private final int INVALID_ID = -1;
    private static final int MOVE_DURATION = 150;

    private List<ItemWrapper> mItems;
    private Context mContext;
    /**
     * Maps each item's toString to its index in the list given to the constructor; entries are
     * never updated, so an item keeps its id after others are removed, and items with equal
     * toString end up sharing the later index.
     */
    private HashMap<String, Integer> mIDHashMap = new HashMap<String, Integer>();
    private JBHorizontalSwipe mJBHorizontalSwipe;

    private IListItemControls mIListItemControls;

    /**
     * Filled in animateRemoval before the item is removed, read in the following pre-draw pass,
     * then cleared so old tops never leak into the next removal.
     */
    private HashMap<Long, Integer> mListItemTopPosMap = new HashMap<Long, Integer>();
    private ItemListViewOrder mListview;
    private ListViewItemBackground mListViewItemBackground;
    private View mSelectedView;


    public ItemAdapter(Context context, int textViewResourceId, List<ItemWrapper> items, JBHorizontalSwipe jbHorizontalSwipe, ItemListViewOrder listview, IListItemControls iListItemControls) {
        super(context, textViewResourceId, items);
        mItems = items;
        mContext = context;
        mJBHorizontalSwipe = jbHorizontalSwipe;
        mIListItemControls = iListItemControls;
        mListview = listview;
        // The list view's parent must be a ListViewItemBackground, which draws the shadow behind a
        // removed row.
        mListViewItemBackground = (ListViewItemBackground)listview.getParent();
        for (int i = 0; i < items.size(); ++i) {
            // For items A, B, C the ids are 0, 1, 2; after B is removed, C sits at position 1 but
            // still reports id 2.
            mIDHashMap.put(items.get(i).toString(), i);
        }
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        if(position >= 0 && position < mItems.size()) {
            ItemWrapper item = mItems.get(position);
            // Positions outside the list fall to INVALID_ID below; inside it the id comes from the
            // toString lookup, not from the position.
            return mIDHashMap.get(item.toString());
        } else {
            return INVALID_ID;
        }
    }

    private View getItemRootViewFromBottomControl(View childView) {
        // The undo button sits three parents below the row root, so this walk depends on the
        // layout's nesting and returns the view whose tag holds the ItemWrapper.
        return (View) childView.getParent().getParent().getParent();
    }

    private View.OnClickListener onUndoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The callback is notified first, then the item is marked not deleted and the swipe
            // helper slides its top view back over the bottom view.
            mIListItemControls.onUndoClicked(v);
            View itemView = getItemRootViewFromBottomControl(v);
            ItemWrapper item = ((ItemWrapper) itemView.getTag());
            item.deleted = false;
            View topView = itemView.findViewWithTag(TAG_TOP_VIEW);
            mJBHorizontalSwipe.showTopView(topView);
        }
    };

    @Override
    public boolean hasStableIds() {
        // True lets ListView match rows across data changes by id, which holds because ids come
        // from the fixed toString map rather than from positions.
        return true;
    }

    public void animateRemoval(final View viewRemoved) {
        // If removed the last item from the list -> hide the shadow
        int positionRemoved = mListview.getPositionForView(viewRemoved);
        // Removing the last visible row leaves nothing below to slide up, so the shadow is hidden
        // instead of being moved to the removed row.
        if(positionRemoved == mListview.getLastVisiblePosition()) {
            mListViewItemBackground.hideBackground();
        } else {
            // If not, move the shadow at position of item removed
            mListViewItemBackground.showBackground(viewRemoved);
        }

        // Remember the top positions of the remaining visible views
        final int firstVisiblePosition = mListview.getFirstVisiblePosition();
        // Child index i maps to adapter position firstVisiblePosition + i, so each remaining row's
        // top is stored under its stable id.
        for (int i = 0; i < mListview.getChildCount(); ++i) {
            final View child = mListview.getChildAt(i);
            if (child != viewRemoved && child != null) {
                long id = getItemId(firstVisiblePosition + i);
                mListItemTopPosMap.put(id, child.getTop());
            }
        }

        // Write removal changes to data
        ItemWrapper item = getItem(positionRemoved);
        // ArrayAdapter.remove notifies the list by default, so the rows are laid out again before
        // the next draw and the pre-draw listener sees their new tops.
        remove(item);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final ViewTreeObserver observer = mListview.getViewTreeObserver();

            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed at once so the slide runs only for this one layout pass.
                    observer.removeOnPreDrawListener(this);
                    boolean firstAnimation = true;
                    final int firstVisiblePosition = mListview.getFirstVisiblePosition();
                    for (int i = 0; i < mListview.getChildCount(); ++i) {
                        final View child = mListview.getChildAt(i);
                        if (child != null) {
                            child.setPressed(false);

                            int position = firstVisiblePosition + i;
                            long itemId = getItemId(position);
                            Integer startTop = mListItemTopPosMap.get(itemId);
                            int top = child.getTop();

                            if (startTop != null) {
                                if (startTop != top) {
                                    // A row that was at top 200 and now sits at 100 gets delta
                                    // 100: it is drawn 100 pixels lower, then animates to 0 over
                                    // 150 ms, appearing to slide up.
                                    int delta = startTop - top;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                        child.setTranslationY(delta);
                                        child.animate().setDuration(MOVE_DURATION).translationY(0);
                                    }
                                    // Only the first animated row gets the end action; since all
                                    // rows share the same duration, that action fires roughly as
                                    // they all settle.
                                    if (firstAnimation) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            child.animate().withEndAction(new Runnable() {
                                                public void run() {
                                                    // Hide the top background
                                                    mListViewItemBackground.hideBackground();
                                                    mListview.setEnabled(true);
                                                    mListview.externalUpdate();
                                                }
                                            });
                                        } else {
                                            mListViewItemBackground.hideBackground();
                                            mListview.setEnabled(true);
                                            mListview.externalUpdate();
                                        }
                                        firstAnimation = false;
                                    }
                                }
                            } else {
                                // Animate new views along with the others.
                                int childHeight = child.getHeight() + mListview.getDividerHeight();
                                // A row that was not visible before has no recorded top, so it is
                                // assumed to come from one row plus divider below, or above for
                                // the first child; top 300, height 90 and divider 10 give startTop
                                // 400 and delta 100.
                                startTop = (i > 0) ? (top + childHeight) : (top - childHeight);
                                int delta = startTop - top;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                    child.setTranslationY(delta);
                                    child.animate().setDuration(MOVE_DURATION).translationY(0);
                                }
                                if (firstAnimation) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        child.animate().withEndAction(new Runnable() {
                                            public void run() {
                                                // Hide the top background
                                                mListViewItemBackground.hideBackground();
                                                mListview.setEnabled(true);
                                                mListview.externalUpdate();
                                            }
                                        });
                                    } else {
                                        mListViewItemBackground.hideBackground();
                                        mListview.setEnabled(true);
                                        mListview.externalUpdate();
                                    }
                                    firstAnimation = false;
                                }
                            }
                        }
                    }
                    mListview.setPressed(false);
                    mListItemTopPosMap.clear();
                    mListview.externalUpdate();
                    // Returning true lets this frame draw with the starting translations already
                    // applied.
                    return true;
                }
            });
        } else {
            // Without the pre-draw animation path, the shadow, enabled state and stored tops are
            // reset at once and the list is refreshed directly.
            mListViewItemBackground.hideBackground();
            mListview.setEnabled(true);
            mListview.setPressed(false);
            mListItemTopPosMap.clear();
            mListview.externalUpdate();
            ((ItemAdapter) mListview.getAdapter()).notifyDataSetChanged();
        }
    }


    private View.OnTouchListener onTouchListenerTopView = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // ACTION_MASK strips the pointer index bits; returning false keeps the touch flowing
            // to the other handlers while the touched top view is remembered.
            if((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                mSelectedView = v;
            }
            return false;
        }
    };


    @Override
    public View getSelectedView() {
        // Returns the last top view that received a down event, not the ListView's own selection.
        return mSelectedView;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemWrapper item = mItems.get(position);
        View currentView = convertView;
        // View lookup cache
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root's layout params from the XML are not
            // applied.
            currentView = inflater.inflate(getLayoutResId(position), null);
        }

        ((CustomListItem)currentView).setJBHeaderRef(mJBHorizontalSwipe);

        // The tag is what the undo listener and the posted runnable read to find the row's item.
        currentView.setTag(item);

        View topView = currentView.findViewWithTag(TAG_TOP_VIEW);
        View bottomView = currentView.findViewWithTag(TAG_BOTTOM_VIEW);

        // Binding happens before the top view is placed, so the offset set below from the deleted
        // flag wins over any position bindView gives it.
        bindView(currentView, item, position, convertView, parent);

        topView.setOnTouchListener(onTouchListenerTopView);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (item.deleted) {
                // A deleted item keeps its top view pushed right by its full width with the bottom
                // view fully opaque; a live item shows the top view at 0 and hides the bottom
                // view.
                topView.setX(topView.getWidth());
                bottomView.setAlpha(1);
                if (topView.getWidth() == 0) {
                    // A freshly inflated row has no width yet, so the offset is set again after layout.
                    final View rowView = currentView;
                    final View deletedTopView = topView;
                    deletedTopView.post(new Runnable() {
                        @Override
                        public void run() {
                            ItemWrapper boundItem = (ItemWrapper) rowView.getTag();
                            // The tag is checked again because a recycled row may have been bound
                            // to a different item before this runs.
                            if (boundItem != null && boundItem.deleted) {
                                deletedTopView.setX(deletedTopView.getWidth());
                            }
                        }
                    });
                }
            } else {
                topView.setX(0);
                bottomView.setAlpha(0);
            }
        } else {
            // Here the top view is shifted through margins instead of setX: a left margin of its
            // width and an equal negative right margin move it without shrinking it.
            if (item.deleted) {
                ((FrameLayout.LayoutParams) topView.getLayoutParams()).leftMargin = topView.getWidth();
                ((FrameLayout.LayoutParams) topView.getLayoutParams()).rightMargin = -topView.getWidth();
                topView.setLayoutParams((FrameLayout.LayoutParams) topView.getLayoutParams());
                topView.requestLayout();
                topView.getParent().requestLayout();
                ((View)topView.getParent()).invalidate();
                // The grandparent can be null when the row is not attached yet, so it is only
                // refreshed when present.
                if (topView.getParent().getParent() != null) {
                    topView.getParent().getParent().requestLayout();
                    ((View)topView.getParent().getParent()).invalidate();
                }
            } else {
                ((FrameLayout.LayoutParams) topView.getLayoutParams()).leftMargin = 0;
                ((FrameLayout.LayoutParams) topView.getLayoutParams()).rightMargin = 0;
                topView.setLayoutParams((FrameLayout.LayoutParams) topView.getLayoutParams());
                topView.requestLayout();
                topView.getParent().requestLayout();
                ((View)topView.getParent()).invalidate();
                if (topView.getParent().getParent() != null) {
                    topView.getParent().getParent().requestLayout();
                    ((View)topView.getParent().getParent()).invalidate();
                }
            }
        }

        ButtonBottomView btnUndo = (ButtonBottomView) currentView.findViewById(R.id.btnUndo);
        btnUndo.setPressed(false);
        // Ties the undo button's clickability to the deleted flag every time a row is bound, since
        // recycled rows may carry the previous item's state.
        onItemSwiped(item, btnUndo);
        return currentView;
    }

    public void onItemSwiped(ItemWrapper item, ButtonBottomView btnUndo) {
        if(item.deleted) {
            // Deleted items get a working undo button; live items have it ignore motion events and
            // drop the listener so the hidden button cannot fire.
            btnUndo.setIgnoreMotionEvents(false);
            btnUndo.setOnClickListener(onUndoClickListener);
        } else {
            btnUndo.setIgnoreMotionEvents(true);
            btnUndo.setOnClickListener(null);
        }
    }

    /**
     * Called with the position only when no reusable view exists.
     */
    public abstract int getLayoutResId(int position);
    public abstract void bindView(View currentView, ItemWrapper item, int position, View convertView, ViewGroup parent);

    public interface IListItemControls {
        /**
         * Called with the undo button before the item is marked not deleted and its top view
         * restored.
         */
        public void onUndoClicked(View v);
    }

}
