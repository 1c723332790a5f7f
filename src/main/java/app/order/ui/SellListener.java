/*
 * On a tap, reads the OrderResponse tagged on the row's cover view and passes it to the callback's
 * openOrderSheet with false. It then clears the adapter's progress and expanded positions and
 * hides the row's loading, option and spinner views.
 */
package app.order.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model.OrderResponse;

/** Opens the sell order for the row and collapses it. */
public class SellListener implements View.OnClickListener {
    public final QuotesAdapter.QuoteViewHolder holder;
    public final QuotesAdapter adapter;

    public SellListener(QuotesAdapter.QuoteViewHolder holder, QuotesAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        QuotesAdapter.Callback callBack = adapter.listener;
        OrderResponse os = (OrderResponse) holder.coverView.getTag();

        ((QuoteListFragment.QuoteCallbackImpl) callBack).openOrderSheet(os,false);
        adapter.progressPosition = RecyclerView.NO_POSITION;
        adapter.expandedPosition = RecyclerView.NO_POSITION;
        holder.loadingView.setVisibility(View.GONE);
        holder.optionView.setVisibility(View.GONE);
        holder.loadingSpinnerView.setVisibility(View.GONE);
    }
}
