/*
 * Typed text goes to onSearchTextChanged, which either fetches at once when the contract file is
 * downloaded, or waits for three characters and debounces by 350 ms. The presenter's results come
 * back through the SearchView methods, and free-text results whose text no longer matches
 * searchText are dropped. While a detail sheet (childView) is open, quote batches, selections,
 * order results and option groups are forwarded to it as a RefreshablePortfolio. Add and remove
 * events update either that sheet or the SearchAdapter's token sets. The dataLoaded, ordered and
 * childView fields are shared with SearchCallbacks and SearchDismissListener.
 */
package app.rocket.com.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppActions;
import app.config.ToastManager;
import app.model.LinkItem;
import app.model.LoginData;
import app.model.QuotePair;
import app.model.Scrip;
import app.order.ui.FutOptFragment;
import app.order.ui.RefreshablePortfolio;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.BarlowREditText;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instrument search screen. It turns typed text into presenter fetches, lists the results in a
 * SearchAdapter, and forwards quote and order updates to an open RefreshablePortfolio.
 */
public class SearchFragment extends dagger.android.support.DaggerFragment implements SearchView {

    public ListView listView;
    public BarlowREditText searchEdit;
    /**
     * Index used both into the session's typeOneItems and into the watchlist pager's fragments.
     */
    public int mode;

    /**
     * Injected by Dagger; every use casts it to WatchlistPresenter, whose view field is pointed at
     * this fragment in onCreate and cleared in onDestroy.
     */
    @Inject
    public SearchPresenterMarker presenter;
    public View rootView;
    public SearchAdapter adapter;
    public Scrip selectedItem = null;
    public Context context;
    public ShimmerFrameLayout shimmerView;
    /**
     * 0 means free-text search. Above 0 the screen hides the search box and shows the options
     * label for 1 or the futures label otherwise, and it accepts results regardless of the typed
     * text.
     */
    public int tabType;
    public Runnable searchRunnable;
    /**
     * Query replayed by onViewStateRestored when tabType is above 0.
     */
    public String lastQuery;
    /**
     * Latest text seen by onSearchTextChanged; showResults compares incoming results against it.
     */
    public String searchText = "";
    public Handler searchHandler;
    public ArrayList<Scrip> watchList;
    /**
     * Set by add or remove events and passed to the activity's setSearchMode.
     */
    public boolean changed;
    /**
     * True once a quote batch has reached the open sheet; the first such batch also triggers
     * fetchByKey for the selected item.
     */
    public boolean dataLoaded = false;
    /**
     * Open detail sheet, or null; every forwarding call casts it to RefreshablePortfolio.
     */
    public com.google.android.material.bottomsheet.BottomSheetDialogFragment childView;
    /**
     * Set by SearchCallbacks.placeOrder so the search text survives the return from the order
     * screen.
     */
    public boolean ordered = false;

