package app.order.ui;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONException;

import app.model.LoginData;
import app.model.Scrip;

/**
 * Reorders watchlist rows by drag and sends the new order to the presenter.
 */
public class OptionSwipeHelper extends ItemTouchHelper.Callback {

    public final ReorderListener listener;

    public boolean swipeEnabled;

    private boolean moved;

    public interface ReorderListener {
    }

    public OptionSwipeHelper(ReorderListener listener, boolean swipeEnabled) {
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // packed movement flags: drag up/down (3) or in all four directions (15), no swipe
        final int dragFlags = swipeEnabled ? 3 : 15;
        // The same value fills both fields: 3 gives 3 << 16 | 3 = 196611, and 15 gives 15 << 16 |
        // 15 = 983055.
        return dragFlags << 16 | (0 | (0 | dragFlags) << 0);
    }

    /**
     * Moves the dragged row one step in the adapter and keeps its new position in homeTop, which
     * clearView reads when the row is dropped.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        QuotesAdapter adapter = (QuotesAdapter) listener;
        int from = viewHolder.getAdapterPosition(), to = target.getAdapterPosition();
        adapter.symbols.add(to, adapter.symbols.remove(from));
        adapter.homeTop = to;
        moved = true;
        adapter.notifyItemMoved(from, to);
        return true;
    }

    /** No swipe direction is enabled (see getMovementFlags); a swiped row is drawn back in place. */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        ((QuotesAdapter) listener).notifyItemChanged(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof QuotesAdapter.QuoteViewHolder) {

            QuotesAdapter.QuoteViewHolder holder = (QuotesAdapter.QuoteViewHolder) viewHolder;

            // listener must be a QuotesAdapter and its callback a QuoteCallbackImpl, or the casts
            // throw.
            QuotesAdapter adapter = (QuotesAdapter) listener;
            QuotesAdapter.Callback callback = adapter.listener;

            // a drag released without any move leaves homeTop unset for this drag
            if (!moved) {
                adapter.stopProgress();
                return;
            }
            moved = false;

            // homeTop is the destination index for both the symbol lookup and the row insert. It
            // must be within range for both lists.
            int toPosition = adapter.homeTop;
            String toSymbol = adapter.symbols.get(adapter.homeTop);

            Scrip quote = adapter.quotesBySymbol.get(toSymbol).status;

            QuoteListFragment.QuoteCallbackImpl moveCallback = (QuoteListFragment.QuoteCallbackImpl) callback;

            ArrayList<Scrip> tokensList = new ArrayList<>();

            // move the dropped row to its new position in the shown list
            for (int i = 0; i < moveCallback.rows.size(); i++) {
                // Rows are matched by token, and only the first match is moved.
                if (moveCallback.rows.get(i).token.equals(quote.token)) {
                    Scrip row = moveCallback.rows.get(i);
                    moveCallback.rows.remove(row);
                    moveCallback.rows.add(toPosition, row);
                    break;
                }
            }

            // The list sent is tokenList followed by indexValue.
            tokensList.addAll(moveCallback.fragment.allQuotes);
            tokensList.addAll(moveCallback.fragment.otherQuotes);
            try {
                String userCode = LoginData.getInstance(moveCallback.fragment.context).userInfo.clientType;
                moveCallback.fragment.presenter.reorderRows(tokensList, quote, toPosition,
                        moveCallback.fragment.selectedKey, userCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached even when reorderRows throws JSONException, because that exception is caught
            // above.
            adapter.stopProgress();
        }
    }
}
