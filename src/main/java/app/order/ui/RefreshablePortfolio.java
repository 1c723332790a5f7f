/*
 * Shows a bottom-sheet quote card for one scrip, with a tabbed pager of detail, ladder, F&O and
 * widget pages, and lets the user switch between the primary quote and a sibling copy for the
 * other exchange (bseItem). setQuote must run before the sheet is set up, because setupDialog and
 * TabAdapter read quote, flag, context and actionListener without null checks. Full JSON arrays
 * (onFullData, applyBseData), socket ticks (onSocketMessage), merged scrips (onQuoteUpdate) and
 * order status (onOrderStatus) are matched to quote or bseItem by token. updateQuote and
 * updateData then redraw the header and only the current page. getActiveQuote and getActiveData
 * decide which of the two copies every view reads, by comparing selectedExchange with
 * activeExchange.
 */
package app.order.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.market.dialog.Dismissible;
import app.model.LinkItem;
import app.model.LoginData;
import app.model.QuotePair;
import app.model.Scrip;
import app.model.StockQuote;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.util.AppActions;

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;
import biz.laenger.android.vpbs.ViewPagerBottomSheetDialogFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Buy and sell buttons are routed to onClick through the View.OnClickListener this class
 * implements; every other callback goes to the host through actionListener.
 */
public class RefreshablePortfolio extends ViewPagerBottomSheetDialogFragment implements View.OnClickListener {
  public View rootView;
  public Dialog dialog;
  public RadioButton nseButton, bseButton;


  /**
   * Primary scrip set by setQuote; most methods dereference it without a null check.
   */
  public Scrip quote;
  /**
   * Latest full JSON rows for the primary and the sibling, read by fixed index in updateData and
   * applyBseData.
   */
  public JSONArray nseData, bseData;
  /**
   * Set when a socket tick for the matching token arrives; scheduleQuoteRefresh skips its refresh
   * request once the relevant flag is true.
   */
  public boolean nseUpdated;
  public boolean bseUpdated;
  /**
   * Order status last received for the primary key (lastStatus) and for the sibling
   * (pendingStatus); the ladder shows whichever belongs to the active quote.
   */
  public String lastStatus;
  public String pendingStatus;
  /**
   * Key "token^exchangeCode^segmentId" last subscribed through the host activity; a repeat of the
   * same key does not subscribe again.
   */
  public String lastKey = "";
  /**
   * Mirrors the radio selection so the listeners react only to real transitions and ignore
   * repeated check events.
   */
  public boolean bseSelected = false;
  /**
   * Set by getActiveData when it hands out sibling data; applyBseData then re-runs updateData once
   * the sibling row arrives.
   */
  public boolean needsRefresh = false;
  /**
   * Dirty flags set on an exchange switch; refreshTabs reloads a widget page only when it is
   * current and its flag is set.
   */
  public boolean chartDirty = false;
  public boolean depthDirty = false;
  public boolean fundamentalDirty = false;
  /**
   * Guards the single F&O symbol subscription shared by onFullData and onSocketMessage.
   */
  public boolean subscribed = false;
  /**
   * Lets updateQuote build the sibling or hide the sibling radio only on its first usable call.
   */
  public boolean bseCreated = false;
  /**
   * selectedExchange is the primary quote's exchange, and activeExchange is the one picked by the
   * radios; when they are equal the primary is shown, otherwise bseItem.
   */
  public String selectedExchange = "";
  public String activeExchange = "";
  public boolean initialized = false;
  /**
   * Copy of the primary for the other exchange, built by updateQuote for EQ instruments or by
   * applyBseData.
   */
  public Scrip bseItem;
  public QuoteActions actionListener;
  public Context context;
  public BrowseFragment chartFragment, tabFragment;
  public BrowseFragment extraFragment;
  public FutOptFragment marketDepthFragment;
  public LadderPage optionChainFragment;
  public DetailFragment detailFragment;
  public ViewPager pager;
  public TabAdapter pagerAdapter;
  /**
   * Unboxed in setupDialog, so it must be non-null before the sheet is shown.
   */
  public Boolean flag;
  /**
   * Option-chain inputs kept by setData so TabAdapter can replay them to the F&O fragment once the
   * pages exist.
   */
  public ArrayList<Scrip> relatedItems = new ArrayList<Scrip>();
  public ArrayList<LinkItem> positions;
  public HashMap<String, HashMap<String, QuotePair>> lookupMap;
  public ArrayList<String> symbols;
  public String sourceTag;
  /**
   * True when page 2 is the F&O page; getItem depends on it.
   */
  public Boolean hasExtraTabs = false;
  public Dismissible dismissible;

  /**
   * Runs at most once per sheet and only after a quote is set. For BSE and NSE primaries it
   * schedules a delayed refresh of bseItem with forBse false. Any other exchange returns after
   * marking the sheet initialized, without scheduling anything.
   */
  public static void initialize(RefreshablePortfolio rp) {
    if (!rp.initialized && rp.quote != null) {
      rp.initialized = true;

      if (rp.quote.exchange.equals("BSE")) {
        if (!rp.depthDirty) {
          rp.depthDirty = false;
          rp.chartDirty = false;
          rp.fundamentalDirty = false;
        }
      } else {
        if (!rp.quote.exchange.equals("NSE")) return;
      }
      rp.scheduleQuoteRefresh(rp.bseItem, false);
    }
  }

  /**
   * Host callbacks: placeOrder and close on buy or sell, refreshQuote from the delayed check,
   * saveLastKey after full data, subscribeSymbol and hasSymbol for the F&O subscription, and
   * updateTag with the tag field of a row or tick.
   */
  public interface QuoteActions {
    abstract void placeOrder(Scrip scrip, JSONArray data, boolean flag);

