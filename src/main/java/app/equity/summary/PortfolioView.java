/*
 * Fragment that shows fund and margin totals computed from summaryData, a JSON array this class
 * never assigns, and wires buttons for adding funds, withdrawing, queries and going back.
 * onViewCreated stores the views, then calls updateSummary, which first calls loadFunds. On its
 * first run, loadFunds restarts the "funds" stopwatch, asks the host activity to open a web view
 * with the client's details, sets fundsLoaded and shows the shimmer. A later updateSummary call,
 * in which loadFunds returns false, clears the indicators and resets the flag, then totals the
 * rows into text views. Each cast of context assumes a MainActivityTab when isTablet is set and a
 * MainActivity otherwise.
 */
package app.equity.summary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.settings.AccountDetails;
import app.config.ToastManager;
import app.model.LoginData;
import app.model.Stopwatch;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import com.facebook.shimmer.ShimmerFrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PortfolioView extends Fragment
{
    /**
     * Taken from the "param1" argument; updateSummary totals rows only for "COM" or "EQ" and calls
     * equals on it, so it must be non-null once rows exist.
     */
    public  String      exchangeType;
    public  View        view;
    public  Context     context;
    public  JSONArray   summaryData;
    public  AccountDetails tradeSheetCallback;

    public  ProgressBar                     progressBar;
    public  ShimmerFrameLayout              shimmerView;
    /**
     * Set by a successful loadFunds and cleared by updateSummary; while true, loadFunds returns
     * false without doing anything.
     */
    public  boolean                         fundsLoaded = false;
    public  SwipeRefreshLayout              swipeRefresh;
    public  ArrayList<EquityRow>            rows = new ArrayList<>();

    /**
     * Picks the session from whichever activity type isTablet says hosts this fragment; the click
     * handlers use it to read the feature flags.
     */
    public static LoginData getHomeData(PortfolioView portfolioView)
    {
        if (MainActivityTab.isTablet)
        {
            return ((MainActivityTab) portfolioView.context).getSession();
        }

        return ((MainActivity) portfolioView.context).getSession();
    }

    public PortfolioView()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            this.exchangeType = arguments.getString("param1");
            getArguments().getString("param2");
        }

        // The host activity; it is null until onCreate runs, and every handler casts it.
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.fragment_equity, container, false);
        return this.view;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
    }

    /**
     * getString turns numbers into their string form, so numeric cells arrive as text and
     * EquityTotals parses them back.
     */
    public ArrayList<String> convertJSONArrayToArrayList(JSONArray jsonArray)
    {
        ArrayList<String> list = new ArrayList<String>();
        for (int i=0; i < jsonArray.length(); i++)
        {
            try
            {
                list.add(jsonArray.getString(i));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Works only after onViewCreated has stored view, and the id must belong to a TextView,
     * otherwise the cast throws.
     */
    public final void setTextById(int resourceId, String value)
    {
        ((TextView) this.view.findViewById(resourceId)).setText(value);
    }

    /**
     *
     * @return true if worked
     */
    public boolean loadFunds()
    {
        // Runs at most once while fundsLoaded stays true, until updateSummary shows the margin
        // list it asked for. It returns false both when already loading and on any failure.
        if (this.fundsLoaded == true || this.view == null)
        {
            // Returning false here is also what tells updateSummary to clear the loading state.
            return false;
        }

        try
        {
            /**
             * Load Funds Detail
             */
            Stopwatch stopwatch = (MainActivityTab.isTablet
                    ? ((MainActivityTab) this.context).stopwatches
                    : ((MainActivity) this.context).stopwatches).get("funds");
            // The label first shows the stopwatch's earlier start time, then the new time recorded
            // by start().
            String time         = stopwatch.startedAt;
            if (this.view != null)
            {
                ((TextView) this.view.findViewById(R.id.LastUpdatetime)).setText(time);
            }
            stopwatch.start();
            time  = stopwatch.startedAt;
            if (this.view != null)
            {
                ((TextView) this.view.findViewById(R.id.LastUpdatetime)).setText(time);
            }

            // The client code, name and type from the session are passed to the host's web view.
            LoginData.UserInfo info;
            if (MainActivityTab.isTablet)
            {
                info = ((MainActivityTab) this.context).getSession().userInfo;
                ((MainActivityTab) this.context).mainView.openWebView(info.clientCode, info.clientName, info.clientType);
            }
            else
            {
                info = ((MainActivity) this.context).getSession().userInfo;
                ((MainActivity) this.context).mainView.openWebView(info.clientCode, info.clientName, info.clientType);
            }

            // The flag is set only after every step above succeeds; an exception before it leaves
            // the flag false and returns false.
            this.fundsLoaded = true;
            this.shimmerView.startShimmer();
            this.shimmerView.setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.noShimmer).setVisibility(View.GONE);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public final void updateSummary()
    {
        // On the first call fundsLoaded is false, so this normally starts a load and returns true,
        // which keeps the shimmer running.
        boolean funds = this.loadFunds();
        // Without data or a view there is nothing to show, so loading indicators and fundsLoaded
        // are left as loadFunds set them.
        if (this.summaryData == null || this.view == null)
        {
            return;
        }

        // false means the margin list asked for has arrived (or loading failed), so the loading
        // indicators are cleared and the next pull or return to this screen loads again.
        if (funds == false)
        {
            this.progressBar.setVisibility(View.GONE);
            this.shimmerView.stopShimmer();
            this.shimmerView.setVisibility(View.GONE);
            this.view.findViewById(R.id.noShimmer).setVisibility(View.VISIBLE);
            this.fundsLoaded = false;
        }

        // Totals are rebuilt from zero on each call, so only the current summaryData is counted.
        EquityTotals totals = new EquityTotals();
        try
        {
            // Element 1 of summaryData holds the headers, element 0 holds the row count at
            // position 2, and rows start at element 5; a count of 3 reads elements 5, 6 and 7.
            ArrayList<String> str1 = convertJSONArrayToArrayList(this.summaryData.getJSONArray(1));
            int size  = this.summaryData.getJSONArray(0).getInt(2);
            for (int i = 5; i < size + 5; i++)
            {
                EquityRow row = new EquityRow(convertJSONArrayToArrayList(this.summaryData.getJSONArray(i)), str1);
                this.rows.add(row);

                // For "COM", only rows whose raw cell 4 equals "Commodities" are totalled, by
                // position, not by header. For "EQ", every row is totalled. Any other exchangeType
                // leaves all totals at zero.
                if (exchangeType.equals("COM") && this.summaryData.getJSONArray(i).getString(4).equals("Commodities"))
                {
                    totals.addRow(row);
                }
                else if (exchangeType.equals("EQ"))
                {
                    totals.addRow(row);
                }
            }
        }
        catch (JSONException e)
        {
            // A JSONException ends the loop, and totals keep the rows added before it.
            e.printStackTrace();
        }

        // Formats with two decimals in the default locale, so 1234.5 shows as "₹ 1234.50". Both
        // margin_avail and cashAvail show the remaining deposit.
        setTextById(R.id.margin_avail, "₹ " + String.format("%.2f", totals.totalDepRemaining));
        setTextById(R.id.cashAvail,    "₹ " + String.format("%.2f", totals.totalDepRemaining));
        setTextById(R.id.marginUsed,   "₹ " + String.format("%.2f", totals.totalUsedMargin));
        setTextById(R.id.payin,        "₹ " + String.format("%.2f", totals.totalAdhocDeposit));
        setTextById(R.id.open_bal,     "₹ " + String.format("%.2f", totals.totalLedgerDeposit));
        setTextById(R.id.real_profit,  "₹ " + String.format("%.2f", totals.totalPlMargin));
        setTextById(R.id.unreal_profit,"₹ " + String.format("%.2f", totals.totalMtmMargin));
        setTextById(R.id.adhoc_mar,    "₹ " + String.format("%.2f", totals.totalAdhocDeposit));

        // Stops the pull-to-refresh spinner.
        this.swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // view, shimmerView and progressBar must be set before updateSummary runs at the end of
        // this method, since it uses all three.
        this.view              = view;
        this.shimmerView       = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container);
        this.progressBar       = this.view.findViewById(R.id.progressBar2);

        view.findViewById(R.id.addfunds).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The add-funds sheet opens when the package is app.rocket.com; other packages
                // need the session's addFundEnabled flag, else a toast is shown.
                if ((!context.getPackageName().equals("app.rocket.com")) && !getHomeData(PortfolioView.this).addFundEnabled)
                {
                    if (ToastManager.isContextActive(context, PortfolioView.this))
                        ToastManager.showToast(context, "Feature is not available", Toast.LENGTH_LONG);
                    return;
                }

                // false opens the funds sheet for adding; the withdraw button passes true.
                if (MainActivityTab.isTablet)  { ((MainActivityTab) context).openFundsSheet(false, tradeSheetCallback);   }
                else                              { ((MainActivity) context).openFundsSheet(false, tradeSheetCallback);      }
            }
        });

        // Assigned before updateSummary is called below, because updateSummary ends by calling
        // setRefreshing on it.
        this.swipeRefresh = view.findViewById(R.id.swipeRefresh);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // A refresh only calls loadFunds; the totals are redrawn only when
                    // updateSummary runs again.
                    swipeRefresh.setRefreshing(false);
                    loadFunds();
                }
            }
        );

        view.findViewById(R.id.forQuery).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if      (MainActivityTab.isTablet) { ((MainActivityTab) context).navigator.navigate(3, null); }
                    else                                  { ((MainActivity) context).navigator.navigate(3, null);    }
                }
            }
        );

        view.findViewById(R.id.withdraw).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same gate as adding funds, using the session's withdrawEnabled flag.
                    if ((!context.getPackageName().equals("app.rocket.com")) && !getHomeData(PortfolioView.this).withdrawEnabled)
                    {
                        if (ToastManager.isContextActive(context, PortfolioView.this))
                            ToastManager.showToast(context, "Feature is not available", Toast.LENGTH_LONG);
                        return;
                    }

                    if (MainActivityTab.isTablet)  {  ((MainActivityTab) context).openFundsSheet(true, tradeSheetCallback);  }
                    else                              {  ((MainActivity) context).openFundsSheet(true, tradeSheetCallback);     }
                }
            }
        );
        updateSummary();
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (MainActivityTab.isTablet) { ((MainActivityTab) context).onBackPressed(); }
                    else                             { ((MainActivity) context).onBackPressed();    }
                }
            }
        );
    }
}
