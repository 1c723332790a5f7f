/*
 * Handles a tap on a quote row. It takes the OrderResponse stored as the row cover's tag, makes
 * its Scrip the owning QuoteListFragment's selected item and has that fragment's presenter place
 * an order. It then collapses any expanded row and restarts the adapter's slow progress animation
 * on this row. The adapter's handler, progressTick, progressBar and progressValue are shared by
 * all rows, so only one row animates at a time.
 */
package app.order.ui;

import android.view.View;
import android.widget.ProgressBar;

import app.model.OrderResponse;
import app.model.Scrip;

public class RowClickListener implements View.OnClickListener {
    public final QuotesAdapter.QuoteViewHolder holder;

    /**
     * Only the holder is kept; the adapter is reached later through holder.adapter.
     */
    public RowClickListener(QuotesAdapter.QuoteViewHolder holder, QuotesAdapter quotesAdapter) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        QuotesAdapter.Callback callback = holder.adapter.listener;
        final OrderResponse response = (OrderResponse) holder.coverView.getTag();

        // The listener must be a QuoteCallbackImpl. Any other type throws ClassCastException
        // here, outside the try.
        QuoteListFragment.QuoteCallbackImpl quoteCallback = (QuoteListFragment.QuoteCallbackImpl) callback;
        QuoteListFragment fragment = quoteCallback.fragment; // Access the QuoteListFragment from quoteCallback
        fragment.showDetailSheet = true; // Set showDetailSheet to true
        Scrip scrip = null;
        // Any failure in this block, such as a missing tag, is printed, and the progress steps
        // below still run.
        try {
            scrip = response.status;

            fragment.selectedItem = new Scrip();
            // selectedItem is a new Scrip object rather than the tag's own instance, and copyFrom
            // fills it from scrip.
            fragment.selectedItem.copyFrom(scrip);
            fragment.selectedItem.selectedIndex = fragment.selectedItem.selectedIndex;
            // Only the part of clientCode before the first hyphen is sent: "X12-A" gives "X12",
            // and a code without a hyphen is sent whole.
            fragment.presenter.placeOrder(scrip, quoteCallback.account.userInfo.clientName, true, quoteCallback.account.userInfo.clientCode.split("-")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int position = holder.getAdapterPosition();

        // -1 collapses any expanded row, and progressPosition marks this row as the one showing
        // progress.
        holder.adapter.expandedPosition = -1;
        holder.adapter.progressPosition = position;

        holder.loadingView.setVisibility(View.GONE); // Hide loading view when showing progress
        holder.loadingBar.setVisibility(View.VISIBLE);
        // Show progressBar
        QuotesAdapter adapter = holder.adapter;
        adapter.progressValue = 0;
        ProgressBar loadingBar = holder.loadingBar;
        // Restart the progress animation on this row's bar
        Runnable progressRunnable = adapter.progressTick;
        // Cancelling the pending tick first keeps two ProgressTickSlow runnables from advancing
        // progressValue at once; the previous row's bar is then zeroed before this row's bar
        // becomes the active one.
        if (progressRunnable != null) {
            adapter.handler.removeCallbacks(progressRunnable);
        }
        ProgressBar activeProgressBar = adapter.progressBar;
        if (activeProgressBar != null) {
            activeProgressBar.setProgress(0);
        }
        adapter.progressBar = loadingBar;
        ProgressTickSlow progressUpdater = new ProgressTickSlow(adapter);
        adapter.progressTick = progressUpdater;
        adapter.handler.postDelayed(progressUpdater, 0L);
    }

}
