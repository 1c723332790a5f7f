/*
 * Shows one page of trading lists, picked by mode (0 to 6), with search, symbol filtering, sorting
 * and pull-to-refresh. Data arrives through setData, which stores it and, while this page is the
 * pager's current tab, passes it on to refreshList. refreshList narrows and orders a copy and
 * hands it to updateAdapter, which queues feed and token requests, switches the empty-state views
 * and installs a fresh PortfolioAdapter. Most steps treat the last element of a list as a total
 * row and keep it at the end. refreshData uses a per-tab Stopwatch held by the activity to decide
 * whether to ask the host for new data, while onTickUpdate and onScripSelected feed live quotes
 * and a chosen scrip into an open QuoteDetailFragment.
 */
package app.market.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.config.LinkSpan;
import app.config.ToastManager;
import app.model.Holding;
import app.model.LoginData;
import app.model.LogEntry;
import app.model.OrderCache;
import app.model.OrderRecord2;
import app.model.OrderRow;
import app.model.PositionRow;
import app.model.QuoteRow;
import app.model.Scrip;
import app.model.StockHolding;
import app.model.Stopwatch;
import app.model.TradeBookRow;
import app.model.TradeRow;
import app.order.ui.FilterDialog;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.BarlowREditText;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity is either a MainActivityTab or a MainActivity, depending on the static
 * MainActivityTab.isTablet flag, and activity lookups here cast context or getActivity() to one of
 * the two on that basis.
 */
public class OrdersFragment extends Fragment {

    /**
     * Selects the page. Mode 0 reads TradeBookRow rows, 1 TradeRow, 2 OrderRow, 4 StockHolding, 5
     * PositionRow and 6 OrderRecord2, while 3 shows recent searches from the HoldingsPresenter.
     * Mode also indexes emptyIcons and tabKeys, so it must lie in 0 to 6, and mode % 4 is the
     * pager tab the page belongs to.
     */
    public int mode;
    public Context context;
    /**
     * Cast to OrderFragment.OrderPagerAdapter wherever it is used; setData and refreshData stop
     * early while it is null.
     */
    public OrderTabListener hostListener;
    /**
     * Replaced by a new adapter on each updateAdapter call; loadHoldingDetails, onTickUpdate and
     * onScripSelected read whichever one is current.
     */
    public PortfolioAdapter ordersAdapter;
    /**
     * Distinct symbols of the current data in first-seen order, rebuilt by refreshList and
     * showFilterSheet; filterIndices point into it.
     */
    public ArrayList<String> symbolList = new ArrayList<>();
    /**
     * -1 means no sort, 0 sorts by display name and 2 by last traded price; any other value leaves
     * the filtered order as it is.
     */
    public int sortType = -1;
    public boolean sortDescending;
    public com.google.android.material.bottomsheet.BottomSheetDialogFragment detailPanel;
    /**
     * Spinner position on the positions page: 0 shows every row, 1 keeps rows with a non-zero buy
     * or sell quantity, and 2 keeps rows with a non-zero bfQty.
     */
    public int positionFilter = 0;
    public ArrayList<?> amoOrdersList;
    public ArrayList<?> holdingsList;
    public boolean showAmoOrders;
    /**
     * Positions in symbolList chosen in the filter sheet; the same list object is handed to the
     * sheet as selectedIds.
     */
    public ArrayList<Integer> filterIndices = new ArrayList<>();
    /**
     * Row of dataList bound to the HoldingDetailSheet in mode 6; -1 means no row is bound.
     */
    public int selectedIndex = -1;
    /**
     * Current query, shared by both search fields. The watchers compare against it to skip
     * unchanged text, and refreshList copies it back into an empty search field.
     */
    public String searchText = "";
    public LayoutInflater inflater;
    public ShimmerFrameLayout shimmerContainer;
    public SwipeRefreshLayout swipeRefresh;
    public EditText searchEditText;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public ArrayList<?> dataList;
    public String emptyMessage;
    public String holdingsEmptyMessage;
    /**
     * Raw response parsed by loadHoldingDetails; it must hold msg.t1_holding and msg.cost_price
     * arrays.
     */
    public String holdingsJson = "";
    public FilterDialog filterSheet = null;
    /**
     * When set, the next onScripSelected with a non-null scrip restarts the adapter's progress
     * task and then clears the flag.
     */
    public boolean pendingRefresh;
    /**
     * Indexed by mode, so it needs one entry for each mode value 0 to 6.
     */
    public int[] emptyIcons = {
            R.drawable.no_order, R.drawable.no_trade, R.drawable.no_activity,
            R.drawable.no_journal, R.drawable.no_holding, R.drawable.no_position,
            R.drawable.no_order
    };
    public View rootView;
    public String sortKeyName;
    /**
     * Keys into the activity's refreshTimers. refreshData picks tabKeys[mode], or tabKeys[3] while
     * AMO orders are shown.
     */
    public String[] tabKeys = new String[]{"order", "trade", "activity", "amoorder", "stock", "netposition", "margin"};
    /**
     * Holding metrics keyed by PositionRow.select, copied onto matching rows by
     * attachCachedDetails.
     */
    public HashMap<String, Holding> cachedDetails = new HashMap<>();
    /**
     * updateAdapter requests position details only while this count is below the size of the list
     * it is given.
     */
    public int fetchedCount = 0;

