/*
 * Shows one WebView holding a market widget for a symbol, an analysis page built from the
 * signed-in user's session, or a tools index page, chosen by mode and the app's package name.
 * onCreate reads the arguments that newInstance stored, and onViewCreated sets up the WebView and
 * its clients, then calls loadWidget, which either loads content itself or hands off to
 * loadBrowser. For the index page, failed loads are retried while retryCount is below 2 and the
 * index has not loaded; otherwise the legacy error callback shows the error overlay. Pages call
 * back through the methods exposed to JavaScript as "Android", which move their work to the UI
 * thread.
 */
package app.order.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.account.settings.AccountDetails;
import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.LoginData;
import app.rocket.com.R;
import app.rocket.com.ui.main.AppsFragment;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

public class BrowseFragment extends Fragment {
    /**
     * Current widget inputs. loadWidget overwrites them on every call, so the retry button reloads
     * with the latest values.
     */
    public String symbol, source, market;
    /**
     * mode picks the content in loadWidget, where any value other than 0, 1 or 2 leads to
     * loadBrowser. The -1 default stays only when no arguments bundle is set. retryCount is shared
     * by both error callbacks and caps automatic reloads.
     */
    public int mode = -1, retryCount = 0;
    public ProgressBar progressBar;
    public WebView webView;
    public View rootView;
    public Context context;
    /**
     * loadStarted is set by loadBrowser. indexLoaded becomes true only when an index page finishes
     * after that, and from then on it blocks further retries.
     */
    public boolean darkTheme, loadStarted = false, indexLoaded = false;

