/*
 * On a tap on the info view, builds a new Scrip as the fragment's selectedItem through copyFrom on
 * the quote's status, clears showDetailSheet and calls showBottomSheet. It then resets
 * progressValue and the expanded position and hides the row's loading, option and spinner views.
 */
package app.order.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model.OrderResponse;
import app.model.Scrip;

/** Shows the information of the tapped quote and collapses the row. */
public class SelectQuoteListener implements View.OnClickListener {
    public final QuotesAdapter.QuoteViewHolder holder;
    public final QuotesAdapter adapter;

    public SelectQuoteListener(QuotesAdapter.QuoteViewHolder holder, QuotesAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        System.out.println("tag "+v.getTag());
        // The quote comes from the tapped view's own tag, which onBindViewHolder sets on infoView
        // alongside coverView.
        OrderResponse os = (OrderResponse) v.getTag();
        QuoteListFragment quoteListFragment = ((QuoteListFragment.QuoteCallbackImpl) adapter.listener).fragment;
        quoteListFragment.showDetailSheet = false;
        try {
            Scrip scrip = os.status;
            quoteListFragment.selectedItem = new Scrip();
            quoteListFragment.selectedItem.copyFrom(scrip);
            quoteListFragment.selectedItem.record = quoteListFragment.selectedItem.record;
            quoteListFragment.showBottomSheet();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.progressValue = 0;
        adapter.expandedPosition = RecyclerView.NO_POSITION;
        holder.loadingView.setVisibility(View.GONE);
        holder.optionView.setVisibility(View.GONE);
        holder.loadingSpinnerView.setVisibility(View.GONE);
    }
}
