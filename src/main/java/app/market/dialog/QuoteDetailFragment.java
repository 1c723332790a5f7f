/*
 * Shows a bottom-sheet quote dialog for one scrip, opened from an order, trade, holding or
 * position row according to mode, and lets the user act on that row. setupDialog builds the view,
 * resolves the scrip through requestQuotes and loadScrip, and wires the NSE/BSE radio buttons, the
 * tab pager and the action buttons. Live data arrive through setQuoteData, onDataReceived,
 * onScripUpdate and pushUpdate, and are routed to whichever pager page is visible. The
 * scrip/altScrip pair and the initialValue versus lastOutBoundCommand comparison decide which
 * exchange currentScrip, currentArray and currentSource serve. Pending flags let each web-widget
 * tab load only once per exchange switch.
 */
package app.market.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.config.ToastManager;
import app.model.OrderCache;
import app.model.PositionRow;
import app.model.Scrip;
import app.model.StockHolding;
import app.model.TradeBookRow;
import app.model.TradeRow;
import app.order.ui.BrowseFragment;
import app.order.ui.LadderPage;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.MyLoadingButton;

import biz.laenger.android.vpbs.BottomSheetUtils;
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;
import biz.laenger.android.vpbs.ViewPagerBottomSheetDialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;


import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every cast of context follows MainActivityTab.isTablet, and most callbacks swallow exceptions,
 * so a missing view or null row leaves the sheet partly drawn rather than crashing it.
 */
public class QuoteDetailFragment extends ViewPagerBottomSheetDialogFragment implements View.OnClickListener {
    /**
     * Chooses the source row and first page: 0 uses orderInfo with InfoPage, 1 uses account with
     * HoldingPage, 2 uses holdingInfo with FundamentalPage, 3 uses positionInfo with PositionPage;
     * onClick sends any other value to presenter.showOrderDetail.
     */
    public int mode;
    public Dialog dialog;
    public Context context;
    public View rootView;
    public RadioButton nseButton;
    public ViewPager pager;
    public MyLoadingButton convertButton;
    /**
     * Passed to FundamentalPage as its portfolio in mode 2 only.
     */
    public OrderCache segmentInfo;
    public TradeRow account;
    public TradeBookRow orderInfo;
    public PositionRow positionInfo;
    public StockHolding holdingInfo;
    public Scrip scrip;
    public PositionPage positionPage;
    public HoldingPage holdingPage;
    public InfoPage infoPage;
    public FundamentalPage fundamentalPage;
    public TabPagerAdapter pagerAdapter;
    public OrderTabListener presenter;
    public Dismissible quoteDialog;
    public BrowseFragment techPage;
    public LadderPage ladderPage;
    /**
     * Depth array of the exchange the sheet opened on; getBseValue holds the array of the other
     * exchange and currentArray picks between them.
     */
    public JSONArray quoteArray;
    public int subMode;
    public RadioButton bseButton;
    public Scrip altScrip;
    public BrowseFragment fandoPage;
    public JSONArray getBseValue;
    public BrowseFragment ideaPage;
    /**
     * Latest quote-data string of the primary scrip, set by setQuoteData; outBoundCommand is the
     * same for altScrip, and currentSource returns one of the two.
     */
    public String cmd;
    public String outBoundCommand;
    /**
     * Read only by scheduleLoad, where either of isTabLoad and historyChecked being false lets the
     * delayed quote request through.
     */
    public boolean isTabLoad;
    public boolean historyChecked;
    /**
     * Mirrors the BSE radio state so the two check listeners react only to a real change of
     * exchange and ignore the unchecking half of the pair.
     */
    public boolean bseSelected = false;
    /**
     * Set by currentArray whenever it hands out the other exchange's array, so the next
     * onDataReceived redraws with the fresh array; showScripData clears it after drawing.
     */
    public boolean actionSend = false;
    /**
     * summaryPending, depthPending and tabPending each gate one web-widget load in requestTab and
     * are reset to true on every exchange switch.
     */
    public boolean summaryPending = true;
    public boolean depthPending = true;
    public boolean tabPending = true;
    /**
     * Makes showQuote build and subscribe altScrip only on its first call with a known
     * initialValue.
     */
    public boolean equityChecked = false;
    /**
     * Exchange the scrip had at open; lastOutBoundCommand is the exchange currently chosen, and
     * when the two differ altScrip is the current scrip. Both start empty and so count as equal.
     */
    public String initialValue = "";
    public String lastOutBoundCommand = "";
    /**
     * Last token^exchangeCode^segmentId history was requested for, so sendGetHistory is not
     * repeated for the same key.
     */
    public String lastCmd = "";
    /**
     * Cache key that requestQuotes sets and loadScrip looks up in the activity's scripCache.
     */
    public String constantOutBoundCommand = "";
    public boolean initialValueSetted = false;
    /**
     * True when the adapter built the extended tab set; requestTab uses it to place the tab
     * indexes it watches.
     */
    public Boolean isTabExtended = Boolean.FALSE;
    /**
     * Feed keys of the shown scrip and of its other exchange once subscribed; null until the first
     * tick for that scrip.
     */
    public String primarySubscription, pairedSubscription;

    /**
     * Picks the scrip for presenter.showOrderPreview, preferring the activity's scripCache entry
     * for the current token, then dismisses the sheet. missing records a cache miss or a null
     * current scrip.
     */
    public static void openChart(QuoteDetailFragment fragment) {
        Scrip s = fragment.currentScrip();
        boolean missing = false;
        if (s != null) {
            if (MainActivityTab.isTablet) {
                if (!((MainActivityTab) fragment.context).scripCache.containsKey(s.token)) {
                    missing = true;
                } else
                    s = ((MainActivityTab) fragment.context).scripCache.get(s.token);
            } else if (!((MainActivity) fragment.context).scripCache.containsKey(s.token)) {
                missing = true;
            } else
                s = ((MainActivity) fragment.context).scripCache.get(s.token);
        } else {
            missing = true;
        }
        // Mode 2 falls back to a placeholder built from holdingInfo only when no scrip was found
        // at all; a cache miss with a non-null current scrip keeps that scrip.
        if (fragment.mode == 2) {
            if (s == null) {
                s = new Scrip();
                s.token = fragment.holdingInfo.token;
                s.symbol = fragment.holdingInfo.stockName;
                s.placeholder = true;
            }
            fragment.presenter.showOrderPreview(s, fragment.currentArray(), 1);
        } else if (fragment.mode != 3) {
            fragment.presenter.showOrderPreview(fragment.currentScrip(), fragment.currentArray(), 1);
        } else {
            // In mode 3 any cache miss replaces the scrip with a placeholder built from
            // positionInfo, whose exchange field fills both exchange and exchangeCode.
            if (missing) {
                s = new Scrip();
                PositionRow position = fragment.positionInfo;
                s.token = position.select;
                s.symbol = position.symbol;
                String segment = position.segment;
                s.segmentId = segment;
                s.exchangeCode = position.exchange;
                s.exchange = position.exchange;
                s.placeholder = true;
                // Segment codes map to instrument types, for example "2" gives "Derivative"; any
                // code outside 1 to 4 gives "0".
                s.instrumentType = segment.equals("1") ? "Equity"
                        : segment.equals("2") ? "Derivative"
                        : segment.equals("3") ? "Commodities" : segment.equals("4") ? "Currency" : "0";
            }
            fragment.presenter.showOrderPreview(s, fragment.currentArray(), 1);
        }
        fragment.dismiss();
    }