    abstract void saveLastKey(String key);

    abstract void close();

    void subscribeSymbol(String symbol, String marketType);

    public void refreshQuote(Scrip quote, boolean bseSelected);

    public void updateTag(String symbol, String value);

    public int getStatus(String symbol);

    public boolean isWeekly(String symbol);

    public void openChart(Scrip quote, JSONArray nseData);

    public boolean hasSymbol(String symbol);

    public void registerQuote(Scrip scrip);

    public void placeOrderWithTag(Scrip q, JSONArray nseData, boolean isNse, String heading);

    public void setLoading(boolean forBse, Scrip bseItem);

    public void onPositionUpdate(LinkItem q);
  }

  /**
   * Inner adapter that reads the outer context and quote, so it can only be built after
   * setupDialog has assigned context and setQuote has run. The length of titles drives both
   * getCount and the pager's offscreen limit.
   */
  public class TabAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    public String[] titles;

    public TabAdapter(FragmentManager fm) {
      super(fm);
      try {
        boolean marketMojoEnabled = LoginData.getInstance(context).marketMojoEnabled;


        // When the package name matches, there are five titles, or three for MCX or Currency
        // quotes. Otherwise the login's F&O flag chooses six titles (with F&O) or five (without).
        // MCX and Currency quotes get the same three titles in every branch.
        if (context.getPackageName().equals("app.rocket.com")) {
          hasExtraTabs = true;
          if (!quote.exchange.equals("MCX") && !quote.marketType.equals("Currency")) {
            titles = new String[]{getString(R.string.info), getString(R.string.ladder), getString(R.string.fando), getString(R.string.tech), getString(R.string.idea)};

          } else {
            titles = new String[]{getString(R.string.info), getString(R.string.ladder), getString(R.string.fando)};

          }
        } else {
          hasExtraTabs = LoginData.getInstance(context).foEnabled;

          if (hasExtraTabs) {
            if (!quote.exchange.equals("MCX") && !quote.marketType.equals("Currency")) {
              titles = new String[]{getString(R.string.info), getString(R.string.ladder), getString(R.string.fando), getString(R.string.tech1), getString(R.string.fundametal), getString(R.string.idea)};
            } else {
              titles = new String[]{getString(R.string.info), getString(R.string.ladder), getString(R.string.fando)};

            }
          } else {
            if (!quote.exchange.equals("MCX") && !quote.marketType.equals("Currency")) {


              titles = new String[]{getString(R.string.info), getString(R.string.ladder), getString(R.string.tech1), getString(R.string.fundametal), getString(R.string.idea)};

            } else {
              titles = new String[]{getString(R.string.info), getString(R.string.ladder), getString(R.string.fando)};

            }

          }
        }


      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Replays option-chain data that arrived before the pager existed; marketDepthFragment is
      // already created at this point, so setData can push it.
      if (symbols != null)
        RefreshablePortfolio.this.setData(positions, lookupMap, symbols, relatedItems, sourceTag);

    }

    @Override
    public int getCount() {
      return titles.length;
    }

    @Override
    public Fragment getItem(int position) {

      // Positions 0 and 1 are fixed. Position 2 is the F&O page only when hasExtraTabs is true, 3
      // is the chart, and 4 is extraFragment when it was created; every other position falls
      // through to tabFragment.
      if (position == 0)
        return detailFragment;
      else if (position == 1)
        return optionChainFragment;
      else if (hasExtraTabs && position == 2)
        return marketDepthFragment;
      else if (position == 3) {
        return chartFragment;
      } else if (extraFragment != null && position == 4) {
        return extraFragment;
      } else
        return tabFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titles[position];
    }
  }

