// Stand-in for RecyclerView's DefaultItemAnimator: its pending and running lists, and the move
// and change durations.
package androidx.recyclerview.widget;

import java.util.ArrayList;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
    public final ArrayList mPendingRemovals = new ArrayList(), mPendingAdditions = new ArrayList();
    public final ArrayList mPendingMoves = new ArrayList(), mPendingChanges = new ArrayList();
    public final ArrayList mAdditionsList = new ArrayList(), mMovesList = new ArrayList(), mChangesList = new ArrayList();
    public long mMoveDuration = 250, mChangeDuration = 250;
}
