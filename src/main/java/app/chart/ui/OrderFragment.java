/*
 * Drives an order-entry screen for one security: it shows the live price, lets the user pick
 * product, order type, variety and validity from button groups, checks the entered price and
 * quantities, and after a confirmation dialog either sends an order request through the presenter
 * or opens an authorisation web page for certain sells. setOrderDetailsFrom must supply the
 * security before the view is created, because onViewCreated reads its token. refreshOrderView
 * works in stages: a stage may start one presenter request, set loadState to 1 and return, and the
 * matching callback (showData, showQuote, showPositions) sets loadState back to 0 and calls
 * refreshOrderView again until the form is filled. The selection fields hold view ids, and the
 * restoring flag keeps the user's entries when the view is rebuilt after the authorisation page.
 */
package app.chart.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.MyLoadingButton;

import com.facebook.shimmer.ShimmerFrameLayout;

import app.rocket.com.ui.main.handlers.OrderSuccessTask;
import app.rocket.com.ui.main.handlers.OrderTakenRunnable;
import app.util.AppActions;
import app.config.LinkSpan;
import app.config.ServerConfig;
import app.config.ToastManager;
import app.model.LoginData;
import app.model.MarketDepth;
import app.model.PositionRow;
import app.model.Scrip;
import app.model.StockHolding;
import app.model.Stopwatch;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OrderView so the injected presenter can push quotes, progress, results and messages
 * back into the screen. Every presenter call casts it to TradePresenter, so another implementation
 * of the type would fail at those casts.
 */
public class OrderFragment extends dagger.android.support.DaggerFragment implements OrderView {

    /**
     * Minimum price step derived in showData from the tick text. validateOrder requires the price
     * and the trigger price to be exact multiples of it.
     */
    public double tickSize;
    /**
     * Width of the form's root view, measured once in the global layout listener of onViewCreated
     * and used to derive movementCenter and the slide limits.
     */
    public int rootWidth;
    /**
     * The hosting activity, taken in onCreate. Depending on the static MainActivityTab.isTablet
     * flag it is cast to either the tablet or the phone main activity wherever caches, navigation
     * or web pages are needed.
     */
    public Context context;
    public View movementView;
    public WebView webView;
    public EditText qtyEdit;
    public ImageView priceEditIcon;
    public TextView tickText;
    public MyLoadingButton updatesButton;
    public ShimmerFrameLayout shimmerLayout;
    /**
     * Session data loaded in onViewCreated. It supplies the dprEnabled and hasMargin switches, the
     * margin link prefixes and the authorisation host used by confirmOrder.
     */
    public LoginData session;
    /**
     * Together with holding this picks the form mode in refreshOrderView: both null means a new
     * order, a holding means selling or adding to a holding, and otherwise the position branch
     * runs. Both are cleared in onDestroy.
     */
    public PositionRow position;
    public StockHolding holding;
    public Scrip security;

    /**
     * Injected by the dependency graph before onCreate runs; onCreate points the presenter's view
     * back at this fragment.
     */
    @Inject
    public OrderPresenter presenter;

    /**
     * The trigger sheet most recently opened by showTriggerSheet. While it is non-null,
     * updateQuoteParts forwards every streamed quote to it so its ladder stays current.
     */
    public com.google.android.material.bottomsheet.BottomSheetDialogFragment triggerSheet;
    /**
     * Cached quote values for the security. Fixed positions in it serve as the last fallback in
     * getQuoteField. An empty array means nothing is cached yet, which makes onViewCreated
     * subscribe to live quotes and refreshOrderView schedule a details fetch. setOrderDetailsFrom
     * and showPositions never leave it null.
     */
    public JSONArray labels;
    /**
     * Lower bound of the daily price range parsed from the dpr text. When both priceMin and
     * priceMax are 0, isPriceInRange accepts any price.
     */
    public double priceMin;
    public int parentHeight;
    public View buyButton;
    public EditText priceEdit;
    /**
     * Order side. refreshOrderView recomputes it for holdings and positions, and confirmOrder
     * overwrites it with the side the user swiped for.
     */
    public boolean buy;
    public double priceMax;
    /**
     * Set to the handle's centre in the layout listener, then immediately overwritten with the
     * travel distance that animateMovement uses to compute its right-hand limit.
     */
    public int movementCenter;
    public View sellButton;
    public EditText triggerEdit;
    /**
     * Left margin of the buy button. animateMovement stops shrinking the button once its width
     * falls to half of this value.
     */
    public int buttonMargin;
    public View rootView;
    public EditText discQtyEdit;
    /**
     * Overwritten in the layout listener with half of the handle's centre offset; animateMovement
     * assigns it as the width on reaching the start, just before restoring defaultButtonWidth.
     */
    public int sellMargin;
    public EditText validityEdit;
    /**
     * Set once requestSecurityInfo has been sent for the current security, so later
     * refreshOrderView calls go past that stage and fill the form.
     */
    public boolean quoteRequested;
    /**
     * Buy button width measured before any sliding; animateMovement restores it when the handle
     * returns to the start.
     */
    public int defaultButtonWidth;
    /**
     * Makes the fetchQuote stage of refreshOrderView run at most once per security;
     * setOrderDetailsFrom resets it.
     */
    public boolean marginFetched;
    /**
     * View id of the chosen product button, either cnc_root or mis_root. orderType, variety and
     * validity below likewise hold the view id of the chosen button in their groups.
     */
    public int productType;
    public boolean addMore;
    public int orderType;
    public boolean liveFeed;
    public int variety;
    public int validity;
    /**
     * Good-till date chosen in the date picker. month is zero-based as in Calendar, and day 0
     * means no date yet, so onViewCreated fills in today.
     */
    public int day;
    public int month;
    public int year;
    /**
     * Board lot of the security, read from the quote. placeOrder and the authorisation query
     * multiply the entered quantities by it for most exchanges and markets.
     */
    public int lotSize;
    /**
     * Last price the user typed. It is only updated while priceEdit is enabled, so the "0.00"
     * written for market orders never replaces it, and refreshOrderForm writes it back when a
     * priced order type is chosen again.
     */
    public String priceText = "";
    /**
     * Trigger price text sent with the order. refreshOrderForm resets it to "0.00" and re-reads it
     * from triggerEdit whenever the trigger field is shown.
     */
    public String triggerPriceText = "0.00";
    /**
     * True after the margin calculation has been fetched automatically once; later refreshes only
     * keep the margin button visible.
     */
    public boolean marginShown = false;
    /**
     * Set by the first streamed quote. While false, a pending scheduleDetailsFetch still runs;
     * refreshOrderView clears it when it finds nothing cached.
     */
    public boolean detailsRequested = false;
    /**
     * 1 while a request started by refreshOrderView is outstanding, 0 otherwise. hideProgress does
     * nothing at 1, and updateQuoteParts only refreshes at 0.
     */
    public int loadState = 0;
    /**
     * Quantity and disclosed quantity captured in confirmOrder, written back into the fields when
     * the view is rebuilt with restoring set.
     */
    public int savedQty = 0;
    public int savedDiscQty = 0;
    /**
     * Disclosed quantity bounds last computed by validateOrder; they are only recomputed when a
     * non-zero disclosed quantity is entered.
     */
    public int minQty = 0;
    public int maxQty = 0;
    /**
     * True while the form should keep the user's entries instead of defaults. The authorisation
     * branch of the confirm dialog sets it; cancel, a normal order and setOrderDetailsFrom clear
     * it.
     */
    public boolean restoring = false;
    /**
     * When true, needsEdis answers false so no authorisation step is asked for. Both dialog
     * buttons clear it.
     */
    public boolean edisPending = false;

    /**
     * Injected no-argument constructor; all setup happens in the lifecycle methods and
     * setOrderDetailsFrom.
     */
    @Inject
    public OrderFragment() {
    }

    /**
     * Static entry point so anonymous classes, such as the runnable in hideProgress, can refresh
     * the form of a given page.
     */
    public static void refreshForm(OrderFragment page) {
        page.refreshOrderForm();
    }

    /**
     * Direction 1 makes animateMovement shrink the buy button and slide the handle back to its
     * starting place.
     */
    public static void slideBackToStart(OrderFragment page) {
        page.animateMovement(1);
    }

