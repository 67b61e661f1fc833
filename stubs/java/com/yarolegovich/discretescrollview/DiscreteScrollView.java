// Stand-in for the DiscreteScrollView library (com.yarolegovich.discretescrollview), written for this
// project. It does only what the app calls: a RecyclerView list that reports its current item to
// listeners after each scroll to a position (or after a user's drag) and applies an item
// transformer to its children as it scrolls.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out with a LinearLayoutManager, horizontal unless set otherwise. The current item is
 * reported on the main thread, posted, so it arrives after the call that scrolled and after a
 * pending layout; the view holder is null when that position has no laid-out view then.
 */
public class DiscreteScrollView extends RecyclerView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnItemChangedListener<?>> onItemChangedListeners = new ArrayList<>();
    private DiscreteScrollItemTransformer itemTransformer;
    private int currentItem = NO_POSITION;
    private boolean dragged;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void setOrientation(DSVOrientation orientation) {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).setOrientation(
                    orientation == DSVOrientation.VERTICAL ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
        }
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        onItemChangedListeners.add(listener);
    }

    /**
     * Nothing to do: smooth scrolls run at the list's own speed.
     */
    public void setItemTransitionTimeMillis(int millis) {
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransformer();
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        reportCurrentItem(position);
    }

    /**
     * Scrolls the item to the centre of the list and reports it as current.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null && !isLayoutSuppressed()) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                    return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                }
            };
            scroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(scroller);
        }
        reportCurrentItem(position);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyItemTransformer();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyItemTransformer();
    }

    /**
     * After the user drags the list, the item nearest the centre becomes current once it stops.
     */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            dragged = true;
        } else if (state == SCROLL_STATE_IDLE && dragged) {
            dragged = false;
            // A drag ends wherever the list stops, and nothing snaps the nearest item to the
            // centre, unlike the real DiscreteScrollView, which always settles one item at the
            // centre.
            View centre = findCentreChild();
            int position = centre == null ? NO_POSITION : getChildAdapterPosition(centre);
            if (position != NO_POSITION && position != currentItem) {
                reportCurrentItem(position);
            }
        }
    }

    private void reportCurrentItem(final int position) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        currentItem = position;
        mainHandler.post(() -> {
            ViewHolder holder = findViewHolderForAdapterPosition(position);
            for (OnItemChangedListener<?> listener : new ArrayList<>(onItemChangedListeners)) {
                notifyListener(listener, holder, position);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewHolder> void notifyListener(OnItemChangedListener<T> listener, ViewHolder holder, int position) {
        listener.onCurrentItemChanged((T) holder, position);
    }

    private boolean isVertical() {
        return getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL;
    }

    private float distanceFromCentre(View child) {
        boolean vertical = isVertical();
        float size = vertical ? child.getHeight() : child.getWidth();
        if (size == 0) {
            return 0f;
        }
        float childCentre = vertical ? (child.getTop() + child.getBottom()) / 2f : (child.getLeft() + child.getRight()) / 2f;
        float listCentre = (vertical ? getHeight() : getWidth()) / 2f;
        return (childCentre - listCentre) / size;
    }

    private View findCentreChild() {
        View nearest = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (nearest == null || Math.abs(distanceFromCentre(child)) < Math.abs(distanceFromCentre(nearest))) {
                nearest = child;
            }
        }
        return nearest;
    }

    private void applyItemTransformer() {
        if (itemTransformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            itemTransformer.transformItem(child, distanceFromCentre(child));
        }
    }

    public interface OnItemChangedListener<T extends RecyclerView.ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }
}
