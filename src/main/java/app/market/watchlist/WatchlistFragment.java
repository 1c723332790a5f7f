/*
 * Shows the user's watch lists as pages of a ViewPager with custom tabs, each page a
 * QuoteListFragment keyed by a watch list id. loadWatchItems is the hub: it merges stored lists
 * into LoginData.typeOneItems and rebuilds watchItems. With no list it asks the presenter to
 * create one; otherwise it builds a new WatchlistPagerAdapter, page listener and tab views. The
 * presenter calls back through WatchlistView, and reload reruns loadWatchItems once a list is
 * added. The other public methods pass ticks, symbols, reloads and layout changes to every page,
 * and need pager and pagerAdapter set first.
 */
package app.market.watchlist;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.config.ToastManager;
import app.order.ui.LayoutReadyListener;
import app.order.ui.RefreshablePortfolio;
import app.order.ui.QuoteListFragment;
import app.order.ui.QuotesAdapter;
import app.model.ItemEntry;
import app.model.LoginData;
import app.model.Scrip;
import app.model.StockQuote;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import com.google.android.material.tabs.TabLayout;

import app.util.AppActions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import javax.inject.Inject;

import org.json.JSONException;

public class WatchlistFragment extends dagger.android.support.DaggerFragment implements WatchlistView {

    /**
     * Inflated in onCreateView; loadWatchItems looks up the add button and spinner in it, so it
     * must exist before any load or reload.
     */
    public View rootView;
    public WatchlistPagerAdapter pagerAdapter;
    public ViewPager pager;
    @Inject
    public WatchlistPresenterMarker presenter;
    public TabLayout tabLayout;
    public Context context;
    /**
     * Rebuilt by every loadWatchItems; its size sets the page count (capped at five), the
     * offscreen limit and whether the add button shows.
     */
    public ArrayList<ItemEntry> watchItems;
    /**
     * Static, so shared by every instance; true after a load found no lists and asked the server
     * for the first one.
     */
    public static boolean emptyWatchList;
    /**
     * Set true when the confirm button of the add dialog is pressed.
     */
    public boolean cancelled;
    /**
     * Kept so the next loadWatchItems can remove it before adding a new one; without that, every
     * reload would stack another listener on the pager.
     */
    private ViewPager.OnPageChangeListener pageListener;

