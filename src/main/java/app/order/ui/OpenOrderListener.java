/*
 * On a tap, reads the OrderResponse tagged on the row's cover view and asks the host activity to
 * open a chart for its status Scrip, passing an empty JSONArray and 4. It then clears the
 * adapter's progress and expanded positions and hides the row's loading, option and spinner views.
 * The activity is reached through the callback fragment's context.
 */
package app.order.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model.OrderResponse;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import org.json.JSONArray;

/** Opens the scrip of the row in the hosting activity and collapses the row. */
public class OpenOrderListener implements View.OnClickListener {
    public final QuotesAdapter.QuoteViewHolder holder;
    public final QuotesAdapter adapter;

    public OpenOrderListener(QuotesAdapter.QuoteViewHolder holder, QuotesAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        QuotesAdapter.Callback callBack = adapter.listener;
        OrderResponse os = (OrderResponse) holder.coverView.getTag();
        // The context must be a MainActivityTab while MainActivityTab.isTablet is set, and a
        // MainActivity otherwise.
        Context hostContext = ((QuoteListFragment.QuoteCallbackImpl) callBack).fragment.context;
        if (MainActivityTab.isTablet)
            ((MainActivityTab) hostContext).openChart(os.status,new JSONArray(),4);
        else
            ((MainActivity) hostContext).openChart(os.status,new JSONArray(),4);
        // Clearing both positions stops a later rebind from showing this row as expanded or with a
        // filled bar.
        adapter.progressPosition = RecyclerView.NO_POSITION;
        adapter.expandedPosition = RecyclerView.NO_POSITION;
        holder.loadingView.setVisibility(View.GONE);
        holder.optionView.setVisibility(View.GONE);
        holder.loadingSpinnerView.setVisibility(View.GONE);
    }
}
