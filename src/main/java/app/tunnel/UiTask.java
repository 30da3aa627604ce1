/*
 * Holds one of several main-thread jobs in a Runnable, chosen by kind, and casts target to the
 * type that kind expects. Kind 0 repeats a TunnelManager connected broadcast every two seconds.
 * Kind 1 drives edge auto-scrolling of a drop-down list, one animation frame at a time. Kind 2
 * starts hiding a RecyclerView fast scroller, and kind 3 works through a DefaultItemAnimator's
 * pending lists. Kind 4 asks a staggered grid to check for gaps, kind 5 refreshes a list's
 * drawable state after hover, and kind 6 shows a toolbar's overflow menu. Kinds 0 and 1 repost
 * themselves.
 */
package app.tunnel;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.DropDownListView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.FastScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.ui.EdgeAutoScroller;
import app.ui.ScrollState;

import java.util.ArrayList;
import java.util.Iterator;

// Merged runnables for main-thread work, selected by kind.
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiTask(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TunnelManager tunnelManager = (TunnelManager) this.target;
                tunnelManager.broadcastConnected();
                // The task posts itself again on the manager's handler, so the broadcast repeats
                // every 2000 ms until this runnable is removed from that handler.
                tunnelManager.mainHandler.postDelayed(this, 2000L);
                return;
            }
            case 1: {
                EdgeAutoScroller edgeAutoScroller = (EdgeAutoScroller) this.target;
                DropDownListView scrollableView = edgeAutoScroller.scrollView;
                ScrollState scrollState = edgeAutoScroller.state;
                // A cleared scrolling flag ends the loop, which is how a stop from elsewhere halts
                // the reposting.
                if (!edgeAutoScroller.scrolling) return;
                // On the first frame after a start the timing is reset. startTime and delta take
                // the current time, lastUpdate -1 marks it unset, and offset starts at 0.5.
                if (edgeAutoScroller.startRequested) {
                    edgeAutoScroller.startRequested = false;
                    long startTime = AnimationUtils.currentAnimationTimeMillis();
                    scrollState.startTime = startTime;
                    scrollState.lastUpdate = -1L;
                    scrollState.delta = startTime;
                    scrollState.offset = 0.5f;
                }
                // Scrolling goes on while lastUpdate is unset or no more than step ms has passed
                // after it, and canScroll() holds. Otherwise scrolling is cleared and the task
                // stops reposting.
                if ((scrollState.lastUpdate <= 0L || AnimationUtils.currentAnimationTimeMillis() <= scrollState.lastUpdate + scrollState.step) && edgeAutoScroller.canScroll()) {
                    // The flag makes the cancel happen only once. Action 3 is
                    // MotionEvent.ACTION_CANCEL, so the list stops treating the gesture as its own
                    // touch.
                    if (edgeAutoScroller.touching) {
                        edgeAutoScroller.touching = false;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // Cancel the pending touch before scrolling.
                        MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                        scrollableView.onTouchEvent(cancelEvent);
                        // The obtained event is recycled after use, which returns it to
                        // MotionEvent's pool.
                        cancelEvent.recycle();
                    }
                    if (scrollState.delta == 0L) {
                        // A delta of 0 means the timing was never started.
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long now = AnimationUtils.currentAnimationTimeMillis();
                    // advance(now) gives the ramp value v used below. delta still holds the
                    // previous frame's time, so elapsed is the time since that frame, and delta is
                    // then moved to now.
                    float value = scrollState.advance(now);
                    long elapsed = now - scrollState.delta;
                    scrollState.delta = now;
                    // The factor 4v - 4v² is 0 at v = 0 and v = 1 and peaks at 1 for v = 0.5. For
                    // example, v 0.5, 16 ms elapsed and velocityY 2 scroll by 32.
                    edgeAutoScroller.listView.scrollListBy((int) (elapsed * (value * 4.0f + -4.0f * value * value) * scrollState.velocityY));
                    // Reposts for the next animation frame. The loop ends only when the condition
                    // above fails or scrolling is cleared.
                    scrollableView.postOnAnimation(this);
                    return;
                }
                edgeAutoScroller.scrolling = false;
                return;
            }
            case 2: {
                FastScroller animatorState = (FastScroller) this.target;
                ValueAnimator valueAnimator = animatorState.mShowHideAnimator;
                int state = animatorState.mAnimationState;
                // Only a scroller that is fading in (1) or shown (2) starts hiding, and one fading
                // in has its animation cancelled first. Any other state, including one already
                // fading out (3), is left alone.
                if (state == 1) {
                    valueAnimator.cancel();
                } else if (state != 2) {
                    return;
                }
                animatorState.mAnimationState = 3;
                // The fade runs from the current animated value to 0 over 500 ms, so a
                // half-faded-in scroller fades out from where it stands.
                valueAnimator.setFloatValues((Float) valueAnimator.getAnimatedValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                return;
            }
            case 3: {
                RecyclerView.ItemAnimator itemAnimator = ((RecyclerView) this.target).mItemAnimator;
                // With no item animator set there is nothing to run.
                if (itemAnimator == null) return;
                DefaultItemAnimator defaultItemAnimator = (DefaultItemAnimator) itemAnimator;
                ArrayList removals = defaultItemAnimator.mPendingRemovals;
                ArrayList additionsList = defaultItemAnimator.mAdditionsList;
                ArrayList changesList = defaultItemAnimator.mChangesList;
                ArrayList movesList = defaultItemAnimator.mMovesList;
                boolean noRemovals = removals.isEmpty();
                ArrayList pendingMoves = defaultItemAnimator.mPendingMoves;
                boolean noMoves = pendingMoves.isEmpty();
                ArrayList pendingChanges = defaultItemAnimator.mPendingChanges;
                boolean noChanges = pendingChanges.isEmpty();
                ArrayList pendingAdditions = defaultItemAnimator.mPendingAdditions;
                boolean noAdditions = pendingAdditions.isEmpty();
                if (noRemovals && noMoves && noAdditions && noChanges) return;
                Iterator removalIterator = removals.iterator();
                if (removalIterator.hasNext()) {
                    removalIterator.next().getClass();
                    throw new ClassCastException();
                }
                removals.clear();
                if (!noMoves) {
                    // Each non-empty pending list is copied into a batch. The batch is added to
                    // its running list and removed again after handling, and the pending list is
                    // cleared so the next run starts empty.
                    ArrayList moves = new ArrayList();
                    moves.addAll(pendingMoves);
                    movesList.add(moves);
                    pendingMoves.clear();
                    if (!noRemovals) {
                        L.d_2.k(moves.get(0));
                        throw null;
                    }
                    Iterator it = moves.iterator();
                    if (it.hasNext()) {
                        L.d_2.k(it.next());
                        throw null;
                    }
                    moves.clear();
                    movesList.remove(moves);
                }
                if (!noChanges) {
                    ArrayList changes = new ArrayList();
                    changes.addAll(pendingChanges);
                    changesList.add(changes);
                    pendingChanges.clear();
                    if (!noRemovals) {
                        L.d_2.k(changes.get(0));
                        throw null;
                    }
                    if (changes.size() > 0) {
                        L.d_2.k(changes.get(0));
                        throw null;
                    }
                    changes.clear();
                    changesList.remove(changes);
                }
                if (!noAdditions) {
                    ArrayList additions = new ArrayList();
                    additions.addAll(pendingAdditions);
                    additionsList.add(additions);
                    pendingAdditions.clear();
                    if (!noRemovals || !noMoves || !noChanges) {
                        Math.max(!noMoves ? defaultItemAnimator.mMoveDuration : 0L, !noChanges ? defaultItemAnimator.mChangeDuration : 0L);
                        additions.get(0).getClass();
                        throw new ClassCastException();
                    }
                    Iterator it2 = additions.iterator();
                    if (it2.hasNext()) {
                        it2.next().getClass();
                        throw new ClassCastException();
                    }
                    additions.clear();
                    additionsList.remove(additions);
                }
                return;
            }
            case 4:
                ((StaggeredGridLayoutManager) this.target).checkForGaps();
                return;
            case 5: {
                DropDownListView scrollableView = (DropDownListView) this.target;
                // Clearing mResolveHoverRunnable marks the pending hover resolution as done before
                // the drawable state is refreshed.
                scrollableView.mResolveHoverRunnable = null;
                scrollableView.drawableStateChanged();
                return;
            }
            case 6: {
                ActionMenuView menuView = ((Toolbar) this.target).mMenuView;
                // If the menu view or its presenter is absent, nothing is shown.
                if (menuView != null) {
                    ActionMenuPresenter presenter = menuView.mPresenter;
                    if (presenter != null) {
                        presenter.showOverflowMenu();
                    }
                }
                return;
            }
            default: {
                Object content = ((m.b_2) this.target).g;
                return;
            }
        }
    }

    public UiTask(m.b_2 target, int tag) {
        this.kind = 7;
        this.target = target;
    }
}
