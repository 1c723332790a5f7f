/*
 * Shows the user's trading data as swipeable tabs: a ViewPager of OrdersFragment pages with a
 * TabLayout whose custom tab views carry a count badge. When mainTabsLayout is true it builds four
 * pages (modes 0 to 3: orders, trades, activity, journal); otherwise it builds three (modes 4 to
 * 6: holdings, positions, margins). OrderPagerAdapter builds the pages from LoginData and serves
 * as each page's hostListener, passing their requests to the presenter (cast to HoldingsPresenter)
 * or to the host activity, which is MainActivityTab or MainActivity as the static isTablet says.
 * Presenter answers come back through the HoldingsView methods, which update the current page or
 * its open QuoteDetailFragment. onCreate links the presenter and loads LoginData, onViewCreated
 * and onViewStateRestored both run setupTabs, and onDestroy clears the view fields and unlinks the
 * presenter.
 */
package app.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.api.Prefs;
import app.config.ServerConfig;
import app.config.ToastManager;
import app.model.Holding;
import app.model.LoginData;
import app.model.OrderRow;
import app.model.ParsedTable;
import app.model.PositionRow;
import app.model.QuoteRow;
import app.model.Scrip;
import app.model.StockHolding;
import app.model.TradeBookRow;
import app.model.TradeRow;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.ui.main.handlers.MainActivityView;

import com.google.android.material.tabs.TabLayout;

