/*
 * Shows a WebView that either draws a price chart from bundled HTML assets or opens a web page: a
 * plain URL, a form sent by POST, or wallet withdraw and add-money pages whose URLs are built from
 * login and deposit data. The "param1" argument becomes chartKey, and loadChart uses it to pick
 * the mode. onCreate reads the arguments and onViewCreated sets up the WebView before calling
 * loadChart. After that, pushQuote streams ticks into the chart page, and the indicator dialog and
 * the interval popup send it chart commands. The fragment is also the page's "Android" bridge, and
 * applyOrientation rotates the layout by hand for landscape.
 */
package app.chart.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.account.settings.AccountDetails;
import app.api.ApiManager;
import app.config.ServerConfig;
import app.model.LoginData;
import app.model.Scrip;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.BarlowMTextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The host activity is reached through context and cast to MainActivityTab when
 * MainActivityTab.isTablet is set, otherwise to MainActivity. Some landscape-only handlers always
 * cast to MainActivity.
 */
public class ChartFragment extends Fragment {

    /**
     * onDestroy sets this to null, so pushQuote, isAppPage and the indicator handlers check it
     * before use.
     */
    public WebView webView;

    /**
     * chartKey, title and symbolText come from the "param1", "param3" and "param31" arguments. In
     * chart mode, loadChart rewrites chartId as parts 0, 2 and 3 of the key, joined with
     * underscores.
     */
    public String chartKey,title,symbolText,chartId="";

    /**
     * The WITHDRAW and ADDMONEY modes need this. loadChart stops after setting the title while it
     * is null, and setDepositDetails reloads once it arrives.
     */
    public AccountDetails depositDetails=null;

    /**
     * Parsed from the "param2" argument, and its meaning depends on the mode: title and URL for
     * "NULL", segment and balance for WITHDRAW, segment for ADDMONEY, title for http keys. It is
     * also passed unchanged to openOrder by the buy and sell buttons.
     */
    public JSONArray params=null;
    /**
     * Both shouldOverrideUrlLoading overloads return this, and true stops the WebView from
     * following a navigation. loadChart sets it to true for chart mode, then back to false for
     * keys without "BSE", so only the BSE trade page keeps it true.
     */
    public boolean overrideUrls=false;
    /**
     * pushQuote forwards only ticks whose token equals this. setTitleAndKey sets it.
     */
    public String selectedKey="";

    /**
     * Cached from getActivity in onCreate, so it is null until then.
     */
    public Context context;
    /**
     * Stored in onCreateView and used by IndicatorAdapter.getView. The interval popup handler
     * replaces it with an inflater from the application context.
     */
    public LayoutInflater inflater;

    /**
     * Created on the first dialog and then reused, so indicator selections last across openings of
     * the dialog.
     */
    public IndicatorAdapter indicatorAdapter;

    public View rootView;

    /**
     * The open indicator dialog, or null after a pick or a clear. applyOrientation rebuilds it
     * whenever it is non-null.
     */
    public Dialog dialog;
    public boolean landscape;

    /**
     * rotation holds the last value applied in applyOrientation, 90 or -90. Because it starts at
     * 90 and loadChart resets it to 90, a first landscape call leaves the layout alone and a
     * portrait call triggers the reset. viewWidth and viewHeight hold the unrotated root size
     * recorded in loadChart.
     */
    public int rotation=90,viewWidth=0,viewHeight=0;
    public ProgressBar progressBar;

    /**
     * Kept so that an interval popup that is still showing can be dismissed before a new one
     * opens.
     */
    public PopupWindow popup=null;

    public ChartFragment() {
        // Required empty public constructor
    }

    public int counter=0;