    public BrowseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Keys match newInstance. "param5" holds that method's last parameter and is stored
            // here as market.
            symbol = getArguments().getString("param1");
            source = getArguments().getString("param2");
            mode = getArguments().getInt("param3");
            darkTheme = getArguments().getBoolean("param4");
            market = getArguments().getString("param5");
        }
        // The hosting activity. Every cast to MainActivity or MainActivityTab below relies on it
        // matching MainActivityTab.isTablet.
        context = getActivity();
    }

    /**
     * param1 becomes symbol, param2 source, param3 mode, param4 darkTheme, and the last argument
     * market.
     */
    public static BrowseFragment newInstance(String param1, String param2, int param3, boolean param4, String source) {
        BrowseFragment fragment = new BrowseFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        args.putString("param5", source);
        args.putInt("param3", param3);
        args.putBoolean("param4", param4);
        fragment.setArguments(args);
        return fragment;
    }

    public LoginData getConfig() {
        // Picks the activity type from the static tablet flag rather than from the instance, so a
        // mismatch throws ClassCastException.
        return MainActivityTab.isTablet ? (((MainActivityTab) context).getSession()) : (((MainActivity) context).getSession());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_browse, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final View parent = view;
        progressBar = view.findViewById(R.id.my_progressBar);
        progressBar.setVisibility(View.GONE);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setBackgroundColor(getResources().getColor(R.color.white_bg));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Shows the bar while the page loads and hides it at 100; onPageFinished also
                // hides it.
                progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // No cache, so each load fetches the page again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Remote debugging of page content is turned on only when AppFlags.enabled is set.
        if (AppFlags.enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation the page starts inside this WebView;
                // pages leave through openPage instead. Loads started here with loadUrl or
                // loadData do not pass through this method.
                return true;
            }

            // The same rule on API 24 and up, where this request-based overload is called.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                return true;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        System.out.println(view.getUrl() + " " + errorResponse.getStatusCode());
                        if (errorResponse.getStatusCode() != 200) {
                            // Retries only the index page (mode -1), only for main-frame
                            // responses, and only before it has loaded. The post-increment lets
                            // retryCount values 0 and 1 through and stops at 2.
                            if (mode == -1 && !indexLoaded && request.isForMainFrame() && retryCount++ < 2)
                                loadBrowser();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Matches the two file names loadBrowser builds. loadStarted keeps a widget page
                // from counting as the index.
                if ((url.contains("index.html") || url.contains("index_dark.html")) && loadStarted)
                    indexLoaded = true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        System.out.println(view.getUrl());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                System.out.println(view.getUrl() + " " + errorCode + " " + description + " " + failingUrl);
                // For the unloaded index page with retryCount at 0 or 1, the view is blanked and
                // loadBrowser runs again after 3000 ms; the count rises when the retry runs, not
                // here. Every other case shows the error overlay.
                if (mode == -1 && retryCount < 2 && !indexLoaded) {
                    webView.clearView();
                    // try again after 3 seconds
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryCount++;
                            loadBrowser();
                        }
                    }, 3000);
                } else
                    parent.findViewById(R.id.error).setVisibility(View.VISIBLE);
            }

        });
        // First load uses the argument values. The retry button hides the overlay and repeats the
        // call with whatever the fields hold by then.
        loadWidget(symbol, source, mode, darkTheme, market);
        parent.findViewById(R.id.errorClick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.findViewById(R.id.error).setVisibility(View.GONE);
                loadWidget(symbol, source, mode, darkTheme, market);
            }
        });
    }

    /**
     * Loads the index page. It puts the activity's apps fragment into this fragment's container,
     * registers this object as "Android", and loads index.html or index_dark.html. The container
     * stays hidden until the page calls openApps. Any exception is printed and the rest of the
     * steps are skipped.
     */
    public final void loadBrowser() {
        loadStarted = true;
        try {
            AppsFragment fragment =
                    MainActivityTab.isTablet ? (((MainActivityTab) context).appsFragment) : (((MainActivity) context).appsFragment);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit();
            webView.addJavascriptInterface(this, "Android");
            String url =
                    MainActivityTab.isTablet ? ((MainActivityTab) context).getSession().toolsUrl : ((MainActivity) context).getSession().toolsUrl;
            String indexUrl =
                    (url.isEmpty() ? "https://static.example/" : url) + (darkTheme ? "index_dark.html" : "index.html");
            webView.loadUrl(indexUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the inputs before anything else, even when the view does not exist yet, then returns
     * early without a WebView; onViewCreated later calls it again with the stored values. The
     * source2 parameter becomes market.
     */
    public void loadWidget(String symbol, String source, int mode, boolean darkTheme, String source2) {
        if (webView != null)
            webView.clearView();
        this.symbol = symbol;
        this.source = source;
        this.market = source2;
        this.mode = mode;
        this.darkTheme = darkTheme;

        if (webView == null) return;
        String html;
        String colorTheme = darkTheme ? "dark" : "light";

        // In the main app package, modes 0 and 1 load the server analysis page instead of an
        // inline widget.
        if (context.getPackageName().equals("app.rocket.com") && (mode == 1 || mode == 0)) {
            webView.addJavascriptInterface(this, "Android");
            try {
                AccountDetails accountDetails =
                        MainActivityTab.isTablet ? (((MainActivityTab) context).accountDetails) : (((MainActivity) context).accountDetails);
                // Uses the session's mobile analysis URL, or ServerConfig.baseUrl plus
                // "analysis.php" when that is empty.
                String url =
                        getConfig().marketMojoMobileUrl.isEmpty() ? ServerConfig.baseUrl + "analysis.php" : getConfig().marketMojoMobileUrl;
                // A single trailing "?" is dropped so the query added below does not start with
                // "??". For example "a.php?" becomes "a.php" before the query is appended.
                if (url.lastIndexOf("?") == url.length() - 1)
                    url = url.substring(0, url.length() - 1);
                // Only the email and the full name go through Uri.encode; the other values are
                // appended as they stand. colorTheme is "dark" or "light", taken from darkTheme.
                String indexUrl = url + "?site=rocket&symbol=" + symbol + "&source=" + source + "&email=" + Uri.encode(accountDetails.email) + "&name="
                        + Uri.encode(accountDetails.firstName + " " + accountDetails.lastName) + "&phone=" + accountDetails.phone + "&colorTheme=" + colorTheme +
                        "&ucc=" + getConfig().userInfo.clientType + "&user_id=" + getConfig().userInfo.clientCode + "&market=" + source2;
                webView.loadUrl(indexUrl);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // The inline widgets write the symbol as source:symbol; source "S" and symbol "T" give
            // "S:T". Mode 1 is the technical-analysis widget, mode 0 the financials widget and
            // mode 2 the ideas stream.
            if (mode == 1)
                html = "<html><body><div class=\"tradingview-widget-container\">\n" +
                        "  <div class=\"tradingview-widget-container__widget\"></div>\n" +
                        "  <script type=\"text/javascript\" src=\"https://s3.tradingview.com/external-embedding/embed-widget-technical-analysis.js\" async>\n" +
                        "  {\n" +
                        "  \"interval\": \"1m\",\n" +
                        "  \"width\": \"100%\",\n" +
                        "  \"isTransparent\": \"false\",\n" +
                        "  \"height\": \"450\",\n" +
                        "  \"symbol\": \"" + source + ":" + symbol + "\",\n" +
                        "  \"showIntervalTabs\": \"true\",\n" +
                        "  \"locale\": \"in\",\n" +
                        "  \"colorTheme\": \"" + colorTheme + "\"\n" +
                        "}\n" +
                        "  </script>\n" +
                        "</div></body></html>";
            else if (!context.getPackageName().equals("app.rocket.com") && mode == 0)
                html = "<css></css><div class=\"tradingview-widget-container\">\n" +
                        "  <div class=\"tradingview-widget-container__widget\"></div>\n" +
                        "  <script type=\"text/javascript\" src=\"https://s3.tradingview.com/external-embedding/embed-widget-financials.js\" async>\n" +
                        "  {\n" +
                        "  \"symbol\": \"" + source + ":" + symbol + "\",\n" +
                        "  \"colorTheme\": \"" + colorTheme + "\",\n" +
                        "  \"isTransparent\": false,\n" +
                        "  \"largeChartUrl\": \"\",\n" +
                        "  \"displayMode\": \"regular\",\n" +
                        "  \"width\": \"100%\",\n" +
                        "  \"height\": \"830\",\n" +
                        "  \"locale\": \"in\"\n" +
                        "}\n" +
                        "  </script>\n" +
                        "</div>";
            else if (mode == 2)
                html = "<meta name=\"viewport\" content=\"width=device-width,height=device-height,initial-scale=1.0\"/>" +
                        "<html><body><div id=\"tv-ideas-stream-31704\"></div>\n" +
                        "<script type=\"text/javascript\" src=\"https://s3.tradingview.com/tv.js\"></script>\n" +
                        "<script type=\"text/javascript\">\n" +
                        "new TradingView.IdeasStreamWidget({\n" +
                        "  \"container_id\": \"tv-ideas-stream-31704\",\n" +
                        "  \"startingCount\": \"1\",\n" +
                        "  \"width\": \"100%\",\n" +
                        "  \"height\": \"400\",\n" +
                        "  \"mode\": \"integrate\",\n" +
                        "  \"locale\": \"en\",\n" +
                        "  \"sort\": \"trending\",\n" +
                        "  \"time\": \"day\",\n" +
                        "  \"interval\": \"all\",\n" +
                        "  \"stream\": \"all\",\n" +
                        "  \"symbol\": \"" + source + ":" + symbol + "\"\n" +
                        "});\n" +
                        "</script></body></html>";
            else {
                // Every other mode, including -1, falls back to the index page.
                loadBrowser();
                return;
            }
            // No encoding argument is passed; the charset is given in the MIME type.
            webView.loadData(html, "text/html; charset=UTF-8", null);
        }
    }

    /**
     * Pages call JavascriptInterface methods on a WebView background thread, so each one posts its
     * view or activity work to the UI thread.
     */
    @JavascriptInterface
    public void openApps() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reveals the container that loadBrowser filled with the apps fragment.
                rootView.findViewById(R.id.container).setVisibility(View.VISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void openNotification() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Routes to the hosting activity's notifications, chosen by the tablet flag.
                if (MainActivityTab.isTablet)
                    ((MainActivityTab) context).openNotifications();
                else
                    ((MainActivity) context).openNotifications();
            }
        });
    }

    @JavascriptInterface
    public void openPage(final String url) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends the URL out as a browsable VIEW intent to whichever activity handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With component and selector cleared, only the URI, action and category choose
                // the target.
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void openPage(final String url, final String title) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the page through the hosting activity's openWebPage, passing the title and
                // false.
                if (MainActivityTab.isTablet)
                    ((MainActivityTab) context).openWebPage(url, title, false);
                else
                    ((MainActivity) context).openWebPage(url, title, false);
            }
        });
    }
}
