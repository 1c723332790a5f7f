/*
 * Backs the search results list. Each row shows a hit's exchange, name and a second line of text,
 * and offers add, remove or open-detail actions. getView reads fields from the hit's JSON payload
 * according to its segment string (item.url), colours the exchange label, and marks the row as
 * added when its token is in knownTokens or in watchList. addedTokens holds tokens whose add or
 * remove was tapped, so rows that are redrawn keep showing a spinner. The click handlers cast
 * listener to SearchAdapterCallback and use its fragment, presenter and login data to send
 * requests or to open a RefreshablePortfolio sheet.
 */
package app.rocket.com.ui.search;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.rocket.com.R;

import app.config.ServerConfig;
import app.order.ui.RefreshablePortfolio;
import app.model.LoginData;
import app.model.LinkItem;
import app.model.Scrip;
import app.model.FiveStringRecord;
import app.model.ItemEntry;

import app.util.ParamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter  extends BaseAdapter {
    public LayoutInflater inflater;
    /**
     * Tokens that count as already in the watch list; checked before watchList is scanned.
     */
    public ArrayList<String> knownTokens;
    /**
     * Tokens with an add or remove request started from a row; such rows show the loading spinner
     * in place of their button. This class only adds to it.
     */
    public ArrayList<String> addedTokens;
    /**
     * The hits behind the rows; getCount returns its size and getView indexes it directly.
     */
    public ArrayList<LinkItem> items;
    public ArrayList<Scrip> watchList;
    public SearchListener listener;
    /**
     * When true, each row shows its strike-price view, filled from NCNStrikePrice.
     */
    public boolean showStrikePrice;
    /**
     * Label colours: the sell pair is used for BSE, the buy pair for NSE, and the default pair for
     * any other exchange.
     */
    public int sellColor;
    public int buyColor;
    public int defaultColor;
    public int sellBackground;
    public int buyBackground;
    public int defaultBackground;

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Rows are not exposed through getItem or getItemId; getView reads items itself.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Colour values are resolved from the context once. Backgrounds are kept as drawable ids and
     * applied per row.
     */
    public SearchAdapter(Context context, LayoutInflater inflater, ArrayList<LinkItem> items, ArrayList<Scrip> watchItems) {
        this.inflater = inflater;
        new Handler();
        this.knownTokens = new ArrayList<>();
        this.addedTokens = new ArrayList<>();
        this.items = items;
        this.watchList = watchItems;
        this.sellColor = context.getResources().getColor(R.color.txtRed);
        this.buyColor = context.getResources().getColor(R.color.txtGrn);
        this.defaultColor = context.getResources().getColor(R.color.bluet);
        this.sellBackground = R.drawable.rect_red;
        this.buyBackground = R.drawable.rect_green;
        this.defaultBackground = R.drawable.rect_blue;
    }

    /**
     * Returns the value at key, or an empty string when the key is absent or getString throws, so
     * callers can compare with equals without null checks.
     */
    public String optString(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                return json.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ItemViewHolder viewHolder;

        // A recycled row brings its holder in the tag; a new row is inflated and given a fresh
        // holder.
        if (view == null) {
            view = this.inflater.inflate(R.layout.search_item, null);
            viewHolder = new ItemViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) view.getTag();
        }

        final LinkItem item = this.items.get(i);
        boolean isAdded = false;
        String exch = "";
        String name = "";
        String symbol = "";
        // The segment in item.url picks which payload keys fill the name and second text. An EQ
        // hit whose BSCScripCode is "-1" is labelled NSE, and any other EQ hit BSE. For example,
        // an NSEDER hit shows NCNName as its name and DisplayExpiryDate beneath it. An unknown
        // segment leaves all three strings empty.
        if (item.url.equals("EQ") && this.optString(item.payload, "BSCScripCode").equals("-1")) {
            symbol = this.optString(item.payload, "SCCompanyName");
            name = this.optString(item.payload, "SCSymbol");
            exch = "NSE";
        } else if (item.url.equals("EQ")) {
            symbol = this.optString(item.payload, "SCCompanyName");
            name = this.optString(item.payload, "SCSymbol");
            exch = "BSE";
        } else if (item.url.equals("BSEDER")) {
            name = this.optString(item.payload, "BCNSeriesCode");
            symbol = this.optString(item.payload, "BCNDisplayExpiryDate");
            exch = "BSE";
        } else if (item.url.equals("NSEDER")) {
            name = this.optString(item.payload, "NCNName");
            symbol = this.optString(item.payload, "DisplayExpiryDate");
            exch = "NSE";
        } else if (item.url.equals("BSECOM")) {
            name = this.optString(item.payload, "BCCContractCode");
            symbol = this.optString(item.payload, "BCCDisplayExpiryDate");
            exch = "BSE";
        } else if (item.url.equals("BSECUR")) {
            name = this.optString(item.payload, "NTACCSeriesName");
            symbol = this.optString(item.payload, "NTACCDisplayExpiryDate");
            exch = "BSE";
        } else if (item.url.equals("NSECUR")) {
            name = this.optString(item.payload, "NseName");
            symbol = this.optString(item.payload, "NCCDISPLAYEXPIRYDATE");
            exch = "NSE";
        } else if (item.url.equals("MCXCOM")) {
            name = this.optString(item.payload, "McxName");
            symbol = this.optString(item.payload, "MCDisplayExpiryDate");
            exch = "MCX";
        }

        // The order is exchange, name, second text; the views and the colour switch below read by
        // index.
        String[] items = {exch, name, symbol};

        viewHolder.type.setText(items[0]);
        viewHolder.symbol.setText(items[1]);
        viewHolder.symbolName.setText(items[2]);
        if (this.showStrikePrice) {
            viewHolder.strikePrice.setVisibility(View.VISIBLE);
            // The text is cleared first so that a recycled row never keeps the previous hit's
            // strike price.
            viewHolder.strikePrice.setText("");
            try {
                // NCNStrikePrice is read whatever the segment. If it is missing, the exception is
                // logged and the text stays empty.
                viewHolder.strikePrice.setText(item.payload.getString("NCNStrikePrice"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Exchange label colours: BSE red, NSE green, anything else blue
        int color = this.defaultColor;
        int background = this.defaultBackground;
        String str = items[0];

        // Each case is confirmed with equals after the hash match. Only "BSE" and "NSE" change the
        // pair, so "MCX" or an empty label keeps the defaults.
        switch (str.hashCode()) {
            case 66068:
                if (str.equals("BSE")) {
                    color = this.sellColor;
                    background = this.sellBackground;
                }
                break;
            case 77600:
                if (str.equals("NSE")) {
                    color = this.buyColor;
                    background = this.buyBackground;
                }
                break;
        }

        viewHolder.type.setTextColor(color);
        viewHolder.type.setBackgroundResource(background);

        // item.type holds the token. A row counts as added when that token is in knownTokens or
        // equals the token of any Scrip in watchList. Any exception during the check is printed
        // and leaves the row not added.
        try {
            if (this.knownTokens.contains(item.type)) {
                isAdded = true;
            } else {
                Iterator it = this.watchList.iterator();

                while (true) {
                    if (it.hasNext()) {
                        if (item.type.equals(((Scrip) it.next()).token)) {
                            isAdded = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // Added rows hide the add button and show the indicator. If the token is in addedTokens,
        // the spinner shows instead, so a row scrolled back into view keeps its pending state.
        if (isAdded) {
            final ItemViewHolder itemViewHolder = viewHolder;
            viewHolder.addButton.setVisibility(View.INVISIBLE);
            if (this.addedTokens.contains(item.type)) {
                viewHolder.addedIndicator.setVisibility(View.GONE);
                viewHolder.loadingSpinner.setVisibility(View.VISIBLE);
            } else {
                viewHolder.addedIndicator.setVisibility(View.VISIBLE);
                viewHolder.loadingSpinner.setVisibility(View.GONE);
            }

            // Tapping an already added scrip removes it from the selected watch list
            viewHolder.addedIndicator.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final LinkItem entry = item;
                    SearchAdapterCallback callback = (SearchAdapterCallback) SearchAdapter.this.listener;
                    // The listener must be a SearchAdapterCallback, otherwise the
                    // cast throws on click. The group removed from is the one at
                    // selectedWatchIndex.
                    ItemEntry group = callback.loginData.typeOneItems.get(callback.fragment.mode);
                    // Row id and script id come from the watch-list Scrip with this token. The
                    // loop does not stop at a match, so the last match wins, and with no match
                    // both stay empty.
                    String rowId = "";
                    String scriptId = "";
                    for (Scrip scrip : callback.fragment.watchList) {
                        if (scrip.token.equals(entry.type)) {
                            FiveStringRecord info = scrip.record;
                            scriptId = info.value;
                            rowId = info.code;
                        }
                    }
                    String loginToken = callback.loginData.userInfo.clientName;
                    String token = entry.type;
                    String watchId = group.id;
                    WatchlistPresenter presenter = (WatchlistPresenter) callback.fragment.presenter;
                    // The delete request carries the login token, the script id and the row id.
                    // The callback is given the token, script id and group id so it can act on the
                    // reply.
                    HashMap map = ParamMap.paramsOf("login_token", loginToken, "script_id", scriptId);
                    map.put("rowid", rowId);
                    map.put("device", "android");
                    presenter.view.onEmptyState(2);
                    // The start time is taken just before posting so that the callback can measure
                    // the round trip.
                    long startTime = System.currentTimeMillis();
                    presenter.dataStore.postStringRequest(map, ServerConfig.deleteMarketWatchTokenUrl, new WatchlistDeleteCallback(presenter, startTime, map, token, scriptId, watchId));
                    // The token is marked as pending and the spinner replaces the indicator
                    // straight away, before any reply arrives.
                    SearchAdapter.this.addedTokens.add("" + item.type);
                    itemViewHolder.addedIndicator.setVisibility(View.GONE);
                    itemViewHolder.loadingSpinner.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Rows that are not added hide the indicator and show the add button, or the spinner
            // when an add for this token is already pending.
            final ItemViewHolder itemViewHolder = viewHolder;
            viewHolder.addedIndicator.setVisibility(View.INVISIBLE);
            if (this.addedTokens.contains(item.type)) {
                viewHolder.addButton.setVisibility(View.GONE);
                viewHolder.loadingSpinner.setVisibility(View.VISIBLE);
            } else {
                viewHolder.addButton.setVisibility(View.VISIBLE);
                viewHolder.loadingSpinner.setVisibility(View.GONE);
            }

            viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final LinkItem entry = item;
                    SearchAdapterCallback callback = (SearchAdapterCallback) SearchAdapter.this.listener;
                    // The add request targets the selected group's id. row_no is the current
                    // watch-list size, so a list of 4 scrips gives "4". The token goes in as
                    // dummyToken, then putInstrumentParams fills the instrument fields before
                    // addToWatch sends it.
                    HashMap map = new HashMap<>();
                    map.put("watch_id", callback.loginData.typeOneItems.get(callback.fragment.mode).id);
                    map.put("row_no", "" + callback.fragment.watchList.size());
                    map.put("login_token", callback.loginData.userInfo.clientName);
                    map.put("dummyToken", entry.type);
                    ServerConfig.putInstrumentParams(entry, map);
                    ((WatchlistPresenter) callback.fragment.presenter).addToWatch(map);
                    // As with removal, the row switches to the spinner at once and the token is
                    // marked as pending.
                    SearchAdapter.this.addedTokens.add("" + item.type);
                    itemViewHolder.addButton.setVisibility(View.GONE);
                    itemViewHolder.loadingSpinner.setVisibility(View.VISIBLE);
                }
            });
        }

        // Tapping the row opens the quote detail sheet for the scrip
        viewHolder.coverView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final LinkItem entry = item;
                SearchAdapterCallback callback = (SearchAdapterCallback) SearchAdapter.this.listener;
                // existing ends as the first watch-list Scrip with this token, or null when the
                // list runs out or is empty.
                Iterator<Scrip> iterator = callback.fragment.watchList.iterator();
                Scrip existing;
                do {
                    if (!iterator.hasNext()) {
                        existing = null;
                        break;
                    }
                    existing = iterator.next();
                } while (!existing.token.equals(entry.type));
                Scrip scrip;
                // A hit that is not in the watch list gets a new Scrip built from its payload and
                // flagged isNew; otherwise a copy of the existing entry is opened with isNew
                // false.
                if (existing == null) {
                    scrip = new Scrip();
                    scrip.token = entry.type;
                    SearchFragment fragment = callback.fragment;
                    String segment = entry.url;
                    String exchange;
                    // The exchange follows the same rule as the row label: an EQ hit with
                    // BSCScripCode "-1" is NSE, and any other segment not listed gives an empty
                    // string.
                    if (segment.equals("EQ") && fragment.optString(entry.payload, "BSCScripCode").equals("-1")) {
                        exchange = "NSE";
                    } else if (segment.equals("EQ") || segment.equals("BSEDER")) {
                        exchange = "BSE";
                    } else if (segment.equals("NSEDER")) {
                        exchange = "NSE";
                    } else if (segment.equals("BSECOM") || segment.equals("BSECUR")) {
                        exchange = "BSE";
                    } else if (segment.equals("NSECUR")) {
                        exchange = "NSE";
                    } else if (segment.equals("MCXCOM")) {
                        exchange = "MCX";
                    } else {
                        exchange = "";
                    }
                    scrip.exchange = exchange;
                    String scripSegment = entry.url;
                    scrip.segment = scripSegment;
                    String detail;
                    String code;
                    String market;
                    // This mapping differs from the row's for some keys: NSEDER takes NCNSymbol,
                    // NSECUR takes NCCSYMBOL and MCXCOM takes MCContractCode as the code. Of the
                    // three values, only code is kept, as scripName.
                    if (scripSegment.equals("EQ") && fragment.optString(entry.payload, "BSCScripCode").equals("-1")) {
                        detail = fragment.optString(entry.payload, "SCCompanyName");
                        code = fragment.optString(entry.payload, "SCSymbol");
                        market = "NSE";
                    } else if (scripSegment.equals("EQ")) {
                        detail = fragment.optString(entry.payload, "SCCompanyName");
                        code = fragment.optString(entry.payload, "SCSymbol");
                        market = "BSE";
                    } else if (scripSegment.equals("BSEDER")) {
                        code = fragment.optString(entry.payload, "BCNSeriesCode");
                        detail = fragment.optString(entry.payload, "BCNDisplayExpiryDate");
                        market = "BSE";
                    } else if (scripSegment.equals("NSEDER")) {
                        code = fragment.optString(entry.payload, "NCNSymbol");
                        detail = fragment.optString(entry.payload, "DisplayExpiryDate");
                        market = "NSE";
                    } else if (scripSegment.equals("BSECOM")) {
                        code = fragment.optString(entry.payload, "BCCContractCode");
                        detail = fragment.optString(entry.payload, "BCCDisplayExpiryDate");
                        market = "BSE";
                    } else if (scripSegment.equals("BSECUR")) {
                        code = fragment.optString(entry.payload, "NTACCSeriesName");
                        detail = fragment.optString(entry.payload, "NTACCDisplayExpiryDate");
                        market = "BSE";
                    } else if (scripSegment.equals("NSECUR")) {
                        code = fragment.optString(entry.payload, "NCCSYMBOL");
                        detail = fragment.optString(entry.payload, "NCCDISPLAYEXPIRYDATE");
                        market = "NSE";
                    } else if (scripSegment.equals("MCXCOM")) {
                        code = fragment.optString(entry.payload, "MCContractCode");
                        detail = fragment.optString(entry.payload, "MCDisplayExpiryDate");
                        market = "MCX";
                    } else {
                        detail = "";
                        code = "";
                        market = "";
                    }
                    // BSE gives "1", NSE "2" and MCX "5"; any other exchange keeps 3.
                    int exchangeId = 3;
                    scrip.scripName = (new String[]{market, code, detail})[1];
                    try {
                        // ISIN is read only for EQ hits; a missing key is printed and leaves isin
                        // unset.
                        if (entry.url.equals("EQ")) {
                            scrip.isin = entry.payload.getString("ISIN");
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    StringBuilder builder = new StringBuilder();
                    if (exchange.equals("BSE")) {
                        exchangeId = 1;
                    } else if (exchange.equals("NSE")) {
                        exchangeId = 2;
                    } else if (exchange.equals("MCX")) {
                        exchangeId = 5;
                    }
                    scrip.exchangeCode = builder.append(exchangeId).append("").toString();
                    HashMap<String, String> map = new HashMap<>();
                    // putInstrumentParams fills the map, and the Scrip fields below are copied
                    // from its keys. instrument_type, strike_price and option_type are copied only
                    // when non-empty, so an empty value leaves the Scrip's own value.
                    ServerConfig.putInstrumentParams(entry, map);
                    System.out.println(map.toString());
                    scrip.symbol = map.get("symbol");
                    scrip.market = map.get("market");
                    scrip.marketType = map.get("marketValue");
                    if (!map.get("instrument_type").isEmpty()) {
                        scrip.instrumentType = map.get("instrument_type");
                    }
                    scrip.expiryDate = map.get("exp_date");
                    if (!map.get("strike_price").isEmpty()) {
                        scrip.strikePrice = map.get("strike_price");
                    }
                    if (!map.get("option_type").isEmpty()) {
                        scrip.optionType = map.get("option_type");
                    }
                    scrip.nseToken = map.get("nse_token");
                    scrip.boardLot = map.get("qty");
                    scrip.expiryDate = map.get("exp_date");
                    // expiryDate is set three times; it ends as dexp_date because that assignment
                    // comes last.
                    scrip.expiryDate = map.get("dexp_date");
                    scrip.tickSize = map.get("tick_price");
                    scrip.isNew = true;
                } else {
                    // The sheet gets a separate Scrip filled by copyFrom from the matching entry,
                    // rather than the entry object itself.
                    scrip = new Scrip();
                    scrip.copyFrom(existing);
                    scrip.record = scrip.record;
                    scrip.isNew = false;
                }
                // A new sheet is made on each tap. userData, the selection and the dismiss
                // listener are all set before setQuote and show.
                callback.fragment.childView = new RefreshablePortfolio();
                SearchFragment sheetOwner = callback.fragment;
                ((RefreshablePortfolio) sheetOwner.childView).flag = ((WatchlistPresenter) sheetOwner.presenter).dataStore.isDarkTheme();
                SearchFragment selectionOwner = callback.fragment;
                selectionOwner.selectedItem = scrip;
                ((RefreshablePortfolio) selectionOwner.childView).dismissible = new SearchDismissListener(callback);
                ((RefreshablePortfolio) callback.fragment.childView).setQuote(scrip);
                try {
                    // If LoginData cannot be obtained, the sheet is still shown, just without an
                    // actionListener.
                    LoginData settings = LoginData.getInstance(callback.fragment.context);
                    ((RefreshablePortfolio) callback.fragment.childView).actionListener = new SearchCallbacks(callback, settings);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                SearchFragment host = callback.fragment;
                // The sheet is shown through the fragment's child manager under the tag
                // "bottomSheetDialogFragment".
                host.childView.show(host.getChildFragmentManager(), "bottomSheetDialogFragment");
            }
        });

        return view;
    }

    /**
     * Holds a row's child views, looked up once when the row is inflated and reused each time the
     * row is recycled.
     */
    public class ItemViewHolder {
        public TextView type;
        public TextView symbol;
        public TextView symbolName;
        public View addButton;
        public View addedIndicator;
        public View coverView;
        public View loadingSpinner;
        public TextView strikePrice;

        public ItemViewHolder(View view) {
            this.type = view.findViewById(R.id.type);
            this.symbol = view.findViewById(R.id.symbol);
            this.symbolName = view.findViewById(R.id.symbol_name);
            this.addButton = view.findViewById(R.id.add);
            this.addedIndicator = view.findViewById(R.id.added);
            this.coverView = view.findViewById(R.id.cover);
            this.loadingSpinner = view.findViewById(R.id.loading_spinner);
            ProgressBar progressBar = view.findViewById(R.id.my_progressBar);
            this.strikePrice = view.findViewById(R.id.strike_price);
        }
    }
    /**
     * An empty interface; the click handlers cast the listener to SearchAdapterCallback, so any
     * listener of another type throws when a row is tapped.
     */
    public interface SearchListener {}
}