    /**
     * Looks up the security's token in the activity's scrip cache. The activity type is chosen by
     * the isTablet flag; any failure, such as a cast or a missing security, is printed and gives
     * null.
     */
    public Scrip findSecurity() {
        try {
            if (MainActivityTab.isTablet) {
                MainActivityTab main = (MainActivityTab) context;
                return main.scripCache.get(security.token);
            }

            MainActivity main = (MainActivity) context;
            return main.scripCache.get(security.token);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same lookup as findSecurity, but in the activity's market depth map; getQuoteField prefers
     * this source.
     */
    public MarketDepth findDepth() {
        try {
            if (MainActivityTab.isTablet) {
                MainActivityTab main = (MainActivityTab) context;
                return main.depthMap.get(security.token);
            }

            MainActivity main = (MainActivity) context;
            return main.depthMap.get(security.token);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // [Quote]
    public String getQuoteField(String param) {
        // Resolves one named quote field. "ltp", "ind", "npc" and "ncp" come from the depth map
        // first, then the scrip cache, then fixed positions in labels, with the price-like ones
        // passed through sanitizePrice. Any failure gives "0.00".
        try {
            // An unknown name leaves -1, which matches no branch and ends in "0.00".
            int fieldIndex = -1;
            switch (param) {
                case "ltp": fieldIndex = 0; break;
                case "ind": fieldIndex = 1; break;
                case "npc": fieldIndex = 2; break;
                case "ncp": fieldIndex = 3; break;
                case "dpr": fieldIndex = 4; break;
            }

            if (fieldIndex == 0) {
                if (findDepth() != null) return findDepth().ltp;
                else if (findSecurity() != null) return findSecurity().ltp;
                else return sanitizePrice(labels.getString(14));
            } else if (fieldIndex == 1) {
                if (findDepth() != null) return findDepth().netChangeIndicator;
                else if (findSecurity() != null) return findSecurity().netChangeIndicator;
                else return labels.getString(15);
            } else if (fieldIndex == 2) {
                if (findDepth() != null) return findDepth().change;
                else if (findSecurity() != null) return findSecurity().change;
                else return sanitizePrice(labels.getString(16));
            } else if (fieldIndex == 3) {
                if (findDepth() != null) return findDepth().changePercent;
                else if (findSecurity() != null) return findSecurity().changePercent;
                else return sanitizePrice(labels.getString(17));
            } else if (fieldIndex == 4) {
                // "dpr" prefers the value stored in the database helper; only when that is empty
                // is the labels value forwarded to the web view and returned. If labels lacks that
                // position, the inner catch swallows the error and the method returns "0.00".
                try {
                    TradePresenter impl = (TradePresenter) presenter;
                    if (!impl.api.getDbHelper().getDpr(security.token).isEmpty())
                        return impl.api.getDbHelper().getDpr(security.token);

                    String dpr = labels.getString(67);
                    ((TradePresenter) presenter).forwardToWebView(security.token, dpr);
                    return labels.getString(67);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return "0.00";
        } catch (Exception e) {
            e.printStackTrace();
            return "0.00";
        }
    }

    // [Intent args]

    public void setOrderDetailsFrom(Scrip security, JSONArray labels, boolean buy) {
        // Prepares the fragment for a new security and side. It may run before the view exists,
        // because refreshOrderView returns early while rootView is null.
        this.security = security;
        this.restoring = false;
        this.labels = labels;

        // A null array becomes an empty one, so later length checks work and onViewCreated
        // subscribes to live quotes.
        if (labels == null) this.labels = new JSONArray();

        this.buy = buy;
        // Resetting loadState, quoteRequested and marginFetched restarts the staged loading in
        // refreshOrderView for the new security.
        loadState = 0;
        quoteRequested = false;
        marginFetched = false;
        refreshOrderView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pointing the presenter's view at this fragment lets its callbacks reach showQuote,
        // showData and the others; onDestroy clears the link again.
        super.onCreate(savedInstanceState);

        // Get the reference of the current activity
        context = getActivity();
        ((TradePresenter) presenter).view = this;
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Drops the holding, the position and the presenter's view link so late callbacks no
        // longer reach this fragment.
        super.onDestroy();
        try {
            position = null;
            holding = null;
            ((TradePresenter) presenter).view = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Creation
    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle bundle) {
        // rootView is kept because every later lookup goes through it, and refreshOrderView checks
        // it for null before touching the UI.
        return rootView = layoutInflater.inflate(R.layout.fragment_new_order,
                viewGroup, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu hides any options the activity would otherwise show over this screen.
        menu.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires all views and listeners, applies default or restored selections, starts the quote
        // subscription when needed and runs the first refreshOrderView and refreshOrderForm.
        quoteRequested = false;

        shimmerLayout = rootView.findViewById(R.id.shimmer_view_container);
        // The shimmer placeholder keeps running until refreshOrderView reveals the form and hides
        // it.
        shimmerLayout.startShimmer();

        movementView = rootView.findViewById(R.id.movement);
        rootView.findViewById(R.id.move_icon);

        buyButton = rootView.findViewById(R.id.buy);
        sellButton = rootView.findViewById(R.id.sell);

        tickText = rootView.findViewById(R.id.tick);
        triggerEdit = rootView.findViewById(R.id.trigger);
        marginShown = false;

        qtyEdit = rootView.findViewById(R.id.qty);
        priceEdit = rootView.findViewById(R.id.price1);

        // Turning off the automatic saving of these fields keeps the framework from putting back
        // old text; the fragment restores their values itself through restoring, priceText and
        // savedQty.
        priceEdit.setSaveEnabled(false);
        qtyEdit.setSaveEnabled(false);
        triggerEdit.setSaveEnabled(false);

        updatesButton = rootView.findViewById(R.id.updates);

        final WebSettings settings = (webView = (rootView.findViewById(R.id.webview)))
                .getSettings();

        // The web view shows HTML results such as the margin calculation; it is set to load
        // without cache and with scripts and DOM storage on.
        settings.setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setBackgroundColor(getResources().getColor(R.color.white_bg));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Hardware layers are used from KitKat on and software layers before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Orders are placed by swiping, a tap only shows a hint

        rootView.findViewById(R.id.sell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage("Please swipe to place an order");
            }
        });

        // The help button works only when the app's package name matches; in every other build the
        // button is hidden.
        if (context.getPackageName().equals("app.rocket.com")) {
            rootView.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainActivityTab.isTablet) {
                        MainActivityTab main = (MainActivityTab) context;
                        main.openWebPage(getString(R.string.user_manu), "https://help.broker.example/#mobile-trading", false);
                        ((MainActivityTab) context).webPageOpened = true;
                    } else {
                        MainActivity main = (MainActivity) context;
                        main.openWebPage(getString(R.string.user_manu), "https://help.broker.example/#mobile-trading", false);
                        ((MainActivity) context).webPageOpened = true;
                    }

                }
            });
        } else {
            rootView.findViewById(R.id.info).setVisibility(View.GONE);
        }

        // The back button delegates to the activity's own back handling, so leaving the screen
        // follows the same path as the system back key.
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivityTab.isTablet) {
                    MainActivityTab main = (MainActivityTab) context;
                    main.onBackPressed();
                } else {
                    MainActivity main = (MainActivity) context;
                    main.onBackPressed();
                }

            }
        });

        // [Listener for price]

        try {
            priceEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Copying only while the field is enabled keeps the user's price:
                    // refreshOrderForm disables the field before writing "0.00" for market and
                    // SL-M orders. Empty text returns early and leaves any error showing.
                    if (priceEdit.isEnabled()) priceText = s.toString();

                    if (priceText.isEmpty()) return;

                    // Typing any price clears the error text and the red frame that validateOrder
                    // put on the field.
                    rootView.findViewById(R.id.errorPrice).setVisibility(View.GONE);
                    ((FrameLayout) priceEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both price fields start with the two-decimal filter; refreshOrderView swaps in a
        // four-decimal filter for FUTCUR and OPTCUR instruments.
        priceEdit.setFilters(new InputFilter[]{
                new DecimalInputFilter(8, 2) });
        triggerEdit.setFilters(new InputFilter[]{
                new DecimalInputFilter(8, 2) });

        // [Listener for trigger price]

        try {
            triggerEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Unlike the price listener, this copies the text every time, so the trigger
                    // value always follows what is shown in triggerEdit.
                    triggerPriceText = s.toString();
                    if (triggerPriceText.isEmpty()) return;
                    rootView.findViewById(R.id.errortPrice).setVisibility(View.GONE);
                    ((FrameLayout) triggerEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // [Listener for Quantity]

        try {
            qtyEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A non-empty quantity clears the quantity error shown by validateOrder; an
                    // empty one leaves it.
                    if (s.toString().isEmpty()) return;
                    rootView.findViewById(R.id.errorQty).setVisibility(View.GONE);
                    ((FrameLayout) qtyEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        discQtyEdit = rootView.findViewById(R.id.disc_qty);

        // [Listener for disclosed quantity]

        try {
            discQtyEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Mirrors the quantity listener for the disclosed quantity error.
                    if (s.toString().isEmpty()) return;
                    rootView.findViewById(R.id.errorDqty).setVisibility(View.GONE);
                    ((FrameLayout) discQtyEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        EditText stoplossEdit = rootView.findViewById(R.id.stoploss);

        EditText targetEdit = rootView.findViewById(R.id.target);

        // [Listener for edit]

        priceEditIcon = rootView.findViewById(R.id.edit);
        // The price edit icon stays disabled until refreshOrderForm enables it for LIMIT and SL
        // orders.
        priceEditIcon.setEnabled(false);
        // The trigger edit icon opens the price ladder sheet, which writes its choice into
        // triggerEdit.
        rootView.findViewById(R.id.tedit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTriggerSheet(OrderFragment.this, triggerEdit);
            }
        });

        // Validity date listener

        Calendar c = Calendar.getInstance();
        // Today's date is filled in only when no date was chosen yet, so a date kept across a view
        // rebuild survives.
        if (day == 0) {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DATE);
        }

        validityEdit = rootView.findViewById(R.id.gtd_validity);
        // The date shows as two-digit day, two-digit month and the year; for example day 5 and
        // month 0 show as 05-01 followed by the year, since Calendar months start at 0.
        validityEdit.setText(String.format("%02d", day)
                + "-" + String.format("%02d", month + 1)
                + "-" + year);

        validityEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // The picker opens on the stored date and writes the chosen date back into the
                // fields and the validity text.
                DatePickerDialog d = new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int y, int m, int d) {
                                year = y;
                                month = m;
                                day = d;
                                validityEdit.setText(String.format("%02d", day)
                                        + "-" + String.format("%02d", month + 1)
                                        + "-" + year);
                            }
                        }, year, month, day);
                // The minimum date is the current time, so no past day can be picked as good-till
                // date.
                d.getDatePicker().setMinDate(c.getTimeInMillis());
                d.show();
            }
        });

        // The price edit icon opens the same ladder sheet, this time targeting priceEdit.
        priceEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTriggerSheet(OrderFragment.this, priceEdit);
            }
        });

        // [Group selector listeners]

        setupSelector(R.id.cnc_root, 0);
        setupSelector(R.id.mis_root, 0);

        setupSelector(R.id.market, 1);
        setupSelector(R.id.limit, 1);
        setupSelector(R.id.sl, 1);
        setupSelector(R.id.slm, 1);

        setupSelector(R.id.rglr, 2);
        setupSelector(R.id.bo, 2);

        setupSelector(R.id.co, 2);
        setupSelector(R.id.amio, 2);

        setupSelector(R.id.day, 3);
        setupSelector(R.id.ioc, 3);
        setupSelector(R.id.gtc, 3);
        setupSelector(R.id.gtd, 3);

        // Default selections for the groups

        if (!restoring) {
            productType = R.id.cnc_root;
            orderType = R.id.limit;
            variety = R.id.rglr;
            validity = R.id.day;
        }

        // Sizes are only known after the first layout pass, so the measurements the slide
        // animation needs are taken here.
        movementView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootWidth = rootView.findViewById(R.id.root).getMeasuredWidth();

                View parentView = (View) movementView.getParent();
                parentHeight = parentView.getMeasuredHeight();

                int left = movementView.getPaddingLeft();
                movementCenter = movementView.getMeasuredWidth() / 2 + left;

                FrameLayout.LayoutParams ll =
                        (FrameLayout.LayoutParams) movementView.getLayoutParams();

                // The buy button width before any sliding, restored when the handle returns.
                defaultButtonWidth = buyButton.getWidth();

                LinearLayout.LayoutParams buyParam =
                        (LinearLayout.LayoutParams) buyButton.getLayoutParams();

                buttonMargin = buyParam.leftMargin;
                // Example: a root 1000 wide with buttonMargin 20 gives totalSpace 480.
                int totalSpace = (rootWidth / 2) - buttonMargin;

                ll.leftMargin = 0;
                movementView.setLayoutParams(ll);

                LinearLayout.LayoutParams sellParam =
                        (LinearLayout.LayoutParams) sellButton.getLayoutParams();
                sellMargin = sellParam.rightMargin;

                // Calculate sell button end
                int center = movementCenter;
                // With a handle 100 wide and no padding the centre is 50, so sellMargin becomes
                // 25.
                sellMargin = center / 2;

                // Continuing the example, movementCenter becomes 480 * 2 - (10 + 50) = 900, which
                // animateMovement turns into a right-hand limit of 10 + 900 + 20 = 930.
                movementCenter = totalSpace * 2 - (buttonMargin / 2 + center);

                // The swipe listener is attached only after measuring, so it never works with
                // unset sizes.
                movementView.setOnTouchListener(new SlidingPanelTouchListener(OrderFragment.this));

                // Measure only once
                movementView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Session data
        try {
            // A JSONException while loading the session is printed and leaves session unchanged.
            session = LoginData.getInstance(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Refresh state
        loadState = 0;

        // Subscribe to live quotes when nothing is cached yet
        if (labels == null || labels.length() == 0) {
            if (MainActivityTab.isTablet) {
                MainActivityTab main = (MainActivityTab) context;
                main.subscribeQuote(security.token,
                        security.token
                                + "^" + security.exchangeCode
                                + "^" + security.marketCode);
            } else {
                MainActivity main = (MainActivity) context;
                main.subscribeQuote(security.token,
                        security.token
                                + "^" + security.exchangeCode
                                + "^" + security.marketCode);
            }

        }
        // refreshOrderView loads or fills the data first; refreshOrderForm then sets the field
        // layout for the current selections.
        refreshOrderView();

        refreshOrderForm();

        // The selector listeners return early when the clicked id already equals the stored one,
        // so each saved selection is first reset to its default and then clicked. Example: a saved
        // orderType of market becomes limit, and clicking market then runs the full handler and
        // highlights it.
        if (restoring) {
            // [Button state]

            if (productType == R.id.mis_root) {
                productType = R.id.cnc_root;
                performClickById(R.id.mis_root);
            }

            if (orderType == R.id.market) {
                orderType = R.id.limit;
                performClickById(R.id.market);
            }

            if (orderType == R.id.sl) {
                orderType = R.id.limit;
                performClickById(R.id.sl);
            }

            if (orderType == R.id.slm) {
                orderType = R.id.limit;
                performClickById(R.id.slm);
            }

            if (variety == R.id.amio) {
                variety = R.id.rglr;
                performClickById(R.id.amio);
            }

            if (validity == R.id.ioc) {
                validity = R.id.day;
                performClickById(R.id.ioc);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    // [New Order View]

    @Override public void showData(String price) {
        if (security.instrumentType.equals("FUTCUR") || security.instrumentType.equals("OPTCUR")) {
            tickSize = toDoubleSafe(price) / 10000000.0;
        } else {
            tickSize = toDoubleSafe(price) / 100.0;
        }


        // The raw tick text is kept on the security, while the label shows the derived step.
        security.tickSize = price;
        tickText.setText("" + tickSize);

        // Marks the request as finished and re-enters refreshOrderView for the next stage.
        loadState = 0;
        refreshOrderView();
    }

    /**
     * Applies one streamed quote given as an array of fields. It is ignored unless fields[4]
     * equals the security's token; positions 8 to 11 overwrite the price, indicator, change and
     * percent only when non-empty.
     */
    public void updateQuoteParts(String[] fields) {
        if (security == null || !security.token.equals(fields[4])) return;

        // The open trigger sheet receives the same raw fields, so its ladder follows the stream.
        if (triggerSheet != null) ((TriggerSheetFragment) triggerSheet).populateFromArray(fields);

        try {
            if (!fields[8].isEmpty()) security.ltp = fields[8];
            if (!fields[9].isEmpty()) security.netChangeIndicator = fields[9];
            if (!fields[10].isEmpty()) security.change = fields[10];
            if (!fields[11].isEmpty()) security.changePercent = fields[11];

            String ltp = security.ltp;

            setPriceText(R.id.price, security.netChangeIndicator, ltp);
            setTextById(R.id.value, security.change);
            setTextById(R.id.percent, "(" + security.changePercent + "%)");
            // A non-empty range at position 61 is forwarded to the web view and parsed into
            // priceMin and priceMax.
            if (!fields[61].isEmpty()) {
                String dpr = fields[61];
                ((TradePresenter) presenter).forwardToWebView(security.token, dpr);

                // Split on "-": "100.5-120.5" gives two parts, 100.5 and 120.5. A negative lower
                // bound such as "-5-10" splits into "", "5", "10" and gives -5 and 10; "-5--2"
                // splits into "", "5", "", "2" and gives -5 and -2.
                String[] parts = dpr.split("-");
                if (parts.length == 2) {
                    priceMin = toDoubleSafe(parts[0]);
                    priceMax = toDoubleSafe(parts[1]);
                } else if (parts[0].isEmpty()) {
                    priceMin = toDoubleSafe("-" + parts[1]);
                    priceMax = toDoubleSafe(parts[2].isEmpty() ? "-" + parts[3] : parts[2]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first streamed quote triggers one refresh, unless a request is outstanding (its
        // callback refreshes). It also stops a pending scheduleDetailsFetch.
        if (!detailsRequested) {
            detailsRequested = true;
            if (loadState == 0) refreshOrderView();
        }
    }

    /**
     * Takes a fresher copy of the same security from elsewhere in the app; a different token or no
     * current security is ignored.
     */
    public void updateSecurity(Scrip security) {
        if (this.security == null
                || !security.token.equals(this.security.token)) return;

        // The model is copied even before the view exists; only the labels need rootView, so they
        // are skipped when it is null.
        this.security.copyFrom(security);
        if (rootView == null) return;

        setPriceText(R.id.price, security.netChangeIndicator, security.ltp);
        setTextById(R.id.value, security.change);
        setTextById(R.id.percent, "(" + security.changePercent + "%)");
    }

    /**
     * Presenter callback that replaces the cached labels with the given array, forwards the range
     * value to the web view when the array is long enough, and restarts the refresh.
     */
    @Override public void showPositions(JSONArray positions, JSONArray holdings) {
        labels = positions;

        if (positions == null) labels = new JSONArray();

        // Arrays of 60 or fewer entries skip the forward; a shorter array than the read position
        // is caught and printed.
        if (labels.length() > 60) {
            try {
                ((TradePresenter) presenter).forwardToWebView(security.token,
                        labels.getString(67));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        loadState = 0;
        refreshOrderView();
    }

    @Override
    public void setOrderState(int orderState) {
        // State 0 slides the handle back and leaves the screen, -1 only slides it back so the user
        // can retry, and any other value leaves the screen without the animation.
        if (orderState == 0) {
            animateMovement(1);
            if (MainActivityTab.isTablet) {
                MainActivityTab main = (MainActivityTab) context;
                main.onBackPressed();
            } else {
                MainActivity main = (MainActivity) context;
                main.onBackPressed();
            }

            return;
        }

        if (orderState == -1) {
            animateMovement(1);
            return;
        }
        if (MainActivityTab.isTablet) {
            MainActivityTab main = (MainActivityTab) context;
            main.onBackPressed();
            return;
        }
        MainActivity main = (MainActivity) context;
        main.onBackPressed();
    }

    // [Order placement]

    public void placeOrder(boolean buyOrder) {
        // Builds the order request map from the form and the security and hands it to the
        // presenter. Quantities are multiplied by the lot, selections become the codes the request
        // expects, and a JSONException while reading the login data is printed and sends nothing.
        String priceStr = priceEdit.getText().toString();
        String market = security.market;
        String qtyStr = qtyEdit.getText().toString();

        try {
            LoginData.UserInfo userInfo = LoginData.getInstance(context).userInfo;
            HashMap<String, String> request = new HashMap<>();
            String exchange = security.source;

            // The lot multiplies quantities unless the lot is 0, the exchange is "MCX", or the
            // order is an NSE currency order. Example: quantity 2 with lot 50 sends volume 100.
            int multiplier;
            if (lotSize != 0 && !exchange.equals("MCX")
                    && (!exchange.equals("NSE") || !market.equals("Currency"))) {
                multiplier = lotSize;
            } else {
                multiplier = 1;
            }

            request.put("volume", "" + toIntSafe(qtyStr) * multiplier / 1);
            request.put("price", priceStr);
            // The trigger price is sent only while the trigger field is on screen; otherwise
            // "0.00" goes out.
            request.put("tprice", triggerEdit.isShown() ? triggerPriceText : "0.00");
            request.put("dqty", "" + toIntSafe(discQtyEdit.getText().toString()) * multiplier / 1);
            request.put("ioc", boolToFlag(validity == R.id.ioc));
            request.put("login_token", userInfo.clientName);
            request.put("user_id", userInfo.clientCode);
            request.put("user_name", userInfo.clientType);

            try {
                // A missing price on the security is replaced by "0.00" instead of failing the
                // whole request.
                request.put("current_price", security.ltp);
            } catch (Exception e) {
                e.printStackTrace();
                request.put("current_price", "0.00");
            }

            request.put("blockdeal", "N");
            request.put("pro_client", "1");
            request.put("buy_sell", boolToFlag(buyOrder));
            request.put("series", security.series);
            request.put("token", security.token);
            request.put("nse_token", security.nseToken);
            request.put("bse_token", security.bseToken);
            request.put("symbol", security.bseSymbol != null && !security.bseSymbol.isEmpty()
                    ? security.bseSymbol : security.symbol);

            // Only a GTD validity sets goodTill. Calendar.set changes the date but keeps the
            // current time of day, and the value is in seconds since the epoch.
            long goodTill = 0L;
            if (validity == R.id.gtd) {
                Calendar c = Calendar.getInstance();
                c.set(year, month, day);
                goodTill = c.getTimeInMillis() / 1000L;
            }

            // Uses the same exchange mapping as showQuote: BSE 1, NSE 2, MCX 5 and 3 for anything
            // else.
            request.put("oe_destination", exchange.equals("BSE") ? "1"
                    : exchange.equals("NSE") ? "2" : exchange.equals("MCX") ? "5" : "3");
            request.put("source111", exchange);
            request.put("market111", market);
            // Any order type other than limit, market and sl is sent as SL-M.
            request.put("order_type", orderType == R.id.limit ? "LIMIT"
                    : orderType == R.id.market ? "MARKET" : orderType == R.id.sl ? "SL" : "SL-M");
            request.put("amo_order", "" + (variety == R.id.amio));
            request.put("oe_market_id", market.equals("Equity") ? "1"
                    : market.equals("Derivative") ? "2"
                    : market.equals("Commodities") ? "3" : market.equals("Currency") ? "4" : "0");

            // Only MCX sends the chosen good-till date. BSE sends "2" for equity and "1"
            // otherwise, and NSE and all other exchanges send "0".
            String goodTillDate;
            if (exchange.equals("NSE")) {
                goodTillDate = "0";
            } else if (exchange.equals("BSE")) {
                goodTillDate = market.equals("Equity") ? "2" : "1";
            } else if (exchange.equals("MCX")) {
                goodTillDate = "" + goodTill;
            } else {
                goodTillDate = "0";
            }

            request.put("oe_good_till_date", goodTillDate);
            request.put("oe_good_till_cancel", exchange.equals("MCX") ? "0" : "");
            request.put("oe_segment", market.equals("Equity") ? "1" : "NA");
            // Equity orders on BSE or NSE get book type "3" for stop-loss types and "1" for limit
            // or market; everything else gets "NA".
            request.put("oe_book_type", market.equals("Equity") && (exchange.equals("BSE") || exchange.equals("NSE"))
                    ? orderType != R.id.limit && orderType != R.id.market ? "3" : "1" : "NA");
            request.put("oe_group", market.equals("Equity") && exchange.equals("BSE") ? "A" : "NA");
            request.put("OEFIELD3", boolToYesNo(productType == R.id.cnc_root));
            // Example: a market order on MCX with a price of 0 sends "2"; any stop-loss type sends
            // "3"; all other orders send "1".
            request.put("OEField1", orderType == R.id.market && toDoubleSafe(priceStr) == 0.0 && exchange.equals("MCX")
                    ? "2" : orderType != R.id.limit && orderType != R.id.market ? "3" : "1");
            request.put("OESettlor", !market.equals("Equity") ? "" : "NA");

            // AMO sends status "4", regular "2", and any other variety "5".
            String status = "5";
            if (variety == R.id.amio) {
                status = "4";
            } else if (variety == R.id.rglr) {
                status = "2";
            }
            request.put("oe_status", status);

            int strike;
            try {
                // The strike is sent in hundredths, so "1250.5" becomes 125050; a missing or
                // unparsable strike sends 0.
                strike = (int) (Float.parseFloat(security.strikePrice) * 100.0F);
            } catch (Exception e) {
                e.printStackTrace();
                strike = 0;
            }

            request.put("OEInstrumentType", security.instrumentType);
            request.put("OEExpiryDate", security.expiryDate);
            request.put("OEOptionType", security.optionType);
            request.put("OEStrikePrice", "" + strike);
            request.put("OEAdminUSID", userInfo.clientCode);

            ((TradePresenter) presenter).placeOrder(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the form and shows the confirmation dialog for the chosen side. It returns true
     * once the dialog is shown, and false on a validation failure, a finishing activity or any
     * exception.
     */
    public final boolean confirmOrder(final boolean buyOrder) {
        try {
            // validateOrder returns true when a check fails, and in that case it has already shown
            // the error and slid the handle back.
            if (validateOrder(buyOrder)) return false;

            buy = buyOrder;
            // A finishing activity cannot host a new dialog, so the order is not offered.
            if (MainActivityTab.isTablet) {
                if (((MainActivityTab) context).isFinishing()) return false;
            } else if (((MainActivity) context).isFinishing()) {
                return false;
            }

            final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_close_order);
            dialog.setCancelable(true);

            TextView desc = (TextView) dialog.findViewById(R.id.desc);

            String typeName = orderType == R.id.limit ? "LIMIT"
                    : orderType == R.id.market ? "MARKET"
                    : orderType == R.id.sl ? "SL"
                    : orderType == R.id.slm ? "SL-M" : "";

            // The quantities are saved before anything else so a later rebuild with restoring set
            // can refill the fields.
            savedDiscQty = toIntSafe(discQtyEdit.getText().toString());
            savedQty = toIntSafe(qtyEdit.getText().toString());

            String priceStr = priceEdit.getText().toString();
            // A price of 0 or unparsable text reads as market price in the summary.
            String priceLabel = toDoubleSafe(priceStr) == 0.0 ? "Market price" : priceStr;

            String message = getResString(R.string.do_you_add_order) + " " + typeName + " "
                    + (productType == R.id.cnc_root ? "CNC " : "MIS ")
                    + (buy ? "BUY order for " : "SELL order for ")
                    + security.displayName + " " + qtyEdit.getText().toString() + " qty "
                    + (savedDiscQty > 0 ? savedDiscQty + " disc qty " : "")
                    + "@ " + priceLabel + " in " + security.source + "?";

            // Sells that need authorisation show an explanation with a link in place of the order
            // summary; all other orders show the summary text.
            if (!buyOrder && needsEdis()) {
                ((TextView) dialog.findViewById(R.id.symbol)).setText("Electronic Delivery Instructions (EDIS)");
                SpannableString text = new SpannableString("You have to authorise this stock at NSDL (your Demat depository) to complete the sell transaction. If you choose to continue, you will be taken to NSDL's website to authorise this sale. Know More...");
                ServerConfig.getTermsUrl(context.getPackageName());
                LinkSpan span = new LinkSpan("https://www.broker.example/Terms_And_Condition.aspx", context);
                // Link on "Know More"
                text.setSpan(span, 186, 195, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.listener = new OpenLinkListener(this);
                desc.setText(text);
                desc.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                desc.setText(message);
            }

            // Cancelling returns the handle to the start and clears both restoring and edisPending
            // so the next refresh behaves normally.
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slideBackToStart(OrderFragment.this);
                    dialog.dismiss();
                    restoring = false;
                    edisPending = false;
                }
            });

            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The authorisation branch sets restoring so that, when the user returns from
                    // the web page, the rebuilt form keeps the current entries and selections.
                    if (!buyOrder && needsEdis()) {
                        // The sale has to be authorised at the depository first
                        restoring = true;
                        try {
                            LoginData.UserInfo userInfo = LoginData.getInstance(context).userInfo;
                            String priceStr = priceEdit.getText().toString();
                            String market = security.market;
                            String qtyStr = qtyEdit.getText().toString();
                            String exchange = security.source;

                            long goodTill = 0L;
                            if (validity == R.id.gtd) {
                                Calendar c = Calendar.getInstance();
                                c.set(year, month, day);
                                goodTill = c.getTimeInMillis() / 1000L;
                            }

                            int strike;
                            try {
                                strike = (int) (Float.parseFloat(security.strikePrice) * 100.0F);
                            } catch (Exception e) {
                                e.printStackTrace();
                                strike = 0;
                            }

                            String field1;
                            // Same OEField1 choice as placeOrder: "2" for a market order on MCX
                            // with price 0, "3" for stop-loss types and "1" otherwise.
                            if (orderType == R.id.market && toDoubleSafe(priceStr) == 0.0 && exchange.equals("MCX")) {
                                field1 = "2";
                            } else if (orderType != R.id.limit && orderType != R.id.market) {
                                field1 = "3";
                            } else {
                                field1 = "1";
                            }

                            int multiplier;
                            if (lotSize != 0 && !exchange.equals("MCX")
                                    && (!exchange.equals("NSE") || !market.equals("Currency"))) {
                                multiplier = lotSize;
                            } else {
                                multiplier = 1;
                            }

                            String goodTillDate;
                            if (exchange.equals("NSE")) {
                                goodTillDate = "0";
                            } else if (exchange.equals("BSE")) {
                                goodTillDate = market.equals("Equity") ? "2" : "1";
                            } else if (exchange.equals("MCX")) {
                                goodTillDate = "" + goodTill;
                            } else {
                                goodTillDate = "0";
                            }

                            // The query carries the same fields and codes as placeOrder, with text
                            // values percent-encoded through encodeParam; numbers, fixed codes and
                            // the good-till value are added as they are.
                            String query = "?volume=" + toIntSafe(qtyStr) * multiplier / 1
                                    + "&price=" + encodeParam(priceStr)
                                    + "&tprice=" + encodeParam(triggerEdit.isShown() ? triggerPriceText : "0.00")
                                    + "&dqty=" + toIntSafe(discQtyEdit.getText().toString()) * multiplier / 1
                                    + "&ioc=" + boolToFlag(validity == R.id.ioc)
                                    + "&blockdeal=N&pro_client=1&buy_sell=" + boolToFlag(buyOrder)
                                    + "&series=" + encodeParam(security.series)
                                    + "&login_token=" + encodeParam(userInfo.clientName)
                                    + "&user_id=" + encodeParam(userInfo.clientCode)
                                    + "&user_name=" + encodeParam(userInfo.clientType)
                                    + "&token=" + encodeParam(security.token)
                                    + "&nse_token=" + encodeParam(security.nseToken)
                                    + "&bse_token=" + encodeParam(security.bseToken)
                                    + "&symbol=" + encodeParam(security.bseSymbol != null && !security.bseSymbol.isEmpty()
                                    ? security.bseSymbol : security.symbol)
                                    + "&oe_destination=" + (exchange.equals("BSE") ? "1"
                                    : exchange.equals("NSE") ? "2" : exchange.equals("MCX") ? "5" : "3")
                                    + "&oe_market_id=" + (market.equals("Equity") ? "1"
                                    : market.equals("Derivative") ? "2"
                                    : market.equals("Commodities") ? "3" : market.equals("Currency") ? "4" : "0")
                                    + "&oe_good_till_date=" + goodTillDate
                                    + "&oe_good_till_cancel=" + (!exchange.equals("MCX") ? "" : "0")
                                    + "&oe_segment=" + (market.equals("Equity") ? "1" : "NA")
                                    + "&oe_book_type=" + (market.equals("Equity") && (exchange.equals("BSE") || exchange.equals("NSE"))
                                    ? orderType != R.id.limit && orderType != R.id.market ? "3" : "1" : "NA")
                                    + "&oe_group=" + (market.equals("Equity") && exchange.equals("BSE") ? "A" : "NA")
                                    + "&OEFIELD3=" + boolToYesNo(productType == R.id.cnc_root)
                                    + "&OEInstrumentType=" + encodeParam(security.instrumentType)
                                    + "&OEExpiryDate=" + encodeParam(security.expiryDate)
                                    + "&OEOptionType=" + encodeParam(security.optionType)
                                    + "&OEStrikePrice=" + strike
                                    + "&OEAdminUSID=" + encodeParam(userInfo.clientCode)
                                    + "&OESettlor=" + (!market.equals("Equity") ? "" : "NA")
                                    + "&OEField1=" + field1
                                    + "&oe_status=" + (variety == R.id.amio ? "4" : R.id.rglr == variety ? "2" : "5")
                                    + "&nsdl_id=";

                            // The check code stays empty when the login data cannot be read.
                            String nsdlId = "";
                            try {
                                nsdlId = LoginData.getInstance(context).nsdlCheckCode;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Besides the order fields, the query adds readable names for the
                            // selections. Any validity other than DAY is reported as IOC.
                            query = query + encodeParam(nsdlId)
                                    + "&order_type=" + (orderType == R.id.limit ? "LIMIT"
                                    : orderType == R.id.market ? "MARKET"
                                    : orderType == R.id.sl ? "SL" : "SL-M")
                                    + "&mis_cnc=" + (productType != R.id.cnc_root ? "MIS" : "CNC")
                                    + "&order_regular=" + (R.id.rglr == variety ? "RGLR" : "AMO")
                                    + "&day_ioc=" + (validity == R.id.day ? "DAY" : "IOC");

                            // The EDIS host comes from session.nsdlDomain when set. Otherwise
                            // ServerConfig.baseUrl is used unless it points at the default trading
                            // host, in which case the default "beta" path is kept.
                            String baseUrl = "https://trading.broker.example/beta/";
                            if (session.nsdlDomain.isEmpty()) {
                                if (!ServerConfig.baseUrl.contains("trading.broker.example")) {
                                    baseUrl = ServerConfig.baseUrl;
                                }
                            } else {
                                baseUrl = session.nsdlDomain;
                            }

                            if (baseUrl.lastIndexOf("/") != baseUrl.length() - 1) {
                                baseUrl = baseUrl + "/";
                            }

                            if (MainActivityTab.isTablet) {
                                ((MainActivityTab) context).openWebPage("eDIS", baseUrl + "nsdl_form.php" + query, false);
                            } else {
                                ((MainActivity) context).openWebPage("eDIS", baseUrl + "nsdl_form.php" + query, false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Orders that need no authorisation are placed at once, clearing the
                        // restore flags first.
                        restoring = false;
                        edisPending = false;
                        placeOrder(buyOrder);
                    }

                    // The dialog closes on both branches, after the web page or the order request
                    // has been started.
                    dialog.dismiss();
                }
            });

            dialog.show();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Query values go into a URL, so they are percent-encoded
    private static String encodeParam(String value) {
        // Percent-encodes text for a URL query; a null value is first turned into the text "null".
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    // [Quote View]

    @Override
    public void setProgressVisible(boolean state) {
        // The flag is not read; each call enables the swipe handle.
        movementView.setEnabled(true);
    }

    @Override
    public void setLoading(boolean state) {
        // The flag is not read; each call disables the swipe handle so no swipe can start while
        // the presenter is busy.
        movementView.setEnabled(false);
    }

    /**
     * Overwrites the scrip from a quote response. Missing keys become "". Source and market, and
     * the exchange and market codes derived from them, are only taken for a holding or a scrip
     * that has no source yet.
     * Open, high, low and close keep their old values when the response holds an empty value, and
     * the change and percent when it lacks the diff keys.
     */
    @Override public void showQuote(JSONObject jso) {
        if (holding != null || security.source.isEmpty()) {
            String source = getJsonString(jso, "Source");
            String market = getJsonString(jso, "Market");
            security.source = source;
            security.market = market;

            // Codes follow the same mapping as placeOrder, for example "NSE" and "Equity" give
            // exchange code 2 and market code 1.
            security.exchangeCode = "" + (source.equals("BSE") ?
                    1 : source.equals("NSE") ?
                    2 : source.equals("MCX") ?
                    5 : 3);

            security.marketCode = "" + (market.equals("Equity") ?
                    1 : market.equals("Derivative") ?
                    2 : market.equals("Commodities") ?
                    3 : market.equals("Currency") ?
                    4 : 0);
        }

        security.symbol = getJsonString(jso, "Symbol");
        security.nseToken = getJsonString(jso, "NSETOKEN");
        security.bseToken = getJsonString(jso, "BSETOKEN");
        security.volume = getJsonString(jso, "VolumeTradedToday");
        security.ltp = getJsonString(jso, "LastTradedPrice");
        security.netChangeIndicator = getJsonString(jso, "NetChangeIndicator");
        security.change = getJsonString(jso, "NetChange");
        security.changePercent = getJsonString(jso, "NetChangePercentage");
        security.lastTradeQty = getJsonString(jso, "LastTradeQuantity");
        security.lastTradeTime = getJsonString(jso, "LastTradeTime");
        security.avgTradePrice = getJsonString(jso, "AverageTradePrice");
        security.totalBuyQty = getJsonString(jso, "TotalBuyQuantity");
        security.totalSellQty = getJsonString(jso, "TotalSellQuantity");

        String closePrice = sanitizePrice(getJsonString(jso, "ClosePrice"));
        if (!security.isEmptyValue(closePrice)) security.close = closePrice;
        String openPrice = sanitizePrice(getJsonString(jso, "OpenPrice"));
        if (!security.isEmptyValue(openPrice)) security.open = openPrice;
        String highPrice = sanitizePrice(getJsonString(jso, "HighPrice"));
        if (!security.isEmptyValue(highPrice)) security.high = highPrice;
        String lowPrice = sanitizePrice(getJsonString(jso, "LowPrice"));
        if (!security.isEmptyValue(lowPrice)) security.low = lowPrice;

        security.yearLow = getJsonString(jso, "YearlyLow");
        security.yearHigh = getJsonString(jso, "YearlyHigh");
        security.valueTradedToday = getJsonString(jso, "ValueTradedToday");
        security.numberOfTradesToday = getJsonString(jso, "NumberOfTradesToday");
        security.upperCircuit = getJsonString(jso, "UpperCircuit");
        security.lowerCircuit = getJsonString(jso, "LowerCircuit");
        security.buyExchange = getJsonString(jso, "BuyExchange");
        security.sellExchange = getJsonString(jso, "SellExchange");
        if (jso.has("ABSOLUTEDIFF"))
            security.change = getJsonString(jso, "ABSOLUTEDIFF");
        if (jso.has("PERCENTAGEDIFF"))
            security.changePercent = getJsonString(jso, "PERCENTAGEDIFF");
        security.underlyingLtp = getJsonString(jso, "UNDERLYINGLTP");
        security.lastUpdateTime = getJsonString(jso, "LastUpdateTime");
        security.series = getJsonString(jso, "Series");
        security.instrumentType = getJsonString(jso, "InstrumentType");
        // expiryDate is read twice; the later read of "Expirydate" overrides the value from
        // "OEExpiryDate".
        security.expiryDate = getJsonString(jso, "OEExpiryDate");
        security.strikePrice = getJsonString(jso, "OEStrikePrice");
        security.optionType = getJsonString(jso, "OEOptionType");
        security.isin = getJsonString(jso, "ISINNumber");
        security.bseGroup = getJsonString(jso, "BSEGroup");
        security.bseSymbol = getJsonString(jso, "BSESymbol");
        security.boardLot = getJsonString(jso, "BoardLot");
        security.daysToExpiry = getJsonString(jso, "DaysToExpiry");
        security.multiplier = getJsonString(jso, "Multiplier");
        security.pqFactor = getJsonString(jso, "PQFactor");
        security.tradingUnit = getJsonString(jso, "TradingUnit");
        security.expiryDate = getJsonString(jso, "Expirydate");
        security.openInterest = getJsonString(jso, "OpenInterest");
        security.openInterestHigh = getJsonString(jso, "openInterestHigh");
        security.openInterestLow = getJsonString(jso, "openInterestLow");
        security.securityKey = getJsonString(jso, "SecurityKey");
        security.settlementType = getJsonString(jso, "SettlementType");
        security.underlyingAsset = getJsonString(jso, "UnderlyingAsset");
        security.repoTenure = getJsonString(jso, "RepoTenure");
        security.securityType = getJsonString(jso, "SecurityType");
        security.transferable = getJsonString(jso, "Transferable");
        security.futureLtp = getJsonString(jso, "FutureLTP");
        security.borrowAmt = getJsonString(jso, "BorrowAMT");
        security.borrowRate = getJsonString(jso, "BorrowRate");
        security.lendAmt = getJsonString(jso, "LendAMT");
        security.lendRate = getJsonString(jso, "LendRATE");
        security.lastTradeRate = getJsonString(jso, "LastTradeRate");
        security.lastTradeAmt = getJsonString(jso, "LastTradeAMT");
        // Clearing the flag keeps refreshOrderView from starting the fetchQuote stage again for
        // this security.
        security.needsDetails = false;

        try {
            // The lot is read directly, so a missing "BoardLot" throws; the error is printed and
            // the old lot and label stay.
            lotSize = toIntSafe(jso.getString("BoardLot"));
            setTextById(R.id.lot, jso.getString("BoardLot"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadState = 0;
        refreshOrderView();
    }

    @Override
    public void hideProgress() {
        // While a staged request is outstanding the form is not revealed, because the next
        // callback will refresh it.
        if (loadState == 1) return;

        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override public void run() {
                    refreshForm(OrderFragment.this);
                    updatesButton.showIdle();
                    updatesButton.setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.root).setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // [Order display]

    @Override
    public void showTradeResult(String scrip, String result) {
        // A result with the same scrip and text as the last one, arriving within 2000 ms of the
        // last order time, is dropped and the stored pair is cleared.
        if (MainActivityTab.isTablet) {
            MainActivityTab main = (MainActivityTab) context;
            if (scrip.equals(main.lastOrderScrip)
                    && result.equals(main.lastOrderResult)
                    && System.currentTimeMillis() - main.lastOrderTime < 2000L) {
                main.lastOrderResult = "";
                main.lastOrderScrip = "";
                return;
            }

            // Any other result is stored as pending on the activity and shown by a runnable posted
            // 2000 ms later; the tablet uses OrderTakenRunnable and the phone OrderSuccessTask.
            main.pendingOrderResult = result;
            main.pendingOrderScrip = scrip;
            if (main.orderHandler != null) main.orderHandler = null;
            main.orderHandler = new Handler();
            main.orderRunnable = new OrderTakenRunnable(main);
            main.orderHandler.postDelayed(main.orderRunnable, 2000L);
            return;
        }

        MainActivity main = (MainActivity) context;

        System.out.println(scrip + " " + result + " neworder123 "
                + System.currentTimeMillis() + " " + main.lastOrderTime + " " + (System.currentTimeMillis() - main.lastOrderTime) + " " + scrip.equals(main.lastOrderScrip) + " " + result.equals(main.lastOrderResult) +
                " " + main.lastOrderScrip + " " + main.lastOrderResult + " " + (System.currentTimeMillis() - main.lastOrderTime < 2000L));
        if (scrip.equals(main.lastOrderScrip) && result.equals(main.lastOrderResult)
                && System.currentTimeMillis() - main.lastOrderTime < 2000L) {
            main.lastOrderResult = "";
            main.lastOrderScrip = "";
            return;
        }

        main.pendingOrderResult = result;
        main.pendingOrderScrip = scrip;
        if (main.orderHandler != null) main.orderHandler = null;
        main.orderHandler = new Handler();
        main.orderRunnable = new OrderSuccessTask(main);
        main.orderHandler.postDelayed(main.orderRunnable, 2000L);
    }

    @Override
    public void showProgress() {
        // Shows the loading button in place of the form's action, coloured green for a buy and red
        // for a sell, on the main thread.
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override public void run() {
                    MyLoadingButton button = updatesButton;
                    int color = buy ? R.color.greenRnd : R.color.redRnd;
                    ((GradientDrawable) button.buttonLayout.getBackground())
                            .setColor(androidx.core.content.ContextCompat.getColor(button.getContext(), color));
                    updatesButton.setVisibility(View.VISIBLE);
                    updatesButton.showLoading();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showMessage(String msg) {
        // Empty messages are dropped, and a toast is only shown while ToastManager reports the
        // context as active for this fragment.
        if (msg.isEmpty()) return;
        if (ToastManager.isContextActive(context, this)) {
            ToastManager.showToast(context, msg, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void showResponse(String errRes) {
        // A response timeout stops the activity's "order" and "trade" stopwatches before the
        // alert; the map must hold both keys.
        if (errRes.contains("Oops! response timeout.")) {
            HashMap<String, Stopwatch> stopwatches;
            if (MainActivityTab.isTablet) {
                MainActivityTab main = (MainActivityTab) context;
                main.refreshTimers.get("order").stop();
                stopwatches = main.refreshTimers;
            } else {
                MainActivity main = (MainActivity) context;
                main.refreshTimers.get("order").stop();
                stopwatches = main.refreshTimers;
            }

            stopwatches.get("trade").stop();
        }
        AppActions.showAlert(context, this, errRes);
    }

    /**
     * Encodes a flag as "1" or "0", the form the order request uses for buy_sell and ioc.
     */
    public String boolToFlag(boolean state) {
        return state ? "1" : "0";
    }

    /**
     * Encodes a flag as "Y" or "N"; OEFIELD3 and needsEdis use it for the CNC product choice.
     */
    public String boolToYesNo(boolean state) {
        return state ? "Y" : "N";
    }

    @Override
    public void showResult(String html) {
        // Makes the web view visible and renders the given HTML in it.
        webView.setVisibility(View.VISIBLE);
        webView.loadData(html, "text/html", "utf-8");
    }

    @Override
    public void showOrderStatus(String type, String status) {

        // Passes a status pair to the activity, which displays it.
        if (MainActivityTab.isTablet) {
            MainActivityTab main = (MainActivityTab) context;
            main.showPair(type, status);
            return;
        }
        MainActivity main = (MainActivity) context;
        main.showPair(type, status);
    }

    /**
     * Triggers the button's click listener, so programmatic selections go through the same code
     * path as a tap.
     */
    public final void performClickById(int id) {
        rootView.findViewById(id).performClick();
    }

    // group: 0 product, 1 order type, 2 variety, 3 validity
    public final void setupSelector(final int viewId, final int group) {
        // Registers one selector button. Each click stores the button's id in its group's field,
        // restyles the group and, except for the product group, reruns refreshOrderForm.
        rootView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                if (group == 0) {
                    // Clicking the already selected product does nothing; onViewCreated relies on
                    // this when it resets the field before clicking.
                    if (productType == viewId) return;

                    int[] ids = new int[]{
                            R.id.cnc_root, R.id.cnc, R.id.cnc_full,
                            R.id.mis_root, R.id.mis, R.id.mis_full
                    };

                    View del;
                    TextView tv;

                    // Product buttons are composite: each triplet in ids is the clickable root and
                    // its two labels, all restyled together.
                    for (int j = 0; j < ids.length; j += 3) {
                        del = rootView.findViewById(ids[j]);
                        int le = del.getPaddingLeft();
                        int tp = del.getPaddingTop();
                        int rt = del.getPaddingRight();
                        int bt = del.getPaddingBottom();

                        // Setting a background resource can replace the view's padding with the
                        // drawable's, so the padding is saved before and put back after.
                        del.setBackgroundResource(viewId == ids[j] ?
                                R.drawable.txt_sel : R.drawable.but_sel_white1);

                        del.setPadding(le, tp, rt, bt);

                        tv = rootView.findViewById(ids[j + 1]);
                        tv.setTextColor(context.getResources()
                                .getColor(viewId == ids[j] ?
                                        R.color.white : R.color.tClr3));

                        tv = rootView.findViewById(ids[j + 2]);
                        tv.setTextColor(context.getResources()
                                .getColor(viewId == ids[j] ?
                                        R.color.white : R.color.tClr3));
                    }

                    productType = viewId;

                    // For new orders, and only when setting 2 of the defaults equals 2, the
                    // product choice is saved as the default: 1 for MIS and 2 for CNC.
                    // refreshOrderView reads it back through the same numbers.
                    if (holding == null && position == null
                            && ((TradePresenter) presenter).getDefaultSettings()[2] == 2) {
                        ((TradePresenter) presenter).setDefaultSetting(0,
                                productType == R.id.mis_root ? 1 : 2);
                    }
                    // The product group returns here and skips the shared restyling and the
                    // refreshOrderForm call below.
                    return;
                } else if (group == 1) {
                    if (orderType == viewId) return;

                    // [Order type]
                    resetGroup(new int[]{R.id.market,
                            R.id.limit, R.id.sl, R.id.slm});

                    orderType = viewId;

                    // Under the same condition the order type is saved as default: market 1, limit
                    // 2, sl 3 and slm 4, the numbers refreshOrderView reads back.
                    if (holding == null && position == null
                            && ((TradePresenter) presenter).getDefaultSettings()[2] == 2) {
                        ((TradePresenter) presenter).setDefaultSetting(1,
                                orderType == R.id.market ? 1 :
                                        orderType == R.id.limit ? 2 :
                                                orderType == R.id.sl ? 3 : 4);
                    }
                } else if (group == 2) {
                    if (variety == viewId) return;

                    resetGroup(new int[]{R.id.rglr, R.id.bo, R.id.co, R.id.amio});
                    variety = viewId;
                } else if (group == 3) {
                    if (validity == viewId) return;

                    resetGroup(new int[]{R.id.day, R.id.ioc, R.id.gtc, R.id.gtd});
                    validity = viewId;
                }

                // Shared tail for groups 1 to 3: the clicked button gets the selected style,
                // keeping its padding, and the form layout is recomputed.
                int le = view.getPaddingLeft();
                int tp = view.getPaddingTop();
                int rt = view.getPaddingRight();
                int bt = view.getPaddingBottom();

                view.setBackgroundResource(R.drawable.txt_sel);

                ((TextView) view).setTextColor(context.getResources().getColor(R.color.white));
                view.setPadding(le, tp, rt, bt);

                refreshOrderForm();
            }
        });
    }

    /**
     * Gives every button in the list the unselected style, keeping each button's padding.
     */
    public final void resetGroup(int[] x) {

        TextView bt;
        for (int i = 0; i < x.length; i++) {
            bt = rootView.findViewById(x[i]);

            int le = bt.getPaddingLeft();
            int tp = bt.getPaddingTop();
            int rt = bt.getPaddingRight();
            int bm = bt.getPaddingBottom();

            bt.setBackgroundResource(R.drawable.but_sel_white1);

            bt.setPadding(le, tp, rt, bm);

            bt.setTextColor(context.getResources().getColor(R.color.tClr3));
        }
    }

    /**
     * Greys out a button and stops it from taking clicks; refreshOrderForm uses this for order
     * types a bracket or cover order does not allow.
     */
    public final void disableButton(int id) {
        View button = rootView.findViewById(id);
        button.setEnabled(false);
        button.setBackgroundResource(R.color.sel);
    }

    public final void enableButton(int id) {
        View button = rootView.findViewById(id);
        // Only a disabled button is touched, so an enabled button keeps its current background,
        // including the selected highlight.
        if (!button.isEnabled()) {
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.but_sel_white1);
        }
    }

    /**
     * Shows a value with a sign prefix and colour. Values parsing to 0 or more get "+", so "12.5"
     * shows "+12.5" and "-3" stays as is; the colour is green only when the sign text is "+".
     * Empty values are ignored.
     */
    public final void setPriceText(int key, String sign, String value) {
        if (value.isEmpty()) return;

        try {
            TextView textView = rootView.findViewById(key);
            textView.setText(toDoubleSafe(value) >= 0 ? "+" + value : value);

            textView.setTextColor(sign.equals("+") ?
                    context.getResources().getColor(R.color.txtGrn) :
                    context.getResources().getColor(R.color.txtRed));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // [Set trigger]

    public static void showTriggerSheet(OrderFragment page, EditText view) {
        // A new sheet is created each time; its listener writes the chosen price into the given
        // field.
        page.triggerSheet = new TriggerSheetFragment();
        ((TriggerSheetFragment) page.triggerSheet).
                listener = new InputFieldHolder(page, view);

        page.triggerSheet.show(page.getActivity().
                        getSupportFragmentManager(),
                "TriggerSheetFragment");

        ((TriggerSheetFragment) page.triggerSheet).data = page.labels;

        // The ladder is filled at once only when the sheet already has a context; otherwise the
        // sheet fills it later from the data set here.
        if (((TriggerSheetFragment) page.triggerSheet).context != null) {
            ((TriggerSheetFragment) page.triggerSheet).populateLadder();
        }
    }

    /**
     * Replaces null, or text parsing to -20000000, with "0.00"; any other text is returned
     * unchanged.
     */
    public final String sanitizePrice(String str) {
        try {
            if (str == null || toDoubleSafe(str) == -20000000) {
                str = "0.00";
            }

            return str;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0.00";
    }

    /**
     * Central refresh, run after every stage callback. It sets up the exchange layout and side
     * buttons, then either starts the next missing fetch and returns, or fills the form from the
     * quote, checks the price range and finally reveals the form.
     */
    public final void refreshOrderView() {
        // Nothing is done before the view exists, without labels, or while the fragment is
        // detached, so early calls from setOrderDetailsFrom are harmless.
        if (rootView == null || labels == null || !isAdded()) return;

        ((TradePresenter) presenter).attachView(this);

        // MCX securities show their own set of fields and the GTC and GTD validity buttons; all
        // other exchanges hide those and show the regular fields.
        if (security.exchange.equals("MCX")) {
            rootView.findViewById(R.id.forMcx0).setVisibility(View.GONE);
            rootView.findViewById(R.id.forMcx1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.forMcx2).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.forMcx3).setVisibility(View.GONE);
            rootView.findViewById(R.id.forMcx4).setVisibility(View.GONE);

            rootView.findViewById(R.id.forMcx5).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.gtc).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.gtd).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.forMcx0).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.forMcx4).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.forMcx3).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.forMcx5).setVisibility(View.GONE);
            rootView.findViewById(R.id.forMcx1).setVisibility(View.GONE);
            rootView.findViewById(R.id.forMcx2).setVisibility(View.GONE);

            rootView.findViewById(R.id.gtc).setVisibility(View.GONE);
            rootView.findViewById(R.id.gtd).setVisibility(View.GONE);
        }

        try {
            // The side buttons show the loading text until the last stage succeeds and puts in the
            // buy or sell label.
            if (position == null && holding == null) {
                setTextById(R.id.symbol, getResString(R.string.neworder)
                        + "- " + security.displayName);
                if (buy) {
                    buyButton.setBackgroundResource(R.drawable.rnd_rect_green);
                    sellButton.setBackgroundResource(R.drawable.rnd_rect_green1);
                    ((TextView) buyButton).setText(""); ((TextView) sellButton).setText(getResString(R.string.loading));
                } else {
                    buyButton.setBackgroundResource(R.drawable.rnd_rect_redl);
                    sellButton.setBackgroundResource(R.drawable.rnd_rect_red);
                    ((TextView) buyButton).setText(""); ((TextView) sellButton).setText(getResString(R.string.loading));
                }

                // Saved defaults are applied by clicks so the buttons highlight as well. Default 1
                // for the product selects MIS, and order type defaults 1, 3 and 4 select market,
                // sl and slm; limit is already selected.
                if (!restoring) {
                    int[] defaults = ((TradePresenter) presenter).getDefaultSettings();
                    if (defaults[0] == 1) {
                        performClickById(R.id.mis_root);
                    }

                    if (defaults[1] == 1) {
                        performClickById(R.id.market);
                    }

                    if (defaults[1] == 3) {
                        performClickById(R.id.sl);
                    }

                    if (defaults[1] == 4) {
                        performClickById(R.id.slm);
                    }
                }

                setTextById(R.id.type, security.exchange);
            } else if (holding != null) {
                setTextById(R.id.symbol, (addMore ? getString(R.string.add) : getString(R.string.sell))
                        + "- " + security.displayName);

                setTextById(R.id.type, security.exchange);
                buy = addMore;
                if (!restoring) {
                    performClickById(R.id.limit);
                }

                if (buy) {
                    buyButton.setBackgroundResource(R.drawable.rnd_rect_green);
                    sellButton.setBackgroundResource(R.drawable.rnd_rect_green1);
                    ((TextView) buyButton).setText(""); ((TextView) sellButton).setText(getResString(R.string.loading));
                } else {
                    buyButton.setBackgroundResource(R.drawable.rnd_rect_redl);
                    sellButton.setBackgroundResource(R.drawable.rnd_rect_red);
                    ((TextView) buyButton).setText(""); ((TextView) sellButton).setText(getResString(R.string.loading));
                }

                ((ImageView) rootView.findViewById(R.id.move_icon))
                        .setImageResource(R.drawable.right);
            } else {
                setTextById(R.id.symbol, (addMore ?
                        context.getString(R.string.sq_off) : context.getString(R.string.add_more))
                        + " - " + security.displayName);
                setTextById(R.id.type, security.exchange);
                if (!restoring) {
                    performClickById(position.intraCnc.equals("CNC") ?
                            R.id.cnc_root : R.id.mis_root);
                }

                // A long position, with a carry-forward quantity of 0 or more, gives a buy;
                // addMore flips it.
                buy = toIntSafe(position.cfQty) >= 0;
                if (addMore) buy = !buy;

                if (!restoring) performClickById(R.id.limit);

                if (buy) {
                    buyButton.setBackgroundResource(R.drawable.rnd_rect_green);
                    sellButton.setBackgroundResource(R.drawable.rnd_rect_green1);
                    ((TextView) buyButton).setText(""); ((TextView) sellButton).setText(getResString(R.string.loading));
                } else {
                    buyButton.setBackgroundResource(R.drawable.rnd_rect_redl);
                    sellButton.setBackgroundResource(R.drawable.rnd_rect_red);
                    ((TextView) buyButton).setText(""); ((TextView) sellButton).setText(getResString(R.string.loading));
                }

                ((ImageView) rootView.findViewById(R.id.move_icon)).setImageResource(R.drawable.right);
            }

            // First stage: a security that still needs details gets one fetchQuote call. New
            // orders send a type code from the market type with code-specific extra keys and use
            // request type 0; holdings send only the token with type 2.
            if (security.needsDetails && !marginFetched) {
                int type = 2;

                LoginData.UserInfo userInfo = LoginData.getInstance(context).getUserInfo();
                HashMap<String, String> request = new HashMap<>();
                request.put("login_token", userInfo.clientName);
                request.put("user_id", userInfo.clientCode);

                if (holding == null) {
                    String typeCode = "0";
                    String marketType = security.marketType;
                    if (marketType.equals("Equity")) {
                        typeCode = "EQ";
                    } else if (marketType.equals("Derivative")) {
                        typeCode = "NSEDER";
                    } else if (marketType.equals("Commodities")) {
                        typeCode = "MCXCOM";
                    } else if (marketType.equals("Currency")) {
                        typeCode = "NSECUR";
                    }

                    request.put("type", typeCode);
                    request.put("symbol_type", typeCode);
                    request.put("symbol_token", security.token);

                    if (typeCode.equals("EQ")) {
                        String exchange = security.exchange;
                        request.put("from", exchange);
                        request.put("scid", security.token);
                        request.put("isin", security.isin);
                        request.put("exchange", "" + (exchange.equals("BSE") ?
                                1 : exchange.equals("NSE") ?
                                2 : exchange.equals("MCX") ?
                                5 : 3));
                    } else if (typeCode.equals("NSEDER")) {
                        request.put("ncnid",
                                security.token);
                    } else if (typeCode.equals("MCXCOM")) {
                        request.put("ncnid",
                                security.token);
                    } else if (typeCode.equals("NSECUR")) {
                        request.put("mcid",
                                security.token);
                    }

                    type = 0;
                } else {
                    request.put("symbol_token", security.token);
                }

                // Setting both flags before the call means the next refresh skips this stage and
                // hideProgress waits for the answer.
                marginFetched = true;
                loadState = 1;
                ((TradePresenter) presenter).fetchQuote(request, type);
                return;
            }

            try {
                // The lot comes from the board lot on the security; text that is not an integer
                // gives 0, which placeOrder treats as no multiplier.
                lotSize = toIntSafe(security.boardLot);
            } catch (Exception e) {
                e.printStackTrace();
            }

            setTextById(R.id.lot, security.boardLot);

            // Currency futures and options allow four decimals in place of two in both price
            // fields.
            if (security.instrumentType.equals("FUTCUR")
                    || security.instrumentType.equals("OPTCUR")) {
                priceEdit.setFilters(new InputFilter[]{
                        new DecimalInputFilter(8, 4)});
                triggerEdit.setFilters(new InputFilter[]{
                        new DecimalInputFilter(8, 4)});
            }

            // An empty detail link hides the order details text; otherwise "click here" inside the
            // resource text becomes the link.
            String detail = buildOrderDetail();
            if (detail.isEmpty()) {
                rootView.findViewById(R.id.orderDet).setVisibility(View.GONE);
            } else {
                String str = context.getString(R.string.order_deta);
                SpannableString spannableString = new SpannableString(str);
                setLinkSpan(detail, "click here", spannableString, str);
                ((TextView) rootView.findViewById(R.id.orderDet)).setText(spannableString);
                ((TextView) rootView.findViewById(R.id.orderDet))
                        .setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The margin button re-sends the query built from the current form each time it is
            // tapped.
            rootView.findViewById(R.id.marginCalc).setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            String query = buildMarginQuery();
                            ((TradePresenter) presenter).fetchUrlData(query);
                        }
                    });

            Scrip s = findSecurity();
            MarketDepth d = findDepth();

            // Nothing is cached or streamed for this security yet: a fetch is scheduled in 500 ms,
            // and it is skipped if a streamed quote arrives first.
            if (labels.length() == 0 && d == null && s == null) {
                detailsRequested = false;
                scheduleDetailsFetch();
                return;
            }

            if (!quoteRequested &&
                    (security != null && toDoubleSafe(security.price) == 0)) {
                String initialPrice = security.price;
                if (toDoubleSafe(initialPrice) != 0) {
                    quoteRequested = true;
                    loadState = 1;
                    showData(initialPrice);
                    return;
                }
            }

            // Second stage: security information is requested once, and the callback re-enters
            // this method.
            if (!quoteRequested) {
                quoteRequested = true;
                loadState = 1;

                ((TradePresenter) presenter).requestSecurityInfo(security.securityKey);
                return;
            }

            // Final stage for a new order: the price, side label and default quantities are filled
            // in, or the saved values when restoring.
            if (position == null && holding == null) {
                if (!restoring) {
                    priceText = liveFeed ?
                            security.price :
                            "" + sanitizePrice(getQuoteField("ltp"));
                }

                setPriceText(R.id.price, getQuoteField("ind"),
                        liveFeed ? security.price :
                                sanitizePrice(getQuoteField("ltp")));

                // The field is disabled before "0.00" is written, so the price listener keeps
                // priceText; refreshOrderForm then re-enables the field and writes priceText back
                // for priced order types.
                priceEdit.setEnabled(false);
                if (!restoring)
                    priceEdit.setText("0.00");
                else
                    priceEdit.setText(priceText);

                if (!restoring) {
                    qtyEdit.setText("1");
                    discQtyEdit.setText("0");
                    triggerPriceText = "0.00";
                    // On a fresh form the trigger field starts with the current price.
                    setTextById(R.id.trigger, priceText);
                } else {
                    qtyEdit.setText("" + savedQty);
                    discQtyEdit.setText("" + savedDiscQty);
                    setTextById(R.id.trigger, triggerPriceText);
                }

                setTextById(R.id.value, getQuoteField("npc"));
                setTextById(R.id.percent, "(" + security.changePercent + "%)");

                refreshOrderForm();
            } else if (holding != null) {
                if (!restoring) {
                    priceText = ""
                            + sanitizePrice(getQuoteField("ltp"));
                }

                setPriceText(R.id.price, getQuoteField("ind"),
                        sanitizePrice(getQuoteField("ltp")));
                priceEdit.setEnabled(false);
                if (!restoring) priceEdit.setText("0.00");
                else {
                    priceEdit.setText(priceText);
                }

                if (!restoring) {
                    qtyEdit.setText(holding.getNetAvailable());
                    discQtyEdit.setText("0");
                    triggerPriceText = "0.00";
                    setTextById(R.id.trigger, priceText);
                } else {
                    qtyEdit.setText("" + savedQty);
                    discQtyEdit.setText("" + savedDiscQty);
                    setTextById(R.id.trigger, triggerPriceText);
                }

                setTextById(R.id.value, getQuoteField("npc"));
                setTextById(R.id.percent, "(" + security.changePercent + "%)");
                ((ImageView) rootView.findViewById(R.id.move_icon))
                        .setImageResource(R.drawable.right);
                refreshOrderForm();
            } else {
                if (!restoring) {
                    priceText = "" + sanitizePrice(getQuoteField("ltp"));
                }

                setPriceText(R.id.price, getQuoteField("ind"),
                        sanitizePrice(getQuoteField("ltp")));
                priceEdit.setText(priceText);
                // Lots divide the position quantity except in segments "3" and "4". Example: a
                // carry-forward quantity of -150 with market lot 50 fills 3.
                int ls = !position.segment.equals("3")
                        && !position.segment.equals("4") ?
                        toIntSafe(position.marketLot) : 1;

                if (!restoring) {
                    qtyEdit.setText("" + Math.abs(toIntSafe(
                            position.cfQty) / ls));
                    discQtyEdit.setText("0");
                    triggerPriceText = "0.00";
                    setTextById(R.id.trigger, priceText);
                } else {
                    qtyEdit.setText("" + savedQty);
                    discQtyEdit.setText("" + savedDiscQty);
                    setTextById(R.id.trigger, triggerPriceText);
                }

                setTextById(R.id.value, getQuoteField("npc"));
                setTextById(R.id.percent, "(" + security.changePercent + "%)");
                ((ImageView) rootView.findViewById(R.id.move_icon)).setImageResource(R.drawable.right);
            }

            String instrumentType = security.instrumentType;

            // Index and stock futures and options cannot take a disclosed quantity.
            if (instrumentType != null
                    && (instrumentType.equals("FUTIDX")
                    || instrumentType.equals("FUTSTK")
                    || instrumentType.equals("OPTIDX")
                    || instrumentType.equals("OPTSTK"))) {
                discQtyEdit.setEnabled(false);
            }

            String dpr = getQuoteField("dpr");

            // With the range check on (dprEnabled false), a price outside the daily range means
            // stale data: the symbol data is fetched again and the method returns, leaving the
            // placeholder shown.
            if (!session.dprEnabled && !dpr.isEmpty()) {
                // Daily price range
                String[] parts = dpr.split("-");

                if (parts.length == 2) {
                    priceMin = toDoubleSafe(parts[0]);
                    priceMax = toDoubleSafe(parts[1]);
                } else if (parts[0].isEmpty()) {
                    priceMin = toDoubleSafe("-" + parts[1]);
                    priceMax = toDoubleSafe(parts[2].isEmpty() ? "-" + parts[3] : parts[2]);
                }

                double ltp = Double.parseDouble(getQuoteField("ltp"));
                // The refetch needs a non-zero price and a known range, and a price below priceMin
                // or above priceMax. A price that does not parse throws; the catch below prints it
                // and the form is still revealed.
                if ((priceMin > ltp || priceMax < ltp) && ltp != 0 && (priceMin != 0 || priceMax != 0)) {
                    if (buy) {
                        buyButton.setBackgroundResource(R.drawable.rnd_rect_green);
                        sellButton.setBackgroundResource(R.drawable.rnd_rect_green1);
                        ((TextView) buyButton).setText(""); ((TextView) sellButton).setText(getResString(R.string.loading));
                    } else {
                        buyButton.setBackgroundResource(R.drawable.rnd_rect_redl);
                        sellButton.setBackgroundResource(R.drawable.rnd_rect_red);
                        sellButton.setBackgroundResource(R.drawable.rnd_rect_red);
                        ((TextView) buyButton).setText(""); ((TextView) sellButton).setText(getResString(R.string.loading));
                    }

                    ((TradePresenter) presenter).fetchSymbolData(security,
                            session.getUserInfo().clientName,
                            session.getUserInfo().clientType.split("-")[0]);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after the last stage or after any exception above, so the placeholder never
        // stays up because of a failure.
        shimmerLayout.stopShimmer();

        rootView.findViewById(R.id.data2).setVisibility(View.VISIBLE);
        shimmerLayout.setVisibility(View.GONE);

        // With margin enabled, the calculation is fetched automatically only the first time;
        // afterwards only the button stays visible.
        if (session.hasMargin) {
            if (!marginShown) {
                //Attempt to load margin
                String query = buildMarginQuery();
                ((TradePresenter) presenter).fetchUrlData(query);
            }

            marginShown = true;
            rootView.findViewById(R.id.marginCalc).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.marginCalc).setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
        }

        // The side button now shows the buy or sell label in place of the loading text.
        if (buy) {
            ((TextView) buyButton).setText(""); ((TextView) sellButton).setText(getResString(R.string.buy));
        } else {
            ((TextView) buyButton).setText("");
            ((TextView) sellButton).setText(getResString(R.string.sell));
        }

        // The swipe handle is enabled only once the form is shown.
        setProgressVisible(true);
    }

    /**
     * Returns the margin detail link for the security, built from a session prefix plus a symbol,
     * or "" when the matching prefix is empty or the instrument has none. For one package name it
     * also hides the details text for option instruments.
     */
    public String buildOrderDetail() {
        String instrument = security.instrumentType;

        if (context.getPackageName().equals("app.rocket.com")) {
            rootView.findViewById(R.id.orderDet).setVisibility(instrument.equals("OPTIDX")
                    || instrument.equals("OPTSTK")
                    || instrument.equals("OPTCUR")
                    || instrument.equals("OPTFUT")
                    || instrument.equals("OPTCOM") ?
                    View.GONE : View.VISIBLE);
        }

        // Equity without a BSE symbol links with the plain symbol; currency futures, index and
        // stock futures and commodity futures use the BSE symbol with their own prefix.
        if (security.market.equals("Equity")
                && security.bseSymbol.isEmpty()) {
            return session.eqMargin.isEmpty() ? "" :
                    session.eqMargin + security.symbol + "";
        } else if ("FUTCUR".equals(instrument)) {
            return session.curMargin.isEmpty() ? "" : session.curMargin + security.bseSymbol;
        } else if ("FUTIDX".equals(instrument)
                || "FUTSTK".equals(instrument)) {
            return session.eqFut.isEmpty() ? "" :
                    session.eqFut + security.bseSymbol;
        } else if ("FUTCOM".equals(instrument)) {
            return session.comMargin.isEmpty() ? "" :
                    session.comMargin + security.bseSymbol;
        }

        return "";
    }

    /**
     * Builds the margin calculator query from the current form. Values are joined as they are,
     * without URL encoding, except the symbol. The option type is cut to its first letter, so
     * "CE" becomes "C".
     */
    public final String buildMarginQuery() {
        return "exchange=" + security.source + "&"
                + "symbol=" + encodeParam((security.bseSymbol != null && !security.bseSymbol.isEmpty()) ?
                security.bseSymbol : security.symbol) + "&"
                + "bs=" + getResString(buy ? R.string.buy : R.string.sell) + "&"
                + "product=" + (productType == R.id.cnc_root ?
                "CNC" : "MIS") + "&"
                + "of=" + (security.instrumentType.isEmpty() ? "no" : "FUTIDX<>FUTSTK<>FUTCUR<>FUTCOM".contains(security.instrumentType) ?
                 "futures" : "OPTIDX<>OPTSTK<>OPTCUR<>OPTCOM".contains(security.instrumentType) ?
                 "options" : "no") + "&"
                + "type=" + ((security.market.equals("Equity")
                || security.market.equals("Derivative")) ?
                 "cash" : security.market.equals("Commodities") ?
                 "comm" : "curr") + "&"
                + "expiry=" + security.expiryDate + "&" + "lotsize=" + lotSize + "&"
                + "quantity=" + qtyEdit.getText().toString() + "&"
                + "price=" + priceEdit.getText().toString() + "&" + "price_u=&"
                + "cp=" + (security.optionType.length() > 1 ? security.optionType.substring(0, 1) : security.optionType) + "&"
                + "stock_future=&"
                + "strike=" + security.strikePrice + "&formated";
    }

    /**
     * Authorisation is only considered for equity CNC orders while edisPending is false; then both
     * session flags decide. When the session cannot be read the answer is true.
     */
    public boolean needsEdis() {
        if (security.market.equals("Equity") && boolToYesNo(productType == R.id.cnc_root).equals("Y")
                && !edisPending) {
            try {
                return LoginData.getInstance(context).nsdlCheckEnabled
                        && LoginData.getInstance(context).nsdlConfig;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * Checks the form in order, price, trigger, order-type rules, quantity and disclosed quantity,
     * and stops at the first failure. It returns true on failure after showing the error, framing
     * the field in red, focusing it and sliding the handle back, and false when every check passes
     * or an exception occurs.
     */
    public final boolean validateOrder(boolean buy) {
        try {
            if (MainActivityTab.isTablet) {
                MainActivityTab main = (MainActivityTab) context;
                main.hideKeyboard();
            } else {
                MainActivity main = (MainActivity) context;
                main.hideKeyboard();
            }

            String priceStr = priceEdit.getText().toString();
            TextView av = rootView.findViewById(R.id.errorPrice);

            if (priceStr.isEmpty()) {
                av.setVisibility(View.VISIBLE);
                av.setText(getResString(R.string.msg_price_empty));
                ((FrameLayout) priceEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                priceEdit.requestFocus();
                animateMovement(1);
                return true;
            } else if (!isMultipleOf(priceStr, "" + tickSize)) {
                av.setVisibility(View.VISIBLE);
                av.setText(getResString(R.string.msg_price_mul) + " " + tickSize);
                ((FrameLayout) priceEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                priceEdit.requestFocus();
                animateMovement(1);
                return true;
            } else if (!session.dprEnabled && !isPriceInRange(priceStr)) {
                av.setVisibility(View.VISIBLE);
                av.setText(getResString(R.string.msg_price_range) + " " + priceMin + "-" + priceMax);
                ((FrameLayout) priceEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                priceEdit.requestFocus();
                animateMovement(1);
                return true;
            } else {
                av.setVisibility(View.GONE);
                ((FrameLayout) priceEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);
            }

            av = rootView.findViewById(R.id.errortPrice);

            // Trigger rules apply only while the trigger layout is visible, that is for SL and
            // SL-M in the regular and AMO varieties or SL in a bracket order.
            if (rootView.findViewById(R.id.trigger_lay).getVisibility()
                    == View.VISIBLE) {
                if (triggerPriceText.isEmpty()) {
                    av.setVisibility(View.VISIBLE);
                    av.setText(getResString(R.string.msg_tprice_empty));
                    ((FrameLayout) triggerEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                    triggerEdit.requestFocus();
                    animateMovement(1);
                    return true;
                } else if (!isMultipleOf(triggerPriceText, "" + tickSize)) {
                    av.setVisibility(View.VISIBLE);
                    av.setText(getResString(R.string.msg_tprice_mul) + " " + tickSize);
                    ((FrameLayout) triggerEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                    animateMovement(1);
                    triggerEdit.requestFocus();
                    return true;
                } else if (!session.dprEnabled && !isPriceInRange(triggerPriceText)) {
                    av.setVisibility(View.VISIBLE);
                    av.setText(getResString(R.string.msg_tprice_range) + " " + priceMin + "-" + priceMax);
                    ((FrameLayout) triggerEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                    triggerEdit.requestFocus();
                    animateMovement(1);
                    return true;
                }
            }

            // For SL a sell fails when the price is above the trigger and a buy fails when it is
            // below. Example: a buy with price 100 and trigger 101 fails.
            if (orderType == R.id.sl) {
                if (!buy && (toDoubleSafe(priceStr)
                        > toDoubleSafe(triggerEdit.getVisibility()
                        == View.VISIBLE ? triggerPriceText : "0.00"))) {
                    animateMovement(1);
                    av.setVisibility(View.VISIBLE);
                    av.setText(getResString(R.string.msg_tprice_lt));
                    ((FrameLayout) triggerEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                    triggerEdit.requestFocus();
                    return true;
                } else if (buy && toDoubleSafe(priceStr) < toDoubleSafe(triggerEdit.getVisibility()
                        == View.VISIBLE ? triggerPriceText : "0.00")
                ) {
                    animateMovement(1);
                    triggerEdit.requestFocus();
                    av.setVisibility(View.VISIBLE);
                    av.setText(getResString(R.string.msg_tprice_gt));
                    ((FrameLayout) triggerEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                    return true;
                }
            } else if (orderType == R.id.slm) {
                // For SL-M the live price is compared instead: a buy fails when it is above the
                // trigger and a sell when it is below. A live price of 0 skips both checks.
                double ltp = toDoubleSafe(getQuoteField("ltp"));

                if (buy) {
                    if (ltp > 0
                            && ltp > toDoubleSafe(triggerEdit.getVisibility()
                            == View.VISIBLE ? triggerPriceText : "0.00")
                            ) {
                        animateMovement(1);
                        av.setVisibility(View.VISIBLE);
                        av.setText(getResString(R.string.msg_ltp_tprice_lt));
                        ((FrameLayout) triggerEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                        triggerEdit.requestFocus();
                        return true;
                    }
                } else if (ltp > 0 && ltp < toDoubleSafe(triggerEdit.getVisibility() == View.VISIBLE ?
                        triggerPriceText : "0.00")) {
                    animateMovement(1);
                    av.setVisibility(View.VISIBLE);
                    av.setText(getResString(R.string.msg_ltp_tprice_gt));
                    ((FrameLayout) triggerEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                    triggerEdit.requestFocus();
                    return true;
                }
            }

            // Reaching this point clears any trigger error left from an earlier attempt.
            av.setVisibility(View.GONE);
            ((FrameLayout) triggerEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);

            av = rootView.findViewById(R.id.errorQty);
            String market = security.market;

            String qtyStr = qtyEdit.getText().toString();
            if (qtyStr.isEmpty()) {
                av.setVisibility(View.VISIBLE);
                av.setText(getResString(R.string.msg_qty_empty));
                ((FrameLayout) qtyEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                qtyEdit.requestFocus();
                animateMovement(1);
                return true;
            } else if (toIntSafe(qtyStr) <= 0) {
                av.setVisibility(View.VISIBLE);
                av.setText(getResString(R.string.msg_qty_zero));
                ((FrameLayout) qtyEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                qtyEdit.requestFocus();
                animateMovement(1);
                return true;
            }

            av.setVisibility(View.GONE);
            ((FrameLayout) qtyEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);

            av = rootView.findViewById(R.id.errorDqty);

            // When the disclosed field is hidden it is forced to "0", which skips the bounds check
            // below.
            if (rootView.findViewById(R.id.disc).getVisibility() == View.VISIBLE) {
                if (discQtyEdit.getText().toString().isEmpty()) {
                    av.setVisibility(View.VISIBLE);
                    av.setText(getResString(R.string.msg_dqty_empty));
                    ((FrameLayout) discQtyEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                    discQtyEdit.requestFocus();
                    animateMovement(1);
                    return true;
                }
            } else {
                discQtyEdit.setText("0");
            }

            boolean discOk = true;
            // [Disclosed quantity validation]
            int marketType = market.equals("Equity") ?
                    1 : market.equals("Derivative") ?
                    2 : market.equals("Commodities") ?
                    3 : market.equals("Currency") ? 4 : 0;

            int quantity = toIntSafe(qtyStr);
            int disclosedQuantity = toIntSafe(discQtyEdit.getText().toString());

            // Bounds by market, for quantity 25: equity and currency allow 3 to 24 (ceil of 25 /
            // 10), derivatives only 24, and commodities 7 to 24 (ceil of 25 * 0.25). Other markets
            // keep the bounds from the last check.
            if (disclosedQuantity != 0) {
                if (marketType == 1 || marketType == 4) {
                    minQty = (int) Math.ceil(quantity / 10.0d);
                    maxQty = quantity - 1;
                }

                if (marketType == 2) {
                    minQty = maxQty = quantity - 1;
                }

                if (marketType == 3) {
                    minQty = (int) Math.ceil(quantity * 0.25d);
                    maxQty = quantity - 1;
                }

                if (disclosedQuantity > maxQty || disclosedQuantity < minQty) {
                    discOk = false;
                } else {
                    discOk = true;
                }
            }

            if (!discOk) {
                animateMovement(1);
                discQtyEdit.requestFocus();
                av.setVisibility(View.VISIBLE);
                av.setText(getResString(R.string.inv_dis));
                ((FrameLayout) discQtyEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect_error);
                return true;
            } else {
                av.setVisibility(View.GONE);
                ((FrameLayout) discQtyEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Shows and enables the fields that fit the current variety, order type and validity, and
     * moves the price value between priceText and the fixed "0.00". Bracket and cover orders also
     * force the product and rule out some order types.
     */
    public final void refreshOrderForm() {
        qtyEdit.setEnabled(true);


        // Regular and AMO orders start from the full layout, and parts are then hidden or shown
        // per order type and validity.
        if (variety == R.id.rglr || variety == R.id.amio) {
            //Reset visibility and rerun
            rootView.findViewById(R.id.cnc).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.validity).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.stoploss_lay).setVisibility(View.GONE);
            rootView.findViewById(R.id.trigger_lay).setVisibility(View.GONE);
            rootView.findViewById(R.id.trigger_lay_co).setVisibility(View.GONE);

            rootView.findViewById(R.id.valid).setVisibility(View.GONE);

            rootView.findViewById(R.id.disc).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.disc_tit).setVisibility(View.VISIBLE);

            // AMO shows the placing window for the security's market; other markets hide the
            // message.
            if (variety == R.id.amio) {
                TextView amo = rootView.findViewById(R.id.amo_msg);
                amo.setVisibility(View.VISIBLE);

                String market = this.security.market;

                if (market.equals("Equity") || market.equals("Derivative")) {
                    amo.setText("AMO orders can be placed "
                            + "after 6.00 p.m.(T day) to 8.58 a.m. (T+1 Day)");
                } else if (market.equals("Commodities")) {
                    amo.setText("AMO orders can be placed "
                            + "after 2 a.m.(T+1 day) to 8.58 a.m. (T+1 Day)");
                } else if (market.equals("Currency")) {
                    amo.setText("AMO orders can be placed "
                            + "after 8.00 p.m.(T day) to 8.58 a.m. (T+1 Day)");
                } else {
                    amo.setVisibility(View.GONE);
                }
            } else {
                rootView.findViewById(R.id.amo_msg).setVisibility(View.GONE);
            }

            // [Reset order books if changed]

            enableButton(R.id.market);
            enableButton(R.id.sl);
            enableButton(R.id.slm);

            triggerPriceText = "0.00";

            // Market writes "0.00" into a locked price field, LIMIT and SL restore priceText, and
            // SL-M locks the field at "0.00" while showing the trigger.
            if (orderType == R.id.market) {
                priceEdit.setEnabled(false);
                priceEditIcon.setEnabled(false);

                ((View) priceEdit.getParent()).setBackgroundResource(R.color.sel);
                priceEditIcon.setImageResource(R.drawable.edit_dis);

                priceEdit.setText("0.00");
            } else if (orderType == R.id.limit) {
                priceEdit.setEnabled(true);
                priceEditIcon.setEnabled(true);

                ((View) priceEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);
                priceEditIcon.setImageResource(R.drawable.edit);

                priceEdit.setText(priceText);
            } else if (orderType == R.id.sl) {
                priceEdit.setEnabled(true);
                priceEditIcon.setEnabled(true);
                triggerEdit.setEnabled(true);
                ((View) priceEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);
                priceEditIcon.setImageResource(R.drawable.edit);
                rootView.findViewById(R.id.trigger_lay).setVisibility(View.VISIBLE);
                priceEdit.setText(priceText);
                triggerPriceText = triggerEdit.getText().toString();
            } else {
                priceEdit.setEnabled(false);
                priceEditIcon.setEnabled(false);
                triggerEdit.setEnabled(true);
                ((View) priceEdit.getParent()).setBackgroundResource(R.color.sel);
                priceEditIcon.setImageResource(R.drawable.edit_dis);
                rootView.findViewById(R.id.trigger_lay).setVisibility(View.VISIBLE);
                priceEdit.setText("0.00");
                triggerPriceText = triggerEdit.getText().toString();
            }

            // IOC hides the disclosed quantity and GTD shows the date field.
            if (validity == R.id.ioc) {
                rootView.findViewById(R.id.disc).setVisibility(View.GONE);
                rootView.findViewById(R.id.disc_tit).setVisibility(View.GONE);
            } else if (validity == R.id.gtd) {
                rootView.findViewById(R.id.valid).setVisibility(View.VISIBLE);
            }

            rootView.findViewById(R.id.stoploss_lay).setVisibility(View.GONE);
        } else if (variety == R.id.bo || variety == R.id.co) {
            resetGroup(new int[]{R.id.cnc, R.id.mis});

            rootView.findViewById(R.id.cnc).setVisibility(View.GONE);
            rootView.findViewById(R.id.mis).setBackgroundResource(R.drawable.txt_sel);
            ((TextView) rootView.findViewById(R.id.mis)).setTextColor(context.getResources().getColor(R.color.white));

            productType = R.id.mis_root;

            rootView.findViewById(R.id.disc).setVisibility(View.GONE);
            rootView.findViewById(R.id.disc_tit).setVisibility(View.GONE);
            rootView.findViewById(R.id.validity).setVisibility(View.GONE);

            rootView.findViewById(R.id.trigger_lay).setVisibility(View.GONE);
            rootView.findViewById(R.id.trigger_lay_co).setVisibility(View.GONE);

            triggerPriceText = "0.00";

            if (variety == R.id.bo) {
                rootView.findViewById(R.id.stoploss_lay).setVisibility(View.VISIBLE);


                // Bracket orders allow only LIMIT and SL; market or SL-M becomes LIMIT, and the
                // trigger field is shown for SL.
                if (orderType == R.id.market || orderType == R.id.slm) {
                    resetGroup(new int[]{R.id.market, R.id.limit, R.id.sl, R.id.slm});

                    orderType = R.id.limit;
                    rootView.findViewById(R.id.limit).setBackgroundResource(R.drawable.txt_sel);

                    ((TextView) rootView.findViewById(orderType)).setTextColor(context.getResources()
                            .getColor(R.color.white));
                }

                disableButton(R.id.market);
                disableButton(R.id.slm);

                priceEdit.setEnabled(true);
                priceEditIcon.setEnabled(true);

                ((View) priceEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);
                priceEditIcon.setImageResource(R.drawable.edit);

                priceEdit.setText(priceText);

                if (orderType == R.id.sl) {
                    rootView.findViewById(R.id.trigger_lay).setVisibility(View.VISIBLE);
                    triggerPriceText = triggerEdit.getText().toString();
                }
            } else {
                enableButton(R.id.market);

                rootView.findViewById(R.id.stoploss_lay).setVisibility(View.GONE);

                rootView.findViewById(R.id.trigger_lay_co).setVisibility(View.VISIBLE);

                // Cover orders allow only market and LIMIT; SL or SL-M becomes market, the
                // separate cover trigger field is shown, and market locks the price at "0.00".
                if (orderType == R.id.sl || orderType == R.id.slm) {
                    orderType = R.id.market;

                    triggerEdit.setEnabled(true);
                    resetGroup(new int[]{R.id.market, R.id.limit, R.id.sl, R.id.slm});

                    rootView.findViewById(orderType).setBackgroundResource(R.drawable.txt_sel);

                    ((TextView) rootView.findViewById(orderType)).setTextColor(context.getResources()
                            .getColor(R.color.white));
                }

                disableButton(R.id.sl);
                disableButton(R.id.slm);

                if (orderType == R.id.market) {
                    priceEdit.setEnabled(false);
                    priceEditIcon.setEnabled(false);

                    ((View) priceEdit.getParent()).setBackgroundResource(R.color.sel);
                    priceEditIcon.setImageResource(R.drawable.edit_dis);

                    priceEdit.setText("0.00");
                } else {
                    priceEdit.setEnabled(true);
                    priceEditIcon.setEnabled(true);

                    ((View) priceEdit.getParent()).setBackgroundResource(R.drawable.rnd_rect);
                    priceEditIcon.setImageResource(R.drawable.edit);

                    priceEdit.setText(priceText);
                }
            }
        }
    }

    /**
     * Makes the first occurrence of the given text a link to the URL; when the text is not found
     * the string stays plain.
     */
    public void setLinkSpan(
            String url, String find,
            SpannableString ss, String str) {
        int start = str.indexOf(find);

        if (start >= 0) {
            int length = find.length();
            ss.setSpan(
                    new LinkSpan(url, context),
                    start, (length + start), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // Slides the swipe handle back one step at a time
    public void animateMovement(final int direction) {
        // Each frame changes the buy button width by 20 pixels, shrinking for direction 1 and
        // growing for any other value, moves the handle by the same step and reposts itself every
        // millisecond until the end is reached.
        final Handler hr = new Handler();
        hr.postDelayed(new Runnable() {
            @Override public void run() {
                LinearLayout.LayoutParams param =
                        (LinearLayout.LayoutParams) buyButton.getLayoutParams();

                FrameLayout.LayoutParams moveParam =
                        (FrameLayout.LayoutParams) movementView.getLayoutParams();

                int step = direction == 1 ? -20 : 20;

                int width = param.width + step;

                boolean canMove;
                boolean reachedEnd;

                if (direction == 1) {
                    // Direction 1 keeps going while the width stays above half of buttonMargin;
                    // with buttonMargin 40 it stops once the width falls to 20 or below.
                    canMove = buttonMargin - buttonMargin / 2 < width;
                    if (buttonMargin - buttonMargin / 2 < width) {
                        reachedEnd = false;
                    } else {
                        width = sellMargin;
                        canMove = true;
                        reachedEnd = true;
                    }
                } else {
                    // The other direction stops at half of buttonMargin plus movementCenter plus
                    // buttonMargin, 930 in the layout example, and clamps the width to that limit.
                    int limit = buttonMargin / 2 + (movementCenter + buttonMargin);
                    canMove = width < limit;
                    if (width < limit) {
                        reachedEnd = false;
                    } else {
                        width = limit;
                        canMove = true;
                        reachedEnd = true;
                    }
                }

                if (canMove) {
                    param.width = width;

                    int curr = moveParam.leftMargin;

                    // Moving back reaches the end by putting the handle at margin 0 and restoring
                    // the measured button width.
                    if (!reachedEnd) moveParam.leftMargin = curr + step;
                    else if (direction == 1) {
                        moveParam.leftMargin = 0;
                        param.width = defaultButtonWidth;
                    }

                    buyButton.setLayoutParams(param);
                    movementView.setLayoutParams(moveParam);

                    if (!reachedEnd) hr.postDelayed(this, 1L);
                }
            }
        }, 0L);
    }

    /**
     * Runs one symbol data fetch after 500 ms unless a streamed quote has set detailsRequested in
     * the meantime.
     */
    public void scheduleDetailsFetch() {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                if (detailsRequested) return;

                ((TradePresenter) presenter).fetchSymbolData(security,
                        session.userInfo.clientName,
                        session.userInfo.clientType.split("-")[0]);
            }
        }, 500L);
    }

    /**
     * Example: with range 95 to 105, 100 passes and 110 fails, unless the order is market or SL-M
     * with price 0. A range of 0 to 0 accepts any price.
     */
    public final boolean isPriceInRange(String str) {
        double price = toDoubleSafe(str);
        return ((orderType == R.id.market || orderType == R.id.slm) && price == 0)
                || ((price >= priceMin && price <= priceMax)) || (priceMin == 0 && priceMax == 0);
    }

    public void setTextById(int id, String message) {
        // A null message leaves the current text in place.
        if (message == null) return;
        ((TextView) rootView.findViewById(id)).setText(message);
    }

    /**
     * Unparsable or null text gives 0, which callers treat as no value.
     */
    public final double toDoubleSafe(String stringValue) {
        try {
            return Double.parseDouble(stringValue);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The activity's resources are tried first and the fragment's second; "" is returned when both
     * fail.
     */
    public String getResString(int id) {
        try {
            return context.getResources().getString(id);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            return getResources().getString(id);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return "";
    }

    /**
     * Missing keys and read errors give "".
     */
    public String getJsonString(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                return json.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns 0 for null or text that is not an integer, including decimal text such as "2.0".
     */
    public final int toIntSafe(String integerValue) {
        try {
            return Integer.parseInt(integerValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * The first value is parsed to a double and back to text before dividing. Example: "101.05"
     * and "0.05" leave remainder 0 and give true; a step that cannot be parsed, or a step of 0, is
     * caught and gives false.
     */
    public boolean isMultipleOf(String d1, String d2) {
        double dav = toDoubleSafe(d1);
        try {
            BigDecimal result = new BigDecimal(dav + "")
                    .remainder(new BigDecimal(d2));
            return result.compareTo(BigDecimal.ZERO) == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