    /**
     * Runs its body only once per sheet, on the first exchange switch. A BSE scrip marks
     * bseSelected and, when depthPending is already false, clears the other pending flags too.
     */
    public static void initSymbol(QuoteDetailFragment fragment) {
        if (!fragment.initialValueSetted) {
            fragment.initialValueSetted = true;
            if (fragment.scrip.exchange.equals("BSE")) {
                fragment.bseSelected = true;
                if (!fragment.depthPending) {
                    fragment.depthPending = false;
                    fragment.summaryPending = false;
                    fragment.tabPending = false;
                }
            } else if (!fragment.scrip.exchange.equals("NSE")) {
                // Exchanges other than BSE and NSE return here without scheduling a load for
                // altScrip.
                return;
            }
            // Requests the other exchange's quote after the 500 ms delay in scheduleLoad.
            fragment.scheduleLoad(fragment.altScrip, true);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = View.inflate(context, R.layout.bottomup_quotes_detail, null);
        dialog.setContentView(rootView);
        ((View) rootView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        this.dialog = dialog;
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        nseButton = (RadioButton) dialog.findViewById(R.id.nse);
        bseButton = (RadioButton) dialog.findViewById(R.id.bse);
        rootView.findViewById(R.id.view_chart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChart(QuoteDetailFragment.this);
            }
        });
        // Runs before the history request because in modes 0, 1 and 3 it may create scrip through
        // loadScrip when the caller passed none.
        requestQuotes();

        // History key is token^exchangeCode^segmentId, for example "1234^2^1"; lastCmd blocks a
        // repeat, and an empty exchangeCode sends nothing.
        if (scrip != null && scrip.exchangeCode != null && scrip.segmentId != null) {
            String newToken = scrip.token + "^" + scrip.exchangeCode + "^" + scrip.segmentId;
            if (!lastCmd.equals(newToken) && !scrip.exchangeCode.isEmpty()) {
                lastCmd = newToken;
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) context).sendGetHistory(scrip.token, newToken);
                } else {
                    ((MainActivity) context).sendGetHistory(scrip.token, newToken);
                }
            }
        }

        // Mode 2 never schedules the initial quote request here.
        if (mode != 2 && presenter != null)
            scheduleLoad(scrip, true);
        // scrip may still be null here; the caught exception leaves initialValue and
        // lastOutBoundCommand both empty, so currentScrip keeps returning scrip.
        try {
            initialValue = scrip.exchange;
            lastOutBoundCommand = scrip.exchange;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs before the radio listeners are attached, so a BSE-opened equity checked here
        // triggers no listener and is picked up by the bseSelected read below.
        showQuote(scrip);
        /*FLAG OF WEEK VIEW*/
        if (presenter != null && scrip != null) {
            View weeksView = dialog.findViewById(R.id.weekScrip);
            String token = scrip.token;
            // The week-scrip view shows only when the presenter accepts the token.
            boolean flag = presenter.isValidScrip(token);
            weeksView.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        if (MainActivityTab.isTablet)
            rootView.findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        /**POSITION CONVERT BUTTON*/
        try {
            convertButton = (MyLoadingButton) dialog.findViewById(R.id.conv_posi);
            convertButton.setMyButtonClickListener(new MyLoadingButton.OnButtonClickListener() {
                @Override
                public void onButtonClick() {
                    // A carry-forward quantity that does not parse counts as zero: "abc" or "0"
                    // shows the zero-quantity toast and resets the button to idle, while "10"
                    // places the conversion order.
                    String quantity = positionInfo.cfQty;
                    int posi;
                    try {
                        posi = Integer.parseInt(quantity);
                    } catch (Exception e) {
                        e.printStackTrace();
                        posi = 0;
                    }
                    if (posi == 0) {
                        if (ToastManager.isContextActive(context, QuoteDetailFragment.this)) {
                            ToastManager.showToast(context, getString(R.string.conv_zero), Toast.LENGTH_LONG);
                        }
                        convertButton.showIdle();
                    } else {
                        presenter.placeOrder(positionInfo);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        /**DEFAULT VALUES*/
        try {
            TextView buy = dialog.findViewById(R.id.special);
            TextView sell = dialog.findViewById(R.id.special1);

            // Sets the two action labels per mode: 0 uses M/C, 2 uses A/S, 3 uses SQ/A and also
            // shows the position-only section; mode 1 keeps the layout defaults.
            if (mode == 0) {
                buy.setText("M");
                dialog.findViewById(R.id.buy).setBackgroundResource(R.drawable.blue_circle1);
                sell.setText("C");
                buy.setVisibility(View.VISIBLE);
                sell.setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.normal).setVisibility(View.GONE);
                dialog.findViewById(R.id.normal1).setVisibility(View.GONE);
            } else if (mode == 2) {
                buy.setText("A");
                dialog.findViewById(R.id.buy).setBackgroundResource(R.drawable.blue_circle1);
                sell.setText("S");
                buy.setVisibility(View.VISIBLE);
                sell.setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.normal).setVisibility(View.GONE);
                dialog.findViewById(R.id.normal1).setVisibility(View.GONE);
            } else if (mode == 3) {
                buy.setText("SQ");
                dialog.findViewById(R.id.buy).setBackgroundResource(R.drawable.blue_circle1);
                sell.setText("A");
                buy.setVisibility(View.VISIBLE);
                sell.setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.normal).setVisibility(View.GONE);
                dialog.findViewById(R.id.normal1).setVisibility(View.GONE);
                dialog.findViewById(R.id.forPosition).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.findViewById(R.id.buy).setOnClickListener(this);
        dialog.findViewById(R.id.sell).setOnClickListener(this);
        // Read before the listeners are attached so the check made inside showQuote is taken as
        // the starting state.
        bseSelected = bseButton.isChecked();
        bseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Acts only on a move from NSE to BSE; every pending flag is raised, then the flag
                // matching the visible page index 2, 3 or 4 is cleared before the redraw and the
                // tab request.
                if (!bseSelected && b) {
                    bseSelected = true;
                    lastOutBoundCommand = "BSE";
                    summaryPending = true;
                    depthPending = true;
                    tabPending = true;
                    if (!initialValueSetted)
                        initSymbol(QuoteDetailFragment.this);
                    if (pager.getCurrentItem() == 2)
                        summaryPending = false;
                    else if (pager.getCurrentItem() == 3)
                        depthPending = false;
                    else if (pager.getCurrentItem() == 4)
                        tabPending = false;
                    showScripData(currentScrip(), currentArray());
                    requestTab(false);
                }
            }
        });
        nseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Mirror of the BSE listener for a move back to NSE, setting lastOutBoundCommand
                // so currentScrip returns scrip again.
                if (bseSelected && b) {
                    bseSelected = false;
                    lastOutBoundCommand = "NSE";
                    summaryPending = true;
                    depthPending = true;
                    tabPending = true;
                    if (!initialValueSetted)
                        initSymbol(QuoteDetailFragment.this);
                    if (pager.getCurrentItem() == 2)
                        summaryPending = false;
                    else if (pager.getCurrentItem() == 3)
                        depthPending = false;
                    else if (pager.getCurrentItem() == 4)
                        tabPending = false;
                    showScripData(currentScrip(), currentArray());
                    requestTab(false);
                }
            }
        });

        // The pager is assigned only here, after the radio listeners that read it, so those
        // listeners must not fire before this line.
        pager = (ViewPager) dialog.findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) dialog.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        // The adapter constructor reads scrip.exchange and scrip.instrumentType, so the pager gets
        // no adapter while scrip is null.
        if (scrip != null)
            setupPager();
        // Lets the bottom-sheet behaviour follow the scrolling child of the pager's current page.
        BottomSheetUtils.setupViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // On selection, page 0 gets the mode page refreshed, page 1 the ladder, and every
                // later page goes through requestTab.
                try {
                    if (position == 0) {
                        if (mode == 0) {
                            infoPage.quote = scrip;
                            infoPage.setMarketData(quoteArray);
                        } else if (mode == 1) {
                            holdingPage.detail = scrip;
                            holdingPage.updateData(currentArray());
                        } else if (mode == 2) {
                            fundamentalPage.setQuote(currentScrip());
                            fundamentalPage.setDepth(currentArray());
                        } else if (mode == 3) {
                            positionPage.quote = scrip;
                            positionPage.updateDepth(currentArray());
                        }
                    } else if (position == 1) {
                        ladderPage.setOrder(currentScrip());
                        ladderPage.onPriceChanged(currentSource());
                        ladderPage.setLadderData(currentArray());
                    } else {
                        requestTab(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
        // Binds the source row of the current mode to its first page and creates the page if the
        // adapter has not yet done so.
        if (mode == 0) {
            if (infoPage == null) {
                infoPage = InfoPage.newInstance();
            }
            infoPage.order = orderInfo;
            infoPage.bindOrder();
        } else if (mode == 1) {
            if (holdingPage == null) {
                holdingPage = HoldingPage.newInstance();
            }
            holdingPage.quote = account;
            holdingPage.bindQuote();
        } else if (mode == 2) {
            if (fundamentalPage == null) {
                fundamentalPage = FundamentalPage.newInstance();
            }
            fundamentalPage.stock = holdingInfo;
            fundamentalPage.portfolio = segmentInfo;
            fundamentalPage.refreshAll();
        } else if (mode == 3) {
            if (positionPage == null) {
                positionPage = PositionPage.newInstance();
            }
            positionPage.dataMode = subMode;
            positionPage.position = positionInfo;
            positionPage.refreshPosition();
        }

        if (ladderPage == null) {
            ladderPage = LadderPage.newInstance();
        }
        // The ladder receives the presenter and the dialog, which it needs to send its own trade
        // actions.
        ladderPage.tradeHandler = presenter;
        ladderPage.dialog = dialog;

        // With rqst true the first branch of requestTab is skipped, so this call only loads the
        // tech widget while summaryPending is still true.
        requestTab(true);
        showScripData(scrip, quoteArray);
        // Posted so the peek height is set after layout, when rootView's measured height is known;
        // on tablets the sheet then peeks at its full content height.
        if (MainActivityTab.isTablet)
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    ((ViewPagerBottomSheetBehavior) ((CoordinatorLayout.LayoutParams) ((View) rootView.getParent()).getLayoutParams()).getBehavior()).setPeekHeight(rootView.getMeasuredHeight());
                }
            });
    }

    /**
     * The dark-theme flag the web widgets (BrowseFragment) are drawn with. MainActivityTab.isTablet
     * decides whether context is a MainActivityTab or a MainActivity; every cast of context in this
     * class follows that rule.
     */
    public final boolean isAllowed() {
        return app.api.ApiManager.resolveDarkTheme(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Dialog sheetDialog = getDialog();
            View bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
            bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (MainActivityTab.isTablet) {
                com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog = (com.google.android.material.bottomsheet.BottomSheetDialog) sheetDialog;
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts on a Handler bound to the calling thread and fires after 500 ms. Because && binds
     * tighter than ||, the request runs only when selectedExch is true and either isTabLoad or
     * historyChecked is false.
     */
    public void scheduleLoad(final Scrip scripObject, final boolean selectedExch) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isTabLoad && selectedExch || !historyChecked && selectedExch)
                    presenter.requestQuote(scripObject, selectedExch);
            }
        }, 500L);
    }

    /**
     * Subscribes the live quote of the shown scrip, or of its other exchange, and returns its key
     * token^exchangeCode^segmentId.
     */
    public String subscribe(String token) {
        // When both scrips share a token, altScrip wins, so the key carries altScrip's
        // exchangeCode and segmentId.
        Scrip target = altScrip != null && altScrip.token.equals(token) ? altScrip : scrip;
        String key = target.token + "^" + target.exchangeCode + "^" + target.segmentId;
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) context).subscribeQuote(token, key);
        } else {
            ((MainActivity) context).subscribeQuote(token, key);
        }
        return key;
    }

    public final void setupPager() {
        try {
            // The adapter is built once and reused; pager is null until setupDialog has looked it
            // up.
            if (pagerAdapter == null)
                pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
            if (pager == null) {
                return;
            }
            pager.setAdapter(pagerAdapter);
            // An offscreen limit equal to the tab count keeps every page alive, so the page fields
            // this class holds stay attached to their views while other tabs are shown.
            pager.setOffscreenPageLimit(pagerAdapter.titles.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on any failure, including a context that is not the expected activity type.
     */
    public Scrip findScrip(String token) {
        try {
            return MainActivityTab.isTablet ? ((MainActivityTab) context).scripCache.get(token)
                    : ((MainActivity) context).scripCache.get(token);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a new empty JSONArray when the key is present in depthMap, not the stored entry, and
     * null when it is absent or the lookup throws.
     */
    public JSONArray findCachedArray(String key) {
        try {
            if (MainActivityTab.isTablet) {
                if (((MainActivityTab) context).depthMap.containsKey(key)) {
                    return new JSONArray();
                }
            } else if (((MainActivity) context).depthMap.containsKey(key)) {
                return new JSONArray();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Example: initialValue "NSE" and lastOutBoundCommand "BSE" return getBseValue and set
     * actionSend; equal values return quoteArray with no side effect.
     */
    public JSONArray currentArray() {
        if (initialValue.equals(lastOutBoundCommand)) {
            return quoteArray;
        } else {
            actionSend = true;
            return getBseValue;
        }
    }

    public Scrip currentScrip() {
        if (initialValue.equals(lastOutBoundCommand)) {
            return scrip;
        } else {
            return altScrip;
        }
    }

    public String currentSource() {
        if (initialValue.equals(lastOutBoundCommand))
            return cmd;
        else
            return outBoundCommand;
    }

    /**
     * Routes split feed values to the visible page only: page 0 to the mode page, page 1 to the
     * ladder; later pages and any thrown exception are ignored.
     */
    public final void pushUpdate(String[] values) {
        if (rootView == null)
            return;
        try {
            if (pager == null) {
                return;
            }
            if (pager.getCurrentItem() == 0) {
                if (mode == 0) {
                    infoPage.bindSplitValues(values);
                } else if (mode == 1) {
                    holdingPage.renderDepth(values);
                } else if (mode == 2) {
                    fundamentalPage.renderDepthFromSplit(values);
                } else if (mode == 3) {
                    positionPage.bindDepthRecord(values);
                }
            } else if (pager.getCurrentItem() == 1) {
                ladderPage.applyUpdate(values);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pages are held in the outer class's fields and reused, so getItem hands the same instances
     * back rather than making new ones.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        public String[] titles;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            // A package name other than the hard-coded one selects the extended set, with a
            // fundamentals tab and a fandoPage widget. MCX or Currency scrips get three tabs
            // either way; others get five tabs extended or four otherwise.
            if (!context.getPackageName().equals("app.rocket.com")) {
                isTabExtended = Boolean.TRUE;
                if (scrip.exchange.equals("MCX") || scrip.instrumentType.equals("Currency"))
                    titles = new String[]{getString(R.string.info), getString(R.string.ladder), getString(R.string.fando)};
                else
                    titles = new String[]{getString(R.string.info), getString(R.string.ladder), getString(R.string.tech1), getString(R.string.fundametal), getString(R.string.idea)};
                fandoPage = BrowseFragment.newInstance(currentScrip().symbol, currentScrip().exchange, 0, isAllowed(), currentScrip().instrumentType);
            } else {
                isTabExtended = Boolean.FALSE;
                if (scrip.exchange.equals("MCX") || scrip.instrumentType.equals("Currency"))
                    titles = new String[]{getString(R.string.info), getString(R.string.ladder), getString(R.string.fando)};
                else
                    titles = new String[]{getString(R.string.info), getString(R.string.ladder), getString(R.string.tech), getString(R.string.idea)};
            }

            // Makes sure the ladder and the mode page exist before the pager asks for them.
            if (ladderPage == null) {
                ladderPage = LadderPage.newInstance();
            }
            if (mode == 0) {
                if (infoPage == null) {
                    infoPage = InfoPage.newInstance();
                }
            } else if (mode == 1) {
                if (holdingPage == null) {
                    holdingPage = HoldingPage.newInstance();
                }
            } else if (mode == 2) {
                if (fundamentalPage == null) {
                    fundamentalPage = FundamentalPage.newInstance();
                }
            } else if (mode == 3) {
                if (positionPage == null) {
                    positionPage = PositionPage.newInstance();
                }
            }
            // the summary page prefers the alternate symbol when both alternate fields are set
            String trdSymb = currentScrip().symbol;
            techPage = BrowseFragment.newInstance(!currentScrip().altKey.isEmpty() && !currentScrip().altKey.isEmpty() ? currentScrip().altKey
                    : trdSymb, currentScrip().exchange, 1, isAllowed(), "");
            ideaPage = BrowseFragment.newInstance(currentScrip().symbol, currentScrip().exchange, 2, isAllowed(), "");
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * Index 0 gives the mode page, 1 the ladder and 2 the tech page. Index 3 gives fandoPage
         * when it exists, and every other index gives ideaPage, as does index 0 for a mode outside
         * 0 to 3.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (mode == 0) {
                    if (infoPage == null) {
                        infoPage = InfoPage.newInstance();
                    }
                    return infoPage;
                } else if (mode == 1) {
                    if (holdingPage == null) {
                        holdingPage = HoldingPage.newInstance();
                    }
                    return holdingPage;
                } else if (mode == 2) {
                    if (fundamentalPage == null) {
                        fundamentalPage = FundamentalPage.newInstance();
                    }
                    return fundamentalPage;
                } else if (mode == 3) {
                    if (positionPage == null) {
                        positionPage = PositionPage.newInstance();
                    }
                    return positionPage;
                }
            } else if (position == 1)
                return ladderPage;
            else if (position == 2)
                return techPage;
            else {
                if (fandoPage != null && position == 3)
                    return fandoPage;
            }
            return ideaPage;
        }

    }

    /**
     * A null value is invalid, but an unparseable string counts as 0 and so passes, for example
     * "abc" is valid.
     */
    public final boolean isValidPrice(String val) {
        if (val == null)
            return false;
        double v;
        try {
            v = Double.parseDouble(val);
        } catch (Exception e) {
            e.printStackTrace();
            v = 0;
        }
        // -2E7 counts as no price
        return v != -2E07;
    }

    /**
     * Loads each web widget only while its pending flag is true. With rqst true, or on the tab at
     * position, it loads the tech widget once via summaryPending, using altKey as the symbol when
     * set.
     */
    public void requestTab(boolean rqst) {
        try {
            if (pager == null) {
                return;
            }
            int position;
            if (isTabExtended) {
                position = 3;
            } else {
                position = 2;
            }
            // Four-tab example: on item 3 the else branch bumps position to 3 and loads the idea
            // widget while depthPending holds, then clears tabPending. In the extended set, item
            // position+1 loads fandoPage once via depthPending, and item position+2 loads ideaPage
            // while tabPending holds.
            if (pager.getCurrentItem() != position && !rqst) {
                if (!context.getPackageName().equals("app.rocket.com")) {
                    if (pager.getCurrentItem() == position + 1 || rqst) {
                        if (depthPending) {
                            fandoPage.loadWidget(currentScrip().symbol, currentScrip().exchange, 0, isAllowed(), "");
                            depthPending = false;
                        }
                        return;
                    }
                    if (pager.getCurrentItem() != position + 2 && !rqst || !tabPending) {
                        return;
                    }
                    ideaPage.loadWidget(currentScrip().symbol, currentScrip().exchange, 2, isAllowed(), "");
                } else {
                    if (pager.getCurrentItem() != ++position && !rqst || !depthPending) {
                        return;
                    }
                    ideaPage.loadWidget(currentScrip().symbol, currentScrip().exchange, 2, isAllowed(), "");
                }
                tabPending = false;
            } else if (summaryPending) {
                String trdSymb = currentScrip().symbol;
                if (!currentScrip().altKey.isEmpty() && !currentScrip().altKey.isEmpty())
                    trdSymb = currentScrip().altKey;
                techPage.loadWidget(trdSymb, currentScrip().exchange, 1, isAllowed(), currentScrip().instrumentType);
                summaryPending = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the given quote and array on the visible page, then updates the header. A null
     * rootView or quote skips everything.
     */
    public void showScripData(Scrip quote, JSONArray array) {
        if (rootView == null || quote == null) {
            return;
        }

        try {
            if (pager.getCurrentItem() == 0) {
                if (mode == 0) {
                    if (infoPage == null) {
                        infoPage = InfoPage.newInstance();
                    }
                    infoPage.quote = quote;
                    infoPage.setMarketData(array);
                } else if (mode == 1) {
                    if (holdingPage == null) {
                        holdingPage = HoldingPage.newInstance();
                    }
                    holdingPage.detail = quote;
                    holdingPage.updateData(currentArray());
                } else if (mode == 2) {
                    if (fundamentalPage == null) {
                        fundamentalPage = FundamentalPage.newInstance();
                    }
                    fundamentalPage.quote = quote;
                    fundamentalPage.setQuote(quote);
                    fundamentalPage.setDepth(array);
                } else if (mode == 3) {
                    if (positionPage == null) {
                        positionPage = PositionPage.newInstance();
                    }
                    positionPage.quote = quote;
                    positionPage.updateDepth(currentArray());
                }
            } else if (pager.getCurrentItem() == 1) {
                if (ladderPage == null) {
                    ladderPage = LadderPage.newInstance();
                }
                ladderPage.setOrder(quote);
                ladderPage.setLadderData(array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        actionSend = false;
        try {
            // Uses the same lastCmd guard as setupDialog, so switching to the other exchange
            // requests its history once.
            String newToken = quote.token + "^" + quote.exchangeCode + "^" + quote.segmentId;
            if (!lastCmd.equals(newToken) && !quote.exchangeCode.isEmpty() && context != null) {
                lastCmd = newToken;
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) context).sendGetHistory(quote.token, newToken);
                } else {
                    ((MainActivity) context).sendGetHistory(quote.token, newToken);
                }
            }
            // A null array leaves the header as showQuote or loadScrip drew it.
            if (array == null)
                return;
            JSONArray json = array;
            // Index 14 is shown as the price and 15 as its sign, 16 and 17 as change and percent;
            // an invalid price such as "-20000000" is shown as "0.00".
            String ltp = json.getString(14);
            if (!isValidPrice(ltp))
                ltp = "0.00";
            setPriceView(R.id.price, json.getString(15), ltp);
            setTextById(R.id.percent, json.getString(16) + " (" + json.getString(17) + "%)");
            setTextById(R.id.symbol, quote.symbol);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a feed update into scrip or altScrip by token, preferring scrip when both share it,
     * and redraws only when the updated one is currently shown.
     */
    public void onScripUpdate(Scrip update) {
        try {
            if (scrip != null && scrip.token.equals(update.token) || altScrip != null && altScrip.token.equals(update.token)) {
                Scrip trueScrip = scrip.token.equals(update.token) ? scrip : altScrip;
                trueScrip.updateFrom(update);
                if (rootView != null && currentScrip().token.equals(trueScrip.token)) {
                    showQuote(trueScrip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the other exchange's data: both radio buttons become visible and the array becomes
     * getBseValue.
     */
    public void onDataReceived(JSONArray array) {
        bseButton.setVisibility(View.VISIBLE);
        nseButton.setVisibility(View.VISIBLE);
        getBseValue = array;
        boolean elseExchange;
        // A new altScrip copied from a BSE scrip gets elseExchange false, so fillScripFields
        // labels it NSE with code "2"; otherwise it is labelled BSE with code "1". An existing
        // altScrip always gets true.
        if (altScrip == null) {
            altScrip = new Scrip();
            altScrip.copyFrom(scrip);
            altScrip.feedType = scrip.feedType;
            elseExchange = !altScrip.exchange.equals("BSE");
        } else {
            elseExchange = true;
        }
        fillScripFields(getBseValue, altScrip, elseExchange);
        try {
            // fails when the response is shorter than expected
            array.getString(67);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without stored quote data the alt scrip's security info is fetched under its
        // token^exchangeCode^segmentId key.
        if (altScrip.quoteData.isEmpty()) {
            String token = altScrip.token + "^" + altScrip.exchangeCode + "^" + altScrip.segmentId;
            presenter.fetchSecurityInfo(token);
        }
        // Redraws only when currentArray handed out the older alternate array since the last draw.
        if (actionSend) {
            actionSend = false;
            showScripData(altScrip, array);
        }
    }

    /**
     * Copies only non-empty cells into the scrip argument, which shadows the field. A missing
     * index throws and stops the later copies, but the exchange assignment after the try still
     * runs.
     */
    public void fillScripFields(JSONArray array, Scrip scrip, boolean elseExchange) {
        if (initialValue == null)
            initialValue = scrip.exchange;

        try {
            if (!array.getString(1).isEmpty()) {
                scrip.companyName = array.getString(1);
            }
            if (!array.getString(4).isEmpty()) {
                scrip.token = array.getString(4);
            }
            if (!array.getString(5).isEmpty()) {
                scrip.exchangeTime = array.getString(5);
            }
            if (!array.getString(6).isEmpty()) {
                scrip.sector = array.getString(6);
            }
            if (!array.getString(7).isEmpty()) {
                scrip.altKey = array.getString(7);
            }
            if (scrip.symbol.isEmpty() && !array.getString(8).isEmpty()) {
                scrip.symbol = array.getString(8);
            }
            // Cells 10 and 68 both carry an expiry; 68 is copied later and wins when both are
            // non-empty.
            if (!array.getString(10).isEmpty()) {
                String expiry = array.getString(10);
                scrip.expiryDate = expiry;
            }
            if (!array.getString(13).isEmpty()) {
                scrip.isin = array.getString(13);
            }
            // Instrument type comes from the scrip's existing series, not from the array: "EQ" is
            // Equity and the suffixes DER, COM and CUR give the other types; any other series
            // keeps the old type.
            String series = scrip.series;
            if (series.equals("EQ")) {
                scrip.instrumentType = "Equity";
            } else if (series.endsWith("DER")) {
                scrip.instrumentType = "Derivative";
            } else if (series.endsWith("COM")) {
                scrip.instrumentType = "Commodities";
            } else if (series.endsWith("CUR")) {
                scrip.instrumentType = "Currency";
            }
            if (!array.getString(18).isEmpty()) {
                scrip.open = array.getString(18);
            }
            if (!array.getString(19).isEmpty()) {
                scrip.high = array.getString(19);
            }
            if (!array.getString(20).isEmpty()) {
                scrip.low = array.getString(20);
            }
            // Close, bid, ask and volume skip the no-price sentinel, so the old values stay.
            if (!array.getString(53).isEmpty() && isValidPrice(array.getString(53))) {
                scrip.close = array.getString(53);
            }
            if (!array.getString(54).isEmpty() && isValidPrice(array.getString(54))) {
                scrip.bidPrice = array.getString(54);
            }
            if (!array.getString(55).isEmpty() && isValidPrice(array.getString(55))) {
                scrip.askPrice = array.getString(55);
            }
            if (!array.getString(56).isEmpty() && isValidPrice(array.getString(56))) {
                scrip.volume = array.getString(56);
            }
            if (!array.getString(59).isEmpty()) {
                scrip.bidQty = array.getString(59);
            }
            if (!array.getString(60).isEmpty()) {
                scrip.askQty = array.getString(60);
            }
            if (!array.getString(61).isEmpty()) {
                scrip.upperCircuit = array.getString(61);
            }
            if (!array.getString(62).isEmpty()) {
                scrip.lowerCircuit = array.getString(62);
            }
            if (!array.getString(68).isEmpty()) {
                scrip.expiryDate = array.getString(68);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Exchange and code follow initialValue: "MCX" gives MCX with "5", NSE or BSE gives NSE
        // with "2" or BSE with "1" by elseExchange, and anything else keeps its name with "3".
        String exchange = initialValue;
        String exchangeIdx = "3";
        if (exchange.equals("BSE") || exchange.equals("NSE")) {
            exchangeIdx = "2";
            exchange = "NSE";
            if (elseExchange) {
                exchangeIdx = "1";
                exchange = "BSE";
            }
        } else if (exchange.equals("MCX")) {
            exchange = "MCX";
            exchangeIdx = "5";
        }
        scrip.exchange = exchange;
        scrip.exchangeCode = exchangeIdx;
        scrip.scripKey = scrip.token + "^" + scrip.exchangeCode + "^" + scrip.segmentId;
    }

    /**
     * An empty price draws nothing. Color follows sign alone: "+" is green and anything else red.
     */
    public final void setPriceView(int id, String sign, String price) {
        if (rootView == null) {
            return;
        }
        if (!price.isEmpty()) {
            try {
                TextView tv = (TextView) rootView.findViewById(id);
                double diff;
                try {
                    diff = Double.parseDouble(price);
                } catch (Exception e) {
                    e.printStackTrace();
                    diff = 0;
                }
                // Non-negative or unparseable prices get a "+" prefix. The digits after the first
                // '.' are drawn at 13dp, so "123.45" shows "+123.45" with a small "45"; with no
                // '.' the span starts at 0 and covers the whole text.
                if (diff >= 0) {
                    String cash = "+" + price;
                    SpannableString spannable = new SpannableString(cash);
                    spannable.setSpan(new AbsoluteSizeSpan(13, true), cash.indexOf(".") + 1, cash.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(spannable);
                } else {
                    SpannableString spannable = new SpannableString(price);
                    spannable.setSpan(new AbsoluteSizeSpan(13, true), price.indexOf(".") + 1, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(spannable);
                }
                int color;
                if (sign.equals("+"))
                    color = R.color.txtGrn;
                else
                    color = R.color.txtRed;
                tv.setTextColor(getResources().getColor(color));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A key that differs from scrip's token^exchangeCode^segmentId is treated as altScrip data. It
     * is stored in altScrip, its cache entry and outBoundCommand, and the ladder is refreshed
     * through currentSource, so it shows only when that exchange is selected.
     */
    public void setQuoteData(String data, String key) {
        if (!key.equals(scrip.token + "^" + scrip.exchangeCode + "^" + scrip.segmentId)) {
            outBoundCommand = data;
            try {
                findScrip(altScrip.token).quoteData = outBoundCommand;
            } catch (Exception e) {
                e.printStackTrace();
            }
            altScrip.quoteData = data;
            if (rootView != null && pagerAdapter != null && ladderPage != null) {
                ladderPage.onPriceChanged(currentSource());
            }
            return;
        }
        // Primary data is stored in scrip, its cache entry, cmd and, in mode 0, the order row,
        // then passed straight to the ladder.
        scrip.quoteData = data;
        try {
            findScrip(scrip.token).quoteData = data;
        } catch (Exception e) {
        }
        cmd = data;
        if (orderInfo != null && data != null) {
            orderInfo.quoteData = data;
        }
        if (rootView != null && pagerAdapter != null && ladderPage != null) {
            ladderPage.onPriceChanged(data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A null text leaves the view as it is; the view is looked up through the dialog, unlike
     * setPriceView, which uses rootView.
     */
    public void setTextById(int id, String txt) {
        if (txt == null)
            return;
        ((TextView) dialog.findViewById(id)).setText(txt);
    }

    /**
     * Sets the cache key for the mode, loads scrip if absent, then reuses its stored quote data or
     * asks the presenter for security info. Mode 2 does nothing here.
     */
    public final void requestQuotes() {
        constantOutBoundCommand = "";
        try {
            if (mode == 0) {
                constantOutBoundCommand = orderInfo.getMarket();
                String exchange = orderInfo.exchange;
                String segment = orderInfo.getSegment();
                // Example: market "1234", exchange "NSE" and segment "Equity" give the key
                // "1234^2^1".
                int exchangeIdx = exchange.equals("BSE") ? 1 : exchange.equals("NSE") ? 2
                        : exchange.equals("MCX") ? 5 : 3;
                int segmentIdx = segment.equals("Equity") ? 1 : segment.equals("Derivative") ? 2 : segment.equals("Commodities") ? 3 : segment.equals("Currency") ? 4 : 0;
                if (scrip == null) {
                    loadScrip();
                }
                String key = orderInfo.getMarket() + "^" + exchangeIdx + "" + "^" + segmentIdx + "";
                if (scrip != null && !scrip.quoteData.isEmpty()) {
                    setQuoteData(scrip.quoteData, key);
                    return;
                }
                presenter.fetchSecurityInfo(key);
            } else if (mode == 1) {
                constantOutBoundCommand = account.token;
                String uniqueId = account.uniqueId;
                if (scrip == null) {
                    loadScrip();
                }
                // Takes the text between the first and last '^' of uniqueId, so "x^123^y" gives
                // "123".
                String token = uniqueId.substring(uniqueId.indexOf("^") + 1, uniqueId.lastIndexOf("^"));
                if (scrip != null && !scrip.quoteData.isEmpty()) {
                    setQuoteData(scrip.quoteData, token);
                    return;
                }
                presenter.fetchSecurityInfo(token);
            } else if (mode == 3) {
                constantOutBoundCommand = positionInfo.select;
                if (scrip == null) {
                    loadScrip();
                }
                if (scrip != null && !scrip.quoteData.isEmpty()) {
                    setQuoteData(scrip.quoteData, positionInfo.cmpId);
                    return;
                }
                presenter.fetchSecurityInfo(positionInfo.cmpId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing this sheet also closes quoteDialog when one is held.
        super.onDismiss(dialog);
        if (quoteDialog != null) {
            quoteDialog.dismiss();
        }
    }

    /**
     * Prefers a copy of the cached scrip, drawn straight into the header; a cache miss or failure
     * leaves scrip null, and the second block then builds a placeholder from the mode's row.
     */
    public void loadScrip() {
        try {
            if (MainActivityTab.isTablet) {
                if (((MainActivityTab) context).scripCache.containsKey(constantOutBoundCommand)) {
                    scrip = new Scrip();
                    scrip.copyFrom(((MainActivityTab) context).scripCache.get(constantOutBoundCommand));
                    setPriceView(R.id.price, scrip.netChangeIndicator, scrip.ltp);
                    String change = scrip.change + " (" + scrip.changePercent + "%)";
                    setTextById(R.id.percent, change);
                }
            } else {
                if (((MainActivity) context).scripCache.containsKey(constantOutBoundCommand)) {
                    scrip = new Scrip();
                    scrip.copyFrom(((MainActivity) context).scripCache.get(constantOutBoundCommand));
                    setPriceView(R.id.price, scrip.netChangeIndicator, scrip.ltp);
                    String change = scrip.change + " (" + scrip.changePercent + "%)";
                    setTextById(R.id.percent, change);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (scrip == null) {
                if (mode == 0) {
                    scrip = new Scrip();
                    scrip.symbol = orderInfo.symbol;
                    scrip.token = orderInfo.getMarket();
                    String exchange = orderInfo.exchange;
                    String segment = orderInfo.getSegment();
                    // In mode 0 a switch away from the opening exchange flips the order's
                    // exchange: NSE becomes BSE and any other value becomes NSE. For example, an
                    // NSE order with BSE chosen gets code "1".
                    if (!lastOutBoundCommand.isEmpty() && !lastOutBoundCommand.equals(initialValue)) {
                        if (exchange.equals("NSE"))
                            exchange = "BSE";
                        else
                            exchange = "NSE";
                    }
                    scrip.exchangeCode = (exchange.equals("BSE") ? 1 : exchange.equals("NSE") ? 2 : exchange.equals("MCX") ? 5 : 3) + "";
                    scrip.segmentId = (segment.equals("Equity") ? 1 : segment.equals("Derivative") ? 2 : segment.equals("Commodities") ? 3 : segment.equals("Currency") ? 4 : 0) + "";
                    scrip.instrumentType = segment;
                    scrip.exchange = exchange;
                    scrip.placeholder = true;
                } else if (mode == 1) {
                    String exchange = account.exchange;
                    String segment = account.segment;
                    scrip = new Scrip();
                    scrip.token = account.token;
                    scrip.symbol = account.symbol;
                    scrip.exchangeCode = (exchange.equals("BSE") ? 1 : exchange.equals("NSE") ? 2 : exchange.equals("MCX") ? 5 : 3) + "";
                    scrip.segmentId = (segment.equals("Equity") ? 1 : segment.equals("Derivative") ? 2 : segment.equals("Commodities") ? 3 : segment.equals("Currency") ? 4 : 0) + "";
                    scrip.placeholder = true;
                    scrip.instrumentType = segment;
                    scrip.exchange = exchange;
                } else if (mode == 2) {
                    scrip = new Scrip();
                    scrip.token = holdingInfo.token;
                    scrip.symbol = holdingInfo.stockName;
                    scrip.placeholder = true;
                } else if (mode == 3) {
                    scrip = new Scrip();
                    scrip.symbol = positionInfo.symbol;
                    scrip.token = positionInfo.select;
                    // A cmpId such as "4567^2^1" gives code "2" (NSE) and segment "1" (Equity);
                    // fewer than three parts throws and leaves a partly filled scrip.
                    String segAndExch[] = positionInfo.cmpId.split("\\^");//[0]-market , [1]-exch , [2]-segment
                    scrip.exchangeCode = segAndExch[1];
                    scrip.segmentId = segAndExch[2];
                    scrip.placeholder = true;
                    String exch;
                    if (segAndExch[1].equals("1")) {
                        exch = "BSE";
                    } else if (segAndExch[1].equals("2")) {
                        exch = "NSE";
                    } else if (segAndExch[1].equals("5")) {
                        exch = "MCX";
                    } else {
                        exch = "";
                    }
                    scrip.exchange = exch;
                    String instType;
                    if (segAndExch[2].equals("1")) {
                        instType = "Equity";
                    } else if (segAndExch[2].equals("2")) {
                        instType = "Derivative";
                    } else if (segAndExch[2].equals("3")) {
                        instType = "Commodities";
                    } else if (segAndExch[2].equals("4")) {
                        instType = "Currency";
                    } else {
                        instType = "";
                    }
                    scrip.instrumentType = instType;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the header for quote and, on its first call with a known initialValue, sets up the
     * exchange pair. An exception there returns before the page update.
     */
    public final void showQuote(Scrip quote) {
        if (rootView == null || quote == null) {
            return;
        }
        try {
            if (!equityChecked && !initialValue.isEmpty()) {
                if (quote.instrumentType.equals("Equity")) {
                    equityChecked = true;
                    altScrip = new Scrip();
                    altScrip.copyFrom(quote);
                    altScrip.feedType = quote.feedType;
                    presenter.subscribeScrip(altScrip);
                    // The alt copy takes the opposite exchange: BSE gives NSE with "2", NSE gives
                    // BSE with "1", and any other exchange keeps its name with "3".
                    String exchange = initialValue;
                    String exchangeIdx = "3";
                    if (exchange.equals("BSE")) {
                        exchangeIdx = "2";
                        exchange = "NSE";
                    } else if (exchange.equals("NSE")) {
                        exchangeIdx = "1";
                        exchange = "BSE";
                    }
                    altScrip.exchange = exchange;
                    altScrip.exchangeCode = exchangeIdx;
                    if (initialValue.equals("BSE")) {
                        bseButton.setChecked(true);
                    }
                } else {
                    // Non-equity scrips have no pair, so the BSE button is hidden and the NSE
                    // button shows the scrip's own exchange name.
                    bseButton.setVisibility(View.GONE);
                    nseButton.setText(initialValue);
                }
            }
            setPriceView(R.id.price, quote.netChangeIndicator, quote.ltp);
            setTextById(R.id.percent, quote.change + " (" + quote.changePercent + "%)");
            setTextById(R.id.symbol, quote.symbol);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            if (pager.getCurrentItem() == 0) {
                if (mode == 0) {
                    infoPage.quote = quote;
                } else if (mode == 1) {
                    holdingPage.detail = quote;
                } else if (mode == 2) {
                    fundamentalPage.quote = quote;
                    fundamentalPage.setQuote(quote);
                } else if (mode == 3) {
                    positionPage.quote = quote;
                }
            } else if (pager.getCurrentItem() == 1) {
                // The ladder copies the quote only when its order has the same token.
                if (ladderPage.order.token.equals(quote.token)) {
                    ladderPage.order.updateFrom(quote);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // Mode 0: the buy view edits the order and the other view asks to close it by exchange
        // order number.
        if (mode == 0) {
            if (v.getId() == R.id.buy) {
                presenter.editOrder(orderInfo, quoteArray);
            } else
                presenter.showCloseOrderDialog(getString(R.string.do_you_closeorder) + " " + orderInfo.exchangeOrderNo, orderInfo.oeId);
        } else if (mode == 2) {
            // Mode 2 prefers the cached scrip for the current token, falling back to a placeholder
            // from holdingInfo. It opens the order screen for the holding, with addMore set by
            // whether buy was tapped.
            Scrip s = currentScrip();
            if (s != null) {
                if (MainActivityTab.isTablet) {
                    if (((MainActivityTab) context).scripCache.containsKey(s.token))
                        s = ((MainActivityTab) context).scripCache.get(s.token);
                } else if (((MainActivity) context).scripCache.containsKey(s.token)) {
                    s = ((MainActivity) context).scripCache.get(s.token);
                }
            }
            if (s == null) {
                s = new Scrip();
                s.token = holdingInfo.token;
                s.symbol = holdingInfo.stockName;
                s.placeholder = true;
            }
            s.quoteData = currentSource();
            boolean isBuy = v.getId() == R.id.buy;
            if (MainActivityTab.isTablet) {
                MainActivityTab activity = (MainActivityTab) context;
                app.chart.ui.OrderFragment orderEntry = activity.orderFragment;
                orderEntry.holding = holdingInfo;
                orderEntry.position = null;
                orderEntry.addMore = isBuy;
                activity.openOrder(s, currentArray(), false, false);
            } else {
                MainActivity activity = (MainActivity) context;
                app.chart.ui.OrderFragment orderEntry = activity.orderFragment;
                orderEntry.holding = holdingInfo;
                orderEntry.position = null;
                orderEntry.addMore = isBuy;
                activity.openOrder(s, currentArray(), false, false);
            }
        } else if (mode == 3) {
            // Square-off on zero carry-forward quantity only shows a toast and returns without
            // dismissing, and only while the context is active.
            if (v.getId() == R.id.buy && positionInfo.cfQty.equals("0") && ToastManager.isContextActive(context, this)) {
                ToastManager.showToast(context, getString(R.string.sq_off_zero), Toast.LENGTH_LONG);
                return;
            }
            Scrip s = currentScrip();
            boolean missing;
            // A non-null current scrip is used as is; only a null one triggers the cache lookup by
            // positionInfo.select, and a placeholder is built when that misses.
            if (s == null) {
                if (MainActivityTab.isTablet) {
                    if (!((MainActivityTab) context).scripCache.containsKey(positionInfo.select)) {
                        missing = true;
                    } else {
                        s = ((MainActivityTab) context).scripCache.get(positionInfo.select);
                        missing = false;
                    }
                } else if (!((MainActivity) context).scripCache.containsKey(positionInfo.select)) {
                    missing = true;
                } else {
                    s = ((MainActivity) context).scripCache.get(positionInfo.select);
                    missing = false;
                }
            } else {
                missing = true;
            }
            if (missing && s == null) {
                s = new Scrip();
                s.token = positionInfo.select;
                s.symbol = positionInfo.symbol;
                String segment = positionInfo.segment;
                s.segmentId = segment;
                s.exchangeCode = positionInfo.exchange;
                s.exchange = positionInfo.exchange;
                s.placeholder = true;
                String instType = "0";
                if (segment.equals("1")) {
                    instType = "Equity";
                } else if (segment.equals("2")) {
                    instType = "Derivative";
                } else if (segment.equals("3")) {
                    instType = "Commodities";
                } else if (segment.equals("4")) {
                    instType = "Currency";
                }
                s.instrumentType = instType;
            }
            s.quoteData = currentSource();
            boolean isBuy = v.getId() == R.id.buy;
            if (MainActivityTab.isTablet) {
                MainActivityTab activity = (MainActivityTab) context;
                app.chart.ui.OrderFragment orderEntry = activity.orderFragment;
                orderEntry.position = positionInfo;
                orderEntry.addMore = isBuy;
                activity.openOrder(s, currentArray(), false, false);
            } else {
                MainActivity activity = (MainActivity) context;
                app.chart.ui.OrderFragment orderEntry = activity.orderFragment;
                orderEntry.position = positionInfo;
                orderEntry.addMore = isBuy;
                activity.openOrder(s, currentArray(), false, false);
            }
        } else {
            // Modes outside 0, 2 and 3 show order details, with the buy flag taken from the tapped
            // view.
            presenter.showOrderDetail(currentScrip(), currentArray(), v.getId() == R.id.buy, "");
        }
        // Every path except the zero-quantity square-off closes the sheet after acting.
        dismiss();
    }
}