    @Inject
    public WatchlistFragment() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.getString("param1");
            getArguments().getString("param2");
        }
        // Context is the hosting activity, later cast to MainActivityTab or MainActivity by mode;
        // the view link set next is cleared in onDestroy so late server replies find no view.
        this.context = getActivity();
        ((WatchlistPresenter) this.presenter).view = this;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Not attached to the parent here; the fragment manager attaches the returned view itself.
        this.rootView = layoutInflater.inflate(R.layout.fragment_quotes, viewGroup, false);
        return this.rootView;
    }

    /**
     * suppressAnimations sets compact mode on every page that has an adapter. When
     * skipLayoutListener is false, a layout listener is also attached to each list. One try covers
     * the whole loop, so an exception (for example pagerAdapter still null) skips the remaining
     * pages.
     */
    public void updateFragments(boolean suppressAnimations, boolean skipLayoutListener) {
        try {
            for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                // getItem returns the adapter's stored page, which instantiateItem replaces with
                // the instance the pager actually shows.
                QuoteListFragment quoteListFragment = (QuoteListFragment) this.pagerAdapter.getItem(i);
                QuotesAdapter quotesAdapter = quoteListFragment.adapter;
                if (quotesAdapter != null) {
                    quotesAdapter.animationsSuppressed = suppressAnimations;
                    if (!skipLayoutListener) {
                        // A new listener is added on each such call; none are removed here.
                        quoteListFragment.listContainer.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new LayoutReadyListener(quoteListFragment));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs pagerAdapter and pager set. Only the visible page's bottom sheet gets the quote, and
     * only when it is a RefreshablePortfolio.
     */
    public void forwardOrder(StockQuote stockQuote) {
        com.google.android.material.bottomsheet.BottomSheetDialogFragment dialog = ((QuoteListFragment) this.pagerAdapter.getItem(this.pager.getCurrentItem())).bottomSheet;
        if (dialog != null && (dialog instanceof RefreshablePortfolio)) {
            ((RefreshablePortfolio) dialog).onIndicesUpdate(stockQuote);
        }
    }

    /**
     * Asks each page's presenter to reload its list with the page's own keys and first-load flag,
     * passing false as the last argument.
     */
    public void refreshPages() {
        try {
            ViewPager viewPager = this.pager;
            // With no pager yet nothing is reloaded.
            if (viewPager != null) {
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    QuoteListFragment quoteListFragment = (QuoteListFragment) this.pagerAdapter.getItem(i);
                    // Per-page try, so one failing page still lets the others reload.
                    try {
                        if (quoteListFragment.presenter != null) {
                            quoteListFragment.presenter.loadWatch(quoteListFragment.selectedKey, quoteListFragment.subKey,
                                    quoteListFragment.tertiaryKey, quoteListFragment.firstLoad, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void openAddDialog() {
        // Called by the presenter when a create request fails with an empty error text.
        AppActions.showAlert(this.context, this, "");
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Views are looked up in rootView, so this relies on onCreateView having returned it;
        // loadWatchItems then needs both pager and tabLayout.
        this.pager = (ViewPager) this.rootView.findViewById(R.id.pager);
        this.tabLayout = (TabLayout) this.rootView.findViewById(R.id.tabs);
        try {
            loadWatchItems();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the view detached, presenter callbacks that arrive later skip this fragment through
        // their null checks.
        try {
            ((WatchlistPresenter) this.presenter).view = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void reload() {
        // Called by the presenter after a new list is stored; rebuilds everything, including a new
        // pager adapter and tab views.
        try {
            loadWatchItems();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns when no adapter exists yet; otherwise the visible page resends its open quotes.
     * pager must be set whenever pagerAdapter is.
     */
    public void refreshCurrentPage() {
        WatchlistPagerAdapter watchlistPagerAdapter = this.pagerAdapter;
        if (watchlistPagerAdapter == null) {
            return;
        }
        ((QuoteListFragment) watchlistPagerAdapter.getItem(this.pager.getCurrentItem())).sendOpenQuotes();
    }

    public final void loadWatchItems() throws JSONException {
        LoginData loginData = LoginData.getInstance(this.context);
        this.watchItems = new ArrayList<>();
        try {
            // Stored lists whose id is not yet in typeOneItems are appended to it; a JSONException
            // is logged and loading goes on with what typeOneItems already holds.
            mergeWatchItems(((WatchlistPresenter) this.presenter).getWatchItems());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<ItemEntry> typeOneItems = loginData.typeOneItems;
        if (typeOneItems != null) {
            // watchItems ends up with typeOneItems' order, so lists merged just now come last.
            this.watchItems.addAll(typeOneItems);
        }
        if (this.watchItems.size() == 0) {
            // No watch list yet: ask the server to create the first one.
            // Size is 0 here, so the name sent to the server starts with "1".
            LoginData.UserInfo clientInfo = loginData.userInfo;
            ((WatchlistPresenter) this.presenter).addWatchItem(this.watchItems.size(), clientInfo.clientCode, clientInfo.clientName);
            emptyWatchList = true;
            // No pager is built on this path; the presenter's success reply calls reload, which
            // runs this method again with one list.
            return;
        } else {
            emptyWatchList = false;
            // The add button is offered only while fewer than five lists exist, matching the
            // five-page cap in getCount; with five or more both the button and spinner are hidden.
            if (this.watchItems.size() < 5) {
                this.rootView.findViewById(R.id.add_marketWatch).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            // Taps while the activity is finishing are ignored, since the dialog
                            // would need a live window.
                            if (MainActivityTab.isTablet) {
                                if (((MainActivityTab) WatchlistFragment.this.context).isFinishing()) {
                                    return;
                                }
                            } else if (((MainActivity) WatchlistFragment.this.context).isFinishing()) {
                                return;
                            }
                            // Full-screen cancelable confirm dialog reusing the close-order
                            // layout, with its symbol row hidden.
                            final Dialog dialog = new Dialog(WatchlistFragment.this.context, R.style.Theme_CustomDialog);
                            // Window.FEATURE_NO_TITLE must be requested before setContentView.
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_close_order);
                            dialog.setCancelable(true);
                            ((TextView) dialog.findViewById(R.id.desc)).setText(WatchlistFragment.this.getString(R.string.do_you_cont));
                            dialog.findViewById(R.id.symbol).setVisibility(View.GONE);
                            ((TextView) dialog.findViewById(R.id.noTxt)).setText("   " + WatchlistFragment.this.getString(R.string.contin).toUpperCase() + "   ");
                            ((TextView) dialog.findViewById(R.id.ok)).setText("   " + WatchlistFragment.this.getString(R.string.cancel) + "   ");
                            // The view with id ok carries the cancel label and only closes the
                            // dialog.
                            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            // The view with id cancel is the confirm action: it swaps the add
                            // button for the spinner and requests a list numbered after the
                            // current count.
                            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    WatchlistFragment.this.cancelled = true;
                                    WatchlistFragment.this.rootView.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
                                    WatchlistFragment.this.rootView.findViewById(R.id.add_marketWatch).setVisibility(View.GONE);
                                    // With three lists, size is 3 and the name sent to the server
                                    // starts with "4".
                                    int size = WatchlistFragment.this.watchItems.size();
                                    LoginData.UserInfo clientInfo = loginData.userInfo;
                                    ((WatchlistPresenter) WatchlistFragment.this.presenter).addWatchItem(size, clientInfo.clientCode, clientInfo.clientName);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                });
                // Also reached after a successful add, since reload reruns this path, so the
                // spinner shown on confirm is hidden again.
                this.rootView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
                this.rootView.findViewById(R.id.add_marketWatch).setVisibility(View.VISIBLE);
            } else {
                this.rootView.findViewById(R.id.add_marketWatch).setVisibility(View.GONE);
                this.rootView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            }
        }
        // Built on the child fragment manager, which keeps pages made by earlier adapters;
        // instantiateItem swaps those back in.
        WatchlistPagerAdapter watchlistPagerAdapter = new WatchlistPagerAdapter(getChildFragmentManager());
        this.pagerAdapter = watchlistPagerAdapter;
        this.pager.setAdapter(watchlistPagerAdapter);
        // Removing first keeps a single page listener on the pager across reloads.
        this.pager.removeOnPageChangeListener(this.pageListener);
        this.pageListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float f, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Tabs are restyled before the page stops its progress and resends quotes.
                WatchlistFragment.this.pagerAdapter.selectTab(i);
                // Reads fragments directly, which instantiateItem keeps in step with the pages on
                // screen.
                QuoteListFragment quoteListFragment = WatchlistFragment.this.pagerAdapter.fragments.get(i);
                if (quoteListFragment != null) {
                    try {
                        if (quoteListFragment.adapter != null) {
                            quoteListFragment.adapter.stopProgress();
                        }
                        // Quotes are resent only while the activity, cast by mode, reports its
                        // socket ready.
                        if (MainActivityTab.isTablet ? ((MainActivityTab) quoteListFragment.context).socketReady : ((MainActivity) quoteListFragment.context).socketReady) {
                            quoteListFragment.sendOpenQuotes();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    throw null;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
        this.pager.addOnPageChangeListener(this.pageListener);
        // setupWithViewPager creates one tab per page from getPageTitle, so the loop below covers
        // getCount() tabs.
        this.tabLayout.setupWithViewPager(this.pager);
        for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(i);
            View tabView = LayoutInflater.from(this.context).inflate(R.layout.custom_tab, null);
            tabView.findViewById(R.id.normal).setVisibility(View.GONE);
            tabView.findViewById(R.id.extra).setVisibility(View.VISIBLE);
            // tabViews is filled in tab order, so index i lines up with page i for selectTab and
            // updateTabCount.
            this.pagerAdapter.tabViews.add(tabView);
            ((TextView) tabView.findViewById(R.id.header)).setText(this.pagerAdapter.getPageTitle(i));
            if (i > 4) {
                tabView.findViewById(R.id.extra).setVisibility(View.GONE);
            }
            tab.setCustomView(tabView);
            if (MainActivityTab.isTablet) {
                // Relies on the TabLayout's first child being the strip that holds one child view
                // per tab; on tablets each is set to 165 pixels wide.
                LinearLayout linearLayout = (LinearLayout) this.tabLayout.getChildAt(0);
                LinearLayout childAt = (LinearLayout) linearLayout.getChildAt(i);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childAt.getLayoutParams();
                layoutParams.width = !MainActivityTab.isTablet ? 110 : 165;
                childAt.setLayoutParams(layoutParams);
            }
        }
        // Keeps every list page alive off screen, so ticks and symbol updates reach pages that are
        // not visible.
        this.pager.setOffscreenPageLimit(this.watchItems.size());
        // Always true here, since the empty case returned earlier; the first list's id becomes the
        // activity's selected symbol.
        if (this.watchItems.size() > 0) {
            if (MainActivityTab.isTablet) {
                ((MainActivityTab) this.context).selectedSymbol = this.watchItems.get(0).id;
            } else {
                ((MainActivity) this.context).selectedSymbol = this.watchItems.get(0).id;
            }
        }
        // Badges are filled before selectTab, which then restyles tab 0 and refreshes its count
        // again.
        for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
            this.pagerAdapter.updateTabCount(i);
        }
        // selectedTab starts at -1 in the new adapter, so tab 0 is always restyled here.
        this.pagerAdapter.selectTab(0);
        // Now that the adapter is set, the visible page sends its open quotes.
        refreshCurrentPage();
    }

    /**
     * Walks the pages in order, updating each one's layout manager; the first exception is logged
     * and ends the walk, so later pages keep their old layout.
     */
    public void refreshLayouts() {
        int i = 0;
        while (true) {
            try {
                WatchlistPagerAdapter watchlistPagerAdapter = this.pagerAdapter;
                if (i < watchlistPagerAdapter.getCount()) {
                    ((QuoteListFragment) watchlistPagerAdapter.getItem(i)).updateLayoutManager();
                    i++;
                } else {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Pages are built once from watchItems at construction, so later changes to the list need a
     * new adapter. Only the first getCount() pages are shown.
     */
    public class WatchlistPagerAdapter extends FragmentPagerAdapter {
        /**
         * Index of the tab styled as selected; -1 until the first selectTab.
         */
        public int selectedTab = -1;
        /**
         * Page i shows watchItems entry i; entries may be replaced by instantiateItem.
         */
        public ArrayList<QuoteListFragment> fragments;
        /**
         * Filled by loadWatchItems, not by the adapter; it must hold a view for an index before
         * selectTab or updateTabCount use that index.
         */
        public ArrayList<View> tabViews = new ArrayList<>();
        public WatchlistFragment fragment = WatchlistFragment.this;

        public WatchlistPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            try {
                // One page is built per watch item, even beyond five, though only getCount() pages
                // are shown.
                LoginData loginData = LoginData.getInstance(WatchlistFragment.this.context);
                this.fragments = new ArrayList<>();
                for (int i = 0; i < WatchlistFragment.this.watchItems.size(); i++) {
                    this.fragments.add(new QuoteListFragment(i));
                    // The listener records the page's index, linking the page back to this
                    // adapter.
                    this.fragments.get(i).listener = new QuotePositionListener(this, i);
                    // Per-page try: a failing entry leaves that page without keys, but the
                    // remaining pages are still set.
                    try {
                        QuoteListFragment quoteListFragment = this.fragments.get(i);
                        String watchId = WatchlistFragment.this.watchItems.get(i).id;
                        String clientType = loginData.userInfo.clientType;
                        String clientName = loginData.userInfo.clientName;
                        // The client type and name become subKey and tertiaryKey, and the watch id
                        // becomes selectedKey; refreshPages passes all three to loadWatch.
                        quoteListFragment.subKey = clientType;
                        quoteListFragment.tertiaryKey = clientName;
                        quoteListFragment.selectedKey = watchId;
                        // With no id, the page index is kept as the page's filterType.
                        if (watchId == null) {
                            quoteListFragment.filterType = i;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }

        // At most five watch list pages are shown.
        @Override
        public int getCount() {
            return Math.min(WatchlistFragment.this.watchItems.size(), 5);
        }

        /**
         * Returns the stored page, which can differ from the instance the pager shows until
         * instantiateItem has run for that position.
         */
        @Override
        public Fragment getItem(int i) {
            return this.fragments.get(i);
        }

        /**
         * After a reload the fragment manager still holds the pages an earlier adapter made, and
         * the pager shows those; each takes its new page's place and listener, so ticks and counts
         * reach the page on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            QuoteListFragment shown = (QuoteListFragment) super.instantiateItem(container, i);
            // Order matters: the listener is read from the constructor's page before that page is
            // overwritten.
            shown.listener = this.fragments.get(i).listener;
            this.fragments.set(i, shown);
            return shown;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // Index 2 is titled "3"; indices 5 and above use string resources instead of numbers.
            if (i <= 4) {
                return "" + (i + 1);
            }
            return WatchlistFragment.this.getString(i == 5 ? R.string.indices : R.string.sectors);
        }

        /**
         * Restyles the old tab with default colours and a gray badge, then the new tab with
         * highlight colour and a blue badge, refreshing both counts. Selecting the current tab
         * again does nothing, and -1 means there is no old tab to restyle.
         */
        public void selectTab(int i) {
            int previous = this.selectedTab;
            if (previous != i) {
                if (previous != -1) {
                    View view = this.tabViews.get(previous);
                    ((TextView) view.findViewById(R.id.header)).setTextColor(WatchlistFragment.this.context.getResources().getColor(R.color.tab_default));
                    TextView textView = (TextView) view.findViewById(R.id.ecount);
                    textView.setTextColor(WatchlistFragment.this.context.getResources().getColor(R.color.white));
                    ((View) textView.getParent()).setBackgroundResource(R.drawable.gray_circle);
                    updateTabCount(previous);
                }
                this.selectedTab = i;
                View view2 = this.tabViews.get(i);
                ((TextView) view2.findViewById(R.id.header)).setTextColor(WatchlistFragment.this.context.getResources().getColor(R.color.tClr5));
                TextView textView2 = (TextView) view2.findViewById(R.id.ecount);
                textView2.setTextColor(WatchlistFragment.this.context.getResources().getColor(R.color.white));
                ((View) textView2.getParent()).setBackgroundResource(R.drawable.blue_circle1);
                updateTabCount(i);
            }
        }

        /**
         * Shows the page's row count over a fixed 20, for example "7/20"; a page with no quote
         * list or adapter yet shows "0/20". Both fragments and tabViews must hold index i.
         */
        public void updateTabCount(int i) {
            ArrayList<Scrip> allQuotes = this.fragments.get(i).allQuotes;
            int itemCount = (allQuotes == null || this.fragments.get(i).adapter == null) ? 0 : this.fragments.get(i).adapter.getItemCount();
            ((TextView) this.tabViews.get(i).findViewById(R.id.ecount)).setText(itemCount + "/20");
        }
    }

    /**
     * Passes the symbol array to every shown page; does nothing until pager and adapter exist.
     */
    public void updateSymbols(String[] strArr) {
        try {
            if (this.pager != null) {
                if (this.pagerAdapter != null) {
                    for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                        // A failing page must not stop the update of the others.
                        try {
                            ((QuoteListFragment) this.pagerAdapter.getItem(i)).applyTickerUpdate(strArr);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Delivers one quote tick to every shown page, skipping when the pager is not built; a page
     * that throws is passed over without logging.
     */
    public void forwardTick(Scrip scrip) {
        if (this.pager != null) {
            if (this.pagerAdapter != null) {
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    try {
                        ((QuoteListFragment) this.pagerAdapter.getItem(i)).onQuoteTick(scrip);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Adds each given entry to LoginData.typeOneItems unless an entry with an equal id is already
     * there. Duplicates in the input are added once, because the first copy is present when later
     * ones are checked. typeOneItems and the stored ids must be non-null.
     */
    public final void mergeWatchItems(ArrayList<ItemEntry> mw_items) throws JSONException {
        LoginData loginData = LoginData.getInstance(this.context);
        for (ItemEntry itemEntry : mw_items) {
            boolean isNew = true;
            Iterator it = loginData.typeOneItems.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (((ItemEntry) it.next()).id.equals(itemEntry.id)) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                loginData.typeOneItems.add(itemEntry);
            }
        }
    }

    @Override
    public void showMessage(String message) {
        // The toast is shown only when ToastManager.isContextActive accepts this context and
        // fragment.
        if (ToastManager.isContextActive(this.context, this)) {
            ToastManager.showToast(this.context, message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void openTrade(String resultSelectedSymbol, String resultSelectedExc) {
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) this.context).logEvent(resultSelectedSymbol, resultSelectedExc);
        } else {
            ((MainActivity) this.context).logEvent(resultSelectedSymbol, resultSelectedExc);
        }
    }

    /** A page's link back to the pager: its index and the pager adapter that holds it. */
    public static class QuotePositionListener implements QuoteListFragment.QuoteListener {
        public final WatchlistPagerAdapter outer;
        public final int index;

        public QuotePositionListener(WatchlistPagerAdapter outer, int index) {
            this.outer = outer;
            this.index = index;
        }

        /**
         * Empty: tab selection is driven by the pager's page listener instead.
         */
        public void tabSelected(int i) {
        }
    }
}
