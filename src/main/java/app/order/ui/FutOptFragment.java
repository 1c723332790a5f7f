/*
 * Shows a futures-and-options chain for one underlying. Option-chain JSON fetched through the host
 * activity is merged into per-expiry strike maps, live prices from socket ticks are kept, and an
 * inner RecyclerView adapter renders the data in one of four option view modes or as a list of
 * futures. updateView is the main entry: it sorts expiries and futures, refreshes the chain,
 * subscribes the futures and index tokens through the activity, and wires the expiry spinner,
 * whose selection builds a new adapter and an options subscription string. The price callbacks
 * onContractUpdate and onQuoteUpdate write into priceBySymbol, then move the highlighted nearest
 * strike or redraw a futures row. The host is cast to MainActivityTab or MainActivity depending on
 * MainActivityTab.isTablet, so every activity call relies on that flag matching the real host.
 */
package app.order.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ServerConfig;
import app.model.LinkItem;
import app.model.MarketQuote;
import app.model.QuotePair;
import app.model.Scrip;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.util.AppActions;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the four mode tabs and as the option-chain callback target.
 * Most state is kept in public fields shared with the inner adapter and its holders, so the
 * adapter reads marketType, viewMode, showOptions and the price maps live at bind time.
 */
public class FutOptFragment extends Fragment implements View.OnClickListener, MainActivity.OptionChainListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from the ARG_PARAM2 argument in onCreate. In the LTP/OI bind path, a logged-out state
     * returns after the background colours are set and before the text colours are set.
     */
    public boolean isLoggedIn;

    /**
     * Token to last price as text. updateView seeds it from the activity's scrip cache, using
     * "0.00" when the token is absent, and onContractUpdate and onQuoteUpdate overwrite it.
     * updateSelection and the futures rows read it.
     */
    public HashMap<String,String> priceBySymbol = new HashMap<>();

    /**
     * Set to true once the expiry listener has given futOptSpinner its options/futures adapter.
     */
    public boolean futOptSpinnerReady;
    /**
     * Expiry label to preselect in updateView. It must be non-null there, and an empty string
     * selects the first expiry.
     */
    public String selectedExpiry;

    public Spinner expirySpinner;
    public Spinner futOptSpinner;

    public LinearLayout futOptLayout;
    public LinearLayout noFutOptLayout;
    /**
     * Latest option-chain payload from onOptionChain. updateOptionChain reads records.data from it
     * and does nothing while it is null.
     */
    public JSONObject optionChainJson;
    /**
     * Maps an expiry label ("MMM dd yyyy") to strike keys, and each strike key to a call/put pair.
     * A strike key is the strike times the adapter multiplier, truncated to an integer, so 17500.5
     * with multiplier 100 is stored as "1750050". In each QuotePair, bidDepth/bidQuote carry the
     * call side and askDepth/askQuote the put side, matching the CE and PE branches of
     * updateOptionChain.
     */
    public HashMap<String, HashMap<String, QuotePair>> chainByExpiry;
    /**
     * Expiry labels in the same format as the chainByExpiry keys. updateView sorts them by date,
     * and the expiry spinner's positions index into this list.
     */
    public ArrayList<String> expiryDates;
    /**
     * Index into expiryDates of the expiry on screen. The adapter and the per-expiry OI and volume
     * totals are looked up through it.
     */
    public int selectedExpiryIndex = 0;
    /**
     * Futures contracts whose title is an expiry label and whose type is the token. updateView
     * sorts them by date, and they are shown as rows when showOptions is false.
     */
    public ArrayList<LinkItem> futureContracts;
    /**
     * Tokens this fragment listens to: each future's token in futureContracts order, then
     * indexSymbol last. The tick handlers ignore tokens not in this list. The futures branch maps
     * a token back to its row with indexOf, which works only because the order matches
     * futureContracts.
     */
    public ArrayList<String> tokenList = new ArrayList<>();
    /**
     * Underlying token. When non-empty, it is subscribed together with the futures and used as the
     * spot source for the nearest-strike search.
     */
    public String indexSymbol = "";
    /**
     * Token whose price drives the highlighted strike when indexSymbol is empty. It is set from
     * the selected expiry's future, or to a fixed index token for the two index symbols.
     */
    public String selectedToken = "";

    /**
     * Current underlying name as passed to onSymbolChanged. It is compared against the two index
     * names to choose index handling.
     */
    public String symbol = "";
    public RecyclerView recyclerView;
    public String indexValue = "";
    public Context activityContext;
    /**
     * Options subscription string built by the expiry listener while no socketClient exists. It is
     * handed to the client when the LTP tab first creates it.
     */
    public String pendingSocketSymbols = "";
    /**
     * Market category text, compared against "Equity", "Derivative", "Commodities" and "Currency".
     * "Currency" switches the strike multiplier from 100 to 10000.
     */
    public String marketType = "";
    /**
     * Contracts already held. containsScrip compares tokens against this list to decide whether a
     * row shows its added marker.
     */
    public ArrayList<Scrip> contractList;
    /**
     * Receiver for the order, chart and add actions fired from the row buttons.
     */
    public RefreshablePortfolio.QuoteActions chainListener;
    /**
     * Quote socket, created on the first LTP tab click. Until it exists, option subscriptions wait
     * in pendingSocketSymbols.
     */
    public app.api.RefreshablePortfolio socketClient;
    /**
     * True shows option strikes and false shows futures rows. getItemCount, onCreateViewHolder and
     * onBindViewHolder all branch on it.
     */
    public boolean showOptions = true;
    /**
     * True when the symbol is one of the two index names. In that case price ticks skip the strike
     * reselection, and updateSelection uses indexValue as spot.
     */
    public boolean isIndex = false;
    /**
     * Option row layout, as set by the tab clicks in onClick: 0 buy/sell buttons, 1 LTP with
     * change, 2 open interest, 3 greeks.
     */
    public int viewMode = 0;
    public boolean unused = false;
    /**
     * Tokens the user tapped to add. While a row's token is in this list, the row shows a loading
     * spinner in place of its add control.
     */
    public ArrayList<String> addedContracts = new ArrayList<>();
    /**
     * Per-expiry totals of call open interest, rebuilt on each updateOptionChain call; the put OI
     * total and the call and put volume totals follow in the next maps. These totals are the 100%
     * mark for the progress bars in view modes 1 and 2.
     */
    public HashMap<String,Double> oiByExpiry = new HashMap<>();
    public HashMap<String,Double> putOiByExpiry = new HashMap<>();

    public HashMap<String,Double> volumeByExpiry = new HashMap<>();

    public HashMap<String,Double> putVolumeByExpiry = new HashMap<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them isLoggedIn stays false.
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            isLoggedIn = getArguments().getBoolean(ARG_PARAM2);
        }
        // Kept as a Context and cast to the right activity class each time it is needed. The
        // spinners, adapters and runOnUiThread calls all use this same object.
        activityContext = getActivity();
    }

    /**
     * Kept so that updateView and the tab handlers can look up views after onCreateView has run.
     */
    public View rootView;
    /**
     * Reused by the adapter to inflate row layouts.
     */
    public LayoutInflater layoutInflater;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_futopt, container, false);
        layoutInflater = inflater;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up from rootView, the object onCreateView returned, which is the same
        // view passed in here.
        expirySpinner = (Spinner) rootView.findViewById(R.id.expDate);
        futOptSpinner = (Spinner) rootView.findViewById(R.id.futopt);

        futOptLayout = rootView.findViewById(R.id.fut_opt);
        noFutOptLayout = rootView.findViewById(R.id.fut_opt_na);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.getItemAnimator().setChangeDuration(0L);
        // With the animator removed, the frequent notifyItemChanged calls from price ticks redraw
        // rows in place without change animations.
        recyclerView.setItemAnimator(null);

        // All four mode tabs route to onClick below.
        rootView.findViewById(R.id.bs).setOnClickListener(this);
        rootView.findViewById(R.id.ltp).setOnClickListener(this);
        rootView.findViewById(R.id.oi).setOnClickListener(this);
        rootView.findViewById(R.id.greeks).setOnClickListener(this);
        // updateView returns early while rootView is null, so data set before this point only
        // reaches the screen from this call on.
        updateView();
    }

    /**
     * Whole days between two instants. The absolute value makes argument order irrelevant, and
     * partial days are truncated: 36 hours gives 1 and 23 hours gives 0.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start));
    }

    /**
     * Adds val to the running total under key, starting the total at val on first use. For
     * example, 1200 and then 300 for the same expiry leaves 1500.
     */
    public void accumulateValue(HashMap<String,Double> mapVolume, String key, Double val) {
        if (mapVolume.containsKey(key)) {
            val += mapVolume.get(key);
        }
        mapVolume.put(key, val);
    }

    /**
     * Folds the option-chain JSON into existing strike entries. For each row whose expiry and
     * strike already exist in chainByExpiry, it recomputes call and put quotes with greeks and
     * adds to the per-expiry OI and volume totals. Rows for unknown expiries or strikes are
     * skipped, so strikes are never added here. Both optionChainJson and chainByExpiry must be
     * set; otherwise it returns before touching anything.
     */
    public final void updateOptionChain() {
        if (optionChainJson == null || chainByExpiry == null) return;
        // Totals are rebuilt from scratch on each call, so repeated payloads do not add up.
        oiByExpiry.clear();
        putOiByExpiry.clear();
        volumeByExpiry.clear();
        putVolumeByExpiry.clear();
        try {
            // A missing key anywhere in the payload throws JSONException and ends the whole loop.
            // Rows already processed keep their new values.
            JSONObject records = optionChainJson.getJSONObject("records");
            JSONArray data = records.getJSONArray("data");
            // Taken once, so every row measures days to expiry from the same instant.
            Calendar today = Calendar.getInstance();
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = data.getJSONObject(i);
                String expiryDate = row.getString("expiryDate");
                // Reorders a day-month-year string split on '-' into month, day and year separated
                // by spaces ("DD-Mon-YYYY" becomes "Mon DD YYYY"). This matches the chainByExpiry
                // keys and the parse format below.
                expiryDate = expiryDate.split("-")[1] + " " + expiryDate.split("-")[0] + " " + expiryDate.split("-")[2];
                SimpleDateFormat fmt = new SimpleDateFormat("MMM dd yyyy HH mm ss", Locale.ENGLISH);
                Calendar exp = Calendar.getInstance();
                try {
                    // Expiry is taken at 23:59 of that day. If parsing fails, exp stays at the
                    // current time and the day count becomes 0.
                    exp.setTimeInMillis(fmt.parse(expiryDate + " 23 59 00").getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String strikePrice = "";

                // Same scaling as the adapter: strike 245.5 becomes key "24550" with 100, and
                // currency strike 82.25 becomes "822500" with 10000.
                double multiplier = 100;
                if (marketType.equals("Currency")) {
                    multiplier = 10000;
                }

                // The cast truncates, so any fraction left after scaling is dropped. An unparsable
                // strike becomes key "0".
                strikePrice += ((int)(parseDoubleSafe(row.getString("strikePrice")) * multiplier));
                if (chainByExpiry.containsKey(expiryDate)) {
                    HashMap<String, QuotePair> map = chainByExpiry.get(expiryDate);
                    if (map.containsKey(strikePrice)) {
                        if (row.has("CE")) {
                            JSONObject ce = row.getJSONObject("CE");
                            double spotPrice = ce.getDouble("underlyingValue");
                            // Records the latest underlying value against the call contract's
                            // token when that contract is known.
                            if (map.get(strikePrice).bidDepth != null) {
                                underlyingByToken.put(map.get(strikePrice).bidDepth.type, spotPrice + "");
                            }
                            double strike = ce.getDouble("strikePrice");
                            double iv = ce.getDouble("impliedVolatility");
                            double oi = ce.getDouble("openInterest");
                            // Call OI and volume accumulate per expiry and become the progress-bar
                            // maxima in view modes 1 and 2.
                            accumulateValue(oiByExpiry, expiryDate, oi);
                            accumulateValue(volumeByExpiry, expiryDate, ce.getDouble("totalTradedVolume"));
                            // computeGreeks builds a new quote object from spot, strike, days to
                            // expiry and IV; update then stores the display fields on it. The call
                            // side lives in bidQuote.
                            map.get(strikePrice).bidQuote = AppActions.computeGreeks(
                                    spotPrice,
                                    strike,
                                    daysBetween(exp, today),
                                    iv, 4.0
                            );

                            // The argument order here (IV text, last price, change to two
                            // decimals, OI, volume, OI change, strike, days, IV) is the same order
                            // of slots that onUnderlyingTick fills again from the quote's fields,
                            // so the two calls must change together.
                            map.get(strikePrice).bidQuote.update(
                                    ce.getString("impliedVolatility"),
                                    ce.getString("lastPrice"),
                                    String.format("%.2f",parseDoubleSafe(ce.getString("change"))),
                                    ce.getString("openInterest"),
                                    ce.getString("totalTradedVolume"),
                                    ce.getString("changeinOpenInterest"),
                                    strike,
                                    daysBetween(exp, today),
                                    iv
                            );


                        }
                        // The put side mirrors the call branch, writing askQuote and the put-only
                        // OI and volume totals.
                        if (row.has("PE")) {
                            JSONObject pe = row.getJSONObject("PE");
                            double spotPrice = pe.getDouble("underlyingValue");
                            if (map.get(strikePrice).askDepth != null) {
                                underlyingByToken.put(map.get(strikePrice).askDepth.type, spotPrice + "");
                            }
                            double strike = pe.getDouble("strikePrice");
                            double iv = pe.getDouble("impliedVolatility");
                            double oi = pe.getDouble("openInterest");
                            accumulateValue(putOiByExpiry, expiryDate, oi);
                            accumulateValue(putVolumeByExpiry, expiryDate, pe.getDouble("totalTradedVolume"));
                            map.get(strikePrice).askQuote = AppActions.computeGreeks(
                                    spotPrice,
                                    strike,
                                    daysBetween(exp, today),
                                    iv, 4.0
                            );
                            map.get(strikePrice).askQuote.update(
                                    pe.getString("impliedVolatility"),
                                    pe.getString("lastPrice"),
                                    String.format("%.2f",parseDoubleSafe(pe.getString("change"))),
                                    pe.getString("openInterest"),
                                    pe.getString("totalTradedVolume"),
                                    pe.getString("changeinOpenInterest"),
                                    strike,
                                    daysBetween(exp, today),
                                    iv
                            );
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // Parse errors are printed, and the adapter is still notified below.
            e.printStackTrace();
        }
        try {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                // The refresh is posted with runOnUiThread, so the adapter is notified on the UI
                // thread whichever thread delivered the chain. A detached fragment has no
                // activity, and the resulting exception is caught and printed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) { e.printStackTrace(); }

    }

    /**
     * The option-chain JSON asked for by onSymbolChanged, as MainActivity.loadOptionChain got it.
     */
    @Override
    public void onOptionChain(JSONObject chain) {
        // The payload is stored before refreshing so that later updateView calls can fold it in
        // again.
        optionChainJson = chain;
        updateOptionChain();
    }

    /**
     * Looks up selectedToken in the activity's indicesMap and returns its formatted price, or
     * "0.00" when the token is not there. As a side effect it records selectedToken as the
     * activity's selectedIndexToken, so calling it changes activity state.
     */
    public String getSelectedPrice() {
        String price;
        if (MainActivityTab.isTablet) {
            if (((MainActivityTab) activityContext).indicesMap.containsKey(selectedToken)) {
                ((MainActivityTab) activityContext).selectedIndexToken = selectedToken;
                price = ((MainActivityTab) activityContext).indicesMap.get(((MainActivityTab) activityContext).selectedIndexToken).formattedPrice;
                return price;
            }
        } else {
            if (((MainActivity) activityContext).indicesMap.containsKey(selectedToken)) {
                ((MainActivity) activityContext).selectedIndexToken = selectedToken;
                price = ((MainActivity) activityContext).indicesMap.get(((MainActivity) activityContext).selectedIndexToken).formattedPrice;
                return price;
            }
        }
        return "0.00";
    }


    /**
     * Looks up a last price by token in the activity's scripCache (asked twice: scripMap and
     * quoteMap were that one map). It returns "" when it does not have the token, and callers
     * then store "0.00".
     */
    public String getSymbolPrice(String token) {
        // Which activity class's scripCache is read depends on MainActivityTab.isTablet.
        if (MainActivityTab.isTablet) {
            if (((MainActivityTab) activityContext).scripCache.containsKey(token)) {
                return ((MainActivityTab) activityContext).scripCache.get(token).ltp;
            } else {
                try {
                    if (((MainActivityTab) activityContext).scripCache.containsKey(token)) {
                        return ((MainActivityTab) activityContext).scripCache.get(token).ltp;
                    }
                } catch (Exception e){

                }
            }
        } else {
            if (((MainActivity) activityContext).scripCache.containsKey(token)) {
                return ((MainActivity) activityContext).scripCache.get(token).ltp;
            } else {
                try {
                    if (((MainActivity) activityContext).scripCache.containsKey(token)) {
                        return ((MainActivityTab) activityContext).scripCache.get(token).ltp;
                    }
                } catch (Exception e){

                }
            }
        }
        return "";
    }

    /**
     * Maps a contract's tag to an exchange name. EQ items default to BSE, unless their payload's
     * BSCScripCode is "-1", in which case NSE is returned early. The derivative, currency and
     * commodity tags map by their prefix, and an unknown tag gives an empty string.
     */
    public String getExchange(LinkItem item) {
        String exch = "";
        String contractTag = item.tag;
        if (contractTag.equals("EQ")) {
            JSONObject json = item.payload;
            String tempS = "";
            try {
                if (json.has("BSCScripCode")) {
                    tempS = json.getString("BSCScripCode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A missing or unreadable BSCScripCode leaves tempS empty, so such EQ items fall
            // through to BSE.
            if (tempS.equals("-1")) {
                return "NSE";
            }
        }
        if (contractTag.equals("EQ")) exch = "BSE";

        if (contractTag.equals("BSEDER")) exch = "BSE";
        if (contractTag.equals("NSEDER")) exch = "NSE";

        if (contractTag.equals("BSECOM")) exch = "BSE";
        if (contractTag.equals("BSECUR")) exch = "BSE";
        if (contractTag.equals("NSECUR")) exch = "NSE";
        if (contractTag.equals("MCXCOM")) exch = "MCX";


        return exch;
    }

    /**
     * Contract token to underlying value as text, written by updateOptionChain for each known call
     * or put contract.
     */
    public HashMap<String, String> underlyingByToken = new HashMap<>();
    /**
     * Maps a subscription key (exchange prefix and token) to "expiry_strikeKey_CE" or
     * "expiry_strikeKey_PE". The expiry listener fills it for every contract it subscribes.
     */
    public HashMap<String, String> tokenToSymbol = new HashMap<>();

    /**
     * Rebuilds the whole chain screen from the data fields. It toggles the no-data layout, sorts
     * expiries and futures, labels each expiry with days remaining, refreshes the chain for
     * equity-like markets and the two indices, subscribes the futures and index tokens, and
     * installs the expiry spinner whose selection builds the adapter. It returns early while the
     * view is not yet created, and again after the visibility step while futureContracts is null.
     */
    public final void updateView() {
        if (rootView == null) return;
        // The loading spinner is hidden on every call, even when there is no data.
        rootView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);

        if (chainByExpiry == null || chainByExpiry.isEmpty()) {
            futOptLayout.setVisibility(View.GONE);
            noFutOptLayout.setVisibility(View.VISIBLE);
        } else {
            futOptLayout.setVisibility(View.VISIBLE);
            noFutOptLayout.setVisibility(View.GONE);
        }

        if (futureContracts == null) return;

        // Only equity, derivative and the two index symbols get the LTP, OI and greeks tabs. Other
        // markets keep only the advanced1 row.
        if (marketType.equals("Equity") || marketType.equals("Derivative") ||
                symbol.equals("NIFTY") || symbol.equals("BANKNIFTY")) {
            rootView.findViewById(R.id.advanced1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ltp).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.oi).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.greeks).setVisibility(View.VISIBLE);

        } else {
            rootView.findViewById(R.id.advanced1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ltp).setVisibility(View.GONE);
            rootView.findViewById(R.id.oi).setVisibility(View.GONE);
            rootView.findViewById(R.id.greeks).setVisibility(View.GONE);
        }
        // Sorted by parsed date rather than text, so month names order chronologically. A label
        // that fails to parse compares equal to anything.
        Collections.sort(expiryDates, new Comparator<String>() {
            public DateFormat format = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
            @Override
            public int compare(String o1, String o2) {
                try {
                    return format.parse(o1).compareTo(format.parse(o2));
                } catch (ParseException e) {
                    return 0;
                }
            }
        });
        // Futures are sorted by their title, parsed the same way, so futureContracts and tokenList
        // run from nearest to farthest expiry.
        Collections.sort(futureContracts, new Comparator<LinkItem>() {
            public DateFormat format = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
            @Override
            public int compare(LinkItem o1, LinkItem o2) {
                try {
                    Date date1 = format.parse(o1.title);
                    Date date2 = format.parse(o2.title);
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    return 0;
                }
            }
        });
        // Spinner labels are built from the sorted expiryDates in the same order, so a spinner
        // position indexes expiryDates directly.
        ArrayList<String> modifiedExpiries = new ArrayList<>();
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        Calendar exp = Calendar.getInstance();
        for (String date : expiryDates) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat("MMM dd yyyy HH mm ss", Locale.ENGLISH);
                // Days left are counted to 23:59 of the expiry day and truncated. A label gets
                // "(3)" when three to just under four days remain.
                exp.setTimeInMillis(fmt.parse(date + " 23 59 00").getTime());
                long diff = daysBetween(today, exp);
                modifiedExpiries.add(date + " " + ((diff == 1) ? "(1)" : "("+diff+")"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Same market test as the tab visibility above; for other markets the greeks are not
        // refreshed here.
        if (marketType.equals("Equity") || marketType.equals("Derivative") ||
                symbol.equals("NIFTY") || symbol.equals("BANKNIFTY")) {
            updateOptionChain();
        }
        // tokenList is replaced rather than cleared, and is refilled in futureContracts order so
        // row positions and token indices line up.
        tokenList = new ArrayList<>();
        String socketSymbols = "";
        // A failure for one future is printed and skipped, but its token may already have been
        // added to tokenList.
        for (LinkItem item : futureContracts) {
            try {
                String exch = getExchange(item);
                String finalSymbol = item.type;
                tokenList.add(finalSymbol);
                // Exchange name to the numeric code used in the subscription: BSE 1, NSE 2, MCX 5,
                // and anything else, including an empty name, 3.
                String exchangeCode = ((exch.equals("BSE")) ? 1 : (exch.equals("NSE") ? 2 : (exch.equals("MCX")) ? 5 : 3)) + "";
                HashMap<String, String> optionMap = new HashMap<>();
                // Fills optionMap from the item; only its "market" entry is used here.
                ServerConfig.putInstrumentParams(item, optionMap);

                // Prices already in the activity cache are shown immediately, and an empty result
                // becomes "0.00".
                String rate = getSymbolPrice(finalSymbol);
                if (!rate.isEmpty()) {
                    priceBySymbol.put(finalSymbol, rate);
                } else {
                    priceBySymbol.put(finalSymbol, "0.00");
                }
                // Entries are joined with '~', and each entry is token^exchangeCode^market, so two
                // NSE futures give "t1^2^m~t2^2^m".
                if (!socketSymbols.isEmpty()) {
                    socketSymbols += "~";
                }
                socketSymbols += finalSymbol + "^" + exchangeCode + "^" + optionMap.get("market");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The index token is added even when empty, so tokenList has one more entry than
        // futureContracts.
        tokenList.add(indexSymbol);

        // An empty indexSymbol is looked up too and stored under the empty key.
        String rate = getSymbolPrice(indexSymbol);
        if (!rate.isEmpty()) {
            priceBySymbol.put(indexSymbol, rate);
        } else {
            priceBySymbol.put(indexSymbol, "0.00");
        }

        if (!indexSymbol.isEmpty()) {
            if (!socketSymbols.isEmpty()) {
                socketSymbols += "~";
            }
            // The index entry uses fixed exchange and market codes rather than values from
            // getExchange.
            socketSymbols += indexSymbol + "^2^1";
        }

        // For the two index symbols, a fixed index token is selected, its formatted price becomes
        // the spot, and an index subscription is sent. Any other symbol clears isIndex and keeps
        // the selectedToken chosen by the expiry listener.
        if (symbol.equals("NIFTY")) {
            selectedToken = "2";
            isIndex = true;
            indexValue = getSelectedPrice();
            System.out.println("indices 2 " + indexValue);
            sendIndicesSubscription(selectedToken);
        } else if (symbol.equals("BANKNIFTY")) {
            selectedToken = "80997";
            isIndex = true;
            indexValue = getSelectedPrice();
            sendIndicesSubscription(selectedToken);
            System.out.println("indices 2 " + indexValue);
        } else {
            isIndex = false;
            System.out.println("indices 2 " + symbol);
        }

        // OPENFut is sent only when at least one future is listed, so an index-only string is not
        // sent through this command.
        if (!socketSymbols.isEmpty() && futureContracts != null && futureContracts.size() != 0) {
            if (MainActivityTab.isTablet) {
                ((MainActivityTab) activityContext).sendCommand("OPENFut", socketSymbols);
            } else {
                ((MainActivity) activityContext).sendCommand("OPENFut", socketSymbols);
            }
        }
        // A new adapter and a new listener are installed on every updateView call.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                activityContext, android.R.layout.simple_spinner_item, modifiedExpiries);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expirySpinner.setAdapter(dataAdapter);
        // Each selection rebuilds the option adapter for that expiry, recomputes the options
        // subscription string and the tokenToSymbol entries, sends or parks that string, and
        // resets the options/futures spinner with item counts.
        expirySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {
                selectedExpiryIndex = position;
                String socketStringFin = "";
                // For non-index symbols, the future with the same expiry label becomes
                // selectedToken, the spot source for the highlighted strike. If no future matches,
                // selectedToken becomes an empty string.
                if (!isIndex) {
                    String selectedExp = expiryDates.get(position);
                    String currToken = "";
                    for (LinkItem l : futureContracts) {
                        if (l.title.equals(selectedExp)) {
                            currToken = l.type;
                            break;
                        }
                    }
                    selectedToken = currToken;
                }
                // The adapter constructor reads selectedToken to place the highlight, so
                // selectedToken must be set before this line.
                recyclerView.setAdapter(new OptionChainAdapter(
                        chainByExpiry.get(
                                expiryDates.get(selectedExpiryIndex)
                        )
                ));
                // Prefix for every subscription key. Markets other than the three named ones get
                // "0".
                String exchangeStr = "NSE_EQD";
                if (marketType.equals("Equity") || marketType.equals("Derivative")) {
                    exchangeStr = "NSE_EQD";
                } else if (marketType.equals("Commodities")) {
                    exchangeStr = "MCX_COM";
                } else if (marketType.equals("Currency")) {
                    exchangeStr = "NSE_CUR";
                } else {
                    exchangeStr = "0";
                }
                // Each strike adds up to two keys, call then put, each followed by a comma that is
                // stripped after the loop. The payload field holding the token depends on the
                // contract tag: NSEDER and unknown tags use NCNToken, NSECUR uses
                // NCCCONTRACTTOKEN, and MCXCOM uses MCToken.
                for (String token : chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).keySet()) {
                    if (chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).bidDepth != null) {
                        String tokenTag = "NCNToken";
                        if (chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).bidDepth.tag.equals("NSEDER")) {
                            tokenTag = "NCNToken";
                        } else if (chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).bidDepth.tag.equals("NSECUR")) {
                            tokenTag = "NCCCONTRACTTOKEN";
                        } else if (chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).bidDepth.tag.equals("MCXCOM")) {
                            tokenTag = "MCToken";
                        }
                        try {
                            // A missing token field is printed, and that side is left out of both
                            // the string and tokenToSymbol.
                            socketStringFin += exchangeStr + "_" + chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).bidDepth.payload.getString(tokenTag) + ",";
                            // A key such as "NSE_EQD_<token>" maps to "<expiry>_<strikeKey>_CE"
                            // here, and to "_PE" in the put branch.
                            tokenToSymbol.put(exchangeStr + "_" + chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).bidDepth.payload.getString(tokenTag), expiryDates.get(selectedExpiryIndex) + "_" + token + "_CE");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).askDepth != null) {
                        String tokenTag = "NCNToken";
                        if (chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).askDepth.tag.equals("NSEDER")) {
                            tokenTag = "NCNToken";
                        } else if (chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).askDepth.tag.equals("NSECUR")) {
                            tokenTag = "NCCCONTRACTTOKEN";
                        } else if (chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).askDepth.tag.equals("MCXCOM")) {
                            tokenTag = "MCToken";
                        }

                        try {
                            socketStringFin += exchangeStr + "_" + chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).askDepth.payload.getString(tokenTag) + ",";
                            tokenToSymbol.put(exchangeStr + "_" + chainByExpiry.get(expiryDates.get(selectedExpiryIndex)).get(token).askDepth.payload.getString(tokenTag), expiryDates.get(selectedExpiryIndex) + "_" + token + "_PE");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                System.out.println("New socket " + socketStringFin + "  " + exchangeStr);
                // Drops the trailing comma. An expiry with no contracts leaves an empty string.
                if (socketStringFin.length() > 0) {
                    socketStringFin = socketStringFin.substring(0, socketStringFin.length() - 1);
                }
                // Without a socket yet, the string is parked and sent when the LTP tab creates the
                // client. A later selection overwrites the parked string.
                if (socketClient != null) {
                    socketClient.sendOpen(socketStringFin);
                } else {
                    pendingSocketSymbols = socketStringFin;
                }

                // Shrinks the selected expiry label's text. A cast failure is only printed.
                try {
                    ((TextView) parent.getChildAt(0)).setTextSize(11);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // getItemCount depends on showOptions, so this is the strike count only while
                // options are shown.
                int optionCount = recyclerView.getAdapter().getItemCount();

                ArrayAdapter<String> futOptAdapter = new ArrayAdapter<String>(
                        activityContext, android.R.layout.simple_spinner_item, new String[]{getString(R.string.options)+"("+optionCount+")", getString(R.string.future) + "(" + futureContracts.size() + ")"});
                futOptAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                futOptSpinner.setAdapter(futOptAdapter);
                futOptSpinnerReady = true;
                futOptSpinner.setSelection(0);
                futOptSpinner.setOnItemSelectedListener(new OptionsSpinnerListener(FutOptFragment.this));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        // An empty selectedExpiry picks the earliest expiry. Otherwise the position is the label's
        // index in the sorted expiryDates, which is -1 when the label is absent.
        if (selectedExpiry.isEmpty()) {
            expirySpinner.setSelection(0);
        } else {
            expirySpinner.setSelection(expiryDates.indexOf(selectedExpiry));
        }
    }

    /**
     * Adapter over one expiry's strikes, or over futureContracts when showOptions is false. It
     * keeps strike keys as sorted longs, so positions follow ascending strike. It tracks the
     * highlighted row nearest the spot (selectedPosition) and the expanded row (clickedPosition);
     * both start at -1, meaning none.
     */
    public class OptionChainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public HashMap<String, QuotePair> contractMap;
        public ArrayList<Long> strikeKeys;
        public int selectedPosition = -1;
        public int clickedPosition = -1;
        /**
         * Scale between displayed strike and map key: 100 normally and 10000 for currency, so key
         * 1750050 displays as 17500.50.
         */
        public double multiplier = 100.00;
        public OptionChainAdapter(HashMap<String, QuotePair> map) {
            System.out.println("marketval " + marketType);
            // The multiplier is fixed at construction, so a marketType change only takes effect
            // with a new adapter.
            if (marketType.equals("Currency")) {
                multiplier = 10000.00;
            }
            // A null map means chainByExpiry has no entry for this expiry, and only futures can
            // then be shown.
            if (map != null) {
                contractMap = map;
                strikeKeys = new ArrayList<>();
                for (String key : map.keySet()) {
                    // Keys that are not whole numbers parse as 0.
                    strikeKeys.add(parseLongSafe(FutOptFragment.this, key));
                }
                // updateSelection's early break and the two-sided shading in onBindViewHolder both
                // rely on this ascending order.
                Collections.sort(strikeKeys);
                if (strikeKeys.size() == 0) {
                    noFutOptLayout.setVisibility(View.VISIBLE);
                    hideHeaders();
                } else {
                    noFutOptLayout.setVisibility(View.GONE);
                    // Finds the nearest strike without notifying, since no rows are bound yet. It
                    // then scrolls so the highlighted strike sits about five rows from the top:
                    // selectedPosition 12 scrolls to row 7.
                    updateSelection(false);
                    int temp = selectedPosition;
                    RecyclerView.LayoutManager mLayoutManager = recyclerView.getLayoutManager();
                    if (temp > 5) {
                        mLayoutManager.scrollToPosition(temp - 5);
                    } else {
                        mLayoutManager.scrollToPosition(0);
                    }
                }
            } else {
                // With no chain for this expiry, the futures header appears when there are
                // futures; otherwise the no-data layout is shown.
                if (futureContracts.size() == 0) {
                    noFutOptLayout.setVisibility(View.VISIBLE);
                    hideHeaders();
                } else {
                    noFutOptLayout.setVisibility(View.GONE);
                    rootView.findViewById(R.id.header1).setVisibility(View.VISIBLE);
                }
            }
        }

    /**
     * Builds the Scrip passed to the order and chart actions. A cached Scrip for the token is
     * copied and marked isNew false. Otherwise the fields come from the LinkItem and
     * ServerConfig.putInstrumentParams, the exchange code is mapped as in updateView, and isNew is
     * true. Instrument type, strike and option type are set only when their entries are non-empty.
     */
    public Scrip buildContract(LinkItem item) {
        Scrip sp;
        String contractSelected = item.type;
        Scrip c1 = null;
        // A cache lookup that throws, for example when the host is not the expected activity
        // class, leaves c1 null, and the Scrip is then built from the item.
        try {
            if (MainActivityTab.isTablet) {
                c1 = ((MainActivityTab) activityContext).scripCache.get(contractSelected);
            } else {
                c1 = ((MainActivity) activityContext).scripCache.get(contractSelected);
            }
        } catch (Exception e) {

        }
        sp = new Scrip();
        if (c1 == null) {
            sp.token = item.type;
            String exch = getExchange(item);
            sp.exchange = exch;
            sp.segment = item.tag;
            sp.scripName = item.title;
            try {
                // ISIN is read only for EQ items. A missing key is printed and leaves isin unset.
                if (sp.segment.equals("EQ")) {
                    sp.isin = item.payload.getString("ISIN");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sp.exchangeCode = ((exch.equals("BSE")) ? 1 : (exch.equals("NSE") ? 2 : (exch.equals("MCX")) ? 5 : 3)) + "";
            HashMap<String, String> optionMap = new HashMap<>();
            ServerConfig.putInstrumentParams(item, optionMap);
            sp.symbol = optionMap.get("symbol");

            sp.market = optionMap.get("market");

            sp.marketType = optionMap.get("marketValue");

            if (!optionMap.get("instrument_type").isEmpty()) {
                sp.instrumentType = optionMap.get("instrument_type");
            }

            sp.expiryDate = optionMap.get("exp_date");

            if (!optionMap.get("strike_price").isEmpty()) {
                sp.strikePrice = optionMap.get("strike_price");
            }
            if (!optionMap.get("option_type").isEmpty()) {
                sp.optionType = optionMap.get("option_type");
            }

            sp.boardLot = optionMap.get("qty");

            sp.expiryDate = optionMap.get("exp_date");

            sp.tickSize = optionMap.get("tick_price");

            sp.nseToken = optionMap.get("nse_token");

            sp.isNew = true;
        } else {
            sp.copyFrom(c1);
            sp.marketType = sp.marketType;
            sp.isNew = false;
        }
        return sp;
    }

    /**
     * The holder type follows viewMode and showOptions as they are when the holder is created.
     * onClick replaces the adapter after a mode change, so new holders of the right type are
     * created. The viewType passed to the option and future holders is the row position.
     */
    @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (showOptions) {
                if (viewMode == 0) {
                    return new OptionViewHolder(layoutInflater.inflate(R.layout.options_item, parent, false), viewType);
                } else if (viewMode == 1 || viewMode == 2) {
                    return new LtpViewHolder(layoutInflater.inflate(R.layout.options_ltp_item, parent, false));
                } else {
                    return new GammaViewHolder(layoutInflater.inflate(R.layout.options_gamma_item, parent, false));
                }
            } else {
                return new FutureViewHolder(layoutInflater.inflate(R.layout.future_item, parent, false), viewType);
            }
        }

        /**
         * Moves the highlight to the strike nearest the spot price. Spot is indexValue for
         * indices; otherwise it is the price of indexSymbol when that is set, or of selectedToken.
         * Spot is scaled by multiplier into key units. parseDoubleOrOne turns a missing or zero
         * price into 1, which scales to 100 with multiplier 100 and so favours the lowest strikes.
         */
        public void updateSelection(boolean notify) {
            try {
                String symbol = "";
                if (indexSymbol.isEmpty()) {
                    symbol = selectedToken;
                } else {
                    symbol = indexSymbol;
                }
                int oldPosition = selectedPosition;
                double searchSpot = (isIndex ? parseDoubleOrOne(FutOptFragment.this, indexValue) : parseDoubleOrOne(FutOptFragment.this, priceBySymbol.get(symbol))) * multiplier;
                if (strikeKeys.size() == 0) return;
                System.out.println("indices 2 " + searchSpot);
                // Walks up from the lowest strike, keeping the smallest distance. Since keys
                // ascend, the first strike above spot ends the search after it has been compared.
                // Example: keys 1700000, 1750000 and 1800000 with spot 17620 (1762000) give
                // distances 62000, 12000 and 38000, so position 1 is kept and the loop stops at
                // 1800000.
                double mindiff = Math.abs(strikeKeys.get(0) - searchSpot);
                selectedPosition = 0;
                for (int pos = 1; pos < strikeKeys.size(); pos ++) {
                    double diff = Math.abs(strikeKeys.get(pos) - searchSpot);
                    if (diff < mindiff) {
                        selectedPosition = pos;
                        mindiff = diff;
                    }
                    if (searchSpot < strikeKeys.get(pos)) {
                        break;
                    }
                }
                // Both the previous and the new row are redrawn, so the old highlight is cleared.
                if (notify) {
                    notifyItemChanged(oldPosition);
                    notifyItemChanged(selectedPosition);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes a scaled price into askPrice of the call quote (isBid true) or the put quote for
         * one strike, dividing by multiplier: "12345" with multiplier 100 shows "123.45". The
         * strike is looked up as a Long in strikeKeys, and unknown strikes are ignored. The write
         * and the row refresh both run on the UI thread.
         */
        public void updateContractPrice(long strikePrice, String price, boolean isBid) {
            int position = strikeKeys.indexOf(strikePrice);
            System.out.println("processing ");
            if (position != -1) {
                ((Activity) activityContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String symbol = strikePrice + "";
                        if (contractMap.get(symbol) != null && contractMap.get(symbol).bidQuote != null && isBid) {
                            contractMap.get(symbol).bidQuote.askPrice = String.format("%.2f", parseDoubleOf(FutOptFragment.this, price) / multiplier);
                        }
                        if (contractMap.get(symbol) != null && contractMap.get(symbol).askQuote != null && !isBid) {
                            contractMap.get(symbol).askQuote.askPrice = String.format("%.2f", parseDoubleOf(FutOptFragment.this, price) / multiplier);
                        }
                        OptionChainAdapter.this.notifyItemChanged(position);
                    }
                });
            }
        }

        /**
         * Recomputes greeks for every strike with a new underlying price while keeping each
         * quote's other inputs. Each side's fields are passed back into computeGreeks and update
         * in the same slots updateOptionChain filled: bidPrice for the IV text, getAsk for last
         * price, bidQty for change, askQty for OI, tradeValue for volume, lastUpdate for OI
         * change, lastPrice for strike, lastTradeTime for days, and change for IV.
         */
        public void onUnderlyingTick(double ltp) {
            System.out.println("This is in " + ltp);
            int streak = -1;
            for (long strikeLng : strikeKeys) {
                String strike = strikeLng + "";
                if (contractMap.get(strike) != null) {
                    MarketQuote m = contractMap.get(strike).bidQuote;
                    if (m != null) {
                        String bidPrice = m.bidPrice;
                        String change = m.bidQty;
                        String openInterest = m.askQty;
                        String lastPrice = m.getAsk();
                        String volume = m.tradeValue;
                        String lastUpdate = m.lastUpdate;
                        double iv = m.change;
                        double strikeSp = m.lastPrice;
                        long lastUpdated = m.lastTradeTime;
                        contractMap.get(strike).bidQuote = AppActions.computeGreeks(ltp, strikeSp, lastUpdated, iv, 4.0);
                        contractMap.get(strike).bidQuote.update(bidPrice, lastPrice, change, openInterest, volume, lastUpdate,
                                strikeSp, lastUpdated, iv);
                    }
                    m = contractMap.get(strike).askQuote;
                    if (m != null) {
                        String bidPrice = m.bidPrice;
                        String change = m.bidQty;
                        String openInterest = m.askQty;
                        String lastPrice = m.getAsk();
                        String volume = m.tradeValue;
                        String lastUpdate = m.lastUpdate;
                        double iv = m.change;
                        double strikeSp = m.lastPrice;
                        long lastUpdated = m.lastTradeTime;
                        contractMap.get(strike).askQuote = AppActions.computeGreeks(ltp, strikeSp, lastUpdated, iv, 4.0);
                        contractMap.get(strike).askQuote.update(bidPrice, lastPrice, change, openInterest, volume, lastUpdate,
                                strikeSp, lastUpdated, iv);
                    }
                }
                // streak counts strikes in strikeKeys order, which is the adapter position, so
                // each row is refreshed once. Strikes missing from contractMap are refreshed too.
                notifyItemChanged(++streak);
            }
        }

        /**
         * Binds according to showOptions and viewMode. In the option modes, the row's call
         * contract is the QuotePair's bidDepth and the put contract its askDepth. A null side
         * hides or zeroes that half of the row.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (showOptions) {
                LinkItem callContract = contractMap.get(strikeKeys.get(position) + "").bidDepth;
                LinkItem putContract = contractMap.get(strikeKeys.get(position) + "").askDepth;
                if (viewMode == 0) {
                    OptionViewHolder callHolder = (OptionViewHolder) holder;
                    callHolder.strikePrice.setText(String.format("%.2f", strikeKeys.get(position) /  multiplier));

                    // Only the expanded row shows the buy/sell/chart strip, and both arrow icons
                    // flip with it.
                    if (clickedPosition == position) {
                        callHolder.showCallPut.setVisibility(View.VISIBLE);
                    } else {
                        callHolder.showCallPut.setVisibility(View.GONE);
                    }
                    callHolder.putDown.setImageResource(clickedPosition == position ? R.drawable.up1 : R.drawable.dwn1);
                    callHolder.callDown.setImageResource(clickedPosition == position ? R.drawable.up1 : R.drawable.dwn1);

                    // The call half has three states: loading while the token was just tapped,
                    // 'added' when it is in contractList, and otherwise the add button. With no
                    // call contract the half is INVISIBLE, so the row keeps its width.
                    if (callContract != null) {
                        if (addedContracts.contains(callContract.type)) {
                            callHolder.callLoading.setVisibility(View.VISIBLE);
                        } else {
                            callHolder.callLoading.setVisibility(View.GONE);
                            if (containsScrip(FutOptFragment.this, callContract)) {
                                callHolder.call.setVisibility(View.GONE);
                                callHolder.callAdded.setVisibility(View.VISIBLE);
                            } else {
                                callHolder.callAdded.setVisibility(View.GONE);
                                callHolder.call.setVisibility(View.VISIBLE);
                            }
                        }
                        callHolder.callFull.setVisibility(View.VISIBLE);
                    } else {
                        callHolder.callFull.setVisibility(View.INVISIBLE);
                    }

                    if (putContract != null) {
                        if (addedContracts.contains(putContract.type)) {
                            callHolder.putLoading.setVisibility(View.VISIBLE);
                        } else {
                            callHolder.putLoading.setVisibility(View.GONE);
                            if (containsScrip(FutOptFragment.this, putContract)) {
                                callHolder.put.setVisibility(View.GONE);
                                callHolder.putAdded.setVisibility(View.VISIBLE);
                            } else {
                                callHolder.putAdded.setVisibility(View.GONE);
                                callHolder.put.setVisibility(View.VISIBLE);
                            }
                        }

                        callHolder.putFull.setVisibility(View.VISIBLE);
                    } else {
                        callHolder.putFull.setVisibility(View.INVISIBLE);
                    }

                    // Shading follows each row's place relative to the highlighted strike. Rows
                    // above it, which have lower strikes, get the coloured left (call) side. The
                    // highlighted row and the rows below it get the coloured right (put) side.
                    int pos = position;
                    if (pos == selectedPosition) {
                        callHolder.right.setBackgroundColor(getResources().getColor(R.color.fo_san));
                        callHolder.left.setBackgroundColor(getResources().getColor(R.color.white_bg));
                    } else if (pos < selectedPosition) {
                        callHolder.right.setBackgroundColor(getResources().getColor(R.color.white_bg));
                        callHolder.left.setBackgroundColor(getResources().getColor(R.color.fo_san));
                    } else {
                        callHolder.right.setBackgroundColor(getResources().getColor(R.color.fo_san));
                        callHolder.left.setBackgroundColor(getResources().getColor(R.color.white_bg));
                    }
                } else if (viewMode == 1 || viewMode == 2) {
                    LtpViewHolder ltpHolder = (LtpViewHolder) holder;
                    ltpHolder.strikePrice.setText(String.format("%.2f", strikeKeys.get(position) / multiplier));

                    // IV defaults to "0.00". It is set from the call quote, and then overwritten
                    // by the put quote when the put's IV is non-zero.
                    ltpHolder.iv.setText("0.00");
                    boolean bleh = false;
                    if (callContract != null) {
                        MarketQuote quote = contractMap.get(strikeKeys.get(position) + "").bidQuote;
                        if (quote != null) {
                            // Mode 1 shows last price with change as a percent of last price; mode
                            // 2 shows OI with OI change as a percent of OI. Example: change 5 on
                            // last price 125 gives 4.00, shown in green. A zero or missing divisor
                            // counts as 1.
                            if (viewMode == 1) {
                                double old = parseDoubleSafe(quote.bidQty);
                                double ltp = parseDoubleOrOne(FutOptFragment.this, quote.getAsk());
                                double per = (old / ltp) * 100.00;
                                String cont = quote.getAsk() + "  " + String.format("%.2f", per) ;
                                Spannable word = new SpannableString(cont);
                                // The colour covers the text from the first space to the end,
                                // which is the percentage part. A zero percentage is red, since
                                // only positive values are green.
                                word.setSpan(new ForegroundColorSpan(getResources().getColor(per > 0 ? R.color.txtGreen : R.color.txtRed)), cont.indexOf(" "), cont.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ltpHolder.callLtp.setText(word);
                            } else {
                                double old = parseDoubleSafe(quote.lastUpdate);
                                double oi = parseDoubleOrOne(FutOptFragment.this, quote.askQty);
                                double per = (old / oi) * 100.00;
                                String cont = quote.askQty + "  " + String.format("%.2f", per);
                                Spannable word = new SpannableString(cont);
                                word.setSpan(new ForegroundColorSpan(getResources().getColor(per > 0 ? R.color.txtGreen : R.color.txtRed)), cont.indexOf(" "), cont.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ltpHolder.callLtp.setText(word);
                            }
                            if (parseDoubleSafe(quote.bidPrice) != 0.0) {
                                ltpHolder.iv.setText(quote.bidPrice);
                            }
                            // Bars scale against the per-expiry call total (volume in mode 1, OI
                            // in mode 2), using 1 when there is no total or it is zero. Example:
                            // volume 300 against a total of 1500 gives 20. A missing value counts
                            // as 1, not 0.
                            double max = 1.0;
                            double val;
                            if (viewMode == 1) {
                                if (volumeByExpiry.containsKey(expiryDates.get(selectedExpiryIndex))) {
                                    max = volumeByExpiry.get(expiryDates.get(selectedExpiryIndex));
                                }
                                if (max == 0) {
                                    max = 1.0;
                                }
                                val = parseDoubleOrOne(FutOptFragment.this, quote.tradeValue);
                                ltpHolder.callProgress.setProgress((int) ((val / max) * 100));
                            } else {
                                if (oiByExpiry.containsKey(expiryDates.get(selectedExpiryIndex))) {
                                    max = oiByExpiry.get(expiryDates.get(selectedExpiryIndex));
                                }
                                if (max == 0) {
                                    max = 1.0;
                                }
                                val = parseDoubleOrOne(FutOptFragment.this, quote.askQty);
                                ltpHolder.callProgress.setProgress((int) ((val/max) * 100));
                            }
                            bleh = true;
                        }
                    }
                    // bleh records whether the call half was filled; if not, placeholder text and
                    // an empty bar are shown. It is reset before the put half.
                    if (!bleh) {
                        ltpHolder.callLtp.setText(viewMode == 1 ? "0.00  0.00%" : "0.00");
                        ltpHolder.callProgress.setProgress(0);
                    }
                    bleh = false;
                    if (putContract != null) {
                        MarketQuote quote = contractMap.get(strikeKeys.get(position) + "").askQuote;
                        if (quote != null) {
                            if (viewMode == 1) {
                                double old = parseDoubleSafe(quote.bidQty);
                                double ltp = parseDoubleOrOne(FutOptFragment.this, quote.getAsk());
                                double per = (old / ltp) * 100.00;
                                String cont = quote.getAsk() + "  " + String.format("%.2f", per);
                                Spannable word = new SpannableString(cont);
                                word.setSpan(new ForegroundColorSpan(getResources().getColor(per > 0 ? R.color.txtGreen : R.color.txtRed)), cont.indexOf(" "), cont.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ltpHolder.putLtp.setText(word);
                            } else {
                                double old = parseDoubleSafe(quote.lastUpdate);
                                double oi = parseDoubleOrOne(FutOptFragment.this, quote.askQty);
                                double per = (old / oi) * 100.00;
                                String cont = quote.askQty + "  " + String.format("%.2f", per);
                                Spannable word = new SpannableString(cont);
                                word.setSpan(new ForegroundColorSpan(getResources().getColor(per > 0 ? R.color.txtGreen : R.color.txtRed)), cont.indexOf(" "), cont.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ltpHolder.putLtp.setText(word);
                            }
                            if (parseDoubleSafe(quote.bidPrice) != 0.0) {
                                ltpHolder.iv.setText(quote.bidPrice);
                            }
                            double max = 1.0;
                            double val;
                            if (viewMode == 1) {
                                if (putVolumeByExpiry.containsKey(expiryDates.get(selectedExpiryIndex))) {
                                    max = putVolumeByExpiry.get(expiryDates.get(selectedExpiryIndex));
                                }
                                if (max == 0) {
                                    max = 1.0;
                                }
                                val = parseDoubleOrOne(FutOptFragment.this, quote.tradeValue);
                                ltpHolder.putProgress.setProgress((int) ((val/max) * 100));
                            } else {
                                if (putOiByExpiry.containsKey(expiryDates.get(selectedExpiryIndex))) {
                                    max = putOiByExpiry.get(expiryDates.get(selectedExpiryIndex));
                                }
                                if (max == 0) {
                                    max = 1.0;
                                }
                                val = parseDoubleOrOne(FutOptFragment.this, quote.askQty);
                                ltpHolder.putProgress.setProgress((int)((val/max) * 100));
                            }
                            bleh = true;
                        }
                    }
                    if (!bleh) {
                        ltpHolder.putLtp.setText(viewMode == 1 ? "0.00  0.00%" : "0.00");
                        ltpHolder.putProgress.setProgress(0);
                    }

                    int pos = position;
                    if (pos == selectedPosition) {
                        ltpHolder.rightBar.setBackgroundColor(getResources().getColor(R.color.fo_san));
                        ltpHolder.leftBar.setBackgroundColor(getResources().getColor(R.color.fo_san));
                        ltpHolder.strikePrice.setBackgroundColor(getResources().getColor(R.color.fo_san));
                        ltpHolder.iv.setBackgroundColor(getResources().getColor(R.color.fo_san));

                        // Logged-out users return here after the background colours are set, so
                        // the text colours stay as the layout or an earlier bind left them.
                        if (!isLoggedIn) return;
                        ltpHolder.callLtp.setTextColor(getResources().getColor(R.color.white_bg));
                        ltpHolder.putLtp.setTextColor(getResources().getColor(R.color.white_bg));
                        ltpHolder.strikePrice.setTextColor(getResources().getColor(R.color.white_bg));
                        ltpHolder.iv.setTextColor(getResources().getColor(R.color.white_bg));
                    } else if (pos < selectedPosition) {
                        ltpHolder.rightBar.setBackgroundColor(getResources().getColor(R.color.white_bg));
                        ltpHolder.leftBar.setBackgroundColor(getResources().getColor(R.color.fo_san));
                        ltpHolder.strikePrice.setBackgroundColor(getResources().getColor(R.color.white_bg));
                        ltpHolder.iv.setBackgroundColor(getResources().getColor(R.color.white_bg));

                        if (!isLoggedIn) return;
                        ltpHolder.callLtp.setTextColor(getResources().getColor(R.color.white_bg));
                        ltpHolder.putLtp.setTextColor(getResources().getColor(R.color.black1));
                        ltpHolder.strikePrice.setTextColor(getResources().getColor(R.color.black1));
                        ltpHolder.iv.setTextColor(getResources().getColor(R.color.black1));
                    } else {
                        ltpHolder.rightBar.setBackgroundColor(getResources().getColor(R.color.fo_san));
                        ltpHolder.leftBar.setBackgroundColor(getResources().getColor(R.color.white_bg));
                        ltpHolder.strikePrice.setBackgroundColor(getResources().getColor(R.color.white_bg));
                        ltpHolder.iv.setBackgroundColor(getResources().getColor(R.color.white_bg));

                        if (!isLoggedIn) return;
                        ltpHolder.callLtp.setTextColor(getResources().getColor(R.color.black1));
                        ltpHolder.putLtp.setTextColor(getResources().getColor(R.color.white_bg));
                        ltpHolder.strikePrice.setTextColor(getResources().getColor(R.color.black1));
                        ltpHolder.iv.setTextColor(getResources().getColor(R.color.black1));
                    }
                } else if (viewMode == 3) {
                    // Greeks mode: call delta comes from the call quote, while put delta, vega,
                    // gamma and theta come only from the put quote.
                    GammaViewHolder ltpHolder = (GammaViewHolder) holder;
                    ltpHolder.strikePrice.setText(String.format("%.2f", strikeKeys.get(position) / multiplier));
                    boolean bleh = false;
                    if (callContract != null) {
                        MarketQuote quote = contractMap.get(strikeKeys.get(position) + "").bidQuote;
                        if (quote != null) {
                            ltpHolder.callDelta.setText(quote.callDelta);
                            if (parseDoubleSafe(quote.bidPrice) != 0.0) {
                                ltpHolder.iv.setText(quote.bidPrice);
                            }
                            bleh = true;
                        }
                    }
                    if (!bleh) {
                        ltpHolder.callDelta.setText("0.00");
                    }
                    bleh = false;
                    if (putContract != null) {
                        MarketQuote quote = contractMap.get(strikeKeys.get(position) + "").askQuote;
                        if (quote != null) {
                            if (parseDoubleSafe(quote.bidPrice) != 0.0) {
                                ltpHolder.iv.setText(quote.bidPrice);
                            }
                            ltpHolder.putDelta.setText(quote.putDelta);
                            ltpHolder.vega.setText(quote.vega);
                            ltpHolder.gamma.setText(quote.gamma);
                            ltpHolder.theta.setText(quote.theta);
                            bleh = true;
                        }
                    }
                    // With no put quote, all put-derived fields, IV included, are reset to
                    // placeholders, replacing any IV taken from the call quote.
                    if (!bleh) {
                        ltpHolder.putDelta.setText("0.00");
                        ltpHolder.iv.setText("0.00");
                        ltpHolder.vega.setText("0.00");
                        ltpHolder.gamma.setText("0.000");
                        ltpHolder.theta.setText("0.00");
                    }
                }
            } else {
                // Futures row: position indexes futureContracts and tokenList together, relying on
                // updateView having filled them in the same order. A price not yet known shows
                // "0.00".
                FutureViewHolder futHolder = (FutureViewHolder) holder;
                TextView textView = futHolder.ltp;
                String symbol = "0.00";
                if (priceBySymbol.containsKey(tokenList.get(position))) {
                    symbol = priceBySymbol.get(tokenList.get(position));
                }
                textView.setText(symbol);
                futHolder.expDate.setText(futureContracts.get(position).title);

                LinkItem item = futureContracts.get(position);
                // Same three-state add control as the option halves.
                if (addedContracts.contains(item.type)) {
                    futHolder.loadingSpinner.setVisibility(View.VISIBLE);
                } else {
                    futHolder.loadingSpinner.setVisibility(View.GONE);
                    if (containsScrip(FutOptFragment.this, item)) {
                        futHolder.add.setVisibility(View.GONE);
                        futHolder.added.setVisibility(View.VISIBLE);
                    } else {
                        futHolder.add.setVisibility(View.VISIBLE);
                        futHolder.added.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {

            // Strike count in options mode and futures count otherwise. Options mode needs a
            // non-null map at construction, since strikeKeys is built only from that map.
            if (showOptions)
            {
                return strikeKeys.size();
            }
            {
                return futureContracts.size();
            }
        }

        // Each row gets its position as view type, so holders know their row.
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Holder for view mode 3 rows.
         */
        public class GammaViewHolder extends RecyclerView.ViewHolder {
            public TextView callDelta;
            public TextView putDelta;
            public TextView iv;
            public TextView strikePrice;
            public TextView theta;
            public TextView gamma;

            public TextView vega;

            public GammaViewHolder(final View view) {
                super(view);
                callDelta = (TextView) view.findViewById(R.id.call_delta);
                putDelta = (TextView) view.findViewById(R.id.put_delta);
                iv = (TextView) view.findViewById(R.id.iv);
                view.findViewById(R.id.left);
                view.findViewById(R.id.right);
                strikePrice = (TextView) view.findViewById(R.id.strike_price);
                theta = (TextView) view.findViewById(R.id.theta);
                gamma = (TextView) view.findViewById(R.id.gamma);
                vega = (TextView) view.findViewById(R.id.vega);
            }
        }

        /**
         * Holder for view modes 1 and 2; leftBar and rightBar are the shaded halves.
         */
        public class LtpViewHolder extends RecyclerView.ViewHolder {
            public TextView callLtp;
            public TextView putLtp;
            public TextView iv;
            public TextView strikePrice;
            public ProgressBar callProgress;
            public ProgressBar putProgress;
            public View leftBar;
            public View rightBar;
            public LtpViewHolder(final View view) {
                super(view);
                callLtp = (TextView) view.findViewById(R.id.call_ltp);
                putLtp = (TextView) view.findViewById(R.id.put_ltp);
                iv = (TextView) view.findViewById(R.id.iv);
                leftBar = view.findViewById(R.id.left);
                rightBar = view.findViewById(R.id.right);
                strikePrice = (TextView) view.findViewById(R.id.strike_price);
                callProgress = view.findViewById(R.id.progressBar1);
                putProgress = view.findViewById(R.id.progressBar2);
            }
        }

        /**
         * Holder for view mode 0. Because the view type is the position, each holder serves one
         * row, so its listeners find their strike through the captured viewType. The lookup
         * happens at click time, using whatever contractMap and strikeKeys hold then.
         */
        public class OptionViewHolder extends RecyclerView.ViewHolder {

            public TextView strikePrice;
            public View call;
            public View put;
            public View left;
            public View right;
            public View callLoading;
            public View putLoading;
            public View callAdded;
            public View putAdded;
            public View callFull;
            public View putFull;
            public View showCallPut;
            public View callChart;
            public View callBuy;
            public View callSell;

            public View putChart;
            public View putBuy;
            public View putSell;

            public ImageView putDown;
            public ImageView callDown;

            public OptionViewHolder(final View view, final int viewType) {
                super(view);
                call = view.findViewById(R.id.call);
                put = view.findViewById(R.id.put);
                callFull = view.findViewById(R.id.call_full);
                putFull = view.findViewById(R.id.put_full);
                left = view.findViewById(R.id.left);
                right = view.findViewById(R.id.right);
                strikePrice = (TextView) view.findViewById(R.id.strike_price);
                callLoading = view.findViewById(R.id.call_loading_spinner);
                putLoading = view.findViewById(R.id.put_loading_spinner);
                callAdded = view.findViewById(R.id.call_added);
                putAdded = view.findViewById(R.id.put_added);
                showCallPut = view.findViewById(R.id.show_call_put);
                callChart = view.findViewById(R.id.call_chart);
                callBuy = view.findViewById(R.id.call_buy);
                callSell = view.findViewById(R.id.call_sell);
                putChart = view.findViewById(R.id.put_chart);
                putBuy = view.findViewById(R.id.put_buy);
                putSell = view.findViewById(R.id.put_sell);

                putDown = (ImageView) view.findViewById(R.id.put_down);
                callDown = (ImageView) view.findViewById(R.id.call_down);

                // viewType equals the row position (see getItemViewType)
                callBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chainListener.placeOrder(buildContract(contractMap.get(strikeKeys.get(viewType) + "").bidDepth), new JSONArray(), true);
                    }
                });
                callSell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chainListener.placeOrder(buildContract(contractMap.get(strikeKeys.get(viewType) + "").bidDepth), new JSONArray(), false);
                    }
                });
                callChart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chainListener.openChart(buildContract(contractMap.get(strikeKeys.get(viewType) + "").bidDepth), new JSONArray());
                    }
                });

                putBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chainListener.placeOrder(buildContract(contractMap.get(strikeKeys.get(viewType) + "").askDepth), new JSONArray(), true);
                    }
                });
                putSell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chainListener.placeOrder(buildContract(contractMap.get(strikeKeys.get(viewType) + "").askDepth), new JSONArray(), false);
                    }
                });
                putChart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chainListener.openChart(buildContract(contractMap.get(strikeKeys.get(viewType) + "").askDepth), new JSONArray());
                    }
                });

                putDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the expanded row. Tapping a collapsed row expands it and redraws
                        // the previously expanded row so that row collapses; tapping the expanded
                        // row collapses it. This row's views are changed directly rather than
                        // through a rebind.
                        int old = clickedPosition;
                        if (old != viewType) {
                            showCallPut.setVisibility(View.VISIBLE);
                            putDown.setImageResource(R.drawable.up1);
                            callDown.setImageResource(R.drawable.up1);
                            // clickedPosition is shared across the adapter, so at most one row is
                            // expanded.
                            clickedPosition = viewType;
                            if (old != -1) {
                                OptionChainAdapter.this.notifyItemChanged(old);
                            }
                        } else {
                            clickedPosition = -1;
                            showCallPut.setVisibility(View.GONE);
                            putDown.setImageResource(R.drawable.dwn1);
                            callDown.setImageResource(R.drawable.dwn1);
                        }
                        if (old != -1 && old != viewType) {
                            OptionChainAdapter.this.notifyItemChanged(old);
                        }
                    }
                });

                // Same toggle as the put arrow.
                callDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int old = clickedPosition;
                        if (old != viewType) {
                            showCallPut.setVisibility(View.VISIBLE);
                            clickedPosition = viewType;
                            putDown.setImageResource(R.drawable.up1);
                            callDown.setImageResource(R.drawable.up1);
                            if (old != -1) {
                                OptionChainAdapter.this.notifyItemChanged(old);
                            }
                        } else {
                            clickedPosition = -1;
                            showCallPut.setVisibility(View.GONE);
                            callDown.setImageResource(R.drawable.dwn1);
                            putDown.setImageResource(R.drawable.dwn1);
                        }
                        if (old != -1 && old != viewType) {
                            OptionChainAdapter.this.notifyItemChanged(old);
                        }
                    }
                });

                // Marks the call token as pending, so rebinding keeps the spinner, then asks the
                // listener to add the contract. Nothing in this adapter removes the token from
                // addedContracts.
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addedContracts.add(contractMap.get(strikeKeys.get(viewType) + "").bidDepth.type);
                        callLoading.setVisibility(View.VISIBLE);
                        chainListener.onPositionUpdate(contractMap.get(strikeKeys.get(viewType) + "").bidDepth);
                    }
                });
                put.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addedContracts.add(contractMap.get(strikeKeys.get(viewType) + "").askDepth.type);
                        putLoading.setVisibility(View.VISIBLE);
                        chainListener.onPositionUpdate(contractMap.get(strikeKeys.get(viewType) + "").askDepth);
                    }
                });
            }
        }


        /**
         * Futures row holder; viewType indexes futureContracts at click time.
         */
        public class FutureViewHolder extends RecyclerView.ViewHolder {
        public TextView ltp;
        public TextView expDate;
        public View add;

        public View added;

        public View loadingSpinner;

        public FutureViewHolder(final View view, final int viewType) {
            super(view);
            add = view.findViewById(R.id.add);
            added = view.findViewById(R.id.added);
            loadingSpinner = view.findViewById(R.id.loading_spinner);
            ltp = (TextView) view.findViewById(R.id.ltp);
            expDate = (TextView) view.findViewById(R.id.expDate);
            // viewType equals the row position (see getItemViewType)
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The token is marked pending before the listener call, so a rebind during the
                    // add still shows the spinner.
                    addedContracts.add(futureContracts.get(viewType).type);
                    loadingSpinner.setVisibility(View.VISIBLE);
                    chainListener.onPositionUpdate(futureContracts.get(viewType));
                }
            });
        }
    }
    }

    /**
     * Handles a price update for a Scrip. Tokens outside tokenList are ignored and the price is
     * stored. In options mode it then recomputes greeks when the underlying ticks and moves the
     * highlight when the spot source ticks; in futures mode it redraws the row at the token's
     * tokenList index. For indices it stops after storing the price. Any exception, such as an
     * adapter of another type, is printed and dropped.
     */
    public void onContractUpdate(Scrip contract) {
        try {
            if (!tokenList.contains(contract.token)) {
                return;
            }
            priceBySymbol.put(contract.token, contract.ltp);
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                if (showOptions) {
                    // Index symbols take their spot from indexValue, so ticks here do not move the
                    // highlight.
                    if (isIndex) {
                        return;
                    }
                    if (contract.token.equals(indexSymbol)) {
                        ((OptionChainAdapter) recyclerView.getAdapter()).onUnderlyingTick(ServerConfig.parseDoubleOrZero(contract.ltp));
                    }
                    // The spot source is selectedToken when there is no indexSymbol, and
                    // indexSymbol otherwise.
                    if (indexSymbol.isEmpty() && selectedToken.equals(contract.token)) {
                        ((OptionChainAdapter) recyclerView.getAdapter()).updateSelection(true);
                    } else if (indexSymbol.equals(contract.token)) {
                        ((OptionChainAdapter) recyclerView.getAdapter()).updateSelection(true);
                    }
                } else {
                    recyclerView.getAdapter().notifyItemChanged(tokenList.indexOf(contract.token));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tab clicks switch viewMode along with the matching headers and footer texts. Clicking the
     * current tab returns early without a rebuild. Every other path, unknown ids included, ends by
     * replacing the adapter so holders are recreated for the new mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bs:
                if (viewMode == 0) {
                    return;
                }
                // resetTabs hides all headers, so each case shows only its own.
                resetTabs();
                rootView.findViewById(R.id.header).setVisibility(View.VISIBLE);
                setTabSelected(((TextView) rootView.findViewById(R.id.bs)), true);
                ((TextView) rootView.findViewById(R.id.bottomMsg)).setVisibility(View.GONE);
                rootView.findViewById(R.id.img).setVisibility(View.GONE);
                rootView.findViewById(R.id.volume).setVisibility(View.GONE);
                viewMode = 0;
                break;
            case R.id.ltp:
                if (viewMode == 1) {
                    return;
                }
                resetTabs();
                setTabSelected(((TextView) rootView.findViewById(R.id.ltp)), true);
                rootView.findViewById(R.id.header2).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.call_title)).setText(getResources().getString(R.string.cltp_pc));
                ((TextView) rootView.findViewById(R.id.put_title)).setText(getResources().getString(R.string.pltp_pc));
                ((TextView) rootView.findViewById(R.id.bottomMsg)).setText("* LTP might not be realtime");
                ((TextView) rootView.findViewById(R.id.volume)).setText("Volume");
                ((TextView) rootView.findViewById(R.id.bottomMsg)).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.img).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.volume).setVisibility(View.VISIBLE);
                viewMode = 1;
                // The socket client is created on the first LTP selection, using any parked
                // subscription string and the host activity's credential and session. No other tab
                // creates it.
                if (socketClient == null) {
                    socketClient = new app.api.RefreshablePortfolio(pendingSocketSymbols, new TouchActionListener(this), MainActivityTab.isTablet ? ((MainActivityTab) activityContext).socketCredential : ((MainActivity)activityContext).socketCredential, MainActivityTab.isTablet ? ((MainActivityTab) activityContext).socketSession : ((MainActivity)activityContext).socketSession);
                }
                break;
            case R.id.oi:
                if (viewMode == 2) {
                    return;
                }
                resetTabs();
                rootView.findViewById(R.id.header2).setVisibility(View.VISIBLE);
                setTabSelected(((TextView) rootView.findViewById(R.id.oi)), true);
                ((TextView) rootView.findViewById(R.id.call_title)).setText(getResources().getString(R.string.call_oi));
                ((TextView) rootView.findViewById(R.id.put_title)).setText(getResources().getString(R.string.put_oi));
                ((TextView) rootView.findViewById(R.id.bottomMsg)).setText("* OI is displayed in contracts");
                ((TextView) rootView.findViewById(R.id.volume)).setText("Open Interest");
                ((TextView) rootView.findViewById(R.id.bottomMsg)).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.img).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.volume).setVisibility(View.VISIBLE);
                viewMode = 2;
                break;
            case R.id.greeks:
                if (viewMode == 3) {
                    return;
                }
                resetTabs();
                rootView.findViewById(R.id.header3).setVisibility(View.VISIBLE);
                setTabSelected(((TextView) rootView.findViewById(R.id.greeks)), true );
                ((TextView) rootView.findViewById(R.id.bottomMsg)).setVisibility(View.GONE);
                rootView.findViewById(R.id.img).setVisibility(View.GONE);
                rootView.findViewById(R.id.volume).setVisibility(View.GONE);
                viewMode = 3;
                break;
            default:
                break;
        }

        // Uses the selected expiry; the new adapter recomputes the highlight and the scroll
        // position.
        recyclerView.setAdapter(new OptionChainAdapter(
                chainByExpiry.get(
                        expiryDates.get(selectedExpiryIndex)
                )
        ));
    }

    /**
     * Parses a number and turns zero or failure into 1 so the result can be used as a divisor: "0"
     * and "abc" give 1, and "2.5" gives 2.5.
     */
    public static double parseDoubleOrOne(FutOptFragment fragment, String val) {
        try {
            double x = Double.parseDouble(val);
            return x == 0 ? 1 : x;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Returns 0 for text that is not a whole number, such as "12.5".
     */
    public static Long parseLongSafe(FutOptFragment fragment, String val) {
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * True when any held contract's token equals the item's type. A null contractList throws
     * inside the try, is caught, and gives false.
     */
    public static boolean containsScrip(FutOptFragment fragment, LinkItem sp) {
        try {
            for (Scrip c : fragment.contractList) {
                if (sp.type.equals(c.token)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Raw tick path: element 4 of the array is treated as the token and element 8 as its price.
     * Otherwise it matches onContractUpdate, without the greeks refresh. Failures are swallowed
     * without printing.
     */
    public void onQuoteUpdate(String[] data) {
        try {
            if (!tokenList.contains(data[4])) {
                return;
            }
            // The price is stored before the mode checks, so futures rows and the next highlight
            // search both see it.
            priceBySymbol.put(data[4], data[8]);
            if (showOptions) {
                if (isIndex) {
                    return;
                }
                if (indexSymbol.isEmpty() && selectedToken.equals(data[4])) {
                    ((OptionChainAdapter) recyclerView.getAdapter()).updateSelection(true);
                } else if (indexSymbol.equals(data[4])) {
                    ((OptionChainAdapter) recyclerView.getAdapter()).updateSelection(true);
                }
            } else {
                recyclerView.getAdapter().notifyItemChanged(tokenList.indexOf(data[4]));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Records a new underlying name. For equity or derivative markets or the two indices, it
     * requests that symbol's option chain from the activity when the name has changed, and the
     * reply comes back through onOptionChain. Other markets only store the name. The URL is apiUrl
     * + "option-chain-" + segment + "?symbol=" + the encoded name. For names that get this far,
     * segment is indices for the two index names and equities otherwise.
     */
    public void onSymbolChanged(String takeThis) {
        System.out.println(takeThis + " " + this.marketType + " " + symbol + " takeThis");
        if (!(this.marketType.equals("Equity") || this.marketType.equals("Derivative") ||
                takeThis.equals("NIFTY") || takeThis.equals("BANKNIFTY"))) {
            this.symbol = takeThis;
            return;
        }

        // Passing the same name again sends no second request.
        if (!this.symbol.equals(takeThis)) {
            System.out.println("begin");
            String segment = "equities";
            if (takeThis.equals("NIFTY") || takeThis.equals("BANKNIFTY")) {
                segment = "indices";
            } else if (this.marketType.equals("Equity") || this.marketType.equals("Derivative") ||
                    this.marketType.equals("Commodities")) {
                segment = "equities";
            } else {
                segment = "currency";
            }

            if (MainActivityTab.isTablet) {
                ((MainActivityTab) activityContext).loadOptionChain(
                        ServerConfig.apiUrl + "option-chain-"+ segment+"?symbol="+Uri.encode(takeThis),
                        this
                );
            } else {
                ((MainActivity) activityContext).loadOptionChain(
                        ServerConfig.apiUrl + "option-chain-"+ segment+"?symbol="+Uri.encode(takeThis),
                        this
                );
            }

        }
        this.symbol = takeThis;
    }

    /**
     * Static bridge to parseDoubleSafe for callers in the adapter.
     */
    public static double parseDoubleOf(FutOptFragment fragment, String val) {
        return fragment.parseDoubleSafe(val);
    }

    /**
     * Parses a number and returns 0 on null or bad text; unlike parseDoubleOrOne, zero passes
     * through unchanged.
     */
    public final double parseDoubleSafe(String val) {
        try {
            return Double.parseDouble(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A selected tab gets the blue background and white text; others get a transparent background.
     */
    public final void setTabSelected(TextView tv, boolean selected) {
        tv.setBackgroundResource(selected ? R.drawable.but_blue_sel_rec : R.drawable.transp);
        tv.setTextColor(selected ? getResources().getColor(R.color.white) : getResources().getColor(R.color.tClr1));
    }

    /**
     * Clears all four tabs and hides all headers, so each tab case then shows only its own header.
     */
    public final void resetTabs() {
        setTabSelected((TextView) rootView.findViewById(R.id.bs), false);
        setTabSelected((TextView) rootView.findViewById(R.id.ltp), false);
        setTabSelected((TextView) rootView.findViewById(R.id.oi), false);
        setTabSelected((TextView) rootView.findViewById(R.id.greeks), false);
        hideHeaders();
    }

    public final void hideHeaders() {
        rootView.findViewById(R.id.header).setVisibility(View.GONE);
        rootView.findViewById(R.id.header1).setVisibility(View.GONE);
        rootView.findViewById(R.id.header2).setVisibility(View.GONE);
        rootView.findViewById(R.id.header3).setVisibility(View.GONE);
    }

    /**
     * Sends the token through the activity's "Indices" command.
     */
    public final void sendIndicesSubscription(String token) {
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) activityContext).sendCommand("Indices", token);
        } else {
            ((MainActivity) activityContext).sendCommand("Indices", token);
        }
    }
}