    /**
     * Turns a tick for the selected scrip into a comma-separated row and passes it to the chart
     * page's onMessagechart function. The row holds price, price minus 0.01, epoch seconds, a 0/1
     * direction flag, volume and board lot. Any exception is printed, and the tick is dropped.
     */
    public void pushQuote(Scrip scrip){
        try{

            if(scrip.token.equals(selectedKey) && webView!=null){

                // BSE keys load trade.html, not the chart page that defines onMessagechart, so
                // their ticks are skipped.
                if(!chartKey.contains("BSE")){
                    Calendar cal = Calendar.getInstance();

                    // Calendar gives month and day without zero padding, for example 3 for the
                    // month. SimpleDateFormat parsing still accepts them, because numeric fields
                    // may have fewer digits than the pattern.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // If lastTradeTime does not fit the HH:mm:ss part and parsing fails, the stamp
                    // stays 0 and the row carries 0 seconds.
                    long time_date_stamp=0;
                    try {
                        // Calendar.MONTH is zero-based, the date pattern is not
                        Date date = dateFormat.parse(cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DATE)+" "+scrip.lastTradeTime);
                        // The string is read in the device's default time zone, so the millisecond
                        // value depends on that zone.
                        time_date_stamp=date.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    String row="";
                    row+=scrip.price+",";
                    String h=scrip.price;
                    // An unparseable price leaves 0.0, so the second field becomes -0.01. The
                    // first field still carries the raw price string.
                    double h_d=0.0;
                    try{
                        h_d=Double.parseDouble(h);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    h_d=h_d-0.01;
                    h=h_d+"";
                    row+=h + "," ;
                    // Milliseconds are divided by 1000, so the page receives whole epoch seconds.
                    row+= (time_date_stamp/1000) + "," ;
                    String h2=scrip.change;
                    // Only a change string that is exactly "-" gives 0. Every other value, a
                    // signed number included, gives 1.
                    row+= ((h2.equals("-")?0:1)) + "," ;
                    row+=scrip.volume + "," ;
                    row+= scrip.boardLot;

                    // The call wraps its argument in single quotes, with chartId and the row
                    // inside parentheses and separated by a colon.
                    String quote="onMessagechart('("+(chartId)+":"+row+")');";
                    System.out.println(quote);
                    // Loading a javascript: URL runs the wrapped function in the page already
                    // shown, without navigating away from it.
                    webView.loadUrl("javascript:(\n" +
                            "         function()\n" +
                            "         {\n" +
                            "            " + quote + "\n" +
                            "         })()");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the piece at index after splitting value on the regex delim. For example,
     * splitPart("\\.","1500.00",0) gives "1500". If the split or the index fails, for example
     * index 1 on "150", it parses value as a double and returns it formatted: "150.0", or "0.0"
     * when that parse fails too.
     */
    public String splitPart(String delim,String value,int index){
        String s1="";
        try{
            String[] p=value.split(delim);
            s1=p[index];
        }catch (Exception e){
            e.printStackTrace();
            double h_d=0.0;
            try{
                h_d=Double.parseDouble(value);
            }catch (Exception e2){
                e2.printStackTrace();
            }
            s1=h_d+"";
        }
        return s1;
    }

    /**
     * Builds the symbol_data parameter for the new chart page from symbolText. BSE and NSE give
     * "||SYMBOL;EXCHANGE". MCX gives "||" plus an uppercased string of symbol, description words,
     * strike and option type, then ":" and the exchange. Any other exchange gives "", and so does
     * any exception.
     */
    public String buildSymbolData(){
        try{
            String result="";
            Scrip scrip=Scrip.parse(symbolText);
            if(scrip.exchange.equals("BSE") || scrip.exchange.equals("NSE")) {
                result += "";
                result+="||"+scrip.symbol+";"+scrip.exchange;
            }else if(scrip.exchange.equals("MCX")){
                String symbol="";
                if(!scrip.symbol.isEmpty()){
                    symbol=scrip.symbol;
                }else{
                    symbol=scrip.symbol;
                }
                // "XX" marks a future. Its description words, all but the last, are joined without
                // spaces: "W1 W2 W3" becomes "W1W2". The option type is written as FUT.
                if(scrip.optionType.equalsIgnoreCase("XX")) {
                    String full_name="",opt_type="";
                    String[] n=scrip.description.split(" ");
                    for(int i=0;i<n.length-1;i++){
                        full_name+=n[i];
                    }
                    opt_type=scrip.optionType.equalsIgnoreCase("XX") ? "FUT" : scrip.optionType;
                    result += "";
                    // The strike's integer part is added unless it is "-0". So a strike of
                    // "1500.00" adds "1500", and "-0.00" adds nothing. Spaces are removed from the
                    // symbol only.
                    result+="||"+(((symbol.replaceAll(" ", "") + full_name + "" + (splitPart("\\.",scrip.strikePrice,0).equals("-0")?"":splitPart("\\.",scrip.strikePrice,0)) + opt_type + ":" + scrip.exchange)).toUpperCase() );
                }else{
                    String full_name="";
                    String[] n=scrip.description.split(" ");
                    // For options, the first word is dropped and the first two characters of the
                    // second word are cut: "A BC12 D" gives "12D". A description of one word, or a
                    // second word shorter than two characters, throws, and the method then returns
                    // "".
                    n[1]=n[1].substring(2);
                    int i=1;
                    for(;i<n.length;i++){
                        full_name+=n[i];
                    }
                    result += "";
                    result+="||"+(((symbol.replaceAll(" ", "") + full_name + "" + (splitPart("\\.",scrip.strikePrice,0).equals("-0")?"":splitPart("\\.",scrip.strikePrice,0)) + scrip.optionType + ":" + scrip.exchange)).toUpperCase() );
                }
            }

            return result;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs after onCreateView has stored rootView and onCreate has set context and the arguments.
     * loadChart, called at the end, needs all three.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MainActivityTab.isTablet){
                    ((MainActivityTab) context).onBackPressed();
                }
                else ((MainActivity) context).onBackPressed();
            }
        });

        progressBar=(ProgressBar) view.findViewById(R.id.my_progressBar);
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The progress bar follows page load progress and hides at 100. onPageFinished also hides
        // it, for pages whose progress never reports 100.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);

                if(progress==100){
                    progressBar.setVisibility(View.GONE);
                }else{
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // With caching off, every page and asset load goes to its source again, not to an earlier
        // copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Exposes this fragment to page scripts as window.Android. On API 17 and later, only the
        // @JavascriptInterface methods (goBack, nsdlSuccess, nsdlFailure) can be called from
        // script.
        webView.addJavascriptInterface(this, "Android");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The buy and sell handlers differ only in the last argument to openOrder: true here,
        // false for sell. prepareOrder is always called before openOrder.
        view.findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MainActivityTab.isTablet){
                    ((MainActivityTab) context).prepareOrder();
                    ((MainActivityTab) context).openOrder(((MainActivityTab) context).orderContainer,params,false,true);
                }
                else{
                    ((MainActivity) context).prepareOrder();
                    ((MainActivity) context).openOrder(((MainActivity) context).orderContainer,params,false,true);
                }
            }
        });