import app.util.AppActions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends dagger.android.support.DaggerFragment implements HoldingsView {
    /**
     * Static, so it is shared by every instance; showOrderDetail and editOrder set it true before
     * they open an order screen.
     */
    public static boolean ordersChanged;
    /**
     * The host activity, assigned in onCreate; most methods cast it to MainActivityTab or
     * MainActivity by isTablet, so the cast must match the real host.
     */
    public Context context;
    public View rootView;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * The LoginData holding the order, trade, activity, holding, position and margin lists the
     * pages show; updateOrderData replaces its parts.
     */
    public LoginData orderData;
    /**
     * Every use casts this to HoldingsPresenter, so the injected object must be that class, not
     * only the contract.
     */
    @Inject
    public HoldingsPresenterContract presenter;
    public OrderPagerAdapter pagerAdapter;
    /**
     * Read when OrderPagerAdapter is built and when setupTabs picks the tab strip, so it must be
     * set before the first setupTabs; changing it later leaves the old pages in place.
     */
    public boolean mainTabsLayout = true;
    /**
     * Kept across view rebuilds: onPageSelected writes it and setupTabs reopens it. The value -1
     * opens tab 0 with showAmoOrders set.
     */
    public int selectedTab = 0;
    /**
     * When true, every page switch clears the search text of page index 2.
     */
    public boolean clearSearchOnSwitch = false;
    /**
     * The last list given to setTickSizes; the adapter hands it to pages through getTickSizes.
     */
    public ArrayList<QuoteRow> tickSizes = new ArrayList<>();


    @Override
    public void showDialog() {
        AppActions.showAlert(context,this,"");
    }

    @Override
    public void onPositionsReceived(JSONArray positions, JSONArray quotes) {
        // Nothing is routed until setupTabs has built the adapter and the pager, and onDestroy
        // nulls viewPager so late answers stop here.
        if(pagerAdapter==null || viewPager==null)
            return;
        // getItem also runs updateTabCount, so each incoming quote recounts the current tab's
        // badge.
        OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
        if(page.detailPanel!=null && page.detailPanel instanceof QuoteDetailFragment) {
            QuoteDetailFragment dialog = (QuoteDetailFragment)page.detailPanel;
            boolean conv = false;
            // The token check runs only when quotes is non-null; with null quotes the array is
            // always treated as data for the sheet's own scrip. Index 4 of the array holds the
            // token compared to dialog.scrip.token.
            if(quotes != null) {
                try {
                    String token = positions.getString(4);
                    if(!token.equals(dialog.scrip.token))
                        conv = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(conv) {
                // Quote belongs to another scrip
                dialog.onDataReceived(positions);
            }
            else {
                // Sends the array to the sub-page now on screen: pager item 0 picks its page by
                // dialog.mode (0 info, 1 holding, 2 fundamental, 3 position) and item 1 feeds the
                // ladder. Any exception is swallowed so the steps below still run.
                try {
                    dialog.quoteArray = positions;
                    if (dialog.pager.getCurrentItem() == 0) {
                        if (dialog.mode == 0) {
                            dialog.infoPage.quote = dialog.scrip;
                            dialog.infoPage.setMarketData(positions);
                        } else if (dialog.mode == 1) {
                            dialog.holdingPage.detail = dialog.scrip;
                            dialog.holdingPage.updateData(dialog.currentArray());
                        } else if (dialog.mode == 2) {
                            dialog.fundamentalPage.setQuote(dialog.currentScrip());
                            dialog.fundamentalPage.setDepth(dialog.currentArray());
                        } else if (dialog.mode == 3) {
                            dialog.positionPage.quote = dialog.scrip;
                            dialog.positionPage.updateDepth(dialog.currentArray());
                        }
                    } else if (dialog.pager.getCurrentItem() == 1) {
                        dialog.ladderPage.setOrder(dialog.currentScrip());
                        dialog.ladderPage.setLadderData(dialog.currentArray());
                    }
                } catch (Exception e) {

                }
                try {
                    String depthToken = dialog.altScrip.token;
                    positions.getString(67);
                } catch (JSONException e) {
                }
                dialog.quoteArray = positions;
                // bseSelected is only ever set to true here, never cleared, so a BSE scrip keeps
                // fillScripFields on the BSE side.
                if (dialog.scrip.exchange != null && dialog.scrip.exchange.equals("BSE"))
                    dialog.bseSelected = true;
                // Fields are filled first, then shown, then requestTab(false) is called;
                // showScripData runs once more after this branch with the sheet's current scrip
                // and array.
                dialog.fillScripFields(positions, dialog.scrip, dialog.bseSelected);
                dialog.showScripData(dialog.scrip, positions);
                dialog.requestTab(false);
            }
            ((QuoteDetailFragment)page.detailPanel).showScripData(((QuoteDetailFragment)page.detailPanel).currentScrip(),((QuoteDetailFragment)page.detailPanel).currentArray());
        }
    }

    @Override
    public void setTickSizes(ArrayList<QuoteRow> list) {
        // Each row is keyed by id. Its tickSize goes into tickSizeMap, and its bseTickSize
        // replaces bidPrice on a matching scripCache entry. The local names do not match what they
        // hold.
        for (QuoteRow quoteRow : list) {
            String scripDataToken = quoteRow.symbol;
            String scripName = quoteRow.bid;
            String scripExchange = quoteRow.ask;

            try {
                // The context cast follows MainActivityTab.isTablet and must match the real host
                // activity. A failing row is skipped without stopping the rest.
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) context).tickSizeMap.put(scripDataToken, scripName);
                    if (((MainActivityTab) context).scripCache.containsKey(scripDataToken))
                        ((MainActivityTab) context).scripCache.get(scripDataToken).bidPrice = scripExchange;
                } else {
                    ((MainActivity) context).tickSizeMap.put(scripDataToken, scripName);
                    if (((MainActivity) context).scripCache.containsKey(scripDataToken))
                        ((MainActivity) context).scripCache.get(scripDataToken).bidPrice = scripExchange;
                }
            } catch (Exception ex) {
            }
        }
        // Stored even when some rows failed above; the current page then redraws from it without a
        // full reload.
        tickSizes = list;
        if(pagerAdapter==null || viewPager==null)
            return;
        // getItem recounts the current tab's badge as well as returning the page.
        OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
        page.refreshData(false);
    }

    @Override
    public void onOrderRemoved(String oeId) {
        // Always works on page 0, whatever tab is showing, and expects pagerAdapter to be built; a
        // page whose view or adapter is gone is left as it is.
        OrdersFragment page = pagerAdapter.pages.get(0);
        if(page.rootView == null || page.ordersAdapter==null)
            return;

        // dataList carries one last row beyond the orders (a size of 1 is treated as empty below),
        // so a size of 2 means the order being removed is the only one. The close-all bar is then
        // hidden at once.
        if (page.dataList.size()==2){
            page.rootView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            page.rootView.findViewById(R.id.closeOrdersLay).setVisibility(View.GONE);
        } else {
            page.rootView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            page.rootView.findViewById(R.id.closeOrdersLay).setVisibility(View.VISIBLE);
        }
        page.rootView.findViewById(R.id.inner).setVisibility(View.VISIBLE);

        // A comma marks several ids removed together. The loop runs from size-2 down to 0 so
        // earlier indexes stay valid as rows go; for example a size of 5 removes indexes 3, 2, 1,
        // 0 and leaves one row.
        if(oeId.contains(",")){
            // Keep only the last row
            for (int filCnt = page.dataList.size()-2; filCnt >= 0; filCnt--)
                page.dataList.remove(filCnt);
        } else {
            // A single id removes only the first adapter row whose oeId matches and animates that
            // one position; a cast or index failure is printed and the row stays.
            try {
                PortfolioAdapter ad = page.ordersAdapter;
                for (int filCnt = 0; filCnt < ad.items.size(); filCnt++){
                    TradeBookRow item = ((TradeBookRow)ad.items.get(filCnt));
                    if(oeId.equals(item.oeId)){
                        ad.items.remove(filCnt);
                        ad.notifyItemRangeRemoved(filCnt, 1);
                        break;
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // Checked again after the removal: one row left means no orders, so the close-all bar is
        // hidden.
        if (page.dataList.size()==1){
            page.rootView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            page.rootView.findViewById(R.id.closeOrdersLay).setVisibility(View.GONE);
        } else {
            page.rootView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            page.rootView.findViewById(R.id.closeOrdersLay).setVisibility(View.VISIBLE);
        }
        page.rootView.findViewById(R.id.inner).setVisibility(View.VISIBLE);

        // A quote sheet open in mode 0 may show the removed order, so it is dismissed and its
        // reference cleared.
        if (page.detailPanel != null && page.detailPanel instanceof QuoteDetailFragment) {
            if (((QuoteDetailFragment)page.detailPanel).mode==0) {
                page.detailPanel.dismiss();
                page.detailPanel = null;
            }
        }
    }

    @Override
    public void onOrderUpdated(Scrip scrip) {
        // Page 0 handles the scrip, which can be null when fetchSymbolInfo finds no local detail;
        // failures, including a missing adapter, are ignored.
        try {
            pagerAdapter.pages.get(0).onScripSelected(scrip);
        } catch (Exception ex){

        }
    }

    @Override
    public void notifyActivity(String mainTitle, String secTitle) {
        // The context cast must match isTablet, or this throws ClassCastException.
        if(MainActivityTab.isTablet)
            ((MainActivityTab)context).showPair(mainTitle,secTitle);
        else
            ((MainActivity)context).showPair(mainTitle,secTitle);
    }

    @Override
    public void showBottomBar(Scrip simpleScrip) {
        // Answer to subscribeScrip. The bnparent view of the open sheet is shown only when the
        // reply's token equals the sheet's altScrip token; a missing or other kind of panel throws
        // and is printed.
        try{
            if(pagerAdapter==null || viewPager==null)
                return;
            OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            QuoteDetailFragment bottomSheetDialog = (QuoteDetailFragment) page.detailPanel;

            if(bottomSheetDialog.altScrip.token.equals(simpleScrip.token))
                bottomSheetDialog.dialog.findViewById(R.id.bnparent).setVisibility(View.VISIBLE);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    @Override
    public void showEditPosition(PositionRow selectedPosition, String edit) {
        // A null position is the signal to refresh the current page only; otherwise the edit panel
        // opens for that position.
        if (selectedPosition == null){
            if(pagerAdapter==null || viewPager==null)
                return;
            OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            page.refreshOnUiThread();
        }
        else{
            // Any open detail panel is refreshed and dismissed first so it does not stay over the
            // edit panel.
            if(pagerAdapter!=null && viewPager!=null) {
                OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                if(page.detailPanel!=null) {
                    page.refreshOnUiThread();
                    page.detailPanel.dismiss();
                }
            }

            // Host panel flags are set before the swap; selectedOrder is cleared so the edit panel
            // holds only the position, and populatePosition runs before the fragment is committed
            // into screen1. The back-stack entry lets Back return here.
            if (MainActivityTab.isTablet){
                MainActivityTab md = (MainActivityTab)context;

                md.panelState = 1;
                md.panelType = 6;
                md.panelOpen = true;
                md.setNavigationVisible(true);

                md.editOrderFragment.selectedPosition = selectedPosition;
                md.editOrderFragment.selectedOrder = null;

                md.editOrderFragment.populatePosition();
                FragmentManager supportFragmentManager = md.getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.screen1, md.editOrderFragment);
                fragmentTransaction.addToBackStack("editNetPositionFragment");
                fragmentTransaction.commit();
            } else {
                MainActivity md = (MainActivity)context;

                // The phone host also needs editPanelVisible set; the rest mirrors the tablet
                // branch.
                md.panelState = 1;
                md.panelType = 6;
                md.panelOpen = true;
                md.editPanelVisible = true;
                md.setNavigationVisible(true);

                md.editOrderFragment.selectedPosition = selectedPosition;
                md.editOrderFragment.selectedOrder = null;

                md.editOrderFragment.populatePosition();
                FragmentManager supportFragmentManager = md.getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.screen1, md.editOrderFragment);
                fragmentTransaction.addToBackStack("editNetPositionFragment");
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setupTabs runs here and again from onViewStateRestored; the second call finds the same
        // pager and only refreshes the current page.
        setupTabs();
    }

    @Override
    public void showMessage(String errorMsg) {
        // No toast is shown once ToastManager reports the context or fragment as inactive.
        if (ToastManager.isContextActive(context,this)) {
            int duration = Toast.LENGTH_LONG;

            ToastManager.showToast(context,errorMsg, duration);
        }
    }

    @Override
    public void onLoadComplete() {
    }

    @Override
    public void onDataLoaded(HashMap<String,Holding> data) {
        // Always page index 1, whatever tab is showing. The map is stored and attached to the
        // page's rows; the list is redrawn only when positionFilter is 2, and fetchedCount records
        // the dataList size at this point.
        OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(1);
        page.cachedDetails = data;
        page.attachCachedDetails();
        if(page.positionFilter==2)
            page.ordersAdapter.notifyDataSetChanged();
        page.fetchedCount = page.dataList.size();
    }

    @Override
    public void onLoading() {

    }


    /**
     * pages, tabTitles and tabViews share one index order. getCount() is pages.size(), and getPageTitle() returns
     * the title at the same index.
     */
    public class OrderPagerAdapter extends FragmentPagerAdapter implements OrderTabListener {
        /**
         * The enclosing OrderFragment, made visible to pages that hold this adapter as their
         * listener.
         */
        public OrderFragment owner = OrderFragment.this;
        /**
         * One custom tab view per tab in tab order, filled by setupTabs; updateTabCount and
         * onPageSelected index into it, so they fail (caught) until it is filled.
         */
        public ArrayList<View> tabViews = new ArrayList<>();
        /**
         * Index of the highlighted tab; -1 means none yet, so the first selection has no previous
         * tab to reset.
         */
        public int lastSelectedTab = -1;
        /**
         * Built once in the constructor; a page's index is its tab index and the index its mode is
         * counted by in updateTabCount.
         */
        public ArrayList<OrdersFragment> pages = new ArrayList<>();
        public String[] tabTitles;

        public OrderPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            try {
                // Loaded here only when onCreate failed to load it.
                if(orderData==null)
                    orderData = LoginData.getInstance(context);

                // Portfolio set: modes 4, 5 and 6.
                if (!mainTabsLayout) {
                    tabTitles = new String[]{
                            getString(R.string.holding),
                            getString(R.string.position),
                            getString(R.string.mar),
                    };

                    OrdersFragment holdingsFragment = OrdersFragment.newInstance(4,"");
                    OrdersFragment positionFragment = OrdersFragment.newInstance(5,"");
                    OrdersFragment marginsFragment = OrdersFragment.newInstance(6,"");

                    pages.add(holdingsFragment);
                    pages.add(positionFragment);
                    pages.add(marginsFragment);

                    // A list of exactly one row holds no entries, so setData is skipped and the
                    // page keeps its default state; a null list is still passed on with the
                    // empty-state text.
                    if (orderData.holdings == null || orderData.holdings.size() != 1) {
                        holdingsFragment.setData(orderData.holdings, getString(R.string.hold_not));
                    }
                    // Each page reports clicks and requests back to this adapter.
                    holdingsFragment.hostListener = this;

                    if (orderData.positions == null || orderData.positions.size() != 1) {
                        positionFragment.setData(orderData.positions, getString(R.string.no_pos_foun));
                    }
                    positionFragment.hostListener = this;

                    if (orderData.margins == null || orderData.margins.size() != 1) {
                        marginsFragment.setData(orderData.margins, getString(R.string.no_marg_foun));
                    }
                    marginsFragment.hostListener = this;

                } else {
                    // Main set: modes 0 to 3, in tab order.
                    tabTitles = new String[]{
                            getString(R.string.order),
                            getString(R.string.trade),
                            getString(R.string.activity),
                            getString(R.string.journal),
                    };

                    OrdersFragment orderFragment = OrdersFragment.newInstance(0,"");
                    orderFragment.hostListener = this;
                    pages.add(orderFragment);
                    // With a null list or one of at most one row the order page is left without
                    // data; otherwise both regular and AMO order lists go in and
                    // switchDataSource(true) picks the view.
                    if (orderData.orders == null || orderData.orders.size() <= 1)
                        {}
                    else{
                        orderFragment.setData(orderData.orders, getString(R.string.no_order));
                        orderFragment.holdingsList = orderData.orders;
                        orderFragment.amoOrdersList = orderData.amoOrders;
                        orderFragment.holdingsEmptyMessage = getString(R.string.no_order);
                        orderFragment.sortKeyName = getString(R.string.no_amoorder);
                        orderFragment.switchDataSource(true);
                    }

                    OrdersFragment tradeFragment = OrdersFragment.newInstance(1,"");
                    pages.add(tradeFragment);
                    tradeFragment.hostListener = this;
                    if (orderData.parseSummaries == null || orderData.parseSummaries.size() != 1) {
                        tradeFragment.setData(orderData.parseSummaries, getString(R.string.no_trade));
                    }

                    OrdersFragment activityFragment = OrdersFragment.newInstance(2,"");
                    pages.add(activityFragment);
                    activityFragment.hostListener = this;
                    if (orderData.activities == null || orderData.activities.size() != 1) {
                        activityFragment.setData(orderData.activities, getString(R.string.no_activity));
                    }

                    OrdersFragment journalFragment = OrdersFragment.newInstance(3,"");
                    pages.add(journalFragment);
                    journalFragment.hostListener = this;
                    // The journal page is always filled from the presenter's recent searches,
                    // whatever their size.
                    journalFragment.setData(((HoldingsPresenter)presenter).getRecentSearches(), getString(R.string.no_journal));
                    // A refresh the host had marked pending is cleared once the pages exist.
                    if (MainActivityTab.isTablet){
                        if (((MainActivityTab) context).pendingRefresh)
                            ((MainActivityTab) context).pendingRefresh = false;
                    } else {
                        if (((MainActivity) context).pendingRefresh)
                            ((MainActivity) context).pendingRefresh = false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Sets the static flag, then has the host open the order screen and turns on liveFeed for
         * the host's orderFragment field.
         */
        public void showOrderDetail(Scrip scripData, JSONArray jsonArray, boolean showEdit, String source) {
            ordersChanged = true;

            if (MainActivityTab.isTablet){
                ((MainActivityTab)context).openOrder(scripData, jsonArray, false, showEdit);
                ((MainActivityTab)context).orderFragment.liveFeed=true;
            } else {
                ((MainActivity)context).openOrder(scripData, jsonArray, false, showEdit);
                ((MainActivity)context).orderFragment.liveFeed=true;
            }
        }

        /**
         * Forwards to the host's openChart with the same arguments.
         */
        public void showOrderPreview(Scrip scripData, JSONArray jsonArray,int requestType) {

            if (MainActivityTab.isTablet){
                ((MainActivityTab)context).openChart(scripData, jsonArray,requestType);

            } else {
                ((MainActivity)context).openChart(scripData, jsonArray,requestType);

            }
        }

        public ArrayList<QuoteRow> getTickSizes() {
            return tickSizes;
        }

        /**
         * Recounts the badge of the given tab.
         */
        public void refreshPage(int mPage) {
            updateTabCount(mPage);
        }

        /**
         * Nothing is shown once the host is finishing, since a Dialog shown on a finishing
         * activity fails to attach its window.
         */
        public void showCloseOrderDialog(String scriptName, String orderId) {
            try {
                if (MainActivityTab.isTablet){
                    if (((MainActivityTab) context).isFinishing()) {
                        return;
                    }
                } else {
                    if (((MainActivity) context).isFinishing()) {
                        return;
                    }
                }
                // Full-screen themed dialog; requestFeature must come before setContentView, as
                // Android rejects window features once content is set.
                final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_close_order);

                dialog.setCancelable(true);
                ((TextView)dialog.findViewById(R.id.desc)).setText(scriptName);
                ((TextView)dialog.findViewById(R.id.symbol)).setText(getString(R.string.delete));
                dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Confirm shows the spinner on page 0 and hides its list while the delete request
                // runs.
                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OrdersFragment vp = (OrdersFragment) pagerAdapter.getItem(0);
                        vp.rootView.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
                        vp.rootView.findViewById(R.id.inner).setVisibility(View.GONE);

                        String loginToken = orderData.userInfo.clientName;
                        // Only the part before the first dash is sent; for example "ABC-1" gives
                        // "ABC".
                        String clientType = orderData.userInfo.clientType.split("-")[0];
                        HoldingsPresenter holdingsPresenter = (HoldingsPresenter) presenter;
                        HashMap<String, String> map = new HashMap<>();
                        map.put("order_id", orderId);
                        map.put("login_token", loginToken);
                        map.put("device", "android");
                        map.put("lMobileMode", "3");
                        map.put("LIMIT", "LIMIT");
                        holdingsPresenter.view.onLoading();
                        long currentTimeMillis = System.currentTimeMillis();
                        // The answer goes to OrderCallback, which gets the request time, the sent
                        // map, the order id and the client type.
                        holdingsPresenter.api.postStringRequest(map, ServerConfig.deleteOrderUrl,
                                new OrderCallback(holdingsPresenter, currentTimeMillis, map, orderId, clientType));
                        // Any panel open on page 0 is refreshed and closed so it cannot show the
                        // order being deleted.
                        OrdersFragment page = pagerAdapter.pages.get(0);
                        if(page.detailPanel!=null) {
                            page.refreshOnUiThread();
                            page.detailPanel.dismiss();
                        }
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the tabTitles array set in the constructor; an index outside it
            // throws.
            return tabTitles[position];
        }

        /**
         * Computes a tab's badge number. The journal (index 3) and, with three tabs, the margins
         * tab (index 2) show dataList.size() as it is. Other tabs exclude the one last row.
         */
        public void updateTabCount(int pos){
            int tabCount;
            if(pos!=3 && !(getCount()==3 && pos==2)) {
                if(pages.get(pos).dataList!=null) {
                    OrdersFragment page = pages.get(pos);
                    int amtotal = 1;
                    // Positions count only rows whose cfQty parses to non-zero, skipping the last
                    // row. For example rows with "10", "0", "-5" plus the last row: indexes 0 to 2
                    // are checked, amtotal goes 1 to 3, and after the minus one the badge shows 2.
                    // An unparsable cfQty counts as zero.
                    if (page.mode == 5) {
                        ArrayList ls = new ArrayList<>();
                        // Apply non-zero position filter
                        ls.addAll((page.positionFilter != 0) ? page.filterNonZeroQty(page.dataList)
                                : page.dataList);
                        int filCnt = 0;
                        for (filCnt = 0; filCnt < ls.size() - 1; filCnt++) {
                            PositionRow scd = (PositionRow) ls.get(filCnt);
                            try {
                                double cfFixed = 0;
                                try {
                                    cfFixed = Double.parseDouble(scd.cfQty);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                                if (cfFixed != 0)
                                    amtotal++;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    else {
                        // Without an adapter the count is dataList.size() minus one, with mode 2
                        // adding one back (a size of 5 gives 4, or 5 for mode 2); with an adapter
                        // it is getItemCount().
                        if (page.ordersAdapter == null)
                            amtotal = page.dataList.size() + ((page.mode == 2) ? 1 : 0);
                        else
                            amtotal = page.ordersAdapter.getItemCount() + 1;
                    }
                    amtotal = amtotal - 1;
                    tabCount = amtotal;
                } else
                    tabCount = 0;
            } else {
                if(pages.get(pos).dataList!=null)
                    tabCount = pages.get(pos).dataList.size();
                else
                    tabCount = 0;
            }
            try {
                // An empty dataList gives -1 above, shown as 0.
                if (tabCount<0)
                    tabCount = 0;
                View tabView = tabViews.get(pos);
                // The badge layout is hidden for a page whose dataList is null.
                tabView.findViewById(R.id.normal).setVisibility(pages.get(pos).dataList==null ?  View.GONE : View.VISIBLE);
                ((TextView) tabView.findViewById(R.id.count)).setText(tabCount + "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Every getItem call recounts that tab's badge, so routing a callback through getItem
            // also refreshes it.
            updateTabCount(position);
            return pages.get(position);
        }

        /**
         * The downloaded masters file is tried first; each object of its response array becomes a
         * QuoteRow from id, BSETickSize, TickSize, BoardLot and NSEBoardLot (empty when absent).
         * Any failure falls through to one server request for the whole symbol string, answered by
         * SymbolListCallback.
         */
        public void fetchTickSizes(String scripArray) {
            HoldingsPresenter holdingsPresenter = (HoldingsPresenter) presenter;
            if (holdingsPresenter.api.isFileDownloaded()) {
                try {
                    JSONArray jsonArray = holdingsPresenter.api.getPrefsHelper().getDetailsByTokens(scripArray).getJSONArray("response");
                    ArrayList<QuoteRow> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        QuoteRow quoteRow = new QuoteRow(jsonObject.getString("id"), jsonObject.getString("BSETickSize"),
                                jsonObject.getString("TickSize"), jsonObject.getString("BoardLot"),
                                jsonObject.has("NSEBoardLot") ? jsonObject.getString("NSEBoardLot") : "");
                        list.add(quoteRow);
                    }
                    holdingsPresenter.view.setTickSizes(list);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("symarray", scripArray);
            long currentTimeMillis = System.currentTimeMillis();
            holdingsPresenter.api.postJsonObject(map, ServerConfig.boardLotGetUrl,
                    new SymbolListCallback(holdingsPresenter, currentTimeMillis, map));
        }

        public void fetchPositions(String positionSymbols) {
            HoldingsPresenter holdingsPresenter = (HoldingsPresenter) presenter;
            // One request at a time: CostPriceCallback clears loading when it answers.
            if (!holdingsPresenter.loading) {
                holdingsPresenter.loading = true;
                HashMap<String, String> map = new HashMap<>();
                map.put("positionsymbols", positionSymbols);
                try {
                    // If the session cannot be read the ucc key is left out and the request is
                    // still sent.
                    map.put("ucc", holdingsPresenter.api.getSessionData().userInfo.clientType.split("-")[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                map.put("device", "android");
                long currentTimeMillis = System.currentTimeMillis();
                holdingsPresenter.api.postStringRequest(map, ServerConfig.costPricePositionUrl,
                        new CostPriceCallback(holdingsPresenter, currentTimeMillis, map));
            }
        }

        /**
         * A non-empty local detail is applied directly; an empty one calls onOrderUpdated(null)
         * and stops without a network call. Only a missing file or an exception leads to the
         * server request.
         */
        public void fetchSymbolInfo(HashMap<String, String> parMap, Scrip scrip) {
            HoldingsPresenter holdingsPresenter = (HoldingsPresenter) presenter;
            if (holdingsPresenter.api.isFileDownloaded()) {
                try {
                    String detail = holdingsPresenter.api.getPrefsHelper().buildEquityMessage(parMap.get("symbol_token"));
                    if (!detail.isEmpty()) {
                        holdingsPresenter.applyQuoteJson(new JSONObject(detail), scrip);
                        return;
                    }
                    holdingsPresenter.view.onOrderUpdated(null);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            holdingsPresenter.view.onLoading();
            // The device key is added to the caller's own map, which is also passed to
            // QuoteDetailCallback.
            parMap.put("device", "android");
            long currentTimeMillis = System.currentTimeMillis();
            holdingsPresenter.api.postStringRequest(parMap, ServerConfig.holdingDataUrl,
                    new QuoteDetailCallback(holdingsPresenter, currentTimeMillis, parMap, scrip));
        }

        /**
         * The local file answers through onSymbolUpdate, which updates the open quote sheet,
         * followed by onLoadComplete; otherwise the tick size comes from the server through
         * SecurityCallback.
         */
        public void fetchSecurityInfo(String permitToken) {
            HoldingsPresenter holdingsPresenter = (HoldingsPresenter) presenter;
            if (holdingsPresenter.api.isFileDownloaded()) {
                try {
                    holdingsPresenter.view.onSymbolUpdate(holdingsPresenter.api.getPrefsHelper().getTickSize(permitToken), permitToken);
                    holdingsPresenter.view.onLoadComplete();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("SecurityKey", permitToken);
            map.put("device", "android");
            holdingsPresenter.view.onLoading();
            long currentTimeMillis = System.currentTimeMillis();
            holdingsPresenter.api.postStringRequest(map, ServerConfig.getTickSizeUrl,
                    new SecurityCallback(holdingsPresenter, currentTimeMillis, map, permitToken));
        }

        /**
         * True for a weekly contract: its name does not carry its expiry month. Needs the
         * downloaded masters file; false otherwise.
         */
        public boolean isValidScrip(String token) {
            HoldingsPresenter holdingsPresenter = (HoldingsPresenter) presenter;
            try {
                return holdingsPresenter.api.isFileDownloaded() && holdingsPresenter.api.getPrefsHelper().isNameMismatched(token);
            } catch (Exception e) {
                // A lookup that throws is also reported as false.
                e.printStackTrace();
                return false;
            }
        }

        /** Asks the server to convert the position's product (MIS/CNC); showEditPosition gets the answer. */
        public void placeOrder(PositionRow pos) {
            ((HoldingsPresenter) presenter).placeOrder(orderData.userInfo.clientCode, orderData.userInfo.clientName, pos);
        }

        /** Market depth for the sheet's scrip; onPositionsReceived gets it. */
        public void requestQuote(Scrip scrip, boolean isMbp) {
            ((HoldingsPresenter) presenter).requestQuote(scrip, orderData.userInfo.clientName, isMbp);
        }

        /** The same scrip on the other exchange; showBottomBar gets it. */
        public void subscribeScrip(Scrip scrip) {
            ((HoldingsPresenter) presenter).fetchDetails(scrip, orderData.userInfo.clientName);
        }

        /** Opens the modify panel for an open order of the book. */
        public void editOrder(TradeBookRow order, JSONArray quote) {
            // selectedPosition is cleared so the panel holds only the order, the reverse of
            // showEditPosition; the swap uses the activity's fragment manager and its own
            // back-stack name.
            ordersChanged = true;
            app.panel.EditOrderFragment panel = MainActivityTab.isTablet ? ((MainActivityTab) context).editOrderFragment
                    : ((MainActivity) context).editOrderFragment;
            panel.selectedOrder = order;
            panel.selectedPosition = null;
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.screen1, panel);
            transaction.addToBackStack("editOrderFragment");
            transaction.commit();
        }
    }

    @Inject
    public OrderFragment() {
        // Required empty public constructor
    }

    /**
     * Hides the loading shimmer on every page; any failure, such as no adapter yet, is ignored.
     */
    public void reloadPages() {
        try {
           for (int i = 0; i< pagerAdapter.getCount(); i++)
               pagerAdapter.pages.get(i).hideShimmer();
        }
        catch (Exception e){

        }
    }
    /**
     * Static, so it can be called with the fragment passed in. Nothing happens when
     * validateSession returns true; otherwise an empty errMsg hides the shimmer on every page and
     * a non-empty one only on pagePosition.
     */
    public static void refreshPageData(OrderFragment comp, String errMsg, int pagePosition) {
        MainActivityView mentorsView = MainActivityTab.isTablet?((MainActivityTab) comp.context).mainView:
                    ((MainActivity) comp.context).mainView;
        if (!mentorsView.validateSession(comp.orderData.userInfo.clientCode,
                comp.orderData.userInfo.clientType,comp.orderData.userInfo.clientName,false,errMsg)) {
            try {
                if(errMsg.isEmpty()) {
                    for (int i = 0; i < comp.pagerAdapter.getCount(); i++)
                        comp.pagerAdapter.pages.get(i).hideShimmer();
                } else
                    comp.pagerAdapter.pages.get(pagePosition).hideShimmer();
            }catch (Exception ex){

            }
        }
    }

    /**
     * getItem recounts each badge too; pages whose adapter is not built yet are skipped.
     */
    public void notifyPagesChanged() {
        try {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(i);
                if( page.ordersAdapter!=null)
                    page.ordersAdapter.notifyDataSetChanged();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; setupTabs returns early until this field is set.
        rootView = inflater.inflate(R.layout.fragment_order, container, false);
        return rootView;
    }

    /**
     * Called from both onViewCreated and onViewStateRestored. Once the pager of this view exists, a
     * later call only refreshes the current page; a view made again (after another screen) gets the
     * pages the child fragment manager still holds. If LoginData cannot be loaded, nothing is built.
     */
    void setupTabs() {
        // Before onCreateView there is no layout to find the pager in.
        if(rootView==null)
            return;
        try {
           // LoginData is fetched on every call; a failure stops before any view work.
           orderData = LoginData.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Same pager as before: the view was not rebuilt, so only the current page reloads.
        if (viewPager!=null && viewPager==rootView.findViewById(R.id.pager)) {
            OrdersFragment page = (OrdersFragment) pagerAdapter.pages.get(viewPager.getCurrentItem());
            int count = pagerAdapter.getCount();
            page.refreshData(false);
            return;
        }
        // A pager from an earlier view while the fragment lives means the adapter and its pages
        // can be reused; onDestroy nulls viewPager, so a destroyed fragment always gets a new
        // adapter.
        boolean pagesKept = viewPager!=null;
        viewPager = rootView.findViewById(R.id.pager);
        if (mainTabsLayout)
            tabLayout = rootView.findViewById(R.id.tabs);
        else
            tabLayout = rootView.findViewById(R.id.tabLayout);

        tabLayout.setVisibility(View.VISIBLE);

        // On reuse, the old custom tab views belong to the discarded TabLayout, so they are
        // dropped and no tab is marked highlighted.
        if (!pagesKept)
            pagerAdapter = new OrderPagerAdapter(getChildFragmentManager());
        else {
            pagerAdapter.tabViews.clear();
            pagerAdapter.lastSelectedTab = -1;
        }
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager makes one tab per page from getPageTitle; the loop below then swaps
        // in custom views and fills tabViews in the same order.
        tabLayout.setupWithViewPager(viewPager);


        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View customTab = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
            pagerAdapter.tabViews.add(customTab);
            ((TextView) customTab.findViewById(R.id.header)).setText(pagerAdapter.tabTitles[i]);
            tab.setCustomView(customTab);
        }
        // ViewPager keeps this many pages on each side of the current one, so all pages here stay
        // alive.
        viewPager.setOffscreenPageLimit(4);
        // Badges can only be set once tabViews is filled.
        for (int i = 0; i < pagerAdapter.getCount(); i++)
            pagerAdapter.updateTabCount(i);
        // The portfolio's holdings take the DP cost prices already cached (pref tp_holding).
        if (!mainTabsLayout)
            updateHoldings();

        if (selectedTab == -1) {
            selectedTab = 0;
            OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(0);
            page.showAmoOrders = true;
        }

        // Reopens the stored tab and reloads that page once.
        viewPager.setCurrentItem(selectedTab);
        OrdersFragment page = pagerAdapter.pages.get(selectedTab);
        int count = pagerAdapter.getCount();
        page.refreshData(false);

        // A listener is added to each newly set up pager.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stored so the next setupTabs reopens this tab.
                selectedTab = position;
                // Only on a real change: the old tab goes back to its default title color and gray
                // circle, the new one gets tClr5 and the blue circle, and both badges are
                // recounted.
                if (pagerAdapter.lastSelectedTab != position) {
                    if (pagerAdapter.lastSelectedTab != -1) {
                        View lastTabView = pagerAdapter.tabViews.get(pagerAdapter.lastSelectedTab);
                        TextView tabTitle = lastTabView.findViewById(R.id.header);
                        tabTitle.setTextColor(context.getResources().getColor(R.color.tab_default));
                        TextView count = lastTabView.findViewById(R.id.count);
                        count.setTextColor(context.getResources().getColor(R.color.white));
                        View circle = (View)count.getParent();
                        circle.setBackgroundResource(R.drawable.gray_circle);
                        pagerAdapter.updateTabCount(pagerAdapter.lastSelectedTab);
                    }
                    pagerAdapter.lastSelectedTab = position;
                    View tabView = pagerAdapter.tabViews.get(position);
                    TextView tabTitle = tabView.findViewById(R.id.header);
                    tabTitle.setTextColor(context.getResources().getColor(R.color.tClr5));
                    TextView count = tabView.findViewById(R.id.count);
                    count.setTextColor(context.getResources().getColor(R.color.white));
                    View circle = (View)count.getParent();
                    circle.setBackgroundResource(R.drawable.blue_circle1);
                    pagerAdapter.updateTabCount(position);
                }

                // Page 2 keeps its search as plain text until its EditText exists, so that text is
                // cleared instead.
                if (clearSearchOnSwitch) {
                    OrdersFragment ol = pagerAdapter.pages.get(2);
                    if (ol.searchEditText == null)
                        ol.searchText = "";
                    else
                        ol.searchEditText.setText("");
                }
                // Every selection reloads the page; a reload error is printed and does not stop
                // the swipe.
                pagerAdapter.updateTabCount(position);
                OrdersFragment page = pagerAdapter.pages.get(position);
                try {
                    page.refreshData(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
    }


    /**
     * Each tick also recounts the current tab's badge through getItem.
     */
    public void onTickUpdate(String [] tokenStr,boolean sourceFocus) {
        if(pagerAdapter==null || viewPager==null)
            return;
        OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
        page.onTickUpdate(tokenStr);
    }

    /**
     * Only an open QuoteDetailFragment on the current page receives the tick-size data.
     */
    @Override
    public void onSymbolUpdate(String scripInfo,String key) {
        if(pagerAdapter==null || viewPager==null)
            return;
        OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
        if(page.detailPanel!=null && page.detailPanel instanceof QuoteDetailFragment) {
            QuoteDetailFragment dialog = (QuoteDetailFragment)page.detailPanel;
            dialog.setQuoteData(scripInfo, key);
        }
    }

    /**
     * Page 0 is the holdings page only in the portfolio layout, which is where setupTabs calls
     * this. The cached JSON string under tp_holding is read with the presenter's context and
     * parsed by the page.
     */
    public void updateHoldings(){
        try {
            if(viewPager==null || pagerAdapter==null)
                return;
            OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(0);
            page.holdingsJson = Prefs.getString2(((HoldingsPresenter)presenter).api.context,"tp_holding");
            page.loadHoldingDetails();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Each non-null table replaces its part of orderData; a null one keeps the previous data.
     * Unlike the constructor, setData here is called even for one-row lists. Nothing is applied
     * before setupTabs has set the pager.
     */
    public void updateOrderData(ParsedTable ptOrder,ParsedTable ptAmo, ParsedTable ptSummary,
                                ParsedTable ptOther,ParsedTable ptActivity,
                                   ParsedTable ptHoldings,ParsedTable ptdpr) {
        if (rootView == null || viewPager==null)
            return;
        if (ptOrder!=null) orderData.orders=TradeBookRow.fromTable(ptOrder);
        if (ptAmo!=null) orderData.amoOrders= TradeBookRow.fromTable(ptAmo);
        if (ptSummary!=null) orderData.parseSummaries(ptSummary);
        if (ptOther!=null) orderData.parsePositions(ptOther);
        if (ptActivity!=null) orderData.parseActivities(ptActivity);
        if (ptHoldings!=null) orderData.parseHoldings(ptHoldings);
        if (ptdpr!=null) orderData.parseMargins(ptdpr);

        // The order page gets both order lists, then switchDataSource(true); trade and activity
        // pages get their lists, and the journal is refilled.
        if (mainTabsLayout) {
            OrdersFragment page = (OrdersFragment) pagerAdapter.pages.get(0);
            page.holdingsList = orderData.orders;
            page.amoOrdersList = orderData.amoOrders;
            page.holdingsEmptyMessage = getString(R.string.no_order);
            page.sortKeyName = getString(R.string.no_amoorder);
            page.switchDataSource(true);
            page = (OrdersFragment) pagerAdapter.pages.get(1);
            page.setData(orderData.parseSummaries,getString(R.string.no_trade));

            page = (OrdersFragment) pagerAdapter.pages.get(2);
            page.setData(orderData.activities,getString(R.string.no_activity));

            updateJournalEmptyText();
        } else {
            OrdersFragment page = (OrdersFragment) pagerAdapter.pages.get(0);
            page.setData(orderData.holdings,getString(R.string.hold_not));

            page = (OrdersFragment) pagerAdapter.pages.get(1);
            page.setData(orderData.positions,getString(R.string.no_pos_foun));

            page = (OrdersFragment) pagerAdapter.pages.get(2);
            page.setData(orderData.margins,getString(R.string.no_marg_foun));
        }
        // All badges are recounted after the lists change.
        for (int i = 0; i< pagerAdapter.getCount(); i++)
            pagerAdapter.updateTabCount(i);
    }

    /**
     * Requires the four-tab layout, since only there does pages have an index 3.
     */
    public void updateJournalEmptyText() {
        if (pagerAdapter != null) {
            if (pagerAdapter.pages != null) {
                OrdersFragment page = (OrdersFragment) pagerAdapter.pages.get(3);
                page.setData(((HoldingsPresenter)presenter).getRecentSearches(),getString(R.string.no_journal));
            }
        }
    }

    /**
     * Recomputes P&L for every row of the current page whose identifier matches itemId.token and
     * redraws those rows; despite the name nothing is removed.
     */
    public void removeItem(Scrip itemId) {
        if (pagerAdapter == null || viewPager == null)
            return;
        OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
        PortfolioAdapter ad = page.ordersAdapter;
        if(ad != null){
            try
            {
                // Journal, activity and margin rows are not refreshed per scrip
                if(ad.viewType==3
                        || ad.viewType==2
                        || ad.viewType==6)
                    return;
                // The field compared depends on the view type: market for TradeBookRow, token for
                // TradeRow and StockHolding, select for PositionRow.
                int i = 0;
                for (Object item : ad.items) {
                    String scripId = "";
                    if(ad.viewType==0)
                        scripId = ((TradeBookRow)item).market;
                    else if(ad.viewType==1)
                        scripId = ((TradeRow)item).token;
                    else if(ad.viewType==2)
                        scripId = ((OrderRow)item).token;
                    else if(ad.viewType==4)
                        scripId = ((StockHolding)item).token;
                    else if(ad.viewType==5)
                        scripId = ((PositionRow)item).select;
                    if (scripId.equals(itemId.token)) {
                        try {
                            ad.computeSummaryAndPL(i);
                            ad.notifyItemChanged(i);
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    i++;
                }
                // Holdings and positions also have totals that depend on every row, so they are
                // recomputed once after the loop.
                if(ad.viewType==4)
                    ad.computeSummary();
                else if(ad.viewType==5)
                    ad.updateTotal();
            } catch (Exception ex){
            }
            // An open quote sheet on this page gets the same scrip update.
            if(page.detailPanel!=null) {
                try {
                    if (page.detailPanel instanceof QuoteDetailFragment)
                        ((QuoteDetailFragment)page.detailPanel).onScripUpdate(itemId);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The index is stored before the view check so a later setupTabs still opens it.
     */
    public void selectTab(int tabIndex) {
        selectedTab = tabIndex;
        if (rootView == null || viewPager==null)
            return;

        if (selectedTab == -1) {
            selectedTab = 0;
            OrdersFragment page = (OrdersFragment) pagerAdapter.getItem(0);
            page.showAmoOrders = true;
        }
        viewPager.setCurrentItem(selectedTab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
        // The host activity must be MainActivity or MainActivityTab, matching isTablet. The
        // presenter's view is linked here and unlinked in onDestroy.
        context = getActivity();
        ((HoldingsPresenter)presenter).view = this;
        // onCreateOptionsMenu clears the menu, so the host's items are hidden while this fragment
        // shows.
        setHasOptionsMenu(true);
        try {
            // On failure orderData stays null and the adapter constructor tries again.
            orderData = LoginData.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With these null, the callbacks and updateOrderData return early, and the next setupTabs
        // builds a new adapter; pagerAdapter itself is kept.
        rootView = null;
        viewPager = null;
        try {
            ((HoldingsPresenter)presenter).view = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Second entry to setupTabs after onViewCreated; with the pager unchanged it only
        // refreshes the current page.
        setupTabs();
    }

}
