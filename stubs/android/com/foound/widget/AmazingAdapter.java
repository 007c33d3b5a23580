// Replacement for foound's AmazingListView library adapter: a BaseAdapter with section headers
// (bindSectionHeader on each row, told whether the row starts its section) and automatic paging
// (onNextPageRequested(page + 1) when the last row is bound while more pages may come).
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    /** Told by the adapter when paging turns on or off; AmazingListView shows or hides its loading footer. */
    interface HasMorePagesListener {
        void mayHaveMorePages();

        void noMorePages();
    }

    // Paging state. nextPage and stopLoadingNextPage are called from worker threads, so the
    // fields are volatile and those methods touch no views.
    private volatile int page = 1;
    private volatile int initialPage = 1;
    /** True between notifyMayHaveMorePages and notifyNoMorePages. Off until a caller turns it on. */
    private volatile boolean automaticNextPageLoading = false;
    /** The latch: set when a page is requested, cleared by stopLoadingNextPage, resetPage and notifyNoMorePages. */
    private volatile boolean loadingNextPage = false;

    private HasMorePagesListener hasMorePagesListener;

    void setHasMorePagesListener(HasMorePagesListener listener) {
        this.hasMorePagesListener = listener;
    }

    /** The page resetPage goes back to (1 unless set). */
    public void setInitialPage(int initialPage) {
        this.initialPage = initialPage;
    }

    /** Back to the initial page, with no request pending. */
    public void resetPage() {
        page = initialPage;
        loadingNextPage = false;
    }

    /** One more page has been loaded. */
    public synchronized void nextPage() {
        page = page + 1;
    }

    /** The pending page request has ended; the next time the last row is bound, the next page is asked for. */
    public void stopLoadingNextPage() {
        loadingNextPage = false;
    }

    /** Turns paging on; the list shows its loading footer. Call on the UI thread. */
    public void notifyMayHaveMorePages() {
        automaticNextPageLoading = true;
        HasMorePagesListener listener = hasMorePagesListener;
        if (listener != null) {
            listener.mayHaveMorePages();
        }
    }

    /** Turns paging off and drops any pending request; the list removes its loading footer. Call on the UI thread. */
    public void notifyNoMorePages() {
        automaticNextPageLoading = false;
        loadingNextPage = false;
        HasMorePagesListener listener = hasMorePagesListener;
        if (listener != null) {
            listener.noMorePages();
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View res = getAmazingView(position, convertView, parent);

        if (position == getCount() - 1 && automaticNextPageLoading && !loadingNextPage) {
            loadingNextPage = true;
            onNextPageRequested(page + 1);
        }

        bindSectionHeader(res, position, getPositionForSection(getSectionForPosition(position)) == position);

        return res;
    }

    /** Asked for page (the current page + 1) when the last row is bound while more pages may come. */
    protected abstract void onNextPageRequested(int page);

    /** Binds the row's section header part; displaySectionHeader is true on the first row of a section. */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    /** The row view, as BaseAdapter.getView would make it. */
    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /** Configures a pinned header view for the given position (alpha 0-255). */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    @Override
    public abstract int getPositionForSection(int section);

    @Override
    public abstract int getSectionForPosition(int position);

    @Override
    public abstract Object[] getSections();
}
