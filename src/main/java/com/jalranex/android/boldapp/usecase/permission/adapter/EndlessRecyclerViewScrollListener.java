package com.jalranex.android.boldapp.usecase.permission.adapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener that asks for the next page when the list is scrolled near its end. It waits
 * for the list to grow after each request before it asks again.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // How many items may remain below the last visible one before more are requested.
    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    // True while a request is waiting for its items; the first page is loaded by the screen itself.
    private boolean loading = true;

    private LinearLayoutManager layoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // The list was emptied: start again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // The requested items arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    /**
     * Called with the page number and the number of items already in the list.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
