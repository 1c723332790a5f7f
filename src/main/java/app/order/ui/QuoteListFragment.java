/*
 * Displays one watchlist's quotes in a RecyclerView as a list, a 3-column grid or a heat map, and
 * acts as the injected presenter's ResultCallback. A load runs loadData → presenter.loadWatch →
 * showWatchList, which splits the quotes by whether they carry a last price, then sortAndFilter →
 * refreshList. refreshList fills the token-keyed itemMap and either builds a new QuotesAdapter or
 * diffs the adapter's token list against the new rows, sending OPENnew and REMOVE commands to the
 * host activity. Live ticks arrive through onQuoteTick and applyTickerUpdate, and detail results
 * through updateQuotes, which feed whichever bottom sheet is open. onCreate must set
 * presenter.view before any load, and onViewCreated must bind the views before loadData runs.
 */
package app.order.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AppActions;
import app.config.ToastManager;
import app.market.watchlist.WatchlistFragment;
import app.market.watchlist.WatchlistFragment.QuotePositionListener;
import app.model.ItemEntry;
import app.model.LinkItem;
import app.model.LoginData;
import app.model.OrderResponse;
import app.model.QuotePair;
import app.model.Scrip;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.ui.search.SearchFragment;
import app.rocket.com.util.DragLinearLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows one watchlist's quotes as a list, a 3-column grid or a heat map, and receives presenter
 * results through ResultCallback. context is cast to MainActivityTab when MainActivityTab.isTablet
 * is set, otherwise to MainActivity.
 */
public class QuoteListFragment extends dagger.android.support.DaggerFragment implements ResultCallback {
    /**
     * When above 0, onViewCreated switches to category mode with two spinners; 5 preselects the
     * second entry of the first spinner and any other positive value preselects the third.
     */
    public int filterType=0;
    /**
     * A null adapter makes the next refreshList build a fresh one; several paths null it on
     * purpose so that new rows are not diffed against rows from an earlier category or layout.
     */
    public QuotesAdapter adapter;
    public RecyclerView recyclerView;
    public View rootView;
    @Inject
    public WatchlistManager presenter;

    /**
     * Read as a WatchlistFragment.QuotePositionListener in showWatchList and refreshList, whose
     * outer fragment and index tie this page to the pager and its tab count.
     */
    public QuoteListener listener;
    /**
     * Holds only quotes with a non-empty last price and is the only list shown; sendOpenQuotes
     * sends both this list and otherQuotes.
     */
    public ArrayList<Scrip> allQuotes = new ArrayList<>();
    public ArrayList<Scrip> otherQuotes=new ArrayList<>();
    /**
     * Row whose details were requested; updateQuotes accepts a details array only when index 4 of
     * it equals this row's token, and showBottomSheet needs it to be non-null.
     */
    public Scrip selectedItem;
    public LinearLayout listContainer;
    /**
     * Decides in updateQuotes whether matching details build a new QuoteDetailSheet (true) or
     * refresh an open RefreshablePortfolio in place (false).
     */
    public boolean showDetailSheet = false;
    /**
     * Passed to presenter.loadWatch and cleared by the first showWatchList, so only the first
     * request carries true.
     */
    public boolean firstLoad=true;
    public Context context;
    public ShimmerFrameLayout shimmerView;
    /**
     * selectedKey is the id of the chosen category; while it is null loadData shows only the empty
     * view, and sendOpenQuotes prefixes every OPEN command with it.
     */
    public String subKey,tertiaryKey,selectedKey;
    /**
     * Spinner entry k (k ≥ 1) maps to categories.get(k - 1), because entry 0 of the spinner is the
     * placeholder label.
     */
    public ArrayList<ItemEntry> categories;
    public FilterDialog filterSheet;
    /**
     * Positions into uniqueSegments, so they stay meaningful only while the set of exchanges is
     * unchanged.
     */
    public ArrayList<Integer> selectedFilters=new ArrayList<>();
    /**
     * sortMode -1 leaves rows unsorted, 0 sorts by symbol, 1 by change percent and 2 by absolute
     * change; spinnerPosition is the last category position handled, used to ignore repeated
     * selections.
     */
    public int sortMode=-1,spinnerPosition;
    /**
     * Token to OrderResponse map rebuilt on each showWatchList and filled by refreshList; the
     * adapter is handed this same map when created.
     */
    public HashMap<String,OrderResponse> itemMap;
    /**
     * Copied into SearchFragment.mode when the search screen is opened.
     */
    public int sourceIndex;
    /**
     * Cleared whenever showBottomSheet opens the portfolio sheet.
     */
    public boolean sheetPending;
    /**
     * Holds the OptionSwipeHelper of the current adapter so updateLayoutManager can allow swiping
     * only in list mode.
     */
    public ItemTouchHelper.Callback itemTouchCallback;
    /**
     * Remembered so refreshList can detach the old helper before attaching a new one, leaving a
     * single touch helper on the RecyclerView.
     */
    private ItemTouchHelper attachedTouchHelper;

    public QuoteListFragment() {
    }

