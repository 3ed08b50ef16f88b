/*
 * A horizontal RecyclerView for D-pad use that moves focus one adapter position per arrow key and
 * scrolls just enough to keep the focused item fully inside the padded viewport. When the target
 * item is not attached, focusPosition scrolls to it and requests focus after the next layout.
 * Every focus change goes through requestChildFocus, which re-checks visibility both immediately
 * and after the next frame.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

final class CategoryRail extends RecyclerView {
    CategoryRail(Context context) {
        super(context);
        setItemAnimator(null);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false) {
            // The extra space on each side is the rail width times the item count, so nearly every
            // item stays attached. For example, a 1000 px rail with 12 items reserves 12000 px per
            // side, which lets findViewByPosition usually succeed without a scroll.
            @Override protected void calculateExtraLayoutSpace(State state, int[] extra) {
                int page = Math.max(1, getWidth());
                extra[0] = page * state.getItemCount();
                extra[1] = page * state.getItemCount();
            }
            @Override public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focused) {
                // The layout manager's own focus scrolling is forced to be immediate and is not
                // treated as a focus request; ensureVisible does the final alignment.
                return super.requestChildRectangleOnScreen(parent, child, rect, true, false);
            }
        });
    }
    boolean vertical() { return getLayoutManager() instanceof LinearLayoutManager ? ((LinearLayoutManager) getLayoutManager()).getOrientation() == VERTICAL : false; }
    /**
     * Scrolls by the smallest distance that brings the child's edges inside the padding. For
     * example, with paddingLeft 40 and a child whose left edge is 10, delta is -30, so the rail
     * scrolls 30 px back. This does nothing while a layout pass is running, because scrollBy is
     * not allowed then.
     */
    void ensureVisible(View child) {
        if (child == null || isComputingLayout()) return;
        stopScroll();
        boolean vertical = vertical();
        int paddingStart = vertical ? getPaddingTop() : getPaddingLeft();
        int paddingEnd = vertical ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
        int start = vertical ? child.getTop() : child.getLeft();
        int end = vertical ? child.getBottom() : child.getRight();
        int delta = start < paddingStart ? start - paddingStart : end > paddingEnd ? end - paddingEnd : 0;
        if (delta != 0) scrollBy(vertical ? 0 : delta, vertical ? delta : 0);
    }
    @Override public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        ensureVisible(child);
        // Layout may still move the child after the focus change, so the check runs again on the
        // next frame, but only if the child still holds focus.
        post(() -> { if (child.hasFocus()) ensureVisible(child); });
    }
    void focusPosition(int position) {
        if (getAdapter() == null || getAdapter().getItemCount() == 0) return;
        // The position is clamped to a valid index. With 5 items, 7 becomes 4 and -1 becomes 0, so
        // focus stays on the end item instead of leaving the rail.
        int safe = Math.max(0, Math.min(position, getAdapter().getItemCount() - 1));
        View view = getLayoutManager().findViewByPosition(safe);
        if (view != null) {
            view.requestFocus();
            ensureVisible(view);
        } else {
            scrollToPosition(safe);
            // After scrollToPosition the view only exists once layout has run, so the lookup and
            // focus request are posted.
            post(() -> {
                View next = getLayoutManager().findViewByPosition(safe);
                if (next != null) {
                    next.requestFocus();
                    ensureVisible(next);
                }
            });
        }
    }
    /**
     * Arrow keys along the rail's axis are consumed on both down and up but only act on
     * ACTION_DOWN. At either end, clamping keeps focus in place. Other keys, focus outside any
     * item, and up on the first item of a vertical rail fall through to normal focus search.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean vertical = vertical();
        int back = vertical ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_LEFT;
        int forward = vertical ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_RIGHT;
        if (key != back && key != forward) return super.dispatchKeyEvent(event);
        View focused = findFocus();
        View item = focused == null ? null : findContainingItemView(focused);
        if (item == null) return super.dispatchKeyEvent(event);
        int position = getChildAdapterPosition(item);
        if (vertical && key == back && position == 0) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) focusPosition(key == forward ? position + 1 : position - 1);
        return true;
    }
}
