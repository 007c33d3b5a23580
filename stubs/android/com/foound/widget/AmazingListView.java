// Replacement for foound's AmazingListView library list: a ListView that works with AmazingAdapter,
// showing the loading view (setLoadingView) as a non-selectable footer while more pages may come.
package com.foound.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView implements AmazingAdapter.HasMorePagesListener {

    private View loadingView;
    private boolean loadingViewShown;
    private AmazingAdapter adapter;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The view shown as the list's last (non-selectable) row while more pages may come. */
    public void setLoadingView(View view) {
        boolean shown = loadingViewShown;
        if (shown) {
            hideLoadingView();
        }
        loadingView = view;
        if (shown) {
            showLoadingView();
        }
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        if (adapter != null) {
            adapter.setHasMorePagesListener(null);
        }
        adapter = listAdapter instanceof AmazingAdapter ? (AmazingAdapter) listAdapter : null;
        if (adapter != null) {
            adapter.setHasMorePagesListener(this);
        }
        super.setAdapter(listAdapter);
    }

    @Override
    public void mayHaveMorePages() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    showLoadingView();
                }
            });
        } else {
            showLoadingView();
        }
    }

    @Override
    public void noMorePages() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    hideLoadingView();
                }
            });
        } else {
            hideLoadingView();
        }
    }

    private void showLoadingView() {
        if (loadingView != null && !loadingViewShown) {
            // Not selectable, so a tap on it never reaches onItemClick with a position past the data.
            addFooterView(loadingView, null, false);
            loadingViewShown = true;
        }
    }

    private void hideLoadingView() {
        if (loadingView != null && loadingViewShown) {
            removeFooterView(loadingView);
            loadingViewShown = false;
        }
    }
}