    /**
     * Stores which source opened this list; the value is forwarded to the search screen.
     */
    public QuoteListFragment(int source) {
        sourceIndex=source;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // Every later cast to MainActivity or MainActivityTab goes through this activity
        // reference.
        context=getActivity();
        // Registers this fragment as the presenter's result receiver; onDestroy clears it again so
        // results stop reaching a destroyed fragment.
        presenter.view = this;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView= inflater.inflate(R.layout.fragment_quote, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the adapter and sheet references lets a recreated view build a new adapter
        // instead of diffing into a stale one.
        adapter=null;
        bottomSheet=null;
        try{
            ((WatchlistManager) presenter).view = null;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onViewCreated in the fragment lifecycle, so the views are bound; nulling the
        // adapter makes refreshList attach a new one to the new RecyclerView.
        adapter=null;
        loadData();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listContainer=rootView.findViewById(R.id.listView);
        recyclerView=rootView.findViewById(R.id.recyclerView);
        // View type 0 is the list; types 1 and 2 both use a 3-column grid, the same mapping
        // updateLayoutManager applies.
        if (presenter.getViewType()==0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }else{
            recyclerView.setLayoutManager(new GridLayoutManager(context,3));
        }
        SwipeRefreshLayout pullToRefresh = rootView.findViewById(R.id.swipeRefresh);
        // The pull indicator is cleared at once because the shimmer shows progress; the reload
        // passes true for both flags, unlike loadData, which passes firstLoad and false.
        pullToRefresh.setOnRefreshListener(() -> {
            pullToRefresh.setRefreshing(false);
            presenter.loadWatch(selectedKey,subKey,tertiaryKey,true,true);
        });
        // The layout must declare listContainer as a DragLinearLayout, since it is cast without a
        // check and given the scroll view it drags within.
        DragLinearLayout layout=(DragLinearLayout)listContainer;
        layout.setContainerScrollView(rootView.findViewById(R.id.scrollView));

        shimmerView=rootView.findViewById(R.id.shimmer_view_container);
        ((NestedScrollView)rootView.findViewById(R.id.scrollView)).setNestedScrollingEnabled(true);
        // Category mode: the default header replaces the search header and the user must pick a
        // category before any quotes load.
        if (filterType>0){
            rootView.findViewById(R.id.for_default).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.for_search).setVisibility(View.GONE);

            Spinner spinner= rootView.findViewById(R.id.ind);
            Spinner spinnerWatch= rootView.findViewById(R.id.ind_watch);
            spinnerWatch.setVisibility(View.VISIBLE);
            String[] stringArray = new String[]{getString( R.string.sel_one), getString(R.string.indices),getString(R.string.sectors)};
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, stringArray);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
            String[] s=new String[]{"Select One"};
            ArrayAdapter<String> adapter2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, s);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerWatch.setAdapter(adapter2);
            // i is 1 for filterType 5 and 2 otherwise, so the first spinner shows either the
            // indices or the sectors entry.
            int i = filterType ==5?1:2;
            spinner.setSelection(i);
            ArrayList<String> items=new ArrayList<>();
                    items.add("Select One");
            if (i>0){
                try {
                    LoginData loginData = LoginData.getInstance(context);
                    // i picks the category source from the session data: 1 reads typeTwoItems and
                    // 2 reads typeThreeItems; a JSONException leaves only the placeholder entry.
                    categories = i == 1 ? loginData.typeTwoItems: loginData.typeThreeItems;
                    for (ItemEntry item : categories) {
                        items.add(item.label);
                    }

                }catch(JSONException e){
                    e.printStackTrace();
                }
            }

            // The list starts cleared and the empty view stays visible until a category is chosen.
            listContainer.removeAllViews();
            rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerWatch.setAdapter(adapter);
            // Starting spinnerPosition at 0 matches the initial selection, so the spinner's first
            // callback with position 0 returns early at the check below.
            spinnerWatch.setSelection(0);
            spinnerPosition=0;
            spinnerWatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // A repeated selection of the same position does nothing; for example, the
                    // first callback at position 0 returns here without loading.
                    if (spinnerPosition ==i) return;
                    spinnerPosition =i;
                    // Choosing the placeholder clears the key, so loadData shows the empty view
                    // and hides the list.
                    if (spinnerPosition ==0){
                        selectedKey=null;
                    }else{
                        // For example, position 3 reads categories.get(2).id; the shimmer is shown
                        // and the adapter dropped so the new category's rows build a new adapter.
                        selectedKey=categories.get(i-1).id;
                        shimmerView.setVisibility(View.VISIBLE);
                        listContainer.removeAllViews();
                        QuoteListFragment.this.adapter=null;
                    }
                    loadData();

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // The filter button works only after a real category has been picked, since before
            // that there are no quotes to filter.
            rootView.findViewById(R.id.filter11).setOnClickListener(v->{
                if (spinnerWatch.getSelectedItemPosition()>0){
                    showFilterSheet();
                }
            });
        }