        view.findViewById(R.id.sell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MainActivityTab.isTablet){
                    ((MainActivityTab) context).prepareOrder();
                    ((MainActivityTab) context).openOrder(((MainActivityTab) context).orderContainer,params,false,false);
                }
                else{
                    ((MainActivity) context).prepareOrder();
                    ((MainActivity) context).openOrder(((MainActivity) context).orderContainer,params,false,false);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);
            }

            // Newer API levels call this overload and older ones call the String overload. Both
            // return overrideUrls, so a navigation is handled the same way on any version.
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return overrideUrls;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return overrideUrls;
            }
        });

        loadChart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept because loadChart, applyOrientation and setTitleAndKey look up views
        // through it outside onViewCreated.
        View v = inflater.inflate(R.layout.fragment_chart, container, false);
        rootView = v;
        this.inflater=inflater;
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, chartKey stays null, and loadChart's first equals call throws; its
        // catch then prints the exception.
        if (getArguments() != null) {
            chartKey = getArguments().getString("param1");
            title = getArguments().getString("param3");
            symbolText = getArguments().getString("param31");
            try {
                // If "param2" is not valid JSON, params stays null, and each later use of it
                // throws inside its own try block.
                params = new JSONArray(getArguments().getString("param2"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        context = getActivity();
    }

    /**
     * params must not be null, because toString is called on it here. Fragment arguments are kept
     * by the framework, so onCreate can read these values again after the fragment is recreated.
     */
    public static ChartFragment newInstance(String param1, JSONArray params, String title,String symbolText) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", params.toString());
        args.putString("param3", title);
        args.putString("param31", symbolText);
        fragment.setArguments(args);
        return fragment;
    }

    public void runScript(String command){
        try{
            webView.loadUrl(command);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Records landscape before the null check, so a dialog opened later uses the right layout even
     * if this call returns early. An open indicator dialog is rebuilt for the new orientation.
     */
    public void applyOrientation(boolean landscape, int rotation) {
        this.landscape = landscape;
        if (rootView == null)return;

        if (dialog != null) showIndicatorDialog();

        rootView.findViewById(R.id.buy1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) context).prepareOrder();
                ((MainActivity) context).openOrder(((MainActivity) context).orderContainer,params,false,true);
            }
        });

        rootView.findViewById(R.id.sell1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) context).prepareOrder();
                ((MainActivity) context).openOrder(((MainActivity) context).orderContainer,params,false,false);
            }
        });

        rootView.findViewById(R.id.back1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) context).onBackPressed();
            }
        });

        rootView.findViewById(R.id.indicators1).setVisibility(View.GONE);
        rootView.findViewById(R.id.candleType1).setVisibility(View.GONE);

        // Stands for the target rotation: 90 for landscape, -90 for portrait. The layout is
        // changed only when this differs from the stored rotation, so repeated calls for the same
        // orientation do nothing to it.
        int _r=landscape?90:-90;

        if (_r != this.rotation) {
            float rot = 0;
            LinearLayout root = ((LinearLayout) rootView.findViewById(R.id.root));
            int W, H;
            // The root is resized to the swapped size, rotated 90 degrees about its centre, and
            // shifted by half the size difference. With viewWidth 1080 and viewHeight 1920, the
            // translations are -420 and 420 and the box is 1920 by 1080. Its centre moves from
            // (960,540) to (540,960), the screen centre, and after rotation it fills the screen.
            if (landscape) {
                W = viewWidth;
                H = viewHeight;
                rot = 90;
                root.setRotation(rot);
                root.setTranslationX((W - H) / 2);
                root.setTranslationY((H - W) / 2);
            } else {
                // In portrait, W and H are swapped back, so the box gets its measured size again:
                // height viewHeight, width viewWidth. Rotation and offsets return to zero.
                W = viewHeight;
                H = viewWidth;
                root.setRotation(rot);
                root.setTranslationX(0);
                root.setTranslationY(0);
            }

            ViewGroup.LayoutParams vlp = root.getLayoutParams();
            vlp.height = W;
            vlp.width = H;
            root.requestLayout();

            this.rotation = _r;
        }

        if (landscape) {
            rootView.findViewById(R.id.left).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.top).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.left).setVisibility(View.GONE);
            rootView.findViewById(R.id.top).setVisibility(View.VISIBLE);
        }

        // For BSE keys the title is parts[1] followed by ":BSE", otherwise parts[1]:parts[2]. A
        // key with too few colon parts throws, and the old title stays.
        String parts[]=chartKey.split(":");
        try {
            ((TextView) rootView.findViewById(R.id.title1)).setText(chartKey.contains("BSE") ? (parts[1] + ":" + "BSE") : (parts[1] + ":" + parts[2]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always builds a new dialog and dismisses any old one, so at most one is shown. The shared
     * adapter carries the selections across openings.
     */
    public void showIndicatorDialog() {
        try {

            if (dialog != null) dialog.dismiss();

            dialog = new Dialog(context, R.style.Theme_CustomDialog);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // requestFeature has to come before setContentView, or the window throws. So the title
            // bar is removed before any content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(landscape ? R.layout.dialog_indicator_land : R.layout.dialog_indicator);
            dialog.setCancelable(true);
            if (landscape) {
                dialog.findViewById(R.id.root).getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener is removed first, because requestLayout below
                                // triggers another layout pass. Without this, the rotation and
                                // offsets would be applied again on every pass.
                                dialog.findViewById(R.id.root).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                LinearLayout root = dialog.findViewById(R.id.root);
                                int W = root.getWidth();
                                int H = root.getHeight();
                                root.setRotation(90f);
                                root.setTranslationX((W - H) / 2);//shift _root right-half of (width-height) , half of excess vertical space due to rotation
                                root.setTranslationY((H - W) / 2);//shift _root left-half of -(width-height) , half of excess vertical space due to rotation
                                ViewGroup.LayoutParams v = root.getLayoutParams();
                                v.height = W;
                                v.width = H;
                                root.requestLayout();
                            }
                        });

            }
            ListView listView = (ListView) dialog.findViewById(R.id.listView1);
            EditText indicatorSearch = (EditText) dialog.findViewById(R.id.indicatorSearch);

            // The same strings serve as list labels and as the study names passed to createStudy.
            // So an entry has to match a study name that the chart page knows.
            final String[] indicators = context.getResources().getStringArray(R.array.indicators);

            if (indicatorAdapter == null)
                indicatorAdapter = new IndicatorAdapter(context, R.layout.indicator_item, Arrays.asList(indicators));
            listView.setAdapter(indicatorAdapter);

            dialog.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (webView != null)
                        runScript("javascript:widget.chart().removeAllStudies()");

                    dialog.dismiss();
                    dialog = null;
                }
            });

            try{
                indicatorSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Filtering changes what getItem returns. This is why selections are
                        // stored as positions in the adapter's full items list.
                        indicatorAdapter.getFilter().filter(s.toString());
                    }
                });
            }catch (Exception e){e.printStackTrace();}

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                    // Selections are kept as indices of the full list, whatever the filter shows.
                    int i = indicatorAdapter.items.indexOf(indicatorAdapter.getItem(position));
                    // rem records the action taken: 1 when the indicator was just added, 0 when it
                    // was removed.
                    int rem = 2;
                    boolean present = (indicatorAdapter.selected.contains("" + i));
                    if (present) {
                        indicatorAdapter.selected.remove("" + i);
                        rem = 0;
                    } else {
                        indicatorAdapter.selected.add("" + i);
                        rem = 1;
                    }
                    indicatorAdapter.notifyDataSetChanged();

                    if (webView != null) {
                        runScript("javascript:widget.chart().removeAllStudies()");
                        if (rem != 0) {
                            // The chart is rebuilt from the stored selections in the order they
                            // were added, one createStudy call each.
                            for (String selected : indicatorAdapter.selected) {
                                int index;
                                try {
                                    // A stored value that is not a number falls back to index 0,
                                    // the first indicator.
                                    index = Integer.parseInt(selected);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    index = 0;
                                }
                                runScript("javascript:widget.chart().createStudy('" + indicators[index] + "', false, false)");
                            }
                        }
                    }
                    // The dialog closes after each tap, so one opening toggles one indicator.
                    dialog.dismiss();
                    dialog = null;
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The key is stored before the view lookup. Even if rootView is still null and the title call
     * throws, pushQuote already filters on the new key.
     */
    public void setTitleAndKey(String title, String key) {
        try {
            selectedKey=key;
            ((TextView) rootView.findViewById(R.id.title)).setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * items keeps the full list, while ArrayAdapter's own getItem follows the current filter.
     * selected stores positions in items as strings. When two names are the same, indexOf finds
     * the first, so they share one selection.
     */
    public class IndicatorAdapter extends ArrayAdapter<String> {
        public List<String> items;
        public ArrayList<String> selected = new ArrayList<String>();

        public IndicatorAdapter(Context context, int resource, List<String> items) {
            super(context, resource, items);
            this.items = items;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(final int pos, View v, ViewGroup parent) {

            // A fresh row is inflated on every call, and the recycled view is ignored. This is
            // done with the fragment's inflater field, which the interval popup may have replaced.
            v = inflater.inflate(R.layout.indicator_item, null);
            ((TextView) v.findViewById(R.id.textView)).setText(getItem(pos));

            if (selected.contains("" + items.indexOf(getItem(pos)))) v.findViewById(R.id.selected).setVisibility(View.VISIBLE);
            else v.findViewById(R.id.selected).setVisibility(View.GONE);

            return v;
        }
    }

    public void setDepositDetails(AccountDetails depositDetails1){
        depositDetails=depositDetails1;

        // Before the view exists, nothing happens here, and onViewCreated's own loadChart call
        // will find the details already set.
        if(rootView!=null && webView!=null) {
            loadChart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is dropped, so quotes and bridge calls that arrive late find null and do
        // nothing.
        depositDetails=null;
        webView=null;
    }

    /**
     * The mode depends on chartKey. "NULL" opens params[1], and WITHDRAW and ADDMONEY build wallet
     * URLs. A key that starts with "http" is loaded directly, and any other key is read as a
     * colon-separated chart key. Buy and sell are hidden first, and only chart mode shows them
     * again.
     */
    public final void loadChart(){
        try{

            LoginData l=LoginData.getInstance(context);
            rootView.findViewById(R.id.indicators).setVisibility(View.GONE);
            rootView.findViewById(R.id.candleType).setVisibility(View.GONE);

            rootView.findViewById(R.id.buy).setVisibility(View.GONE);
            rootView.findViewById(R.id.sell).setVisibility(View.GONE);

            if(chartKey.equals("NULL")) {
                try {
                    ((TextView) rootView.findViewById(R.id.title)).setText(params.getString(0));
                    System.out.println(params.getString(1));
                    // Form URLs containing nsdl_form.php are sent by POST. The URL is split at
                    // "?", and the query part goes in the request body instead of the address.
                    if(params.getString(1).contains("nsdl_form.php")) {
                        String[] _s = params.getString(1).split("\\?");
                        webView.postUrl(_s[0], (_s[1]).getBytes());
                    }else webView.loadUrl(params.getString(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else if(chartKey.equals("WITHDRAW")){
                ((TextView)rootView.findViewById(R.id.title)).setText(getString(R.string.withdraw));
                // Without deposit details, only the title is set. setDepositDetails calls
                // loadChart again once they arrive.
                if(depositDetails==null)return;
                try {
                    // The configured withdraw URL is used when it is not empty. Otherwise the API
                    // or base URL is chosen by ServerConfig.isExternalHost, and the script name is
                    // added. Both paths end with the site parameter, so every later parameter
                    // starts with "&".
                    String url_=l.withdrawUrl;
                    if(url_.isEmpty()){
                        url_=ServerConfig.isExternalHost?ServerConfig.apiUrl:ServerConfig.baseUrl;
                        url_+="withdraw_wallet.php";
                        url_+="?site=rocket";
                    }else{
                        url_+="?site=rocket";
                    }
                    // the session key is masked in the log output
                    String url1 = url_ + "&card_type=1&user_name=" + (l.getUserInfo().clientType.split("-")[0])
                            + "&login_session_key=" + "****"
                            + "&users=" + (l.getUserInfo().clientCode)
                            + "&segment=" + (params.get(0))
                            + "&dep_email=" + (depositDetails.getEmail())
                            + "&deposit_email=" + (depositDetails.getEmail())
                            + "&dep_name=" + (depositDetails.getFirstName())+"%20"+(depositDetails.getLastName())
                            + "&dep_mobile=" + (depositDetails.getMobile())
                            + "&available_balance=" + (params.get(1));
                    System.out.println(url1);

                    // user_name is clientType up to its first "-", so "ABC-1" becomes "ABC".
                    // login_session_key carries clientName. First and last name are joined by an
                    // encoded space, and each value is trimmed except the mobile number. A missing
                    // params entry throws, and the page is not loaded.
                    webView.loadUrl(url_ + "&card_type=1&user_name=" + (l.getUserInfo().clientType.split("-")[0])
                            + "&login_session_key=" + (l.getUserInfo().clientName)
                            + "&users=" + (l.getUserInfo().clientCode)
                            + "&segment=" + (params.getString(0)).trim()
                            + "&dep_email=" + (depositDetails.getEmail()).trim()
                            + "&deposit_email=" + (depositDetails.getEmail()).trim()
                            + "&dep_name=" + (depositDetails.getFirstName()).trim() + "%20" + (depositDetails.getLastName()).trim()
                            + "&dep_mobile=" + (depositDetails.getMobile())
                            + "&available_balance=" + (params.getString(1)).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if(chartKey.equals("ADDMONEY")){
                ((TextView)rootView.findViewById(R.id.title)).setText(getString(R.string.add_funds));
                if(depositDetails==null)return;
                try {
                    String url_=l.addMoneyUrl;
                    if(url_.isEmpty()){

                        // When no add-money URL is configured, a base URL containing a fixed host
                        // marker gets "demo/" added. Any other case uses the API URL.
                        url_=ServerConfig.baseUrl.contains("trading-server.example")?(ServerConfig.baseUrl+"demo/"):ServerConfig.apiUrl;
                        url_+="add_wallet.php";
                        url_+="?site=rocket";
                    }else{
                        url_+="?site=rocket";
                    }
                    // the session key is masked in the log output
                    String url1 = url_ + "&card_type=1&user_name=" + (l.getUserInfo().clientType.split("-")[0])
                            + "&login_session_key=" + "****"
                            + "&users=" + (l.getUserInfo().clientCode)
                            + "&segment=" + (params.getString(0).trim())
                            + "&dep_email=" + (depositDetails.getEmail().trim())
                            + "&deposit_email=" + (depositDetails.getEmail()).trim()
                            + "&dep_name=" + (depositDetails.getFirstName()).trim()+"%20"+(depositDetails.getLastName()).trim()
                            + "&dep_mobile=" + (depositDetails.getMobile()).trim();
                    System.out.println(url1);

                    // Matches the withdraw URL except that no available_balance is sent, and the
                    // mobile number is trimmed here.
                    webView.loadUrl(url_ + "&card_type=1&user_name=" + (l.getUserInfo().clientType.split("-")[0])
                            + "&login_session_key=" + (l.getUserInfo().clientName)
                            + "&users=" + (l.getUserInfo().clientCode)
                            + "&segment="+(params.getString(0).trim())
                            + "&dep_email="+(depositDetails.getEmail()).trim()
                            + "&deposit_email="+(depositDetails.getEmail()).trim()
                            + "&dep_name="+(depositDetails.getFirstName()).trim()+"%20"+(depositDetails.getLastName()).trim()
                            + "&dep_mobile="+(depositDetails.getMobile()).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if(chartKey.indexOf("http")==0){

                try {
                    ((TextView) rootView.findViewById(R.id.title)).setText(params.getString(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                webView.loadUrl(chartKey);

            }
            else{
                // Chart mode. rotation goes back to 90 so that applyOrientation sees a fresh
                // layout.
                rotation=90;
                overrideUrls=true;

                rootView.findViewById(R.id.buy).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.sell).setVisibility(View.VISIBLE);

                // Builds a popup listing the interval names in ServerConfig.chartIntervalNames,
                // one tappable row each. Every row holds a label and a divider line, and is tagged
                // with its index for CandleTypeClickListener.
                rootView.findViewById(R.id.candleType).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String[] mntVal = ServerConfig.chartIntervalNames;
                        View popupView = null;
                        try {
                            if (popup != null && popup.isShowing()) popup.dismiss();
                            // The fragment's inflater field is replaced with one from the
                            // application context, so later adapter rows are inflated through it
                            // too.
                            inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            popupView = inflater.inflate(R.layout.popup_content, null);
                            LinearLayout linearLayout1 = (LinearLayout) popupView.findViewById(R.id.lineardropdown);
                            List<String> period = new ArrayList<>();

                            for (int i = 0; i < mntVal.length; i++) {
                                LinearLayout linearLayout = new LinearLayout(getActivity());
                                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                linearLayout.setOrientation(LinearLayout.VERTICAL);
                                BarlowMTextView button = new BarlowMTextView(getActivity());
                                LinearLayout.LayoutParams buttondetails = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                // The first row gets a top margin of 10, and later rows get 15.
                                if (i == 0) {
                                    buttondetails.setMargins(30, 10, 30, 5);
                                } else {
                                    buttondetails.setMargins(30, 15, 30, 5);
                                }
                                button.setLayoutParams(buttondetails);
                                button.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
                                button.setText(mntVal[i]);
                                button.setTextColor(getResources().getColor(R.color.black));
                                linearLayout.setTag(i);
                                View v = new View(getActivity());
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                                lp.setMargins(0, 10, 0, 0);
                                v.setLayoutParams(lp);

                                linearLayout.addView(button);
                                // Every divider but the last is coloured, so no line shows under
                                // the final interval.
                                if ((mntVal.length) - 1 != i) {
                                    try {
                                        v.setBackgroundColor(getResources().getColor(R.color.line));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                linearLayout.addView(v);
                                linearLayout.setBackgroundResource(R.drawable.but_white);

                                linearLayout1.addView(linearLayout);
                                linearLayout.setOnClickListener(new  CandleTypeClickListener(ChartFragment.this));
                            }
                            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            // A focusable popup takes touch and key input while it is open.
                            popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);

                            // In landscape, the popup root is rotated by RootLayoutRotator after
                            // layout. In portrait, when opened from candleType, the list's left
                            // edge lines up with the buy button.
                            if (landscape) {
                                popupView.findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(new RootLayoutRotator(ChartFragment.this,popupView));
                                ((LinearLayout.LayoutParams) popupView.findViewById(R.id.scrollView1).getLayoutParams()).gravity = Gravity.LEFT;

                            } else if (view.getId() == R.id.candleType) {
                                LinearLayout.LayoutParams p = ((LinearLayout.LayoutParams) popupView.findViewById(R.id.scrollView1).getLayoutParams());
                                p.gravity = Gravity.LEFT;
                                p.leftMargin = rootView.findViewById(R.id.buy).getLeft();
                                popupView.findViewById(R.id.scrollView1).setLayoutParams(p);
                            }

                            popupView.findViewById(R.id.root).setOnClickListener(new DismissClickListener(ChartFragment.this));
                            // The x offset is 0 when the popup opens from candleType1 and -30
                            // otherwise.
                            popup.showAsDropDown(view, view.getId() == R.id.candleType1 ? 0 : -30, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

                rootView.findViewById(R.id.indicators).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showIndicatorDialog();
                    }
                });

                String parts[]=chartKey.split(":");
                // On phones, the root's unrotated size is recorded after its first layout, before
                // the activity's orientation listener is enabled. So viewWidth and viewHeight,
                // which applyOrientation uses, are set first.
                if (!MainActivityTab.isTablet){
                    rootView.findViewById(R.id.root).getViewTreeObserver()
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    rootView.findViewById(R.id.root).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    LinearLayout root = ((LinearLayout) rootView.findViewById(R.id.root));
                                    viewWidth = root.getWidth();
                                    viewHeight = root.getHeight();
                                    MainActivity activity = (MainActivity) context;
                                    try {
                                        activity.orientationListener.enable();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                // Non-BSE keys need at least four colon parts. For "X:SYM:EQ:1", the title becomes
                // title plus ":EQ", chartId becomes "X_EQ_1" and symbol is SYM. The new chart also
                // gets time=D, because parts[2] is "EQ"; any other value gives 60.
                if(!chartKey.contains("BSE")) {
                    overrideUrls = false;
                    chartId = parts[2];
                    String _t = parts[3];
                    try {
                        ((TextView) rootView.findViewById(R.id.title)).setText(title+":"+chartId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    chartId = parts[0]+"_"+chartId+"_"+_t;

                    // LoginData.newChart picks the asset page: index.html, or
                    // new_chart/index.html, which also receives symbol_data and chartUrl. Both
                    // pages get the theme from ApiManager.resolveDarkTheme.
                    if(!l.newChart) webView.loadUrl("file:///android_asset/index.html?symbol=" + parts[1] + "&chart_symbol="+chartId+"&theme="+ (ApiManager.resolveDarkTheme(context)?"Dark":"Light"));
                    else webView.loadUrl("file:///android_asset/new_chart/index.html?symbol=" + parts[1]+
                            "&chart_symbol="+chartId+"&theme="+ (ApiManager.resolveDarkTheme(context)?"Dark":"Light")+
                            "&symbol_data="+ buildSymbolData()+
                            "&chartUrl="+l.chartUrl+
                            "&time="+((parts[2]).equals("EQ")?"D":60));
                }else{
                    // BSE keys pass the whole chartKey to trade.html, with chart_color 2 for dark
                    // and 1 for light. overrideUrls stays true here.
                    webView.loadUrl("file:///android_asset/trade.html?symbol=" + chartKey+"&chart_color="+(ApiManager.resolveDarkTheme(context)?"2":"1"));
                    try {
                        ((TextView) rootView.findViewById(R.id.title)).setText(title+":BSE");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True while the page shown is the app's own: its assets, or a page of its trading, API, eDIS or
     * wallet host. A page reached through a link elsewhere gets no answer from the bridge below.
     */
    public final boolean isAppPage() {
        // Before any page has loaded, getUrl returns null, and the check fails.
        String url = webView == null ? null : webView.getUrl();
        if (url == null) return false;
        if (url.startsWith("file:///android_asset/")) return true;
        // The host is compared, ignoring case, with the host of each configured URL. An empty
        // configured URL parses to a null host and matches nothing.
        String host = Uri.parse(url).getHost();
        try {
            LoginData l = LoginData.getInstance(context);
            for (String own : new String[]{ServerConfig.baseUrl, ServerConfig.apiUrl, l.nsdlDomain, l.withdrawUrl, l.addMoneyUrl}) {
                if (host != null && host.equalsIgnoreCase(Uri.parse(own).getHost())) return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    //this is invoked by JavaScript, on the bridge's own thread
    @JavascriptInterface
    public void goBack() {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            // The check runs inside the posted Runnable, because WebView.getUrl must be called on
            // the UI thread and not on the bridge thread.
            @Override
            public void run() {
                if (!isAppPage()) return;
                if(MainActivityTab.isTablet){
                    ((MainActivityTab) context).onBackPressed();
                }
                else ((MainActivity) context).onBackPressed();
            }
        });
    }

    /**
     * Called from the page when the check succeeds. The order being placed or edited is submitted
     * again after this page is closed with a back press, on the UI thread.
     */
    @JavascriptInterface
    public void nsdlSuccess(){
        if(MainActivityTab.isTablet){
            ((MainActivityTab) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAppPage()) return;
                    // returningFromNsdl, or restoring for a new order, is set before
                    // onBackPressed, so it is already in place while the back navigation runs.
                    // nsdlVerified or edisPending is set afterwards, just before the order is
                    // submitted.
                    if(((MainActivityTab) context).editOrderActive){
                        ((MainActivityTab) context).editOrderFragment.returningFromNsdl=true;
                        ((MainActivityTab) context).onBackPressed();
                        ((MainActivityTab) context).editOrderFragment.nsdlVerified=true;
                        ((MainActivityTab) context).editOrderFragment.validateAndSubmit();
                    }
                    else{
                        ((MainActivityTab) context).orderFragment.restoring=true;
                        ((MainActivityTab) context).onBackPressed();
                        ((MainActivityTab) context).orderFragment.edisPending=true;
                        ((MainActivityTab) context).orderFragment.confirmOrder(((MainActivityTab) context).orderFragment.buy);
                    }
                }
            });
        }
        else ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAppPage()) return;
                if(((MainActivity) context).editOrderActive){
                    ((MainActivity) context).editOrderFragment.returningFromNsdl=true;
                    ((MainActivity) context).onBackPressed();
                    ((MainActivity) context).editOrderFragment.nsdlVerified=true;
                    ((MainActivity) context).editOrderFragment.validateAndSubmit();
                }
                else{
                    ((MainActivity) context).orderFragment.restoring=true;
                    ((MainActivity) context).onBackPressed();
                    ((MainActivity) context).orderFragment.edisPending=true;
                    ((MainActivity) context).orderFragment.confirmOrder(((MainActivity) context).orderFragment.buy);
                }
            }
        });
    }

    /**
     * Goes through goBack, so the same UI-thread hop and isAppPage check apply.
     */
    @JavascriptInterface
    public void nsdlFailure(){
        // A failed eDIS check leaves the page as its back button does.
        goBack();
    }
}
