// Stand-in for me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter:
// the served overscroll-decor AAR's class takes the androidx RecyclerView, while the app hands it
// the support library's one. Written from the app's callers; the served decorators use it through
// the served IOverScrollDecoratorAdapter.
package me.everything.android.ui.overscroll.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {
    protected final RecyclerView mRecyclerView;

    public RecyclerViewOverScrollDecorAdapter(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public View getView() {
        return mRecyclerView;
    }

    @Override
    public boolean isInAbsoluteStart() {
        return isHorizontal() ? !mRecyclerView.canScrollHorizontally(-1) : !mRecyclerView.canScrollVertically(-1);
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return isHorizontal() ? !mRecyclerView.canScrollHorizontally(1) : !mRecyclerView.canScrollVertically(1);
    }

    /** Read at each call, as the layout manager may be set or changed after this adapter. */
    private boolean isHorizontal() {
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        return layoutManager != null && layoutManager.canScrollHorizontally();
    }
}