  /**
   * The order of steps matters: the fragments must exist before TabAdapter is built, because
   * getItem returns them and the adapter constructor may call setData, which pushes to
   * marketDepthFragment. Listeners are attached to the detail and ladder pages only after that.
   */
  @SuppressLint("RestrictedApi")
  @Override
  public void setupDialog(Dialog dialog, int style) {
    super.setupDialog(dialog, style);
    final Dialog quotesDialog = dialog;

    context = getActivity();
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    rootView = View.inflate(context, R.layout.bottomup_quotes_detail, null);
    quotesDialog.setContentView(rootView);

    View parentView = (View) rootView.getParent();
    // Clears the background of the sheet's parent container so only the inflated layout's own
    // background shows.
    parentView.setBackgroundColor(getResources().getColor(android.R.color.transparent)); // Here make the root view transparent
    this.dialog = quotesDialog;


    quotesDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        quotesDialog.dismiss();

      }
    });

    nseButton = (RadioButton) dialog.findViewById(R.id.nse);
    bseButton = (RadioButton) dialog.findViewById(R.id.bse);
    rootView.findViewById(R.id.view_chart).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Opens the chart for whichever copy is active, then closes the host flow and this sheet.
        actionListener.openChart(getActiveQuote(), getActiveData());
        actionListener.close();
        RefreshablePortfolio.this.dismiss();
      }
    });


    // Subscribes through the hosting activity, cast by MainActivityTab.isTablet, so context must
    // be that activity type. The delayed refresh with forBse true fires after 500 ms only if no
    // primary tick has arrived by then.
    if (quote != null && quote.exchangeCode != null && quote.segmentId != null) {
      String key = quote.token + "^" + quote.exchangeCode + "^" + quote.segmentId;
      if (!lastKey.equals(key)) {

        lastKey = key;
        if (MainActivityTab.isTablet)
          ((MainActivityTab) context).subscribeQuote(quote.token, key);
        else
          ((MainActivity) context).subscribeQuote(quote.token, key);
      }
      scheduleQuoteRefresh(quote, true);
    }

    // The first call with an instrument type either creates the sibling (EQ) or hides the sibling
    // radio.
    updateQuote(quote);


    if (MainActivityTab.isTablet)
      rootView.findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          RefreshablePortfolio.this.dismiss();
        }
      });
    dialog.findViewById(R.id.buy).setOnClickListener(RefreshablePortfolio.this);
    dialog.findViewById(R.id.sell).setOnClickListener(RefreshablePortfolio.this);
    // Non-EQ instruments always open on the primary quote.
    if (quote != null && quote.instrumentType != null && !quote.instrumentType.equals("EQ")) {
      bseSelected = false;
    }
    if (actionListener != null && quote != null)
      dialog.findViewById(R.id.weekScrip).setVisibility(actionListener.isWeekly(quote.token) ? View.VISIBLE : View.GONE);

    // Acts only on a switch from primary to sibling: it marks all widget pages dirty, rebinds the
    // header and current page with sibling data, and reloads only the current widget page.
    bseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!bseSelected && isChecked) {
          bseSelected = true;
          if (!initialized)
            initialize(RefreshablePortfolio.this);

          activeExchange = "BSE";
          chartDirty = true;
          depthDirty = true;
          fundamentalDirty = true;
          updateData(getActiveQuote(), getActiveData());
          refreshTabs(false);
        }
      }
    });

    nseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Mirror of the sibling listener: it acts only when leaving the sibling, and sets
        // activeExchange back to the primary.
        if (bseSelected && isChecked) {
          bseSelected = false;
          activeExchange = "NSE";
          if (!initialized)
            initialize(RefreshablePortfolio.this);
          chartDirty = true;
          depthDirty = true;
          fundamentalDirty = true;
          updateData(getActiveQuote(), getActiveData());
          refreshTabs(false);

        }
      }
    });
    // Unboxing throws if flag was never set.
    boolean flag = this.flag;

    FutOptFragment futOptFragment = new FutOptFragment();
    Bundle args = new Bundle();
    args.putString("param1", "");
    args.putBoolean("param2", flag);
    futOptFragment.setArguments(args);
    marketDepthFragment = futOptFragment;
    optionChainFragment = LadderPage.newInstance();
    DetailFragment detail = new DetailFragment();
    detail.setArguments(new Bundle());
    detailFragment = detail;
    String symbol = getActiveQuote().symbol;
    String symbolToUse = (!getActiveQuote().symbol.isEmpty() && !getActiveQuote().shortName.isEmpty())
            ? getActiveQuote().symbol
            : symbol;
    chartFragment = BrowseFragment.newInstance(symbolToUse,
            getActiveQuote().exchange,
            1, this.flag,
            getActiveQuote().marketType);

    // extraFragment exists only when the package name differs, which is the branch of refreshTabs
    // that reloads it.
    if (!context.getPackageName().equals("app.rocket.com"))
      extraFragment = BrowseFragment.newInstance(getActiveQuote().symbol, getActiveQuote().exchange, 0, this.flag, "");
    tabFragment = BrowseFragment.newInstance((getActiveQuote().symbol
    ), getActiveQuote().exchange, 2, this.flag, "");
    pager = (ViewPager) dialog.findViewById(R.id.pager);
    pagerAdapter = new TabAdapter(getChildFragmentManager());
    pager.setAdapter(pagerAdapter);
    // Set number of tabs
    pager.setOffscreenPageLimit(pagerAdapter.titles.length);
    TabLayout tabLayout = (TabLayout) dialog.findViewById(R.id.tabs);
    tabLayout.setupWithViewPager(pager);
    AppActions.preparePager(pager);

    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      // Pages 0 and 1 are rebound with the active data on every selection. Any other page goes
      // through refreshTabs(false), which reloads it only if its dirty flag is set.
      @Override
      public void onPageSelected(int itemPosition) {

        if (itemPosition == 0) {
          detailFragment.quote = getActiveQuote();
          detailFragment.setData(getActiveData());

        } else if (itemPosition == 1) {
          // The ladder gets lastStatus while the primary is shown and pendingStatus while the
          // sibling is shown.
          String symbol = selectedExchange.equals(activeExchange) ? lastStatus : pendingStatus;
          optionChainFragment.onPriceChanged(symbol);
          optionChainFragment.setOrder(getActiveQuote());
          optionChainFragment.setLadderData(getActiveData());

        } else {
          refreshTabs(false);
        }

      }

    });
    detailFragment.actions = actionListener;
    optionChainFragment.orderCallback = actionListener;
    // Loads every widget once and clears its dirty flag.
    refreshTabs(true);
    // Posted so that the root view has been measured before its height becomes the sheet's peek
    // height on tablets.
    if (MainActivityTab.isTablet)
      rootView.post(new Runnable() {
        @Override
        public void run() {

          ViewPagerBottomSheetBehavior mBehavior = (ViewPagerBottomSheetBehavior) ((CoordinatorLayout.LayoutParams) ((View) rootView.getParent()).getLayoutParams()).getBehavior();
          mBehavior.setPeekHeight(rootView.getMeasuredHeight());
        }
      });

  }

  /**
   * Shuts down the F&O fragment's socket client: it sets the stopped flag, tries the close
   * messages (failures ignored), closes and clears the socket, removes the pending welcome task
   * and resets welcomeKey. Then it dismisses the optional dismissible.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (marketDepthFragment != null && marketDepthFragment.socketClient != null) {
      marketDepthFragment.socketClient.stopped = true;
      if (marketDepthFragment.socketClient.socket != null) {
        try {
          System.out.println("New socket closing");
          try {
            marketDepthFragment.socketClient.socket.send("close," + marketDepthFragment.socketClient.welcomeKey);
            marketDepthFragment.socketClient.socket.send("close-dc");
          } catch (Exception e) {
          }
          marketDepthFragment.socketClient.socket.close();
          marketDepthFragment.socketClient.socket = null;
          System.out.println("New socket closed");
          if (marketDepthFragment.socketClient.welcomeTask != null) {
            marketDepthFragment.socketClient.handler.removeCallbacks(marketDepthFragment.socketClient.welcomeTask);
          }
        } catch (Exception ea) {
        }
        marketDepthFragment.socketClient.welcomeKey = "";
      }

    }
    if (dismissible != null)
      dismissible.dismiss();

  }

  /**
   * With onStart false only the current page is reloaded, and only when its dirty flag is set.
   * On start, every widget is loaded and its flag cleared.
   */
  public void refreshTabs(boolean onStart) {
    // Returns while the pager is absent, that is, before setupDialog has run.
    if (pager == null)
      return;
    if ((pager.getCurrentItem() == 3 && chartDirty) || onStart) {

      String symbol = getActiveQuote().symbol;
      String symbolToUse = (!getActiveQuote().symbol.isEmpty() && !getActiveQuote().shortName.isEmpty())
              ? getActiveQuote().symbol
              : symbol;
      chartFragment.loadWidget(symbolToUse,
              getActiveQuote().exchange,
              1, flag,
              getActiveQuote().marketType);

      chartDirty = false;
    }
    // In the package-matched branch, page 4 reloads tabFragment, gated on depthDirty, and clears
    // fundamentalDirty. In the other branch, page 4 reloads extraFragment (depthDirty) and page 5
    // reloads tabFragment (fundamentalDirty).
    if (context.getPackageName().equals("app.rocket.com")) {
      if ((pager.getCurrentItem() == 4 && depthDirty) || onStart) {
        tabFragment.loadWidget(getActiveQuote().symbol, getActiveQuote().exchange, 2, flag, "");
        fundamentalDirty = false;
      } else
        return;
    } else {
      if ((pager.getCurrentItem() == 4 && depthDirty) || onStart) {
        extraFragment.loadWidget(getActiveQuote().symbol, getActiveQuote().exchange, 0, flag, "");

        depthDirty = false;
      }
      if ((pager.getCurrentItem() == 5 && fundamentalDirty) || onStart) {
        tabFragment.loadWidget(getActiveQuote().symbol, getActiveQuote().exchange, 2, flag, "");
        fundamentalDirty = false;
      } else
        return;
    }


  }

  /**
   * Binds the given scrip and row to page 0 or 1, resubscribes if the key changed, then fills the
   * header from fixed indices: 14 is the price, 15 the sign, and 16 and 17 the change and percent.
   * An invalid price at 14 shows "0.00". A null row still binds the page but leaves the header
   * alone.
   */
  public void updateData(Scrip scrip, JSONArray array) {
    if (rootView == null)
      return;
    try {
      if (pager.getCurrentItem() == 0) {
        detailFragment.quote = scrip;
        detailFragment.mDept = array;
        detailFragment.bindData(detailFragment.quote, array);
      } else if (pager.getCurrentItem() == 1) {
        optionChainFragment.setOrder(scrip);
        optionChainFragment.setLadderData(array);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Cleared here so that a pending applyBseData does not redraw again.
    needsRefresh = false;
    try {


      String key = scrip.token + "^" + scrip.exchangeCode + "^" + scrip.segmentId;
      if (!lastKey.equals(key)) {

        lastKey = key;
        if (MainActivityTab.isTablet)
          ((MainActivityTab) context).subscribeQuote(scrip.token, key);
        else
          ((MainActivity) context).subscribeQuote(scrip.token, key);
      }

      if (array == null) return;

      if (isValidPrice((array.getString(14))))
        setPriceText(R.id.price, array.getString(15), array.getString(14));
      else setPriceText(R.id.price, array.getString(15), "0.00");
      setTextById(R.id.percent, array.getString(16) + " (" + array.getString(17) + "%)");
      setTextById(R.id.symbol, scrip.symbol);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * For example, with an NSE primary and activeExchange set to "BSE" by the radio, this returns
   * bseItem, which can still be null before the sibling exists.
   */
  public Scrip getActiveQuote() {
    return (selectedExchange.equals(activeExchange)) ? quote : bseItem;
  }

  /**
   * Returning the sibling row also sets needsRefresh, so the next applyBseData redraws with fresh
   * sibling data.
   */
  public JSONArray getActiveData() {
    if (selectedExchange.equals(activeExchange))
      return nseData;
    else {
      needsRefresh = true;
      return bseData;
    }
  }

  /**
   * Handles a full row for the sibling token. It shows both radios, creates bseItem from quote if
   * it is absent, copies each non-empty field at its fixed index, and derives marketType from the
   * instrumentType suffix. It then sets the exchange and code, refreshes if requested, and passes
   * index 67 to updateTag.
   */
  public void applyBseData(JSONArray data) {
    bseButton.setVisibility(View.VISIBLE);
    nseButton.setVisibility(View.VISIBLE);
    Scrip item = bseItem;
    bseData = data;
    boolean isBse = false;
    if (bseItem == null) {
      bseItem = new Scrip();
      bseItem.copyFrom(quote);
      bseItem.meta = quote.meta;
      if (bseItem.exchange.equals("BSE"))
        isBse = true;
      item = bseItem;
    }
    JSONArray array = bseData;
    try {

      if (!array.getString(1).isEmpty())
        item.description = array.getString(1);
      if (!array.getString(4).isEmpty())
        item.token = array.getString(4);
      if (!array.getString(5).isEmpty())
        item.expiryDate = array.getString(5);
      if (!array.getString(6).isEmpty())
        item.strikePrice = array.getString(6);
      if (!array.getString(7).isEmpty())
        item.shortName = array.getString(7);
      // The name from index 8 is used only when the symbol is empty.
      if (item.symbol.isEmpty() && !array.getString(8).isEmpty())
        item.symbolName = array.getString(8);
      if (!array.getString(10).trim().isEmpty())
        item.tickSize = array.getString(10);
      if (!array.getString(13).isEmpty())
        item.boardLot = array.getString(13);

      if (item.instrumentType.equals("EQ"))
        item.marketType = "Equity";
      else if (item.instrumentType.endsWith("DER"))
        item.marketType = "Derivative";
      else if (item.instrumentType.endsWith("COM"))
        item.marketType = "Commodities";
      else if (item.instrumentType.endsWith("CUR"))
        item.marketType = "Currency";

      if (!array.getString(18).isEmpty())
        item.change = array.getString(18);
      if (!array.getString(19).isEmpty())
        item.changePercent = array.getString(19);
      if (!array.getString(20).isEmpty())
        item.volume = array.getString(20);
      // The price fields at 53 to 56 are kept only when they are non-empty and pass isValidPrice.
      if (!array.getString(53).isEmpty() && isValidPrice(array.getString(53)))
        item.open = array.getString(53);
      if (!array.getString(54).isEmpty() && isValidPrice(array.getString(54)))
        item.high = array.getString(54);
      if (!array.getString(55).isEmpty() && isValidPrice(array.getString(55)))
        item.low = array.getString(55);
      if (!array.getString(56).isEmpty() && isValidPrice(array.getString(56)))
        item.close = array.getString(56);


      if (!array.getString(59).isEmpty())
        item.yearHigh = array.getString(59);
      if (!array.getString(60).isEmpty())
        item.yearLow = array.getString(60);
      if (!array.getString(61).isEmpty())
        item.upperBand = array.getString(61);
      if (!array.getString(62).isEmpty())
        item.lowerBand = array.getString(62);

      if (!array.getString(68).isEmpty())
        item.openInterest = array.getString(68);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Example: selectedExchange "NSE" with an existing bseItem gives "BSE" and code "1". A BSE
    // primary whose sibling is created here gives "NSE" and "2". MCX gives "MCX" and "5", and any
    // other exchange keeps its name with "3".
    String marketType = "BSE";
    if (selectedExchange.equals("BSE") || selectedExchange.equals("NSE")) {
      if (isBse)
        marketType = "NSE";
      else
        marketType = "BSE";
    } else {
      marketType = (selectedExchange.equals("MCX")) ? "MCX" : selectedExchange;
    }
    String segment = (selectedExchange.equals("BSE") || selectedExchange.equals("NSE")) ? (isBse ? "2" : "1") : (selectedExchange.equals("MCX")) ? "5" : "3";
    item.exchange = marketType;
    item.exchangeCode = segment;
    item.scripKey = item.token + "^" + item.exchangeCode + "^" + item.segmentId;

    if (needsRefresh) {
      needsRefresh = false;
      updateData(bseItem, bseData);
    }
    try {
      actionListener.updateTag(bseItem.token, bseData.getString(67));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // The key is saved only while the sibling has no order status.
    if (bseItem.orderStatus.isEmpty())
      actionListener.saveLastKey(bseItem.token + "^" + bseItem.exchangeCode + "^" + bseItem.segmentId);

  }

  /**
   * Null is invalid, and a value parsing to exactly -20000000 is invalid. An unparseable string is
   * treated as 0 and passes; for example "abc" and "12.5" both return true.
   */
  public final boolean isValidPrice(String s) {
    if (s != null) {

      double value = 0;
      try {
        value = Double.parseDouble(s);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      try {

        if (value == -20000000)
          return false;
      } catch (NumberFormatException e) {
        e.printStackTrace();
        return false;
      }
    } else return false;
    return true;
  }

  public void onSocketMessage(String[] result) {
    Scrip scrip = null;
    try {


      // The F&O page receives every message, whatever its length or token, before the rest of the
      // checks run.
      if (marketDepthFragment != null)
        marketDepthFragment.onQuoteUpdate(result);

      // Shorter messages stop here; index 4 carries the token that is matched against quote or
      // bseItem.
      if (result.length < 45) return;
      scrip = getActiveQuote();

      if ((scrip != null && quote.token.equals(result[4]) || (bseItem != null && bseItem.token.equals(result[4])))) {

        Scrip q = quote.token.equals(result[4]) ? quote : bseItem;
        if (quote.token.equals(result[4])) {
          nseUpdated = true;
          // The symbol subscription happens at most once per sheet, on the first tick once the F&O
          // page is attached (ticks can come before) or full data for the primary quote,
          // whichever comes first. Both paths share the subscribed flag.
          if (!subscribed && marketDepthFragment != null && marketDepthFragment.isAdded()) {
            subscribed = true;
            String segment = getSegmentCode(quote);
            if (!segment.isEmpty()) {
              String token = quote.symbol;
              String marketType = quote.marketType;
              actionListener.hasSymbol(quote.symbol.isEmpty() ? quote.symbolName : quote.symbol);
              marketDepthFragment.marketType = marketType;

              marketDepthFragment.onSymbolChanged(token.isEmpty() ? quote.symbolName : token);
              actionListener.subscribeSymbol(token.isEmpty() ? quote.symbolName : token, segment);
            }
          }
          // On the first primary tick without full data, this stores getCachedData's result (an
          // empty array or null) and saves the active scrip's key.
          if (nseData == null) {
            nseData = getCachedData(q.token);
            actionListener.saveLastKey(scrip.token + "^" + scrip.exchangeCode + "^" + scrip.segmentId);
          }
        } else {
          bseUpdated = true;
          if (bseData == null) {
            bseData = getCachedData(q.token);
            actionListener.saveLastKey(bseItem.token + "^" + bseItem.exchangeCode + "^" + bseItem.segmentId);
          }
        }

        if (result.length > 61 && !result[61].isEmpty())
          actionListener.updateTag(q.token, result[61]);
        try {

          // Later indices overwrite earlier ones: netChangeIndicator takes 8 and then 9, change
          // takes 10 and then 12, and changePercent takes 11 and then 13. When all are non-empty,
          // 9, 12 and 13 win.
          if (!result[8].isEmpty())
            q.ltp = result[8];
          if (!result[8].isEmpty())
            q.netChangeIndicator = result[8];
          if (!result[9].isEmpty())
            q.netChangeIndicator = result[9];
          if (!result[10].isEmpty())
            q.change = result[10];

          if (!result[11].isEmpty())
            q.changePercent = result[11];
          if (!result[12].isEmpty())
            q.change = result[12];
          if (!result[13].isEmpty())
            q.changePercent = result[13];
          // Messages longer than 60 fields also carry OHLC, circuit, band and interest values. A
          // message too short for index 62 throws there, and the catch keeps the fields already
          // set.
          if (result.length > 60) {
            if (!result[47].isEmpty())
              q.open = result[47];
            if (!result[48].isEmpty())
              q.high = result[48];
            if (!result[49].isEmpty())
              q.low = result[49];
            if (!result[50].isEmpty())
              q.close = result[50];
            if (!result[51].isEmpty())
              q.upperCircuit = result[51];
            if (!result[52].isEmpty())
              q.lowerCircuit = result[52];
            if (!result[53].isEmpty())
              q.yearHigh = result[53];
            if (!result[54].isEmpty())
              q.yearLow = result[54];
            if (!result[59].isEmpty())
              q.avgTradePrice = result[59];
            if (!result[55].isEmpty())
              q.upperBand = result[55];
            if (!result[56].isEmpty())
              q.lowerBand = result[56];
            if (!result[62].isEmpty())
              q.openInterest = result[62];
            if (!result[64].isEmpty()) {
            }
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Only ticks for the active copy redraw the header and pages; ticks for the hidden copy
      // return after the merge above.
      if (scrip != null && scrip.token.equals(result[4])) {
        updateQuote(scrip);
      } else return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    try {
      // The detail page parses every such tick, while the ladder is fed only while it is the
      // current page.
      if (rootView != null && pager != null) {
        if (detailFragment != null)
          detailFragment.parseAndBind(result);
        if (pager.getCurrentItem() == 1 && optionChainFragment != null) {
          optionChainFragment.applyUpdate(result);
        }
      }
    } catch (Exception e) {
    }
  }


  /**
   * On the first usable call, an EQ scrip spawns the sibling on the other exchange (BSE gives NSE
   * with "2", NSE gives BSE with "1", anything else keeps its name with "3") and registers it with
   * the host. A non-EQ scrip hides the sibling radio and labels the primary radio with the
   * exchange name.
   */
  public final void updateQuote(Scrip scrip) {
    if (rootView != null && scrip != null && scrip.instrumentType != null) {
      try {
        if (!bseCreated) {
          if (scrip.instrumentType.equals("EQ")) {
            bseCreated = true;
            bseItem = new Scrip();
            bseItem.copyFrom(scrip);
            bseItem.meta = scrip.meta;
            actionListener.registerQuote(bseItem);
            String exchName = selectedExchange;
            String segment = "3";
            if (exchName.equals("BSE")) {
              segment = "2";
              exchName = "NSE";
            } else if (exchName.equals("NSE")) {
              segment = "1";
              exchName = "BSE";
            }
            bseItem.exchange = exchName;
            bseItem.exchangeCode = segment;
            // Checking the radio fires its listener, which acts only if bseSelected is still
            // false.
            if (selectedExchange.equals("BSE"))
              bseButton.setChecked(true);

          } else {
            String exchName = selectedExchange;
            bseButton.setVisibility(View.GONE);
            nseButton.setText(exchName);
          }
        }
        String lastValue = scrip.ltp;

        setPriceText(R.id.price, scrip.netChangeIndicator, lastValue);
        setTextById(R.id.percent, scrip.change + " (" + scrip.changePercent + "%)");
        setTextById(R.id.symbol, scrip.symbol);
      } catch (Exception ex) {
        ex.printStackTrace();
        return;
      }
      try {
        // Copies into the detail page only when its active quote has the same token; the ladder's
        // order is merged only while page 1 is current.
        if (pager.getCurrentItem() == 0) {
          detailFragment.quote = getActiveQuote();
          if (detailFragment.quote.token.equals(scrip.token)) {
            Scrip detailQuote = detailFragment.quote;
            detailQuote.copyFrom(scrip);
            if (detailFragment.rootView != null && detailFragment.quote.token.equals(detailQuote.token)) {
              detailFragment.bindQuote(detailQuote);
            }

          }
        } else if (pager.getCurrentItem() == 1) {
          if (optionChainFragment.order.token.equals(scrip.token)) {
            optionChainFragment.order.updateFrom(scrip);
          }
        }
      } catch (Exception ex) {
      }


    }


  }

  /**
   * Non-negative values get a leading "+", and the digits after the first dot are drawn at 13sp.
   * For "1234.50" the text is "+1234.50", the dot is at 5, and the span covers "50". Without a dot
   * the span starts at 0 and covers everything. Unparseable values count as 0, and the colour is
   * green only for the sign "+".
   */
  public final void setPriceText(int tvId, String chngSign, String value) {
    if (rootView == null)
      return;

    try {

      if (!value.isEmpty()) {
        TextView tv = (TextView) rootView.findViewById(tvId);
        double tvVal = 0;
        try {
          tvVal = Double.parseDouble(value);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        SpannableString ss;
        if (tvVal >= 0) {
          ss = new SpannableString("+" + value);
          ss.setSpan(new AbsoluteSizeSpan(13, true), (("+" + value).indexOf(".") + 1), ("+" + value).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
          ss = new SpannableString(value);
          ss.setSpan(new AbsoluteSizeSpan(13, true), ((value).indexOf(".") + 1), (value).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(ss);
        tv.setTextColor((chngSign.equals("+") ? getResources().getColor(R.color.txtGrn) : getResources().getColor(R.color.txtRed)));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Merges into quote or bseItem by token and redraws only if the merged copy is the one shown.
   * Every update is forwarded to the F&O page; a missing page throws and is caught.
   */
  public void onQuoteUpdate(Scrip quote) {
    try {
      if ((this.quote != null && this.quote.token.equals(quote.token)) || (bseItem != null && bseItem.token.equals(quote.token))) {

        Scrip q = this.quote.token.equals(quote.token) ? this.quote : this.bseItem;
        q.updateFrom(quote);

        if (rootView != null && getActiveQuote().token.equals(q.token))
          updateQuote(q);

      }
      marketDepthFragment.onContractUpdate(quote);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  /**
   * Stores the option-chain inputs for TabAdapter's replay, and pushes them to the F&O page on the
   * UI thread with selectedExpiry taken from quote.underlyingAsset. This needs an attached
   * activity.
   */
  public void setData(final ArrayList<LinkItem> itemInfoList, final HashMap<String, HashMap<String, QuotePair>> map_chain, final ArrayList<String> expiryDateList, final ArrayList<Scrip> instruments, final String symbon) {
    positions = itemInfoList;
    lookupMap = map_chain;
    symbols = expiryDateList;
    relatedItems = instruments;
    sourceTag = symbon;

    if (marketDepthFragment != null) {
      this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          FutOptFragment fragment = marketDepthFragment;
          fragment.futureContracts = itemInfoList;
          fragment.chainByExpiry = map_chain;
          fragment.expiryDates = expiryDateList;
          fragment.selectedExpiry = quote.underlyingAsset;
          fragment.contractList = instruments;
          fragment.indexSymbol = symbon;
          fragment.updateView();
          marketDepthFragment.chainListener = actionListener;
        }
      });

    }
  }

  public void onFullData(JSONArray array, JSONArray extraArray) {
    try {
      // A row whose index 4 is not the primary token belongs to the sibling and is handed to
      // applyBseData instead.
      if (!array.getString(4).equals(quote.token)) {
        applyBseData(array);
        return;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // This binding uses the data held before this row is stored; the updateData call at the end
    // binds the new row.
    try {
      if (pager.getCurrentItem() == 0) {
        detailFragment.quote = getActiveQuote();
        detailFragment.setData(getActiveData());

      } else if (pager.getCurrentItem() == 1) {
        optionChainFragment.setOrder(getActiveQuote());
        optionChainFragment.setLadderData(getActiveData());
      }

    } catch (Exception e) {
    }
    try {
      quote.lastTradeTime = array.getString(67);
      Scrip bseQuote = findQuoteByToken(quote.token);
      bseQuote.lastTradeTime = array.getString(67);
    } catch (Exception e) {


      e.printStackTrace();
    }
    if (quote.orderStatus.isEmpty())
      actionListener.saveLastKey(quote.token + "^" + quote.exchangeCode + "^" + quote.segmentId);

    // The same one-time F&O subscription as in onSocketMessage; it needs marketDepthFragment to
    // exist whenever the segment code is non-empty.
    if (!subscribed) {
      subscribed = true;
      String segment = getSegmentCode(quote);
      if (!segment.isEmpty()) {
        String token = quote.symbol;
        String marketType = quote.marketType;
        actionListener.hasSymbol(token.isEmpty() ? quote.symbolName : quote.symbol);
        marketDepthFragment.marketType = marketType;
        marketDepthFragment.onSymbolChanged(token.isEmpty() ? quote.symbolName : token);
        actionListener.subscribeSymbol(token.isEmpty() ? quote.symbolName : token, segment);
      }
    }
    // Storing the row and resetting selectedExchange to the primary's exchange makes the primary
    // the active copy again unless the radio picked the other exchange.
    nseData = array;
    selectedExchange = quote.exchange;
    if (selectedExchange.equals("BSE")) {
      bseSelected = true;
    }
    updateData(quote, array);
  }

  /**
   * Applies only when the F&O page shows an index whose selectedToken equals the quote's symbol.
   * formattedPrice is parsed as a double, and a non-numeric value throws out of this method.
   */
  public void onIndicesUpdate(StockQuote q) {
    FutOptFragment f = marketDepthFragment;
    if (f == null)
      return;
    if (f.isIndex && f.selectedToken.equals(q.symbol)) {

      f.indexValue = q.formattedPrice;


      System.out.println("indices" + " 2 " + f.indexValue);
      if (f.recyclerView != null) {
        if (f.recyclerView.getAdapter() != null) {
          ((FutOptFragment.OptionChainAdapter) f.recyclerView.getAdapter()).onUnderlyingTick(Double.parseDouble(f.indexValue));
          ((FutOptFragment.OptionChainAdapter) f.recyclerView.getAdapter()).updateSelection(true);

        }

      }
    }
  }

  /**
   * Looks the token up in the host activity's scripCache; any exception, such as an unexpected
   * host type, returns null.
   */
  public Scrip findQuoteByToken(String token) {
    try {
      if (MainActivityTab.isTablet)
        return ((MainActivityTab) context).scripCache.get(token);
      else return ((MainActivity) context).scripCache.get(token);
    } catch (Exception e) {
      return null;
    }

  }

  /**
   * Returns a new empty array when the host's depthMap holds the token and null otherwise; it
   * never returns the stored row itself.
   */
  public JSONArray getCachedData(String token) {
    try {
      if (MainActivityTab.isTablet)
        return ((MainActivityTab) context).depthMap.containsKey(token) ? new JSONArray() : null;
      else
        return ((MainActivity) context).depthMap.containsKey(token) ? new JSONArray() : null;

    } catch (Exception e) {
      return null;
    }


  }

  /**
   * For example, NSE Equity gives "EQ", and a BSE equity gives an empty string, which makes both
   * callers skip the F&O subscription.
   */
  public final String getSegmentCode(Scrip quote) {
    String exchange = quote.exchange;
    String marketType = quote.marketType;
    if (exchange.equals("MCX")) return "COM";
    else if (exchange.equals("NSE") && marketType.equals("Equity"))
      return "EQ";
    else if (exchange.equals("NSE") && marketType.equals("Derivative"))
      return "DR";
    else if (exchange.equals("NSE") && marketType.equals("Currency"))
      return "CUR";
    else return "";
  }

  // function update the TextView Value against its ID
  public void setTextById(int id, String value) {
    // Lookups go through the dialog, so this only works after setupDialog.
    if (value == null)
      return;

    ((TextView) dialog.findViewById(id)).setText(value);
  }

  /**
   * Must run before the sheet is set up. Setting both exchanges to the scrip's exchange makes the
   * primary active. bseSelected is cleared unless the exchange string is exactly "EQ".
   */
  public void setQuote(Scrip scrip) {
    this.quote = scrip;
    selectedExchange = quote.exchange;
    if (!selectedExchange.equals("EQ"))
      bseSelected = false;
    activeExchange = scrip.exchange;
  }

  /**
   * Requires bseItem to exist; the parent row is shown only for the sibling's token.
   */
  public void showBseParent(Scrip scrip) {
    if (bseItem.token.equals(scrip.token)) {
      dialog.findViewById(R.id.bnparent).setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View v) {
    dismiss();
    // The third argument is true for the buy button and false for sell; the sheet is dismissed
    // before the order is placed.
    actionListener.placeOrder(getActiveQuote(), getActiveData(), v.getId() == R.id.buy);
    actionListener.close();
  }


  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling with back or an outside tap also closes the host flow, in addition to the normal
    // dismiss.
    actionListener.close();
  }

  /**
   * Runs on the calling thread's looper after 500 ms. With forBse true, it asks for a refresh only
   * if no primary tick arrived; with forBse false, only if no sibling tick arrived.
   */
  public void scheduleQuoteRefresh(final Scrip scrip, final boolean forBse) {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if ((!nseUpdated && forBse) || (!bseUpdated && !forBse))
          actionListener.refreshQuote(scrip, forBse);
      }
    }, 500);
  }

  public void onOrderStatus(String orderStatus, String token) {
    // The incoming token is a full "token^exchangeCode^segmentId" key. A match updates the cached
    // and primary scrip; anything else is applied to the sibling.
    final String tokenId = quote.token + "^" + quote.exchangeCode + "^" + quote.segmentId;
    if (token.equals(tokenId)) {
      try {
        Scrip q = findQuoteByToken(quote.token);
        q.orderStatus = orderStatus;
      } catch (Exception e) {
        e.printStackTrace();
      }
      quote.orderStatus = orderStatus;

      lastStatus = orderStatus;
      if (rootView == null)
        return;
      if (pagerAdapter == null)
        return;
      if (optionChainFragment != null) {
        optionChainFragment.onPriceChanged(orderStatus);

      }
    } else {
      pendingStatus = orderStatus;
      try {
        Scrip q = findQuoteByToken(bseItem.token);
        q.orderStatus = pendingStatus;
      } catch (Exception e) {
      }
      bseItem.orderStatus = orderStatus;
      if (rootView == null)
        return;
      if (pagerAdapter == null)
        return;
      if (optionChainFragment != null) {
        // In the sibling branch the ladder gets the status of whichever copy is currently shown.
        String status = selectedExchange.equals(activeExchange) ? lastStatus : pendingStatus;
        optionChainFragment.onPriceChanged(status);

      }

    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();

    try {
      // Forces the sheet container to full height whenever the sheet starts; a missing view is
      // only logged.
      getDialog().findViewById(R.id.design_bottom_sheet).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    } catch (Exception ex) {
      ex.printStackTrace();
    }


  }

  /**
   * Rebinds the header and the current page with whichever copy is active.
   */
  public void refreshActive() {
    updateData(getActiveQuote(), getActiveData());
  }
}