    /**
     * Collects the distinct symbols of the shown list and opens a new FilterDialog over them. The
     * sheet is seeded with the current filter and sort state and reports back through a
     * SelectionCallback. Nothing opens when no symbols are found, and any exception is printed and
     * ignored.
     */
    public static void showFilterSheet(OrdersFragment fragment) {
        try {
            // While AMO orders are shown, the symbols come from amoOrdersList instead of dataList.
            ArrayList<?> sourceList = fragment.showAmoOrders ? fragment.amoOrdersList : fragment.dataList;
            if (fragment.symbolList != null) {
                fragment.symbolList.size();
            }
            fragment.symbolList = new ArrayList<>();
            // Stops before the last element, the slot of the total row; a list holding only that
            // row yields no symbols, so no sheet is shown.
            for (int i = 0; i < sourceList.size() - 1; i++) {
                String symbol = fragment.getSymbol(sourceList.get(i));
                if (!fragment.symbolList.contains(symbol)) {
                    fragment.symbolList.add(symbol);
                }
            }

            if (fragment.symbolList.size() != 0) {
                try {
                    // Dismissing and dropping the previous sheet first means repeated taps never
                    // leave two sheets open.
                    if (fragment.filterSheet != null) {
                        fragment.filterSheet.dismiss();
                        fragment.filterSheet = null;
                    }
                    FilterDialog sheet = new FilterDialog();
                    fragment.filterSheet = sheet;
                    sheet.hideFilters = false;
                    sheet.selectedIds = fragment.filterIndices;
                    sheet.selectedIndex = fragment.sortType;
                    sheet.ascending = fragment.sortDescending;
                    sheet.filterNames = fragment.symbolList;
                    sheet.layoutFilters();
                    // Holdings mode is set after layoutFilters, so layoutFilters does not see it.
                    fragment.filterSheet.hidePercent = fragment.mode == 4;
                    fragment.filterSheet.listener = new SelectionCallback(fragment);
                    fragment.filterSheet.show(fragment.getChildFragmentManager(), "filterSheetFragment");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns the key used to look the row's scrip up in the host activity's scrip map. */
    public static String getSortKey(OrdersFragment fragment, Object item) {
        // The row class follows mode; modes 3 and 6 fall through and get an empty string.
        int mode = fragment.mode;
        if (mode == 0) return ((TradeBookRow) item).oeToken;
        else if (mode == 1) return ((TradeRow) item).token;
        else if (mode == 2) return ((OrderRow) item).token;
        else if (mode == 4) return ((StockHolding) item).token;
        else if (mode == 5) return ((PositionRow) item).select;
        return "";
    }

    /**
     * Returns 0.0 for text that is null or not a number. For example, '12.50' gives 12.5, while ''
     * or '-' gives 0.0, so such rows sort as zero in the price sort.
     */
    public static double parseDoubleSafe(OrdersFragment fragment, String value) {
        double parsed;
        try {
            parsed = Double.parseDouble(value);
        } catch (Exception e) {
            e.printStackTrace();
            parsed = 0.0;
        }
        return parsed;
    }

    /**
     * Meant for the positions page only, as it casts every element of dataList to PositionRow, the
     * total row included. Rows whose select key has no cached entry keep whatever metrics they
     * already had.
     */
    public final void attachCachedDetails() {
        for (PositionRow positionRow : (ArrayList<PositionRow>) dataList) {
            if (cachedDetails.containsKey(positionRow.select)){
                positionRow.metrics = cachedDetails.get(positionRow.select);
            }
        }
    }

    /**
     * Builds the list the adapter shows from dataList. Mode 6 goes through unchanged; otherwise
     * the symbol filter and sort apply when set, then the search text, and the result goes to
     * updateAdapter. Only a copy is narrowed and sorted; the dataList list itself is not
     * reordered. An exception before updateAdapter leaves the previous adapter in place.
     */
    public final void refreshList() {

        if (dataList == null) return;

        try {
            // Mode 6 skips search, filter and sort. It also rebinds an open HoldingDetailSheet to
            // the row at selectedIndex, so the sheet shows the fresh record.
            if (mode == 6) {
                try {
                    updateAdapter(dataList);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (selectedIndex > -1 && dataList != null && detailPanel != null && detailPanel instanceof HoldingDetailSheet) {
                        HoldingDetailSheet detailSheet = (HoldingDetailSheet) detailPanel;
                        detailSheet.order = (OrderRecord2) dataList.get(selectedIndex);
                        detailSheet.bindOrderData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }

            if (searchEditText != null) {
                // Restores a query that was stored while the field was empty, for example one set
                // by OrdersFragmentSearchListener; '0' is never restored. setText fires the
                // watcher, which finds the text equal to searchText and returns without a second
                // refresh.
                if (searchEditText.getText().toString().isEmpty() && !searchText.isEmpty() && !searchText.equals("0")) {
                    searchEditText.setText(searchText);
                }
            }

            // Counted before the rebuild so the next check can tell whether the number of distinct
            // symbols changed.
            int previousSymbolCount = symbolList != null ? symbolList.size() : 0;

            symbolList = new ArrayList<>();
            // Skips the last element just as showFilterSheet does, so symbol positions match the
            // ones the filter sheet listed.
            for (int i = 0; i < dataList.size() - 1; i++) {
                String symbol = getSymbol(dataList.get(i));
                if (!symbolList.contains(symbol)) {
                    symbolList.add(symbol);
                }
            }

            ArrayList<Object> filteredList = new ArrayList<>();

            // filterIndices are positions into symbolList, so they apply only while the symbol
            // count is unchanged. After a change this refresh falls back to the unfiltered,
            // unsorted branch. The next call compares against the new count, because symbolList
            // already holds it. Example: with 3 symbols and filterIndices [1] the list stays
            // filtered, but when a fourth symbol appears the full list is shown once.
            if ((filterIndices.size() != 0 || sortType != -1) && symbolList.size() == previousSymbolCount) {

                ArrayList<Object> sourceList = new ArrayList<>();

                if (mode < 3) {
                    sourceList.addAll(dataList);
                    // For modes 0 to 2 the update marker is visible only while a filter or sort is
                    // in force; the other branch hides it again.
                    rootView.findViewById(R.id.update).setVisibility(View.VISIBLE);
                } else {
                    // When positionFilter is non-zero, positions are first cut down by
                    // filterNonZeroQty, which keeps the total row last.
                    Collection<?> displayList = mode == 5 && positionFilter != 0 ? filterNonZeroQty(dataList) : dataList;
                    sourceList.addAll(displayList);
                    rootView.findViewById(R.id.updatePl).setVisibility(View.GONE);
                }

                // An item is added when its symbol equals a selected symbol; the total row is
                // appended once afterwards. The activity and journal lists (modes 2 and 3) have
                // no total row.
                int last = mode == 2 || mode == 3 ? sourceList.size() : sourceList.size() - 1;
                // Output order follows filterIndices, not data order. With symbols [A, B, C] and
                // filterIndices [2, 0], all C rows come first, then all A rows. An index past the
                // end of symbolList throws, and the outer catch leaves the adapter unchanged.
                for (int selectedId : filterIndices) {
                    String symbol = symbolList.get(selectedId);
                    for (Object item : sourceList.subList(0, last)) {
                        if (symbol.equals(getSymbol(item))) {
                            filteredList.add(item);
                        }
                    }
                }

                // When no symbol is chosen but a sort is set, the whole source, total row
                // included, is kept for sorting.
                if (filterIndices.size() == 0) {
                    filteredList.addAll(sourceList);
                } else if (last < sourceList.size()) {
                    filteredList.add(sourceList.get(last));
                }

                // Search runs after the symbol filter, so both narrow the same rows.
                if (!searchText.isEmpty()) {
                    filteredList = filterBySearch(filteredList);
                }

                // The final element is taken out before sorting and put back afterwards, so the
                // total row stays at the bottom. String.compareTo is case-sensitive, so ascending
                // order puts 'Zeta' before 'alpha'. An empty list makes remove throw, which the
                // outer catch swallows.
                if (sortType == 0) {
                    Object totalRow = filteredList.remove(filteredList.size() - 1);
                    Collections.sort(filteredList, new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            String name1 = getDisplayName(o1);
                            String name2 = getDisplayName(o2);

                            if (!sortDescending) {
                                return name1.compareTo(name2);
                            } else {
                                return name2.compareTo(name1);
                            }
                        }
                    });
                    filteredList.add(totalRow);
                } else if (sortType == 2) {
                    // Sorts by the last traded price of each row's scrip, looked up through
                    // getSortKey. Prices go through parseDoubleSafe, so text that is not a number
                    // counts as 0. Example, ascending: a row with ltp '100.5' compared to one with
                    // '99' gives Double.compare(100.5, 99) = 1, so the 99 row comes first.
                    Object totalRow = filteredList.remove(filteredList.size() - 1);
                    Collections.sort(filteredList, new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            String id1 = getSortKey(OrdersFragment.this, o1);
                            String id2 = getSortKey(OrdersFragment.this, o2);

                            // Both activity types keep a scripCache keyed by row token. Which one
                            // context is depends on MainActivityTab.isTablet.
                            Scrip scrip1 = MainActivityTab.isTablet ?
                                    (((MainActivityTab) context).scripCache.containsKey(id1) ? ((MainActivityTab) context).scripCache.get(id1) : null) :
                                    (((MainActivity) context).scripCache.containsKey(id1) ? ((MainActivity) context).scripCache.get(id1) : null);

                            Scrip scrip2 = MainActivityTab.isTablet ?
                                    (((MainActivityTab) context).scripCache.containsKey(id2) ? ((MainActivityTab) context).scripCache.get(id2) : null) :
                                    (((MainActivity) context).scripCache.containsKey(id2) ? ((MainActivity) context).scripCache.get(id2) : null);

                            int result;
                            if (scrip1 == null || scrip2 == null) {
                                // When a scrip is missing: ascending puts the missing one ahead,
                                // descending puts it last, and two missing scrips compare equal.
                                result = (scrip1 == null && scrip2 == null) ? 0 : (((scrip1 == null) ^ sortDescending) ? -1 : 1);
                            } else {
                                if (!sortDescending) {
                                    result = Double.compare(parseDoubleSafe(OrdersFragment.this, scrip1.ltp), parseDoubleSafe(OrdersFragment.this, scrip2.ltp));
                                } else {
                                    result = Double.compare(parseDoubleSafe(OrdersFragment.this, scrip2.ltp), parseDoubleSafe(OrdersFragment.this, scrip1.ltp));
                                }
                            }
                            return result;
                        }
                    });
                    filteredList.add(totalRow);
                }

            } else {
                // Reached when there is no filter or sort, or when the symbol count changed; the
                // update marker is hidden and only the search narrows the rows.
                if (mode < 3) {
                    filteredList.addAll(dataList);
                    rootView.findViewById(R.id.update).setVisibility(View.GONE);
                } else {
                    Collection<?> displayList = mode == 5 && positionFilter != 0 ? filterNonZeroQty(dataList) : dataList;
                    filteredList.addAll(displayList);
                    rootView.findViewById(R.id.updatePl).setVisibility(View.GONE);
                }

                if (!searchText.isEmpty()) {
                    filteredList = filterBySearch(filteredList);
                }
            }

            try {
                updateAdapter(filteredList);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the positions whose quantities match positionFilter, then appends the last element of
     * sourceList as the total row. With positionFilter 1 a row stays when buyQty or sellQty parses
     * to a non-zero int; with any other value it stays when bfQty does. An empty source throws on
     * the final get, and refreshList catches that.
     */
    public final Collection<?> filterNonZeroQty(ArrayList<?> sourceList) {
        ArrayList<Object> nonZeroList = new ArrayList<>();
        boolean isFilterZero = positionFilter == 1;

        for (int i = 0; i < sourceList.size() - 1; i++) {
            Object item = sourceList.get(i);
            // A row whose quantities throw on reading, such as a non-PositionRow element, is
            // printed and left out.
            try {
                if (isFilterZero && (parseIntSafe(((PositionRow) item).buyQty) != 0 || parseIntSafe(((PositionRow) item).sellQty) != 0)
                        || !isFilterZero && parseIntSafe(((PositionRow) item).bfQty) != 0) {
                    nonZeroList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        nonZeroList.add(sourceList.get(sourceList.size() - 1));
        return nonZeroList;
    }

    /**
     * Symbol used for filter grouping; StockHolding rows use stockName. Modes 3 and 6 return an
     * empty string, so all their rows share one symbol.
     */
    public String getSymbol(Object item) {
        if (mode == 0) return ((TradeBookRow) item).symbol;
        else if (mode == 1) return ((TradeRow) item).symbol;
        else if (mode == 2) return ((OrderRow) item).symbol;
        else if (mode == 4) return ((StockHolding) item).stockName;
        else if (mode == 5) return ((PositionRow) item).symbol;
        return "";
    }

    /**
     * Keeps rows whose display name contains the query, ignoring case. For modes 0 to 2 a row also
     * stays when its order id or order number equals the whole query, again ignoring case.
     * Example: query '12' keeps a row named 'ABC' only if its order number is exactly '12'.
     */
    public ArrayList<Object> filterBySearch(ArrayList<?> sourceList) {
        String query = searchText.toLowerCase();
        ArrayList<Object> resultList = new ArrayList<>();

        for (Object item : sourceList) {
            if (!getDisplayName(item).toLowerCase().contains(query)) {
                String subtext = mode == 0 ? ((TradeBookRow) item).oeId :
                        (mode == 1 ? ((TradeRow) item).orderNo :
                                (mode == 2 ? ((OrderRow) item).orderNo : ""));
                if (!subtext.toLowerCase().equals(query)) continue;
            }
            resultList.add(item);
        }

        // For modes other than 2 and 3, the source's last element is appended again whenever any
        // row was dropped, which keeps the total row at the end; if every row matched, the list
        // already ends with it. Example: [A1, B1, total] with query 'a' gives [A1, total] when the
        // total row's name lacks 'a'.
        if ((mode < 2 || mode > 3) && sourceList.size() != resultList.size()) {
            resultList.add(sourceList.get(sourceList.size() - 1));
        }

        return resultList;
    }

    /**
     * The name that search and the name sort compare; it reads the same fields as getSymbol.
     */
    public String getDisplayName(Object item) {
        if (mode == 0) return ((TradeBookRow) item).symbol;
        else if (mode == 1) return ((TradeRow) item).symbol;
        else if (mode == 2) return ((OrderRow) item).symbol;
        else if (mode == 4) return ((StockHolding) item).stockName;
        else if (mode == 5) return ((PositionRow) item).symbol;
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getInt("param1");
            getArguments().getString("param2");
        }
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept because showLoadingState, which also runs from swipe refresh,
        // inflates shimmer rows after this method returns.
        rootView = inflater.inflate(R.layout.fragment_orders, container, false);
        this.inflater = inflater;
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {

        // Runs before the view fields below are looked up; showLoadingState reaches its views
        // through rootView and does not need those fields.
        showLoadingState(true, inflater);

        progressBar = rootView.findViewById(R.id.progressBar2);
        ((ImageView) rootView.findViewById(R.id.empty)).setImageResource(emptyIcons[mode]);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        shimmerContainer = rootView.findViewById(R.id.shimmer_view_container);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        // Mode 3 reloads recent searches straight from the HoldingsPresenter. Other modes force
        // refreshData, which skips the stopwatch's idle check but still waits while it is running,
        // then rerun showLoadingState without shimmer to rebuild mode-specific controls. The
        // refresh spinner is stopped right away, not when data arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    if (mode != 3) {
                        refreshData(true);
                        showLoadingState(false, inflater);
                    } else {
                        HoldingsPresenter owner = (HoldingsPresenter) ((OrderFragment.OrderPagerAdapter) hostListener).owner.presenter;
                        ArrayList<?> searchData = owner.getRecentSearches();
                        setData(searchData, emptyMessage);
                    }
                    swipeRefresh.setRefreshing(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        searchEditText = rootView.findViewById(R.id.search);

        try {
            // Returning when the text equals searchText stops a loop: refreshList can set this
            // field's text, which would otherwise trigger another refresh.
            searchEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    String input = s.toString();
                    if (input.equals(searchText))
                        return;

                    searchText = input;
                    refreshList();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The search icon and the hint text both open the search field; the close button reverses
        // this.
        rootView.findViewById(R.id.searchImg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rootView.findViewById(R.id.searchEdTxt).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.close).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.searchTxt).setVisibility(View.GONE);
            }
        });

        rootView.findViewById(R.id.searchTxt).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rootView.findViewById(R.id.searchEdTxt).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.close).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.searchTxt).setVisibility(View.GONE);
            }
        });

        // Collects the oeId of every shown row except the last, casting rows to TradeBookRow,
        // joins them with commas, and asks the pager adapter to confirm closing them. Example:
        // rows with oeIds 11 and 12 plus the total row give '11,12' and a message counting 2
        // orders.
        rootView.findViewById(R.id.inner).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {

                    String tokenList = "";
                    ArrayList<? extends Object> sourceList = showAmoOrders ? amoOrdersList : dataList;

                    for (int i = 0; i < sourceList.size() - 1; i++) {
                        tokenList += ((TradeBookRow) sourceList.get(i)).oeId + ",";
                    }

                    // Drops the trailing comma; with no rows the string stays empty.
                    if (tokenList.length() > 0) {
                        tokenList = tokenList.substring(0, tokenList.length() - 1);
                    }

                    OrderFragment.OrderPagerAdapter listener = (OrderFragment.OrderPagerAdapter) hostListener;
                    String message = getString(R.string.do_you_closeorder1)
                            + " " + (dataList.size() - 1) + " orders";
                    listener.showCloseOrderDialog(message, tokenList);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // This second search field writes to the same searchText, so either field drives the
        // filter.
        EditText searchEdTxt = rootView.findViewById(R.id.searchEdTxt);

        try {
            searchEdTxt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    String input = s.toString();
                    if (input.equals(searchText))
                        return;

                    searchText = input;
                    refreshList();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing the text fires the watcher, which sets searchText to empty and refreshes the
        // list without a search.
        rootView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rootView.findViewById(R.id.searchEdTxt).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.close).setVisibility(View.GONE);
                rootView.findViewById(R.id.searchTxt).setVisibility(View.VISIBLE);
                searchEdTxt.setText("");
            }
        });

        // Both filter buttons open the same sheet.
        rootView.findViewById(R.id.filterPl).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFilterSheet(OrdersFragment.this);
            }
        });

        rootView.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFilterSheet(OrdersFragment.this);
            }
        });

        try {
            // First load. For modes other than 3, refreshData returns early while hostListener is
            // null or this page is not the pager's current tab.
            refreshData(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores mode and param2 in the arguments bundle, so onCreate can read mode back, also after
     * the system recreates the fragment.
     */
    public static OrdersFragment newInstance(int mode, String param2) {
        OrdersFragment fragment = new OrdersFragment();
        Bundle args = new Bundle();
        args.putInt("param1", mode);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the placeholder container before adding four rows, so repeated calls do not stack
     * placeholders.
     */
    public void showShimmerItems(int shimmerLayoutResId, LayoutInflater inflater) {
        LinearLayout shimmerLayout = rootView.findViewById(R.id.shimmer_data);
        shimmerLayout.removeAllViews();
        for (int i = 0; i < 4; i++) {
            View shimmerItem = inflater.inflate(shimmerLayoutResId, null);
            shimmerLayout.addView(shimmerItem);
        }
    }

    /**
     * Points dataList at the AMO list or at holdingsList according to showAmoOrders and picks the
     * matching empty message. With reload it also pushes the list through setData, where a null
     * list shows the empty view.
     */
    public final void switchDataSource(boolean reload) {
        if (showAmoOrders) {
            dataList = amoOrdersList;
            emptyMessage = sortKeyName;
        } else {
            dataList = holdingsList;
            emptyMessage = holdingsEmptyMessage;
        }
        if (reload)
            setData(dataList, emptyMessage);
    }

    /**
     * Walks the tree depth first and sets every descendant's enabled flag; the root's own flag is
     * left unchanged.
     */
    public final void setEnabledRecursive(boolean enable, final ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); ++i) {
            View child = root.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                setEnabledRecursive(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * Sets up the controls of the current mode and, when showLoading is true, fills the shimmer
     * placeholder with rows of the matching layout. Modes 3 to 6 hide the search bar and modes 0
     * to 2 show it. Mode 4 adds the holdings notice, mode 5 the position spinner and mode 0 the
     * order-type spinner. It runs again after a swipe refresh, so listeners and adapters are set
     * anew each time.
     */
    public final void showLoadingState(boolean showLoading, LayoutInflater inflater) {
        if (mode >= 4) {
            rootView.findViewById(R.id.searching).setVisibility(View.GONE);
            if (showLoading)
                showShimmerItems(R.layout.shimmer_holding_item, inflater);
            if (mode == 4) {
                rootView.findViewById(R.id.holdings).setVisibility(View.VISIBLE);
                String url = "";
                try {
                    // If LoginData.getInstance throws a JSONException, url stays empty and the
                    // notice is hidden below.
                    url = LoginData.getInstance(context).holdingSupport;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The link is built only for the 'app.rocket.com' package when a support URL
                // exists. It covers the first 'Click here' in the hold_det string; if that text is
                // missing, the message is shown without a link. LinkMovementMethod is what lets
                // the span receive taps.
                if (context.getPackageName().equals("app.rocket.com") && !url.isEmpty()) {
                    String msg = getString(R.string.hold_det);
                    final SpannableString spannableString = new SpannableString(msg);
                    String clickStr = "Click here";
                    int i = msg.indexOf(clickStr);
                    if (i >= 0) {
                        spannableString.setSpan(new LinkSpan(url, context), i, i + clickStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    ((TextView) rootView.findViewById(R.id.holdDet)).setText(spannableString);
                    ((TextView) rootView.findViewById(R.id.holdDet)).setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    rootView.findViewById(R.id.holdDet).setVisibility(View.GONE);
                }
            } else if (mode == 5) {
                Spinner spinnerPnl = rootView.findViewById(R.id.pos_spinner);
                spinnerPnl.setVisibility(View.VISIBLE);
                String[] filterOptions = new String[]{
                        getString(R.string.all_pos),
                        getString(R.string.day_pos),
                        getString(R.string.bfp)
                };

                ArrayAdapter<String> posAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, filterOptions);
                posAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPnl.setAdapter(posAdapter);
                // Each selection stores the spinner position as positionFilter and reruns
                // refreshList; positions 0 to 2 follow the three option strings in order.
                spinnerPnl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        positionFilter = position;
                        refreshList();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                rootView.findViewById(R.id.pl).setVisibility(View.VISIBLE);
            }

        } else if (mode == 3) {
            rootView.findViewById(R.id.searching).setVisibility(View.GONE);
            if (showLoading)
                showShimmerItems(R.layout.shimmer_journal_item, inflater);
        } else if (mode < 3) {
            if (mode == 0) {
                Spinner spinner = rootView.findViewById(R.id.order_spinner);
                spinner.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.top1).setVisibility(View.GONE);
                rootView.findViewById(R.id.top2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.showSpinner1).setVisibility(View.VISIBLE);
                BarlowREditText edTxt = rootView.findViewById(R.id.search);
                // Leaving the keyboard with back shows the close-orders bar again, and focusing
                // the search field hides it.
                edTxt.setOnEditTextImeBackListener(new BarlowREditText.EditTextImeBackListener() {
                    @Override
                    public void onImeBack(BarlowREditText ctrl, String text) {
                        rootView.findViewById(R.id.closeOrdersLay).setVisibility(View.VISIBLE);
                    }
                });
                edTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            rootView.findViewById(R.id.closeOrdersLay).setVisibility(View.GONE);
                        }
                    }
                });

                String[] filterOptions = new String[]{
                        getString(R.string.order),
                        getString(R.string.amo_order)
                };

                ArrayAdapter<String> orderTypeAdapter = new ArrayAdapter<>(
                        context, android.R.layout.simple_spinner_item, filterOptions);
                orderTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(orderTypeAdapter);

                // Position 1 switches to AMO orders. dataList and the empty message are swapped
                // without a redraw, and refreshData then uses the 'amoorder' timer key and
                // redraws.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        showAmoOrders = position == 1;
                        switchDataSource(false);
                        refreshData(false);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // No-op
                    }
                });

                // Restores the spinner to the current choice when the controls are rebuilt.
                spinner.setSelection(showAmoOrders ? 1 : 0);
            }

            rootView.findViewById(R.id.searching).setVisibility(View.VISIBLE);
            if (showLoading)
                showShimmerItems(R.layout.shimmer_trade_item, inflater);
        }
    }

    /**
     * Parses holdingsJson into an OrderCache and hands it to the adapter and to an open
     * QuoteDetailFragment in mode 3. It does nothing unless the view and adapter exist, the page
     * is mode 4 and the JSON is non-empty. That is why updateAdapter calls it only after storing
     * the new adapter.
     */
    public final void loadHoldingDetails() {
        if (rootView == null || ordersAdapter == null) return;
        if (mode != 4) return;
        if (holdingsJson == null || holdingsJson.isEmpty()) return;

        OrderCache orderCache = new OrderCache();
        try {
            // Entries of msg.t1_holding become CachedOrder objects and entries of msg.cost_price
            // become CachedTrade objects, each put under its symbol. A missing field reads as an
            // empty string through optStringSafe.
            JSONObject msgObj = new JSONObject(holdingsJson).getJSONObject("msg");
            JSONArray t1Array = msgObj.getJSONArray("t1_holding");
            for (int i = 0; i < t1Array.length(); i++) {
                JSONObject entry = t1Array.getJSONObject(i);
                String symbol = optStringSafe(entry, "symbol");
                String type = optStringSafe(entry, "type");
                String qty = optStringSafe(entry, "qty");
                OrderCache.CachedOrder order = orderCache.new CachedOrder(symbol, type, qty);
                orderCache.orders.put(symbol, order);
            }

            JSONArray tradesArray = msgObj.getJSONArray("cost_price");
            for (int i = 0; i < tradesArray.length(); i++) {
                JSONObject entry = tradesArray.getJSONObject(i);
                String synId = optStringSafe(entry, "syn_id");
                String symbol = optStringSafe(entry, "symbol");
                String type = optStringSafe(entry, "type");
                String qty = optStringSafe(entry, "qty");
                String q1 = optStringSafe(entry, "q1");
                String q2 = optStringSafe(entry, "q2");
                String q3 = optStringSafe(entry, "q3");
                String q4 = optStringSafe(entry, "q4");
                String q5 = optStringSafe(entry, "q5");
                String q6 = optStringSafe(entry, "q6");
                String costPrice = optStringSafe(entry, "cost_price").trim();
                OrderCache.CachedTrade trade = orderCache.new CachedTrade(synId, symbol, type, qty, q1, q2, q3, q4, q5, q6, costPrice);
                orderCache.trades.put(symbol, trade);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PortfolioAdapter adapter = ordersAdapter;
        adapter.holdingsSummary = orderCache;
        // Per-row summary and P&L are recomputed only for the holdings view type, before
        // notifyDataSetChanged and computeSummary run.
        if (adapter.viewType == 4) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                adapter.computeSummaryAndPL(i);
            }
        }
        adapter.notifyDataSetChanged();
        adapter.computeSummary();

        // Only a QuoteDetailFragment in mode 3 receives the cache, and its fundamental page
        // refreshes only once both its view and that page exist.
        if (detailPanel == null || !(detailPanel instanceof QuoteDetailFragment)) return;
        QuoteDetailFragment detail = (QuoteDetailFragment) detailPanel;
        if (detail.mode != 3) return;

        detail.segmentInfo = orderCache;
        try {
            if (detail.rootView != null && detail.fundamentalPage != null) {
                detail.fundamentalPage.refreshAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 3 simply reloads recent searches. Other modes act only while this page is the pager's
     * current tab, then consult the activity's Stopwatch for the tab key. When it is not running
     * and either forceRefresh is set or it is idle, it is started and
     * OrderFragment.refreshPageData asks for new data while the current list is redrawn. Otherwise
     * only the last start time and the current list are shown.
     */
    public void refreshData(boolean forceRefresh) {
        if (mode == 3) {
            setLastUpdateTime("");
            try {
                HoldingsPresenter presenter = (HoldingsPresenter) ((OrderFragment.OrderPagerAdapter) hostListener).owner.presenter;
                ArrayList<?> recentSearches = presenter.getRecentSearches();
                setData(recentSearches, emptyMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            if (rootView == null || hostListener == null) return;

            // mode % 4 maps pages onto pager tabs: mode 5 belongs to tab 1 and mode 4 to tab 0.
            // With no ViewPager the check always passes.
            int currentTabIndex = mode % 4;
            ViewPager viewPager = ((OrderFragment.OrderPagerAdapter) hostListener).owner.viewPager;
            int selectedTab = viewPager == null ? (mode % 4) : viewPager.getCurrentItem();
            if (currentTabIndex != selectedTab)
                return;

            // AMO orders share mode 0 but have their own timer under tabKeys[3].
            String tabKey = showAmoOrders ? tabKeys[3] : tabKeys[mode];

            Stopwatch stopwatch = (MainActivityTab.isTablet ?
                    ((MainActivityTab) getActivity()).refreshTimers :
                    ((MainActivity) getActivity()).refreshTimers).get(tabKey);

            if (!stopwatch.running && (forceRefresh || stopwatch.idle)) {
                stopwatch.start();
                setLastUpdateTime(stopwatch.startedAt);

                OrderFragment.refreshPageData(((OrderFragment.OrderPagerAdapter) hostListener).owner,
                        tabKey, mode % 4);

                // The existing list is redrawn at once while new data is requested;
                // updateEmptyState then starts the shimmer if no list exists yet.
                if (dataList != null)
                    setData(dataList, emptyMessage);

                updateEmptyState();
            } else {
                setLastUpdateTime(stopwatch.startedAt);
                setData(dataList, emptyMessage);
            }

        } catch (Exception e) {
            // Any failure hides the loading placeholders, so the page does not stay in its loading
            // look.
            e.printStackTrace();
            hideShimmer();
        }
    }

    /**
     * Sends a HoldingRefresher for an open QuoteDetailFragment in mode 3 to that fragment's
     * activity. runOnUiThread runs it at once when already on the UI thread and posts it
     * otherwise.
     */
    public void refreshOnUiThread() {
        if (detailPanel instanceof QuoteDetailFragment) {
            QuoteDetailFragment fragment = (QuoteDetailFragment) detailPanel;
            if (fragment.mode == 3) {
                try {
                    ((Activity) fragment.context).runOnUiThread(new HoldingRefresher(fragment));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies one split feed tick to an open QuoteDetailFragment, where tickParts[4] holds the
     * token. A tick for the main scrip or its alternate updates that Scrip's quote fields, and a
     * tick for the shown scrip also redraws the quote. Ticks with fewer than 45 fields are
     * ignored, and the extended fields from index 47 on are read only when there are more than 60.
     */
    public void onTickUpdate(String[] tickParts) {
        if (ordersAdapter == null) return;

        if (detailPanel != null && detailPanel instanceof QuoteDetailFragment) {
            QuoteDetailFragment detail = (QuoteDetailFragment) detailPanel;
            try {
                if (tickParts.length < 45) return;

                Scrip activeScrip = detail.currentScrip();
                if ((activeScrip != null && detail.scrip.token.equals(tickParts[4]))
                        || (detail.altScrip != null && detail.altScrip.token.equals(tickParts[4]))) {

                    Scrip target = activeScrip.token.equals(tickParts[4]) ? activeScrip : detail.altScrip;

                    // Subscribes once per scrip; later ticks only update the values.
                    String securityKey = null;
                    if (detail.scrip.token.equals(tickParts[4])) {
                        detail.isTabLoad = true;
                        if (detail.primarySubscription == null) {
                            detail.primarySubscription = detail.subscribe(target.token);
                            securityKey = activeScrip.token + "^" + activeScrip.segment + "^" + activeScrip.symbol;
                        }
                    } else {
                        detail.historyChecked = true;
                        if (detail.pairedSubscription == null) {
                            detail.pairedSubscription = detail.subscribe(target.token);
                            securityKey = detail.altScrip.token + "^" + detail.altScrip.segment + "^" + detail.altScrip.symbol;
                        }
                    }
                    // The security-info request goes out only on the tick that created a
                    // subscription.
                    if (securityKey != null) {
                        ((OrderFragment.OrderPagerAdapter) detail.presenter).fetchSecurityInfo(securityKey);
                    }

                    // Empty fields leave the previous value in place, so a partial tick overwrites
                    // only what it carries. An exception part way stops the remaining fields but
                    // keeps those already set.
                    try {
                        if (!tickParts[8].isEmpty()) {
                            target.ltp = tickParts[8];
                        }
                        if (!tickParts[7].isEmpty()) {
                            target.lastTradeTime = tickParts[7];
                        }
                        if (!tickParts[9].isEmpty()) {
                            target.lastTradeQty = tickParts[9];
                        }
                        if (!tickParts[10].isEmpty()) {
                            target.change = tickParts[10];
                        }
                        if (!tickParts[11].isEmpty()) {
                            target.changePercent = tickParts[11];
                        }
                        if (!tickParts[12].isEmpty()) {
                            target.volume = tickParts[12];
                        }
                        if (!tickParts[13].isEmpty()) {
                            target.avgTradePrice = tickParts[13];
                        }
                        if (tickParts.length > 60) {
                            if (!tickParts[47].isEmpty()) {
                                target.open = tickParts[47];
                            }
                            if (!tickParts[48].isEmpty()) {
                                target.high = tickParts[48];
                            }
                            if (!tickParts[49].isEmpty()) {
                                target.low = tickParts[49];
                            }
                            if (!tickParts[50].isEmpty()) {
                                target.close = tickParts[50];
                            }
                            if (!tickParts[51].isEmpty()) {
                                target.upperCircuit = tickParts[51];
                            }
                            if (!tickParts[52].isEmpty()) {
                                target.lowerCircuit = tickParts[52];
                            }
                            if (!tickParts[53].isEmpty()) {
                                target.yearHigh = tickParts[53];
                            }
                            if (!tickParts[54].isEmpty()) {
                                target.yearLow = tickParts[54];
                            }
                            if (!tickParts[59].isEmpty()) {
                                target.openInterest = tickParts[59];
                            }
                            if (!tickParts[55].isEmpty()) {
                                target.totalBuyQty = tickParts[55];
                            }
                            if (!tickParts[56].isEmpty()) {
                                target.totalSellQty = tickParts[56];
                            }
                            if (!tickParts[62].isEmpty()) {
                                target.lastUpdateTime = tickParts[62];
                            }
                            tickParts[64].isEmpty();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only the shown scrip is redrawn here; ticks for the alternate scrip update its
                // data without a redraw.
                if (activeScrip != null && activeScrip.token.equals(tickParts[4])) {
                    detail.showQuote(activeScrip);
                    detail.pushUpdate(tickParts);
                    detail.setTextById(R.id.dpr, tickParts[61]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the list and message first, even with no view, so a later refresh can use them. A
     * null list shows the empty state. Otherwise, and only while this page is the current pager
     * tab, LogEntry lists go straight to updateAdapter and all other lists go through refreshList
     * for search, filter and sort.
     */
    public void setData(ArrayList<?> data, String message) {

        emptyMessage = message;
        dataList = data;

        try {
            if (rootView == null)
                return;

            ((TextView) rootView.findViewById(R.id.emptyViewTxt)).setText(emptyMessage);

            if (data == null) {
                rootView.findViewById(R.id.searchingPl).setVisibility(View.GONE);
                rootView.findViewById(R.id.line).setVisibility(View.GONE);
                rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                hideShimmer();

                if (mode == 4) {
                    rootView.findViewById(R.id.noHolding).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.haveHolding).setVisibility(View.GONE);
                    rootView.findViewById(R.id.searchingPl).setVisibility(View.GONE);
                    rootView.findViewById(R.id.line).setVisibility(View.GONE);
                } else if (mode == 5) {
                    rootView.findViewById(R.id.noNetPos).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.haveNetPos).setVisibility(View.GONE);
                    rootView.findViewById(R.id.searchingPl).setVisibility(View.GONE);
                    rootView.findViewById(R.id.line).setVisibility(View.GONE);
                    ((Spinner) rootView.findViewById(R.id.pos_spinner)).setVisibility(View.GONE);
                }

                return;
            }

            // Same tab check as refreshData. Without a hostListener the data stays stored but
            // nothing is drawn.
            if (hostListener != null) {
                int currentTabIndex = mode % 4;
                ViewPager viewPager = ((OrderFragment.OrderPagerAdapter) hostListener).owner.viewPager;
                int selectedTab = viewPager == null ? (mode % 4) : viewPager.getCurrentItem();
                if (currentTabIndex != selectedTab)
                    return;
            } else {
                return;
            }

            // LogEntry lists are passed on as they are, skipping search, filter and sort.
            if (data.size() > 0 && data.get(0) instanceof LogEntry) {
                try {
                    updateAdapter(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                refreshList();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Completes a scrip lookup for an open QuoteDetailFragment in mode 2. A null scrip closes the
     * panel with a toast. Any other scrip is shown, loaded and subscribed for quotes, and its
     * security info is requested. After a non-null scrip, a pending adapter refresh is restarted
     * and pendingRefresh is cleared.
     */
    public void onScripSelected(Scrip scrip) {
        if (detailPanel == null || !(detailPanel instanceof QuoteDetailFragment)) return;
        QuoteDetailFragment fragment = (QuoteDetailFragment) detailPanel;
        if (fragment.mode != 2) return;

        if (scrip == null) {
            detailPanel.dismiss();
            detailPanel = null;
            // The toast appears only while ToastManager reports the context and this fragment as
            // active.
            if (ToastManager.isContextActive(context, this))
                ToastManager.showToast(context, "Scrip not availabe", Toast.LENGTH_LONG);
            return;
        }

        fragment.scrip = scrip;
        fragment.setupPager();
        Scrip shownScrip = fragment.scrip;
        fragment.lastOutBoundCommand = fragment.initialValue = shownScrip.exchange;
        fragment.showQuote(shownScrip);

        // The same token^segment^symbol id serves as the subscription id and as the security-info
        // key.
        String securityId = scrip.token + "^" + scrip.segment + "^" + scrip.symbol;
        fragment.scheduleLoad(scrip, true);

        // Subscribes only when this id differs from the last one sent and the segment is known, so
        // reselecting the same scrip does not subscribe twice.
        if (!fragment.lastCmd.equals(securityId) && !fragment.scrip.segment.isEmpty() && fragment.context != null) {
            fragment.lastCmd = securityId;
            if (MainActivityTab.isTablet)
                ((MainActivityTab) fragment.context).subscribeQuote(fragment.scrip.token, securityId);
            else
                ((MainActivity) fragment.context).subscribeQuote(fragment.scrip.token, securityId);
        }

        String fullKey = scrip.token + "^" + scrip.segment + "^" + scrip.symbol;
        ((OrderFragment.OrderPagerAdapter) hostListener).fetchSecurityInfo(fullKey);

        // Cancels any queued adapter update. It then resets the selection when the adapter has no
        // progress bar, or else posts a new ProgressTicker to run at once. updateRunnable keeps
        // the new task so the next call can cancel it.
        if (pendingRefresh) {
            PortfolioAdapter adapter = ordersAdapter;
            Runnable refreshTask = adapter.updateRunnable;
            if (refreshTask != null) {
                adapter.handler.removeCallbacks(refreshTask);
            }
            if (adapter.progressBar == null) {
                adapter.selectedPosition = -1;
            } else {
                ProgressTicker task = new ProgressTicker(adapter);
                adapter.updateRunnable = task;
                adapter.handler.postDelayed(task, 0L);
            }
        }

        pendingRefresh = false;
    }

    /**
     * With no data yet the shimmer placeholder runs; with data, the progress bar and list are
     * shown until updateAdapter hides the bar. The empty view is hidden in both cases.
     */
    public void updateEmptyState() {
        if (shimmerContainer != null && dataList == null) {
            shimmerContainer.startShimmer();
            shimmerContainer.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
        } else if (dataList != null && rootView != null) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty string instead of throwing when the key is missing.
     */
    public String optStringSafe(JSONObject obj, String key) {
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Swallows every exception, for example when called before onViewCreated has looked up the
     * shimmer container.
     */
    public void hideShimmer() {
        try {
            if (rootView == null) return;
            shimmerContainer.setVisibility(View.GONE);
            shimmerContainer.stopShimmer();
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            // no-op
        }
    }

    /**
     * Integer.parseInt rejects decimals and blanks, so '10' gives 10 but '10.0', '' or null give
     * 0.
     */
    public final int parseIntSafe(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes amount with two decimals into the given TextView. The rupee sign is left off only for
     * colour-coded values on ids other than tod_pl and totalHolding. The percent ids get a '%' and
     * no smaller decimals, while all others show the digits after '.' at 13dp. Example: -1234.5
     * with colorCode true on another id shows '-1234.50' in red, with '50' smaller. Zero and
     * positive values are green.
     */
    public void setAmountText(int resourceId, double amount, boolean colorCode) {
        TextView textView = rootView.findViewById(resourceId);
        String prefix = (colorCode && R.id.tod_pl != resourceId && R.id.totalHolding != resourceId) ? "" : "\u20B9 ";
        String suffix = (resourceId == R.id.toPLpercent || resourceId == R.id.tod_per) ? "%" : "";
        // String.format uses the default locale; where that writes a decimal comma, no '.' is
        // found and the text is set without the size span.
        String amountStr = String.format("%.2f", amount);
        String displayText = prefix + amountStr + suffix;

        int index = displayText.indexOf(".");
        if (resourceId != R.id.toPLpercent && resourceId != R.id.tod_per && index != -1) {
            SpannableString spannable = new SpannableString(displayText);
            spannable.setSpan(new AbsoluteSizeSpan(13, true),
                    index + 1, displayText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        } else {
            textView.setText(displayText);
        }

        if (colorCode) {
            int colorRes = amount < 0 ? R.color.txtRed : R.color.txtGrn;
            textView.setTextColor(context.getResources().getColor(colorRes));
        }
    }

    /**
     * An empty timestamp hides the whole fullTime row; a non-empty one shows and fills
     * LastUpdatetime.
     */
    public void setLastUpdateTime(String timestamp) {
        if (rootView == null) return;

        if (timestamp.isEmpty()) {
            rootView.findViewById(R.id.fullTime).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.LastUpdatetime).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.LastUpdatetime)).setText(timestamp);
        }
    }

    /**
     * Prepares feed and lookup requests for the given rows, switches the empty-state views, then
     * installs a new PortfolioAdapter over the rows. exchanges collects '~'-joined keys sent as
     * one OPENi feed request. symbols collects segment^symbol pairs for rows with no known token,
     * and positionFetchRequest collects position keys. The parameter shadows the field, so the
     * empty-state checks use this.dataList, the unfiltered list, while the adapter shows the
     * filtered one.
     */
    public final void updateAdapter(ArrayList<?> dataList) throws Exception {
        try {
            String exchanges = "";
            String symbols = "";
            String positionFetchRequest = "";
            // Read once before the loop; the tick-size request below depends on whether this list
            // is empty.
            ArrayList<QuoteRow> tickSizes = ((OrderFragment.OrderPagerAdapter) hostListener).getTickSizes();

            for (int i = 0; i < dataList.size(); i++) {
                String exchange, heading, msgCode;

                if (mode == 0) {
                    TradeBookRow row = (TradeBookRow) dataList.get(i);
                    if (!row.symbol.isEmpty()) {
                        exchange = row.getExchange();
                        heading = row.getSegment();
                        // Exchange code: BSE gives 1, NSE 2, MCX 5 and anything else 3.
                        // segmentCode and instrumentCode map the segment names the same way, with
                        // unknown names giving '0'. Example: an NSE Equity row ABC adds 'ABC^2^1'
                        // to exchanges.
                        msgCode = (exchange.equals("BSE") ? "1" :
                                (exchange.equals("NSE") ? "2" :
                                        (exchange.equals("MCX") ? "5" : "3"))) + "";
                        String segmentCode = "NSECUR";
                        if (heading.equals("Equity")) {
                            segmentCode = "EQ";
                        } else if (heading.equals("Derivative")) {
                            segmentCode = "NSEDER";
                        } else if (heading.equals("Commodities")) {
                            segmentCode = "MCXCOM";
                        } else if (!heading.equals("Currency")) {
                            segmentCode = "0";
                        }

                        String instrumentCode = (heading.equals("Equity") ? "1" :
                                (heading.equals("Derivative") ? "2" :
                                        (heading.equals("Commodities") ? "3" :
                                                (heading.equals("Currency") ? "4" : "0")))) + "";

                        if (!exchanges.isEmpty()) exchanges += "~";
                        exchanges += row.symbol + "^" + msgCode + "^" + instrumentCode;

                        // Rows with instrument code 3 or 4 need no token. Others take a token from
                        // tokenMap first, then from a cached Scrip with a non-empty token, and
                        // otherwise queue a pair such as 'EQ^ABC' in symbols for lookup.
                        if (!instrumentCode.equals("3") && !instrumentCode.equals("4")) {
                            Scrip scrip = findScrip(row.symbol);
                            String token = lookupToken(row.symbol);

                            if (token != null) {
                                row.oeToken = token;
                            } else if (scrip == null || scrip.token.isEmpty()) {
                                if (!symbols.isEmpty()) symbols += "~";
                                symbols += segmentCode + "^" + row.symbol;
                            } else {
                                row.oeToken = scrip.token;
                            }
                        }
                    }

                } else if (mode == 4) {
                    StockHolding holding = (StockHolding) dataList.get(i);
                    if (!holding.stockName.isEmpty()) {
                        if (!exchanges.isEmpty()) exchanges += "~";
                        exchanges += holding.marketType;
                    }

                } else if (mode == 5) {
                    PositionRow positionRow = (PositionRow) dataList.get(i);
                    if (!positionRow.symbol.isEmpty()) {
                        // Each position key is followed by a comma; the last comma is cut off
                        // before the request is sent.
                        positionFetchRequest += positionRow.select + ",";
                        if (!exchanges.isEmpty()) exchanges += "~";
                        exchanges += positionRow.cmpId;
                    }

                } else if (mode == 2) {
                    // Order rows add no request entries; the cast only checks the row type.
                    OrderRow row = (OrderRow) dataList.get(i);

                } else if (mode == 1) {
                    TradeRow row = (TradeRow) dataList.get(i);
                    String tradeKey = row.uniqueId;

                    if (!tradeKey.isEmpty()) {
                        String segmentCode = "";
                        try {
                            // The segment code is the text between the first and the last '^', so
                            // uniqueId 'T^A^B^2^X' gives 'A^B^2'. With fewer than two '^' the
                            // substring call throws; the row then adds nothing to exchanges and
                            // segmentCode stays empty.
                            segmentCode = tradeKey.substring(
                                    tradeKey.indexOf("^") + 1,
                                    tradeKey.lastIndexOf("^")
                            );

                            if (!exchanges.isEmpty()) exchanges += "~";
                            exchanges += segmentCode;
                        } catch (Exception ignored) {
                        }

                        // Codes ending in 3 or 4 need no token, and the others resolve as in mode
                        // 0. Failing that, the request is the segment code, directly followed by
                        // the segment name picked from its third '^' part, then '^' and the
                        // symbol. Example: 'A^B^2' and ABC give 'A^B^2NSEDER^ABC'.
                        if (!segmentCode.endsWith("3") && !segmentCode.endsWith("4")) {
                            Scrip scrip = findScrip(row.symbol);
                            String token = lookupToken(row.symbol);

                            if (token != null) {
                                row.token = token;
                            } else if (scrip != null && !scrip.token.isEmpty()) {
                                row.token = scrip.token;
                            } else {
                                if (!symbols.isEmpty()) symbols += "~";
                                String request = segmentCode;
                                String suffix = segmentCode.split("\\^")[2];
                                String segment = suffix.equals("1") ? "EQ" :
                                        (suffix.equals("2") ? "NSEDER" :
                                                (suffix.equals("3") ? "MCXCOM" :
                                                        (suffix.equals("4") ? "NSECUR" : "0")));
                                request += segment + "" + "^" + row.symbol;
                                symbols += request;
                            }
                        }
                    }
                }
            }

            // All subscriptions go out in one OPENi request, and only when at least one row
            // contributed a key.
            if (!exchanges.isEmpty()) {
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) context).sendFeedRequest("OPENi", exchanges);
                } else {
                    ((MainActivity) context).sendFeedRequest("OPENi", exchanges);
                }
            }

            // Tick sizes are requested only while the host's list of them is empty.
            if (!hasItems(tickSizes)) {
                if (!symbols.isEmpty()) {
                    ((OrderFragment.OrderPagerAdapter) hostListener).fetchTickSizes(symbols);
                }
            }

            if (mode == 2 || mode == 3) {
                rootView.findViewById(R.id.subTitle).setVisibility(View.GONE);
            }

            if (mode == 5) {
                ((TextView) rootView.findViewById(R.id.subTitle)).setText(
                        "Your Positions, if any would be visible 1 hour before market opens"
                );

                // Example: select keys p1 and p2 give the request '[p1,p2]'.
                if (positionFetchRequest.length() > 0 && fetchedCount < dataList.size()) {
                    String rawRequest = positionFetchRequest.substring(0, positionFetchRequest.length() - 1);
                    ((OrderFragment.OrderPagerAdapter) hostListener).fetchPositions("[" + rawRequest + "]");
                }

                // Runs before the adapter is built below, so the cached metrics are already on the
                // rows it receives.
                attachCachedDetails();
            }

            if (mode == 4) {
                // A list of one element or fewer holds at most the total row, so the no-holdings
                // panel is shown.
                if (this.dataList.size() <= 1) {
                    rootView.findViewById(R.id.noHolding).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.haveHolding).setVisibility(View.GONE);
                    rootView.findViewById(R.id.searchingPl).setVisibility(View.GONE);
                    rootView.findViewById(R.id.line).setVisibility(View.GONE);
                    rootView.findViewById(R.id.subTitle).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.noHolding).setVisibility(View.GONE);
                    rootView.findViewById(R.id.haveHolding).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.searchingPl).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.line).setVisibility(View.VISIBLE);

                    // For a non-empty list, the empty view text becomes a no-match message that
                    // names the current query.
                    String query = ((EditText) rootView.findViewById(R.id.searchEdTxt)).getText().toString();
                    ((TextView) rootView.findViewById(R.id.emptyViewTxt))
                            .setText("Cannot find anything matching in " + query);
                    rootView.findViewById(R.id.subTitle).setVisibility(View.GONE);
                }

            } else if (mode != 5) {
                if (mode < 3) {
                    // Modes 0 to 2 take the no-match query from the search field, not from
                    // searchEdTxt.
                    if (this.dataList.size() <= 1) {
                        ((TextView) rootView.findViewById(R.id.emptyViewTxt)).setText(emptyMessage);
                        rootView.findViewById(R.id.subTitle).setVisibility(View.VISIBLE);
                    } else {
                        String query = ((EditText) rootView.findViewById(R.id.search)).getText().toString();
                        ((TextView) rootView.findViewById(R.id.emptyViewTxt))
                                .setText("Cannot find anything matching in " + query);
                        rootView.findViewById(R.id.subTitle).setVisibility(View.GONE);

                        // With exactly one row plus the total row, the loading spinner and
                        // close-orders bar are hidden and the inner button is shown.
                        if (this.dataList.size() == 2) {
                            rootView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
                            rootView.findViewById(R.id.closeOrdersLay).setVisibility(View.GONE);
                            rootView.findViewById(R.id.inner).setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else {
                if (this.dataList.size() <= 1) {
                    rootView.findViewById(R.id.noNetPos).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.haveNetPos).setVisibility(View.GONE);
                    rootView.findViewById(R.id.searchingPl).setVisibility(View.GONE);
                    rootView.findViewById(R.id.line).setVisibility(View.GONE);
                    ((Spinner) rootView.findViewById(R.id.pos_spinner)).setVisibility(View.GONE);
                    rootView.findViewById(R.id.subTitle).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.noNetPos).setVisibility(View.GONE);
                    rootView.findViewById(R.id.haveNetPos).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.searchingPl).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                    ((Spinner) rootView.findViewById(R.id.pos_spinner)).setVisibility(View.VISIBLE);

                    String query = ((EditText) rootView.findViewById(R.id.searchEdTxt)).getText().toString();
                    ((TextView) rootView.findViewById(R.id.emptyViewTxt))
                            .setText("Cannot find anything matching in " + query);
                    rootView.findViewById(R.id.subTitle).setVisibility(View.GONE);
                }
            }

            // When only the total row remains, or mode 2 has no rows at all, the search controls
            // are disabled and the close-orders bar is hidden; mode 0 re-enables them otherwise.
            // Mode 2 is tested for zero because its list has no total row.
            if ((this.dataList.size() == 1 && mode != 2) ||
                    (mode == 2 && this.dataList.size() == 0)) {

                int layoutId = (mode == 0) ? R.id.searching1 : R.id.searching;
                LinearLayout layout = rootView.findViewById(layoutId);
                setEnabledRecursive(false, layout);
                rootView.findViewById(R.id.closeOrdersLay).setVisibility(View.GONE);

            } else if (mode == 0) {
                LinearLayout layout = rootView.findViewById(R.id.searching1);
                setEnabledRecursive(true, layout);
                rootView.findViewById(R.id.closeOrdersLay).setVisibility(View.VISIBLE);
            }

            // Loading placeholders end here, just before the new adapter is attached.
            shimmerContainer.setVisibility(View.GONE);
            shimmerContainer.stopShimmer();
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            PortfolioAdapter adapter = new PortfolioAdapter(
                    mode,
                    context,
                    dataList,
                    MainActivityTab.isTablet ? ((MainActivityTab) context).scripCache : ((MainActivity) context).scripCache,
                    rootView.findViewById(R.id.emptyView),
                    positionFilter
            );

            // Stored before loadHoldingDetails, which reads ordersAdapter and returns early while
            // it is null.
            ordersAdapter = adapter;
            adapter.setListener(new OrdersFragmentSearchListener(this));

            if (mode == 5) {
                adapter.setTotalView(rootView.findViewById(R.id.total));
            } else if (mode == 4) {
                loadHoldingDetails();
            }

            recyclerView.setAdapter(ordersAdapter);
            // Item animations are turned off; each update replaces the whole adapter.
            recyclerView.setItemAnimator(null);

            ((OrderFragment.OrderPagerAdapter) hostListener).refreshPage(mode % 4);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasItems(ArrayList<QuoteRow> tickSizes) {
        return tickSizes.size() > 0;
    }

    /**
     * Any exception, such as a context of the other activity type, gives null; callers treat null
     * as no token and fall back to the scrip cache.
     */
    public String lookupToken(String code) {
        try {
            if (MainActivityTab.isTablet) {
                return ((MainActivityTab) context).tokenMap.get(code);
            }
            return ((MainActivity) context).tokenMap.get(code);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any exception, such as a context of the other activity type, gives null, which callers treat
     * as no cached scrip.
     */
    public Scrip findScrip(String code) {
        try {
            if (MainActivityTab.isTablet) {
                return ((MainActivityTab) context).scripCache.get(code);
            }
            return ((MainActivity) context).scripCache.get(code);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }

}