    @Inject
    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }

        // DaggerFragment injects in onAttach, which runs before onCreate, so the presenter cast
        // below sees the injected object.
        context = getActivity();
        ((WatchlistPresenter) presenter).view = this;

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu hides any options the host activity added while search is shown.
        menu.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The try keeps a failure in this teardown, such as a context of the other activity
            // type, from escaping onDestroy.
            tabType = 0;
            ((WatchlistPresenter) presenter).view = null;
            // MainActivityTab.isTablet decides which activity type the context is cast to. The
            // same pattern repeats throughout.
            if (MainActivityTab.isTablet) {
                ((MainActivityTab)context).setSearchMode(false, false);
            } else {
                ((MainActivity)context).setSearchMode(false, false);
            }
            searchEdit.addTextChangedListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState) {
        changed = false;
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        listView = rootView.findViewById(R.id.listView);
        shimmerView = rootView.findViewById(R.id.shimmer_view_container);
        shimmerView.setVisibility(View.GONE);

        rootView.findViewById(R.id.back).setOnClickListener(view1 -> {
            if (MainActivityTab.isTablet) {
                ((MainActivityTab)context).onBackPressed();
            } else {
                ((MainActivity)context).onBackPressed();
            }

        });

        searchEdit = rootView.findViewById(R.id.search);
        // Save is disabled so the platform does not restore old text into the box;
        // onViewStateRestored also clears it unless an order was placed.
        searchEdit.setSaveEnabled(false);
        searchEdit.setText("");
        searchEdit.requestFocus();
        // Opens the soft keyboard on the focused search box.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        try {
            searchEdit.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // Every edit, including the empty text set by the clear button, goes through
                    // onSearchTextChanged.
                    onSearchTextChanged(s.toString());
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        rootView.findViewById(R.id.clear).setOnClickListener(view1 -> searchEdit.setText(""));
    }

    public void onSearchTextChanged(String text) {
        // Step 1: Check the status from the presenter
        WatchlistPresenter watchlistPresenter = (WatchlistPresenter) presenter; // Cast presenter for type safety

        // With the contract file downloaded, searches run on every keystroke; otherwise they go
        // through the debounced branch below.
        if (watchlistPresenter.dataStore.isFileDownloaded()) {
            // Empty text returns without touching searchText, so the previous text stays as the
            // reference for showResults.
            if (text.isEmpty()) {
                return;
            }

            // If the search text is not empty, perform the fetch directly
            if (searchText.isEmpty()) {
                // The shimmer only starts for the first query after searchText was empty, not on
                // every keystroke.
                onEmptyState(0);//show shimmer
            }

            // Update the searchText to the query's
            searchText = text;
            watchlistPresenter.fetch(text, tabType);

        } else {
            // Step 2: Otherwise debounce the search
            searchText = text;

            // Only search once at least 3 characters are typed
            if (text.isEmpty() || text.length() < 3) {
                // searchText is already updated for short text, so showResults drops older
                // results, but fewer than 3 characters never start a fetch.
                return;
            }

            // Cancelling the pending runnable means only the last text typed within 350 ms is
            // fetched: typing "abc" then "abcd" quickly sends one fetch, for "abcd".
            if (searchHandler != null) {
                searchHandler.removeCallbacks(searchRunnable); // Cancel the previous handler task
            }

                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WatchlistPresenter watchlistPresenter = (WatchlistPresenter) presenter; // Cast presenter for type safety
                            watchlistPresenter.fetch(text, tabType);
                            // Clearing the handler after the fetch leaves nothing to cancel on the
                            // next edit.
                            searchHandler = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

            // A new Handler is made per edit and is bound to the calling thread's Looper, the main
            // thread for text-change callbacks.
            searchHandler = new Handler();
            searchHandler.postDelayed(searchRunnable, 350);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The typed text is reset on each restore unless the user is returning from an order, and
        // all sheet state is cleared.
        if (!ordered) searchEdit.setText("");
        childView = null;
        dataLoaded = false;
        ordered = false;
        if (rootView != null) {
            TextView fut_opt = rootView.findViewById(R.id.fut_opt);
            // Fut/opt mode replaces the search box and clear button with a label (R.string.opt for
            // tabType 1, R.string.fut for any higher value), then replays lastQuery.
            if (tabType > 0) {
                ((View) fut_opt.getParent()).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.search).setVisibility(View.GONE);
                rootView.findViewById(R.id.clear).setVisibility(View.GONE);
                fut_opt.setText(tabType == 1 ? R.string.opt : R.string.fut);

                onSearchTextChanged(lastQuery);
            } else {
                ((View) fut_opt.getParent()).setVisibility(View.GONE);
                rootView.findViewById(R.id.search).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.clear).setVisibility(View.VISIBLE);
            }
        }
    }

    public String optString(JSONObject object, String name) {
        try {
            // Returns "" both for a missing key and on JSONException.
            return object.has(name) ? object.getString(name) : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public void scrollToItem(Scrip quote) {
        // Any exception while forwarding, including a sheet of another type, is silently ignored.
        try {
            if (childView != null) {
                ((RefreshablePortfolio) childView).onQuoteUpdate(quote);
            }
        } catch (Exception e) {}
    }

    @Override
    public void openSearch() {
        AppActions.showAlert(context, this, "");
    }

    @Override
    public void openMenu(String symbolToken, String exchange) {
        // Forwards the token and exchange to the activity's logEvent.
        if (MainActivityTab.isTablet) {
            ((MainActivityTab)context).logEvent(symbolToken, exchange);
        } else {
            ((MainActivity)context).logEvent(symbolToken, exchange);
        }

    }

    @Override
    public void updateQuotes(JSONArray quotesArray, JSONArray whitelistArray) {
        // A null batch only marks an open sheet as loaded and forwards nothing.
        if (quotesArray == null) {
            if (childView != null && !dataLoaded) dataLoaded = true;
            return;
        }

        // Without an open sheet, quote batches are dropped.
        if (childView != null) {
            if (!dataLoaded) {
                dataLoaded = true;
                if (selectedItem != null) {
                    SearchPresenterMarker presenterMarker = presenter;
                    // On the first batch after a sheet opens, the selected item's key is built as
                    // token^exchange^segment (e.g. "123^NSE^EQ") and fetched once; later batches
                    // skip this because dataLoaded stays true.
                    String key = selectedItem.token + "^" + selectedItem.exchange + "^" + selectedItem.segment;
                    ((WatchlistPresenter)presenterMarker).fetchByKey(key);
                }
            }
            ((RefreshablePortfolio) childView).onFullData(quotesArray, whitelistArray);
            ((RefreshablePortfolio) childView).refreshActive();
        }
    }

    @Override
    public void onLoadingState(int state) {
        // Only states 0 and 3 stop the shimmer and show the list; other codes leave the view as
        // is.
        if (state == 0 || state == 3) {
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showToast(String message) {
        // Toasts are shown only while ToastManager reports the context and fragment as active.
        if (ToastManager.isContextActive(context, this)) {
            ToastManager.showToast(context, message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void showResults(ArrayList<LinkItem> list, String text) {
        // Free-text results for any text other than searchText are stale and dropped, e.g. results
        // for "rel" after the box reads "reli"; fut/opt tabs accept every result.
        if (tabType == 0 && !text.equals(searchText)) {
            // Ignore results if the search text has changed
            return;
        }

        // A new adapter is built for each result set, and strike prices show only on fut/opt tabs.
        this.adapter = new SearchAdapter(this.context, getLayoutInflater(), list, this.watchList);
        adapter.showStrikePrice = tabType > 0;
        try {
            LoginData loginData = LoginData.getInstance(context);
            adapter.listener = new SearchAdapterCallback(this, loginData);
            // setAdapter sits inside the try, so if LoginData.getInstance throws, the list keeps
            // its previous adapter.
            listView.setAdapter(this.adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(Scrip quote) {
        com.google.android.material.bottomsheet.BottomSheetDialogFragment childView = this.childView;
        // Selections are forwarded only while a sheet is open.
        if (childView != null) {
            ((RefreshablePortfolio)childView).showBseParent(quote);
        }
    }

    @Override
    public void onOrderResult(String status, String message) {
        com.google.android.material.bottomsheet.BottomSheetDialogFragment d = this.childView;
        // The instanceof check means a null or non-portfolio sheet silently ignores order results
        // and option groups.
        if (d instanceof RefreshablePortfolio) {
            ((RefreshablePortfolio)d).onOrderStatus(status, message);
        }
    }

    @Override
    public void updateGroups(ArrayList<LinkItem> strikePrices, HashMap<String, HashMap<String, QuotePair>> optionData, ArrayList<String> watchListSymbolTokens, String receivedJson) {
        com.google.android.material.bottomsheet.BottomSheetDialogFragment childView = this.childView;
        if (childView instanceof RefreshablePortfolio) {
            ((RefreshablePortfolio) childView).setData(strikePrices, optionData, watchListSymbolTokens, this.watchList, receivedJson);
        }
    }

    @Override
    public void onEmptyState(int state) {
        // Only state 0 swaps the list for the shimmer; onLoadingState reverses it.
        if (state == 0) {
            shimmerView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            shimmerView.startShimmer();
        }
    }

    @Override
    public void onListEvent(int event, String symbolToken) {
        // Add: if a sheet is open, the token leaves its detail sheet's addedContracts; otherwise
        // it moves from the adapter's addedTokens to knownTokens. Either way the activity is told
        // of the change.
        if (event == 0) {//Add instrument
            changed = true;
            if (childView != null) {
                FutOptFragment detailSheet = ((RefreshablePortfolio) this.childView).marketDepthFragment;
                detailSheet.addedContracts.remove(symbolToken);
                detailSheet.recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                SearchAdapter searchadapter = (SearchAdapter) listView.getAdapter();
                searchadapter.knownTokens.add(symbolToken);
                searchadapter.addedTokens.remove(symbolToken);
                searchadapter.notifyDataSetChanged();
            }
            if (MainActivityTab.isTablet) {
                ((MainActivityTab)context).setSearchMode(true, changed);
            } else {
                ((MainActivity)context).setSearchMode(true, changed);
            }
            // watchList is the page's list: it reloads from the cache the add just updated, so the
            // new row's ids are there when its tick is tapped in this search.
            app.order.ui.QuoteListFragment page = ((MainActivity) context).watchlistFragment.pagerAdapter.fragments.get(mode);
            page.presenter.loadWatch(page.selectedKey, page.subKey, page.tertiaryKey, false, false);
        } else if (event == 1) {//Remove instrument
            changed = true;

            if (MainActivityTab.isTablet) {
                ((MainActivityTab)context).setSearchMode(true, true);
            } else {
                ((MainActivity)context).setSearchMode(true, true);
            }

            // Only the first Scrip with this token is removed; breaking right after remove avoids
            // a ConcurrentModificationException from continuing the for-each.
            for (Scrip scrip : watchList) {
                if (scrip.token.equals(symbolToken)) {
                    watchList.remove(scrip);
                    break;
                }
            }

            SearchAdapter searchadapter = (SearchAdapter) listView.getAdapter();
            // Remove always updates the SearchAdapter, even while a sheet is open.
            if (searchadapter.knownTokens.contains(symbolToken)) {
                searchadapter.knownTokens.remove(symbolToken);
            }
            searchadapter.addedTokens.remove(symbolToken);
            searchadapter.notifyDataSetChanged();
        } else if (event == -1) {
            // Event -1 only drops the token from addedTokens, leaving knownTokens and watchList
            // untouched.
            SearchAdapter searchadapter = (SearchAdapter) listView.getAdapter();
            searchadapter.addedTokens.remove(symbolToken);
            searchadapter.notifyDataSetChanged();
        }
    }
}
