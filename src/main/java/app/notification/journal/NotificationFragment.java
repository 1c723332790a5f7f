/*
 * Hosts the notification screen with two tabs: an inbox ListView fed by the presenter and a
 * journal RecyclerView built from a delimited log string. onViewCreated binds the views, aliases
 * the host activity's notifications list, registers itself as the presenter's view, loads the
 * journal and starts a fetch; the presenter then calls back into showLoading, hideLoading and
 * showNotifications. Opening an item, either from a row tap or from a pending openedId, goes
 * through showDetail, which marks it read, tells the presenter and shows a full-screen dialog. The
 * host is MainActivityTab when MainActivityTab.isTablet is set and MainActivity otherwise, and the
 * casts throughout rely on that.
 */
package app.notification.journal;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import com.facebook.shimmer.ShimmerFrameLayout;

import app.model.LogEntry;
import app.model.LoginData;
import app.model.Notification2;
import app.model.Scrip;

import app.market.dialog.PortfolioAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class NotificationFragment extends dagger.android.support.DaggerFragment implements NotificationView {
    /**
     * Id of a notification waiting to be opened. It is static, so it outlives fragment instances,
     * and highlight opens it once the loaded items contain a matching id.
     */
    public static String openedId = null;

    public LayoutInflater inflater;
    public ListView listView;

    public SwipeRefreshLayout swipeRefresh;

    public Context context;
    @Inject
    public NotificationPresenter presenter;

    public Dialog detailDialog;

    public View rootView;


    public TextView notificationTab;
    public TextView journalTab;
    public RecyclerView recyclerView;
    public View notificationIndicator;
    public View journalIndicator;

    public TextView countView;
    public TextView countLabel;

    /**
     * Tracks which tab is showing; the tab click handlers use it to ignore taps on the tab that is
     * already selected.
     */
    public boolean journalSelected = false;

    /**
     * Same list object as the host activity's notifications, assigned in onViewCreated, so
     * showNotifications changes the activity's list in place.
     */
    public ArrayList<Notification2> items;
    public ShimmerFrameLayout shimmerView;

    @Inject
    public NotificationFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }

        // Kept as the host activity; later casts to MainActivityTab or MainActivity depend on
        // MainActivityTab.isTablet matching it.
        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listView = (ListView) rootView.findViewById(R.id.listView);

        notificationTab = (TextView) rootView.findViewById(R.id.notification);
        journalTab = (TextView) rootView.findViewById(R.id.journal);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        notificationIndicator = rootView.findViewById(R.id.normal);
        journalIndicator = rootView.findViewById(R.id.normal1);
        countView = (TextView) rootView.findViewById(R.id.count);
        countLabel = (TextView) rootView.findViewById(R.id.count1);

        shimmerView = (ShimmerFrameLayout) rootView.findViewById(R.id.shimmer_view_container);

        journalSelected = false;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Switches to the inbox: highlights its label, underline and indicator, and replaces the
        // journal list with the notification screen.
        rootView.findViewById(R.id.notification1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning early stops repeated taps on the active tab from redoing the view
                // changes.
                if (!journalSelected) {
                    return;
                }
                journalSelected = false;

                notificationTab.setTextColor(getResources().getColor(R.color.tClr5));
                rootView.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                journalTab.setTextColor(getResources().getColor(R.color.tClr1));
                rootView.findViewById(R.id.line2).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
                rootView.findViewById(R.id.notification_screen).setVisibility(View.VISIBLE);

                notificationIndicator.setBackgroundResource(R.drawable.blue_circle1);
                journalIndicator.setBackgroundResource(R.drawable.gray_circle);
            }
        });

        // Mirror of the inbox handler that shows the journal list instead.
        rootView.findViewById(R.id.journal1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (journalSelected) {
                    return;
                }
                journalSelected = true;

                journalTab.setTextColor(getResources().getColor(R.color.tClr5));
                rootView.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                notificationTab.setTextColor(getResources().getColor(R.color.tClr1));
                rootView.findViewById(R.id.line1).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.notification_screen).setVisibility(View.GONE);

                notificationIndicator.setBackgroundResource(R.drawable.gray_circle);
                journalIndicator.setBackgroundResource(R.drawable.blue_circle1);
            }
        });

        // Takes the activity's list by reference. The view is registered on the presenter before
        // fetchNotifications below, because fetchFromServer can call back synchronously with
        // cached data or with showLoading.
        items = MainActivityTab.isTablet ? ((MainActivityTab) context).notifications : ((MainActivity) context).notifications;

        ((NotificationPresenterImpl) presenter).view = this;

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchNotifications();

                // The pull spinner stops at once; progress is instead shown by the shimmer, which
                // fetchFromServer turns on when no cached reply exists.
                swipeRefresh.setRefreshing(false);
            }
        });

        // The journal is read locally and does not wait for the fetch.
        loadJournal();

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) getActivity()).onBackPressed();
                } else {
                    ((MainActivity) getActivity()).onBackPressed();
                }
            }
        });

        // Opens a pending notification if the activity's list already holds it; the call returns
        // straight away when openedId is null.
        NotificationFragment.this.highlight(openedId, false);

        fetchNotifications();
    }

    /**
     * Static entry used by NotificationAdapter, which reaches the fragment through ItemActionImpl.
     */
    public static void showDetailFor(NotificationFragment fragment, int position) {
        fragment.showDetail(position);
    }

    /**
     * Builds the journal tab from ApiManager.getJournal. Entries are separated by "<#-#>" and each
     * one is inserted at index 0, so the order is reversed, e.g. "a<#-#>b<#-#>c" yields c, b, a.
     */
    public void loadJournal() {
        try {
            // There is nothing to fill before onViewCreated has bound the views.
            if (recyclerView == null) {
                return;
            }

            ArrayList<LogEntry> entries = new ArrayList<>();
            // A parse failure keeps the entries built so far and still installs the adapter.
            try {

                String journal = ((NotificationPresenterImpl) presenter).dataSource.getJournal();

                // An empty journal is skipped, since splitting "" would give one empty entry.
                if (!journal.isEmpty()) {


                    String[] val = journal.split("<#-#>");

                    for (int i = 0; i < val.length; i++) {
                        entries.add(0, new LogEntry(val[i]));
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The host activity's scrip cache, passed to the adapter together with the entries.
            HashMap<String, Scrip> scrips = MainActivityTab.isTablet ? ((MainActivityTab) this.context).scripCache : ((MainActivity) this.context).scripCache;

            View emptyView = rootView.findViewById(R.id.temptyView);
            PortfolioAdapter adapter = new PortfolioAdapter(3, context, entries, scrips, emptyView, 0);
            recyclerView.setAdapter(adapter);

            // Shows the entry count on the journal tab, taken from the adapter just set.
            countLabel.setText("" + recyclerView.getAdapter().getItemCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showLoading() {
        setLoading(true);
    }

    @Override
    public void hideLoading() {
        setLoading(false);
    }

    @Override
    public void showNotifications(ArrayList<Notification2> items) {
        // Parsed data ends loading and swaps the shimmer for the list.
        setLoading(false);

        // Refills the activity-shared list in place. The adapter and ItemActionImpl get the
        // parameter list, which has the same contents in the same order, so positions agree.
        NotificationFragment.this.items.clear();
        NotificationFragment.this.items.addAll(items);


        NotificationAdapter adapter = new NotificationAdapter(inflater, items);
        listView.setAdapter(adapter);

        // The empty view is shown only here; fetchNotifications hides it again before each
        // request.
        if (items.size() == 0) {
            rootView.findViewById(R.id.temptyView).setVisibility(View.VISIBLE);
        }

        if (MainActivityTab.isTablet) {
            ((MainActivityTab) context).refreshNotificationCount();
        } else {
            ((MainActivity) context).refreshNotificationCount();
        }

        countView.setVisibility(View.VISIBLE);
        countView.setText("" + adapter.getCount());

        // Gives row taps a path back to this fragment and to the list they index.
        adapter.listener = new ItemActionImpl(this, items);
        // Runs after the list is filled so that a pending openedId can find its item.
        highlight(openedId, false);
    }

    @Override
    public void onError(String errorMessage) {
    }

    /**
     * Carries the fragment and list that NotificationAdapter's click handlers cast back to; it
     * adds no methods to the empty listener interface.
     */
    public static class ItemActionImpl implements NotificationAdapter.ItemActionListener {
        NotificationFragment fragment;
        ArrayList<Notification2> items;

        public ItemActionImpl(NotificationFragment fragment, ArrayList<Notification2> items) {
            this.fragment = fragment;
            this.items = items;
        }

    }

    public void fetchNotifications() {
        try {
            // Does nothing until the view is created and the presenter injected.
            if (rootView == null || presenter == null) {
                return;
            }

            rootView.findViewById(R.id.temptyView).setVisibility(View.GONE);

            // The session client code up to the first hyphen is sent as loginId and the client
            // name as loginToken, e.g. "AB12-X" gives "AB12". Any exception here is printed and
            // the fetch is skipped.
            LoginData sessionData = LoginData.getInstance(context);
            ((NotificationPresenterImpl) presenter).fetchFromServer(sessionData.userInfo.clientCode.split("-")[0], sessionData.userInfo.clientName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles between the shimmer placeholder and the list; it returns early before onViewCreated
     * has bound shimmerView.
     */
    public final void setLoading(boolean loading) {
        if (shimmerView == null) {
            return;
        }

        if (loading) {
            shimmerView.startShimmer();

            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.shimmer_data);
            // Clearing first keeps repeated calls at seven placeholder rows instead of adding more
            // each time.
            linearLayout.removeAllViews();

            for (int i=0; i<7; i++) {
                View row = inflater.inflate(R.layout.shimmer_journal_item, null);

                linearLayout.addView(row);
            }
        } else {
            shimmerView.stopShimmer();
        }

        shimmerView.setVisibility(loading ? View.VISIBLE : View.GONE);
        listView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the item whose id matches openedId, ignoring case. With remember true, the given id
     * first becomes openedId, so a later load can still open it if the list lacks it now. With
     * remember false, id is only null-checked and the stored openedId is used.
     */
    public void highlight(String id, boolean remember) {
        if (id == null) {
            return;
        }

        if (remember) {
            openedId = id;
        }

        try {
            // openedId stays set until the view exists and its item is found.
            if (rootView == null) {
                return;
            }

            if (items != null && openedId != null && !openedId.isEmpty()) {
                for (Notification2 item : items) {
                    if (item.id.equalsIgnoreCase(openedId)) {
                        // shown once: a later load of the inbox opens nothing
                        openedId = null;
                        showDetail(items.indexOf(item));

                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the detail dialog for the item at pos in items, replacing any open one, and marks the
     * item read both locally and on the server.
     */
    public final void showDetail(final int pos) {
        if (detailDialog != null) {
            detailDialog.dismiss();
        }

        try {
            // A finishing host activity gets no dialog.
            if (MainActivityTab.isTablet) {
                if (((MainActivityTab) context).isFinishing()) {
                    return;
                }
            } else {
                if (((MainActivity) context).isFinishing()) {
                    return;
                }
            }

            // Marked read before the dialog is built, so the read state holds even if building the
            // dialog throws.
            final Notification2 item = items.get(pos);
            item.readStatus = "1";
            ((NotificationPresenterImpl) presenter).closeNotification(items.get(pos).id);

            // Refreshes the host's unread count after the change above.
            if (MainActivityTab.isTablet) {
                ((MainActivityTab) context).refreshNotificationCount();
            } else {
                ((MainActivity) context).refreshNotificationCount();
            }

            detailDialog = new Dialog(context, R.style.Theme_CustomDialog);
            // Full-screen dialog with no title; requestFeature comes before setContentView, as
            // Dialog requires.
            detailDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            detailDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            detailDialog.setContentView(R.layout.dialog_notification);
            detailDialog.setCancelable(true);


            // The message goes in as HTML unchanged. The image URL, link URL and link text are
            // HTML-escaped before being added, and each of those parts is added only when it is
            // non-empty.
            String output = "<html><body>"+item.message;

            if (!item.imageUrl.isEmpty()) {
                output += "<br/><img src=\"" + TextUtils.htmlEncode(item.imageUrl) + "\"/> <br/>";
            }

            if (!item.hypertextUrl.isEmpty()) {
                output += "<br/><a href=\""+TextUtils.htmlEncode(item.hypertextUrl)+"\">" + TextUtils.htmlEncode(item.hypertext) + "</a><br/>";
            }

            output += "</body></html>";

            System.out.println("output "+output);

            ((TextView) detailDialog.findViewById(R.id.desc)).setText(Html.fromHtml(output));

            ((TextView) detailDialog.findViewById(R.id.date)).setText(item.datetime);
            ((TextView) detailDialog.findViewById(R.id.title)).setText(item.title);

            // The same HTML is loaded into the WebView with JavaScript and DOM storage on and
            // caching off.
            WebView webView = (WebView) detailDialog.findViewById(R.id.webview);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            // Hardware layers on KitKat and later, software layers on earlier versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // No base URL is given, so relative links in the message have nothing to resolve
            // against.
            webView.loadDataWithBaseURL(null, output, "text/html", "utf-8", null);

            // Both buttons dismiss the dialog and clear detailDialog so the next showDetail starts
            // fresh.
            detailDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    detailDialog.dismiss();
                    detailDialog = null;
                }
            });

            detailDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    detailDialog.dismiss();
                    detailDialog = null;
                }
            });

            detailDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
