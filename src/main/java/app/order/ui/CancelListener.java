/*
 * Collapses the row by clearing only the adapter's expanded position and hiding the loading view,
 * so a later rebind no longer shows it as expanded and any progress is left alone.
 */
package app.order.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Hides the option buttons of the row. */
public class CancelListener implements View.OnClickListener {
    public final QuotesAdapter.QuoteViewHolder holder;
    public final QuotesAdapter adapter;

    public CancelListener(QuotesAdapter.QuoteViewHolder holder, QuotesAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.expandedPosition = RecyclerView.NO_POSITION;
        holder.loadingView.setVisibility(View.GONE);
    }
}