        // Hands the current allQuotes list to the host's SearchFragment, resets its query, and
        // replaces screen1 with it on the back stack; the two branches differ only in which host
        // activity class is used.
        rootView.findViewById(R.id.search).setOnClickListener(v -> {
            if (MainActivityTab.isTablet) {
                MainActivityTab mainActivityTab = (MainActivityTab) context;
                mainActivityTab.setSearchVisible(true);
                mainActivityTab.searchMode = true;
                SearchFragment searchFragment = mainActivityTab.searchFragment;
                searchFragment.mode = sourceIndex;
                searchFragment.watchList = allQuotes;
                searchFragment.tabType = 0;
                searchFragment.lastQuery = "";
                mainActivityTab.searchShown = true;
                mainActivityTab.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.screen1, mainActivityTab.searchFragment)
                        .addToBackStack("searchFragment")
                        .commit();
                mainActivityTab.screenDepth = 1;
            }else{
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.setSearchVisible(true);
                mainActivity.searchMode = true;
                SearchFragment searchFragment = mainActivity.searchFragment;
                searchFragment.mode = sourceIndex;
                searchFragment.watchList = allQuotes;
                searchFragment.tabType = 0;
                searchFragment.lastQuery = "";
                mainActivity.searchShown = true;
                mainActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.screen1, mainActivity.searchFragment)
                        .addToBackStack("searchFragment")
                        .commit();
                mainActivity.screenDepth = 1;
            }
        });
        // Shows a popup with the three layouts and highlights the current one; picking a different
        // layout stores it in the presenter and asks the watchlist fragment to refresh its
        // layouts.
        rootView.findViewById(R.id.switch_view).setOnClickListener(v -> {
            try {
                View popUpview = View.inflate(context, R.layout.popup_switch, null);
                popUpview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                final PopupWindow window = new PopupWindow(popUpview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // The popup is anchored below the tapped button, offset by 5 pixels in each
                // direction; exceptions while building it are swallowed, so a failed popup changes
                // nothing.
                window.showAsDropDown(v, 5, 5);
                try {
                    switch (presenter.getViewType()) {
                        case 0:
                            setViewOption((TextView) popUpview.findViewById(R.id.list_txt), (ImageView) popUpview.findViewById(R.id.list_img), R.drawable.list_view_sel);
                            break;
                        case 1:
                            setViewOption((TextView) popUpview.findViewById(R.id.card_txt), (ImageView) popUpview.findViewById(R.id.card_img), R.drawable.card_view_sel);
                            break;
                        case 2:
                            setViewOption((TextView) popUpview.findViewById(R.id.heat_txt), (ImageView) popUpview.findViewById(R.id.heat_img), R.drawable.heat_map_sel);
                    }
                    popUpview.findViewById(R.id.card_view).setOnClickListener(v1 -> {
                        rootView.findViewById(R.id.filter).setAlpha(1f);
                        if (presenter.getViewType() != 1) {
                            presenter.setViewType(1);
                            if (MainActivityTab.isTablet){
                                ((MainActivityTab) context).watchlistFragment.refreshLayouts();
                            }else{
                                ((MainActivity) context).watchlistFragment.refreshLayouts();
                            }
                        }
                        window.dismiss();
                    });
                    popUpview.findViewById(R.id.heat_map).setOnClickListener(v1 -> {
                        // The filter button is dimmed for the heat map because its click handler
                        // refuses to filter in that layout.
                        rootView.findViewById(R.id.filter).setAlpha(0.65f);
                        if (presenter.getViewType() != 2) {
                            presenter.setViewType(2);
                            if (MainActivityTab.isTablet){
                                ((MainActivityTab) context).watchlistFragment.refreshLayouts();
                            }else{
                                ((MainActivity) context).watchlistFragment.refreshLayouts();
                            }
                        }
                        window.dismiss();
                    });
                    popUpview.findViewById(R.id.list_view).setOnClickListener(v1 -> {
                        rootView.findViewById(R.id.filter).setAlpha(1f);
                        if (presenter.getViewType() != 0) {
                            presenter.setViewType(0);
                            if (MainActivityTab.isTablet){
                                ((MainActivityTab) context).watchlistFragment.refreshLayouts();
                            }else{
                                ((MainActivity) context).watchlistFragment.refreshLayouts();
                            }
                        }
                        window.dismiss();
                    });
                }catch(Exception e){
                }

            }catch(Exception e){
            }
        });
        // In heat-map layout the filter sheet is not opened and a toast is shown instead, and only
        // while ToastManager reports the context active.
        rootView.findViewById(R.id.filter).setOnClickListener(v->{
            if (presenter.getViewType()==2){
                if (ToastManager.isContextActive(context,this))ToastManager.showToast(context,"Filter not availble in heat map", Toast.LENGTH_LONG);
            }else{
                showFilterSheet();
            }
        });
    }
    /**
     * Starts a load for selectedKey and puts the shimmer over the list; showWatchList or refresh
     * later hides it again.
     */
    public void loadData(){
        // With no category chosen, the empty view is shown and no request is sent.
        if (selectedKey==null){
            shimmerView.setVisibility(View.GONE);
            listContainer.setVisibility(View.GONE);
            rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            return;
        }
        try {
            rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
            shimmerView.startShimmer();
            shimmerView.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
            // While WatchlistFragment.emptyWatchList is set, the shimmer is left running and no
            // request is made.
            if (WatchlistFragment.emptyWatchList) return;
            presenter.loadWatch(selectedKey, subKey, tertiaryKey, firstLoad,false);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Marks a popup option as the current layout by changing its text color and using the selected
     * icon.
     */
    public void setViewOption(TextView textView, ImageView imageView, int res) {
        textView.setTextColor(getResources().getColor(R.color.tClr5));
        imageView.setImageResource(res);
    }
    /**
     * Opens the filter and sort sheet over the exchanges present in allQuotes, preloaded with the
     * current selection; the sheet's results come back through SelectionListener.
     */
    public void showFilterSheet(){
        if (uniqueSegments!=null)uniqueSegments.size();
        // Rebuilt in the order exchanges first appear, so a selectedFilters entry of 1 means the
        // second exchange met in allQuotes.
        uniqueSegments=new ArrayList<>();
        for (Scrip scrip:allQuotes){
            if (!uniqueSegments.contains(scrip.exchange)){
                uniqueSegments.add(scrip.exchange);
            }
        }
        // An empty list gives no exchanges, so no sheet is opened.
        if (uniqueSegments.size()==0) return;
        try {

            // Any open filter sheet is dismissed first so only one is attached to the child
            // fragment manager.
            if (filterSheet != null) {
                filterSheet.dismiss();
                filterSheet = null;
            }
            filterSheet = new FilterDialog();
            filterSheet.selectedIds = selectedFilters;
            filterSheet.selectedIndex = sortMode;
            filterSheet.ascending = descending;
            filterSheet.filterNames = uniqueSegments;
            filterSheet.initSelection();
            filterSheet.listener = new SelectionListener(this);

            filterSheet.show(getChildFragmentManager(), "filterSheetFragment");
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Distinct exchanges of allQuotes in first-seen order, shared by showFilterSheet and
     * sortAndFilter; sortAndFilter compares its size before and after rebuilding it to notice a
     * changed set of exchanges.
     */
    public ArrayList<String> uniqueSegments;


    /**
     * Applies the presenter's current view type to an existing adapter and swaps the layout
     * manager; it reads adapter fields, so an adapter must already exist.
     */
    public void updateLayoutManager() {
        adapter.viewType = presenter.getViewType();
        if (adapter.viewType==2 && !adapter.symbols.isEmpty()){
            adapter.sortAndCenter();
        }
        if (presenter.getViewType()>0){
            recyclerView.setLayoutManager(new GridLayoutManager(context,3));
        }else{
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        // The heat map clears any filter and sort and drops the adapter, so sortAndFilter builds a
        // new one in unsorted order through refreshList.
        if (presenter.getViewType() == 2){
            selectedFilters.clear();
            sortMode=-1;
            descending=false;
            adapter=null;
            sortAndFilter();
        }else{
            // For list and grid the existing adapter is diffed, swiping is allowed only in list
            // mode, and the adapter is set again on the RecyclerView after its layout manager
            // changed.
            sortAndFilter();
            if (itemTouchCallback!=null)((OptionSwipeHelper) itemTouchCallback).swipeEnabled = presenter.getViewType()==0;
            recyclerView.setAdapter(adapter);
        }
    }
    /**
     * Reverses the comparator operands in sortAndFilter, so every sort mode runs in descending
     * order when set.
     */
    public boolean descending;

    @Override
    public void showWatchList(ArrayList<Scrip> quotes, boolean reload) {
        // Clearing firstLoad here makes every later loadData request a non-first load.
        firstLoad=false;
        itemMap=new HashMap<>();
        allQuotes.clear();
        otherQuotes.clear();
        for (Scrip scrip:quotes){
            // Quotes with an empty last price go to otherQuotes, which is not displayed but is
            // still subscribed by sendOpenQuotes.
            if (!scrip.ltp.isEmpty()) {
                allQuotes.add(scrip);
            }else{
                otherQuotes.add(scrip);
            }
            // Each priced quote whose token is not yet in the host's scripCache gets a copy added
            // there, and empty pinned slots are filled in list order.
            if (MainActivityTab.isTablet){
                MainActivityTab mainActivityTab=(MainActivityTab)context;
                if (!mainActivityTab.scripCache.containsKey(scrip.token) && !scrip.ltp.isEmpty()){
                    Scrip scrip1=new Scrip();
                    scrip1.copyFrom(scrip);
                    scrip1.meta=scrip.meta;
                    mainActivityTab.scripCache.put(scrip.token,scrip1);
                }
                if (mainActivityTab.pinnedScrips==null)mainActivityTab.pinnedScrips=new Scrip[2];
                // Slot 0 is filled before slot 1; for example, with both slots empty and quotes
                // [A, B, C], A is pinned first, B second, and C changes nothing.
                if (mainActivityTab.pinnedScrips[0]==null){
                    mainActivityTab.pinnedScrips[0]=scrip;
                    mainActivityTab.pinnedPanel.setPinned(true,scrip);
                    mainActivityTab.refreshPinned(true);

                }else if (mainActivityTab.pinnedScrips[1]==null){
                    mainActivityTab.pinnedScrips[1] = scrip;
                    mainActivityTab.pinnedPanel.setPinned(false, scrip);
                    mainActivityTab.refreshPinned(false);
                }
            }else {
                MainActivity mainActivity = (MainActivity) context;
                try {
                    if (!mainActivity.scripCache.containsKey(scrip.token) && !scrip.ltp.isEmpty()) {
                        Scrip scrip1 = new Scrip();
                        scrip1.copyFrom(scrip);
                        scrip1.meta = scrip.meta;
                        mainActivity.scripCache.put(scrip.token, scrip1);
                    }
                    if (mainActivity.pinnedScrips == null) mainActivity.pinnedScrips = new Scrip[2];
                    if (mainActivity.pinnedScrips[0] == null) {
                        mainActivity.pinnedScrips[0] = scrip;
                        mainActivity.pinnedPanel.setPinned(true, scrip);
                        mainActivity.refreshPinned(true);
                    } else if (mainActivity.pinnedScrips[1] == null) {
                        mainActivity.pinnedScrips[1] = scrip;
                        mainActivity.pinnedPanel.setPinned(false, scrip);
                        mainActivity.refreshPinned(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // On a reload the OPEN subscription is sent only when this page is the pager's current
        // item and the host reports its socket ready.
        if (reload && listener!=null){
            boolean send=false;
            try{
                send=((QuotePositionListener)listener).outer.fragment.pager.getCurrentItem()==((QuotePositionListener)listener).index;
            }catch(Exception e){
                e.printStackTrace();
            }
            if (send && (MainActivityTab.isTablet ? ((MainActivityTab)context).socketReady : ((MainActivity)context).socketReady))sendOpenQuotes();
        }
        // Display always goes through sortAndFilter, so the current filter and sort are reapplied
        // to the new rows.
        sortAndFilter();
    }
    /**
     * Subscribes every row of the list, priced or not, as a single OPEN command prefixed with
     * selectedKey.
     */
    public synchronized void sendOpenQuotes(){
        long millis=System.currentTimeMillis();
        String s="";
        ArrayList<Scrip> items=new ArrayList<>();
        items.addAll(allQuotes);
        items.addAll(otherQuotes);
        try {
            for (Scrip scrip : items) {
                // Each row adds token^displayName^series~; for example, two rows give
                // "T1^N1^S1~T2^N2^S2~", and the trailing "~" is cut before sending.
                s += scrip.token + "^" + scrip.displayName + "^" + scrip.series + "~";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // An empty watchlist sends no command.
        if (!s.isEmpty()) {
            if (MainActivityTab.isTablet){
                ((MainActivityTab)context).sendCommand("OPEN",selectedKey + "|" + s.substring(0, s.length() - 1));
            }else{
                ((MainActivity) context).sendCommand("OPEN", selectedKey + "|" + s.substring(0, s.length() - 1));
            }
        }
    }
    /**
     * Builds the rows to show from allQuotes using selectedFilters, sortMode and descending, then
     * passes them to refreshList; any exception is printed and nothing is refreshed.
     */
    public final void sortAndFilter(){
        ArrayList<Scrip> items=new ArrayList<>();
        try{
            Scrip scrip;
            // len is the exchange count from before this rebuild, used below to notice when the
            // set of exchanges has changed.
            int len=uniqueSegments != null ?uniqueSegments.size():0;
            uniqueSegments = new ArrayList<>();
            for (Scrip scrip1 : allQuotes) {
                if (!uniqueSegments.contains(scrip1.exchange)) {
                    uniqueSegments.add(scrip1.exchange);
                }
            }
            // With no filter and no sort, or when the number of exchanges changed so that stored
            // positions may point at other exchanges, allQuotes itself is shown unsorted and the
            // update markers are hidden.
            if ((selectedFilters.size()==0 && sortMode==-1) || uniqueSegments.size()!=len){
                rootView.findViewById(R.id.update).setVisibility(View.GONE);
                rootView.findViewById(R.id.update1).setVisibility(View.GONE);
                items = allQuotes;
            } else {
                rootView.findViewById(R.id.update).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.update1).setVisibility(View.VISIBLE);
                // Rows are gathered exchange by exchange in the order the filters were selected,
                // keeping allQuotes order within each exchange.
                for (int position : selectedFilters) {
                    String s = uniqueSegments.get(position);
                    for (int i = 0; i < allQuotes.size(); i++) {
                        scrip = allQuotes.get(i);
                        if (scrip.exchange.equals(s)) {
                            items.add(scrip);
                        }
                    }
                }
                // A sort with no filter sorts a copy of all quotes, leaving allQuotes in its
                // received order.
                if (selectedFilters.size() == 0) {
                    items.addAll(allQuotes);
                }
                if (sortMode == 0) {
                    // Symbols compare lexicographically as Strings, so uppercase letters sort
                    // before lowercase ones.
                    Comparator<Scrip> c = (s, t1) -> !descending ? s.symbol.compareTo(t1.symbol) : t1.symbol.compareTo(s.symbol);
                    Collections.sort(items, c);
                }else if (sortMode == 1) {
                    // Change percent is compared as a number through parseNumber; for example,
                    // "1.5", "-2" and "x" sort ascending as -2, x (read as 0), 1.5.
                    Comparator<Scrip> c = (s, t1) -> {
                        double i1, i2;
                        if (!descending) {
                            i1 = parseNumber(s.changePercent);
                            i2 = parseNumber(t1.changePercent);
                        } else {
                            i1 = parseNumber(t1.changePercent);
                            i2 = parseNumber(s.changePercent);
                        }
                        return Double.compare(i1, i2);
                    };
                    Collections.sort(items, c);
                }else if (sortMode == 2) {
                    // Same numeric ordering as the percent sort, applied to the absolute change
                    // field.
                    Comparator<Scrip> c = (s, t1) -> {
                        double i1, i2;
                        if (!descending) {
                            i1 = parseNumber(s.change);
                            i2 = parseNumber(t1.change);
                        } else {
                            i1 = parseNumber(t1.change);
                            i2 = parseNumber(s.change);
                        }
                        return Double.compare(i1, i2);
                    };
                    Collections.sort(items, c);
                }
            }
            refreshList(items);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Brings itemMap and the adapter in line with the given rows: the first refresh builds the
     * adapter, and later refreshes insert, update and remove rows by token.
     */
    public final void refreshList(ArrayList<Scrip> quotes) throws Exception{
        for (int i=0;i<quotes.size();i++){
            Scrip scrip=quotes.get(i);
            // Each entry stores the last price twice, a label such as "2.5 (1.2%)" built from
            // change and changePercent, 1 when the indicator is "+" and 0 otherwise, and the
            // exchange; status keeps the Scrip itself.
            itemMap.put(scrip.token,new OrderResponse(scrip.ltp, scrip.change + " (" + scrip.changePercent + "%)",
                    scrip.ltp, scrip.netChangeIndicator.equals("+")?1:0,scrip.exchange));
            itemMap.get(scrip.token).status=scrip;
            String exchange=scrip.exchange;
            String segment=scrip.segment;
            boolean isSingleExchange = exchange.equals("MCX")||(exchange.equals("NSE")&& segment.equals("Equity")) || (exchange.equals("NSE")&&
                    segment.equals("Derivative"))||(exchange.equals("NSE")&& segment.equals("Currency"));
        }
        // Without a bound view only itemMap is updated.
        if (listContainer==null)return;
        final LoginData data=LoginData.getInstance(context);
        shimmerView.stopShimmer();
        shimmerView.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        // The empty view follows the count of rows after filtering, not of the whole watchlist.
        if (quotes.size()==0){
            rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
        }
        // First refresh: a new adapter is wired to the session, the host's scripCache and the
        // OPENnew key, with swiping enabled only in list mode.
        if (adapter==null) {
            adapter = new QuotesAdapter(context, itemMap, quotes, presenter.getViewType());
            adapter.pendingKey = selectedKey;
            adapter.holdingsBySymbol = MainActivityTab.isTablet ? ((MainActivityTab) context).scripCache : ((MainActivity) context).scripCache;
            adapter.listener = new QuoteCallbackImpl(data, quotes);
            OptionSwipeHelper itemTouchHelperCallback = new OptionSwipeHelper(adapter, presenter.getViewType() == 0);
            itemTouchCallback=itemTouchHelperCallback;
            // The old touch helper is detached before the new one is attached, so swipe and drag
            // events are not handled twice.
            if (attachedTouchHelper!=null) attachedTouchHelper.attachToRecyclerView(null);
            ItemTouchHelper touchHelper = new ItemTouchHelper(itemTouchHelperCallback);
            touchHelper.attachToRecyclerView(recyclerView);
            attachedTouchHelper=touchHelper;
            adapter.touchOwner=new TouchOwnerImpl(touchHelper);
            recyclerView.setAdapter(adapter);
            if (recyclerView.getItemAnimator()!=null) {
                ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                recyclerView.getItemAnimator().setChangeDuration(0);
            }
            // Change animations are turned off and then the animator is removed, so frequent tick
            // updates redraw rows without animation.
            recyclerView.setItemAnimator(null);
            // Existing decorations are removed before adding one so repeated rebuilds do not stack
            // spacing.
            while (recyclerView.getItemDecorationCount() > 0) {
                recyclerView.removeItemDecorationAt(0);
            }
            recyclerView.addItemDecoration(new SpacingItemDecoration(20, 20, true));

        }else{
            // Later refresh: each row's token missing from the adapter is appended and subscribed
            // with OPENnew, and every row's entry is replaced with the fresh OrderResponse.
            HashMap<String,OrderResponse> tokens=itemMap;
            ArrayList<String> processed=new ArrayList<>();
            String quotesString="";
            for (Scrip scrip:quotes){
                if (!adapter.symbols.contains(scrip.token)){
                    adapter.symbols.add(scrip.token);
                    adapter.quotesBySymbol.put(scrip.token, tokens.get(scrip.token));
                    // In list and grid only the appended row is announced; the heat map is
                    // re-sorted instead, since its order depends on the values.
                    if (adapter.viewType<2)adapter.notifyItemInserted(adapter.symbols.size()-1);
                    else adapter.sortAndCenter();
                    if (MainActivityTab.isTablet) {
                        ((MainActivityTab) adapter.context).sendCommand("OPENnew", adapter.pendingKey+"|"+scrip.token + "^" + scrip.displayName + "^" + scrip.series);
                    }else{
                        ((MainActivity) adapter.context).sendCommand("OPENnew", adapter.pendingKey+"|"+scrip.token + "^" + scrip.displayName + "^" + scrip.series);
                    }
                }
               processed.add(scrip.token);
                quotesString +=scrip.token + "^" + scrip.displayName + "^" + scrip.series + "~";
                adapter.quotesBySymbol.put(scrip.token, tokens.get(scrip.token));
            }
            // Removal runs only when there are fewer rows than adapter items; for example, adapter
            // [A, B, C] with rows [A, C] unsubscribes B with REMOVE and removes position 1.
            if (quotes.size()<adapter.getItemCount()){
                // iterate over a copy, entries are removed from the adapter list below
                for (String symbol:new ArrayList<>(adapter.symbols)){
                    if (!processed.contains(symbol)){
                        final int position=adapter.symbols.indexOf(symbol);
                        try {
                            Scrip scrip=adapter.quotesBySymbol.get(symbol).status;
                            if (MainActivityTab.isTablet) {
                                ((MainActivityTab) adapter.context).sendCommand("REMOVE", scrip.token + "^" + scrip.displayName + "^" + scrip.series);
                            }else{
                                ((MainActivity) adapter.context).sendCommand("REMOVE", scrip.token + "^" + scrip.displayName + "^" + scrip.series);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        adapter.quotesBySymbol.remove(symbol);
                        adapter.symbols.remove(position);adapter.loadingPosition=-1;
                        // A removed row that was expanded or showing progress resets both markers
                        // to -1 so they point at no row.
                        if (position == adapter.progressPosition || position == adapter.expandedPosition) {
                            adapter.progressPosition = -1;
                            adapter.expandedPosition = -1;
                        }
                        adapter.notifyItemRemoved(position);
                    }
                }
            }
            // A full rebind follows the per-row notifications so every row shows the values just
            // put into quotesBySymbol.
            adapter.notifyDataSetChanged();
        }
        try {
            // After the next layout pass, asks the host to position the search and filter bars
            // against the list and its first child (null when the list is empty), then removes
            // itself so it runs once per refresh.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (MainActivityTab.isTablet) {
                        ((MainActivityTab)context).positionViews(rootView.findViewById(R.id.recyclerView),
                                rootView.findViewById(R.id.searchParent),
                                rootView.findViewById(R.id.filter_id),adapter.getItemCount()>0?recyclerView.getLayoutManager().getChildAt(0):null);
                    }else{
                        ((MainActivity)context).positionViews(rootView.findViewById(R.id.recyclerView),
                                rootView.findViewById(R.id.searchParent),
                                rootView.findViewById(R.id.filter_id),adapter.getItemCount()>0?recyclerView.getLayoutManager().getChildAt(0):null);
                    }
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }

        ((QuotePositionListener)listener).outer.updateTabCount(((QuotePositionListener)listener).index);
    }

    /**
     * Reads a String as a double, returning 0 for null, empty or non-numeric text, so such rows
     * sort as zero.
     */
    public double parseNumber(String s) {
        double d = 0;
        try {
            d = Double.parseDouble(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * A RefreshablePortfolio takes the raw fields and handles them itself. For the other sheet, the
     * tick needs at least 45 fields, and the extended fields are read only when there are more
     * than 60.
     */
    public void applyTickerUpdate(String[] parts) {
        // With no open sheet the tick is ignored.
        if (bottomSheet != null) {
            if (bottomSheet instanceof RefreshablePortfolio) {
                ((RefreshablePortfolio) bottomSheet).onSocketMessage(parts);
                return;
            }
            // Any sheet that is not a RefreshablePortfolio is handled as a QuoteDetailSheet, which
            // can track a primary and an alternate scrip.
            QuoteDetailSheet detailSheet = (QuoteDetailSheet) bottomSheet;
            try {
                if (parts.length < 45) {
                    return;
                }
                // The active scrip decides below whether the sheet is rebound after the fields are
                // updated.
                Scrip scrip = detailSheet.getActiveStock();
                // parts[4] carries the token of the ticked scrip
                boolean matched = (scrip != null && detailSheet.stock.token.equals(parts[4]))
                        || (detailSheet.altStock != null && detailSheet.altStock.token.equals(parts[4]));
                if (matched) {
                    Scrip quote;
                    // A primary-token match updates the sheet's primary scrip. Otherwise the
                    // secondary scrip is updated.
                    if (detailSheet.stock.token.equals(parts[4])){
                        quote=detailSheet.stock;
                    }else{
                        quote=detailSheet.altStock;
                    }
                    try {
                        // Empty tick fields keep the previous values; the bid and ask prices are
                        // both taken only when field 12 is non-empty.
                        if (!parts[8].isEmpty()) quote.ltp = parts[8];
                        if (!parts[12].isEmpty()) {
                            quote.bidPrice =parts[12];
                            quote.askPrice =parts[13];
                        }
                        // Extended fields are written one by one, each only when non-empty; an
                        // exception here is printed and processing continues with the rebind
                        // below.
                        if (parts.length > 60) {
                            if(!parts[47].isEmpty())quote.open = parts[47];
                            if(!parts[48].isEmpty())quote.close = parts[48];
                            if(!parts[49].isEmpty())quote.high = parts[49];
                            if(!parts[50].isEmpty())quote.low = parts[50];
                            if(!parts[51].isEmpty())quote.volume = parts[51];
                            if(!parts[52].isEmpty())quote.openInterest = parts[52];
                            if(!parts[53].isEmpty())quote.bidQty =parts[53];
                            if(!parts[54].isEmpty())quote.askQty =parts[54];
                            if(!parts[59].isEmpty())quote.lastTradeQty =parts[59];
                            if(!parts[55].isEmpty())quote.totalBuyQty =parts[55];
                            if(!parts[56].isEmpty())quote.totalSellQty =parts[56];
                            if(!parts[63].isEmpty())quote.circuitLimit =parts[63];
                            parts[64].isEmpty();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The sheet is rebound only when the tick is for its active scrip; a tick for the
                // other scrip updates that scrip's fields without redrawing.
                if (scrip!=null && scrip.token.equals(parts[4])) {
                    detailSheet.bindQuote(scrip);
                    // The raw fields are turned into the sheet's rows only once its view exists.
                    if (detailSheet.rootView != null) {
                        detailSheet.adapter.buildRows(parts);
                        detailSheet.adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing until the adapter exists. An open RefreshablePortfolio takes only the ticks of its
     * own listings (onQuoteUpdate).
     */
    public void onQuoteTick(Scrip scrip) {
        if (adapter == null) {
            return;
        }
        // The portfolio sheet receives the tick before the list is updated, whether or not the
        // token is in the list.
        if (bottomSheet != null && bottomSheet instanceof RefreshablePortfolio) {
            RefreshablePortfolio sheet = (RefreshablePortfolio) bottomSheet;
            sheet.onQuoteUpdate(scrip);

        }
        try {
            // Only tokens shown by the adapter and ticks with a non-empty change are applied.
            if (adapter.quotesBySymbol.containsKey(scrip.token) && !scrip.change.isEmpty()) {
                OrderResponse item = adapter.quotesBySymbol.get(scrip.token);
                // success (the changed flag) is only ever set here, never cleared.
                if (!item.clientRef.equals(scrip.ltp)) {
                    item.success = true;
                }
                // An empty last price is stored as "0.00"; the comparison just above runs before
                // this assignment, so the changed flag reflects the incoming price against the
                // stored one.
                item.clientRef = scrip.ltp.equals("") ? "0.00" : scrip.ltp;
                // Here any indicator other than "-" maps to 1, so an empty indicator counts as 1,
                // unlike refreshList, which maps only "+" to 1.
                item.code = !scrip.netChangeIndicator.equals("-") ? 1 : 0;
                item.orderId = scrip.change + " (" + scrip.changePercent + "%)";
                item.status.updateFrom(scrip);
                int position = adapter.symbols.indexOf(scrip.token);
                // List and grid redraw only the ticked row, while the heat map is re-sorted
                // because its order depends on the values.
                if (position != -1) {
                    if (adapter.viewType < 2) adapter.notifyItemChanged(position);
                    else adapter.sortAndCenter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the portfolio sheet for selectedItem, which must be set; the sheet receives a new
     * Scrip filled by copyFrom, with meta shared.
     */
    public void showBottomSheet() {
        sheetPending=false;
        bottomSheet = new RefreshablePortfolio();
        ((RefreshablePortfolio)bottomSheet).flag=presenter.store.isDarkTheme();
        Scrip scrip=new Scrip();
        scrip.copyFrom(selectedItem);
        scrip.meta=selectedItem.meta;
        ((RefreshablePortfolio)bottomSheet).setQuote(scrip);
        try {
            // If the session data cannot be read, the JSONException is printed and the sheet is
            // not shown.
            final LoginData data = LoginData.getInstance(context);
            ((RefreshablePortfolio) bottomSheet).dismissible = new DismissHandler(this);
            ((RefreshablePortfolio) bottomSheet).actionListener = new WatchActionHandler(this,data);
            bottomSheet.show(getChildFragmentManager(), "bottomSheetDialogFragment");
        }catch(JSONException j){
            j.printStackTrace();
        }
    }
    /**
     * The currently open sheet; its runtime type decides where ticks, details and order results
     * are routed.
     */
    public BottomSheetDialogFragment bottomSheet;
    @Override
    public void onListEvent(int position,String token){
       // Only event 1 is handled: it reloads the watchlist as a non-first load and, when the
       // portfolio sheet is open, drops the token from its added contracts and redraws that list.
       if (position==1) {
           presenter.loadWatch(selectedKey, subKey, tertiaryKey, false,false);

         if (bottomSheet instanceof RefreshablePortfolio) {
             ((RefreshablePortfolio) bottomSheet).marketDepthFragment.addedContracts.remove(token);
             ((RefreshablePortfolio) bottomSheet).marketDepthFragment.recyclerView.getAdapter().notifyDataSetChanged();
         }
       }
    }
    @Override
    public void showDialog(String st, String title) {
        // Forwards the message and title to the host activity's logEvent.
        if (MainActivityTab.isTablet){
            ((MainActivityTab) context).logEvent(st,title);
        }else{
            ((MainActivity) context).logEvent(st,title);
        }
    }
    @Override
    public void showMessage(String st){
        // Shown only while ToastManager reports the context active, so a message arriving after
        // the fragment has left is dropped.
        if (ToastManager.isContextActive(context,this))ToastManager.showToast(context,st, Toast.LENGTH_LONG);
    }

    @Override
    public void hideProgress() {
        // Calls AppActions.showAlert with an empty message for this fragment.
        AppActions.showAlert(context,this,"");
    }

    @Override
    public void refresh() {
            // Ends the loading state the same way refreshList does, without touching the rows.
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateQuotes(JSONArray details, JSONArray details2) {
        // A null details array is ignored.
        if (details == null) return;

        // When a new sheet is requested, the related symbols for the selected row are requested as
        // token^displayName^series.
        if (showDetailSheet && selectedItem != null){
            presenter.loadSymbols(selectedItem.token + "^" + selectedItem.displayName + "^" + selectedItem.series);
        }
        try {
            // With no selected row, the details go to whichever sheet is open and nothing else
            // happens.
            if (selectedItem==null){
                if (this.bottomSheet instanceof RefreshablePortfolio){
                    ((RefreshablePortfolio)this.bottomSheet).onFullData(details, details2);
                }else if (this.bottomSheet instanceof QuoteDetailSheet){
                    ((QuoteDetailSheet)this.bottomSheet).setData(details, details2);
                }
                return;
            }
            // Index 4 of the details holds a token; details for any other row than the selected
            // one are ignored.
            if (selectedItem!= null && !selectedItem.token.equals(details.getString(4))) {
                return;
            }
        }catch(JSONException j){
            j.printStackTrace();
        }
        // With no new sheet requested, an open RefreshablePortfolio is refreshed in place.
        if (!showDetailSheet) {
            if (bottomSheet!=null && bottomSheet instanceof RefreshablePortfolio){
                presenter.loadSymbols(selectedItem.token + "^" + selectedItem.displayName + "^" + selectedItem.series);
                ((RefreshablePortfolio) bottomSheet).onFullData(details, details2);
                ((RefreshablePortfolio) bottomSheet).refreshActive();
            }
        }else {
            // Builds a QuoteDetailSheet for a copy of the selected row; its loadingDialog callback
            // clears bottomSheet, and its listener opens the order screen on the host with live
            // feed on.
            bottomSheet = new QuoteDetailSheet();
            Scrip primaryScrip=new Scrip();
            primaryScrip.copyFrom(selectedItem);
            primaryScrip.meta= selectedItem.meta;
            ((QuoteDetailSheet) bottomSheet).loadingDialog = ()->bottomSheet=null;
            ((QuoteDetailSheet) bottomSheet).stock = primaryScrip;
            try {
                final LoginData data = LoginData.getInstance(context);

                ((QuoteDetailSheet) bottomSheet).listener = (scrip,array,wasbuy,series) -> {
                    if (MainActivityTab.isTablet){
                        ((MainActivityTab)context).openOrder(scrip,array,false,wasbuy);
                        ((MainActivityTab)context).orderFragment.liveFeed=true;
                    }else {
                        ((MainActivity) context).openOrder(scrip, array, false, wasbuy);
                        ((MainActivity)context).orderFragment.liveFeed=true;
                    }
                };
                ((QuoteDetailSheet) bottomSheet).setData(details, details2);

            } catch (JSONException j) {
                j.printStackTrace();
            }
        }

        // Pending progress ticks are cancelled; a visible progress row gets a new ProgressTickFast
        // posted at once, otherwise the expanded row is collapsed.
        if (adapter==null) return;
        if (adapter.progressTick!=null){
            adapter.handler.removeCallbacks(adapter.progressTick);
        }
        if(adapter.progressBar!=null && adapter.progressPosition!=-1) {

            adapter.progressTick = new ProgressTickFast(adapter);
            adapter.handler.postDelayed(adapter.progressTick,0);
        }else{
            adapter.expandedPosition=-1;
        }
    }


    /**
     * Marker type for listener; its actual uses cast it to QuotePositionListener.
     */
    public interface QuoteListener {
    }
    @Override
    public void onOrderResult(String id, String message) {
        if (bottomSheet instanceof RefreshablePortfolio){
            ((RefreshablePortfolio)bottomSheet).onOrderStatus(id,message);
        }
    }

    @Override
    public void updateGroups(ArrayList<LinkItem> symbols, HashMap<String,HashMap<String, QuotePair>> groups, ArrayList<String> expiries, String expiry) {
        // The portfolio sheet gets the grouped contracts together with the current priced rows.
        if (bottomSheet instanceof RefreshablePortfolio) {
            ((RefreshablePortfolio) bottomSheet).setData(symbols,groups,expiries,allQuotes,expiry);
        }
    }

    @Override
    public void onItemSelected2(Scrip parent) {

        // Any open sheet is cast to RefreshablePortfolio here, so this must arrive only while that
        // sheet is shown.
        if (bottomSheet != null){
            ((RefreshablePortfolio) bottomSheet).showBseParent(parent);
        }

    }
    @Override
    public void onSymbolAdded(){}

    /**
     * The adapter's callback. The row listeners reach the fragment, the session and the rows the
     * adapter was built from through it; openOrderSheet opens the order screen for a row.
     */
    public class QuoteCallbackImpl implements QuotesAdapter.Callback {
        /**
         * Lets row listeners reach the fragment's state from the adapter.
         */
        public final QuoteListFragment fragment = QuoteListFragment.this;
        public final LoginData account;
        public final ArrayList<Scrip> rows;

        public QuoteCallbackImpl(LoginData account, ArrayList<Scrip> rows) {
            this.account = account;
            this.rows = rows;
        }

        /**
         * Opens the order screen for the row's Scrip with an empty JSONArray and false as the
         * third argument, passing buy through unchanged.
         */
        public void openOrderSheet(OrderResponse item,boolean buy) {
            if (MainActivityTab.isTablet){
                ((MainActivityTab)context).openOrder(item.status,new JSONArray(),false,buy);
            }else{
                ((MainActivity) context).openOrder(item.status, new JSONArray(),false,buy);
            }
        }
    }

    /** Holds the list's ItemTouchHelper so a row's drag handle can start a drag. */
    public static class TouchOwnerImpl implements AdapterItemListener {
        public final ItemTouchHelper helper;

        public TouchOwnerImpl(ItemTouchHelper helper) {
            this.helper = helper;
        }
    }
}
