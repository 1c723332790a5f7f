/*
 * On a tap, posts a request to remove the row's scrip from the watch list through the presenter's
 * store, then swaps the row's option buttons for a spinner. The request fields come from the
 * OrderResponse tagged on the cover view: its status Scrip's record gives script_id from value and
 * rowid from code. login_token is taken from the callback account's userInfo.clientName. The
 * OrderCallback receives the same params along with the click time, symbol, scrip id and the
 * fragment's selected key, so it can handle the reply.
 */
package app.order.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ServerConfig;
import app.model.FiveStringRecord;
import app.model.OrderResponse;
import app.model.Scrip;

import java.util.HashMap;

/** Sends the delete request for the row and shows its loading spinner. */
public class DeleteListener implements View.OnClickListener {
    public final QuotesAdapter.QuoteViewHolder holder;
    public final QuotesAdapter adapter;

    public DeleteListener(QuotesAdapter.QuoteViewHolder holder, QuotesAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The position is read at click time because the holder may be rebound to another row
        // later.
        int adapterPos = holder.getAdapterPosition();
        QuotesAdapter.Callback listener = adapter.listener;
        OrderResponse orderResponse = (OrderResponse) holder.coverView.getTag();
        QuoteListFragment.QuoteCallbackImpl quoteCallbackImpl = (QuoteListFragment.QuoteCallbackImpl) listener;
        QuoteListFragment quoteListFragment = quoteCallbackImpl.fragment;
        WatchlistManager presenter = quoteListFragment.presenter;
        Scrip scrip = orderResponse.status;
        FiveStringRecord record = scrip.record;
        String scripId = record.value;
        String loginToken = quoteCallbackImpl.account.userInfo.clientName;
        String rowId = record.code;
        String symbol = scrip.token;
        String selectedKey = quoteListFragment.selectedKey;
        HashMap<String, String> params = new HashMap<>();
        params.put("login_token", loginToken);
        params.put("script_id", scripId);
        params.put("rowid", rowId);
        params.put("device", "android");
        long time = System.currentTimeMillis();
        OrderCallback deleteResponseHandler = new OrderCallback(presenter, time, params, symbol, scripId, selectedKey);
        presenter.store.postStringRequest(params, ServerConfig.deleteMarketWatchTokenUrl, deleteResponseHandler);
        holder.optionView.setVisibility(View.GONE);
        holder.loadingSpinnerView.setVisibility(View.VISIBLE);
        adapter.expandedPosition = RecyclerView.NO_POSITION;
        // Recording loadingPosition keeps the spinner and loading view visible if onBindViewHolder
        // rebinds this position before the reply arrives.
        adapter.loadingPosition = adapterPos;
    }
}
