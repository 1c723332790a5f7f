/*
 * Shows one row per watched symbol: the constructor keeps the tokens of orderedScripList that have
 * a quote, in list order, and each row is bound from the OrderResponse stored for its token. The
 * adapter-wide viewType picks one layout for all rows (0 list, 1 card, any other heat). For type
 * 2, the rows are sorted by percent change and tinted by their distance from the sign change. Each
 * QuoteViewHolder wires its buttons to listener classes that set expandedPosition,
 * progressPosition and loadingPosition, and onBindViewHolder reads those positions to decide which
 * row shows its options, progress bar or spinner.
 */
package app.order.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.LoginData;
import app.model.OrderResponse;
import app.model.Scrip;
import app.model.StockHolding;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class QuotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OptionSwipeHelper.ReorderListener {
    /**
     * Binding treats 0 as the list layout, 1 as the card layout and 2 as the heat layout;
     * onCreateViewHolder sends any value other than 0 and 1 to the heat layout.
     */
    public int viewType = 0;
    public Callback listener;
    /**
     * DragTouchListener casts this to QuoteListFragment.TouchOwnerImpl to reach its
     * ItemTouchHelper.
     */
    public AdapterItemListener touchOwner;
    /**
     * The constructor fills a new map with the caller's entries, so adding or removing keys in the
     * caller's map does not change the rows, while the OrderResponse objects themselves are
     * shared.
     */
    public HashMap<String,OrderResponse> quotesBySymbol;
    public Context context;
    /**
     * The activity's scripCache, held by reference; sortAndCenter reads changePercent from it for
     * every symbol.
     */
    public HashMap<String, Scrip> holdingsBySymbol;
    /**
     * Current fill of the animated bar, advanced by the tick runnables and written back into the
     * bar when the row at progressPosition is rebound.
     */
    public int progressValue = 0;
    public Handler handler;
    /**
     * Row whose bar is animating, or -1 (RecyclerView.NO_POSITION) when there is none;
     * ProgressTickSlow stops once this is cleared.
     */
    public int progressPosition = -1;
    /**
     * Reassigned in onBindViewHolder to the bar of whichever holder currently shows
     * progressPosition, so the ticks draw into the visible view even after recycling.
     */
    public ProgressBar progressBar;
    /**
     * Runnable the ticks repost and stopProgress removes; nothing in this class assigns it.
     */
    public Runnable progressTick;
    /**
     * The single row showing its loading view with options, or -1 when none; ToggleExpandListener
     * keeps at most one row expanded.
     */
    public int expandedPosition = -1;
    public Activity activity;
    public int homeTop;

    /**
     * Row waiting on a delete request, whose spinner and loading view stay visible on rebind; -1
     * when none.
     */
    public int loadingPosition = -1;

    /**
     * While this is true, binding skips the blink and leaves the quote's success flag set, so the
     * row blinks on a later bind once this is false.
     */
    public boolean animationsSuppressed;
    public String pendingKey;

    public LoginData portfolio;

    public List<String> symbols = new ArrayList<>();
    public LayoutInflater inflater;
    /**
     * Set by sortAndCenter: rows 0 through firstIndex get the green tint and the remaining
     * tailCount rows get the red tint.
     */
    public int firstIndex;
    public int tailCount;

    /**
     * The context must be a MainActivityTab while MainActivityTab.isTablet is set, and a
     * MainActivity otherwise, or the cast throws.
     */
    public QuotesAdapter(Context context, HashMap<String,OrderResponse> quotesBySymbol, ArrayList<Scrip> orderedScripList, int viewType) {
        this.context = context;
        // The context must also be an Activity; it supplies the layout inflater and colour
        // resources.
        activity = (Activity) context;
        if (MainActivityTab.isTablet) {
            holdingsBySymbol = ((MainActivityTab) context).scripCache;
        }else {
            holdingsBySymbol = ((MainActivity) context).scripCache;
        }
        symbols = new ArrayList<>();

        this.viewType = viewType;
        this.quotesBySymbol = new HashMap<>();
        this.quotesBySymbol.putAll(quotesBySymbol);
        inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // If LoginData cannot be read, portfolio stays null, the holdings count in
        // onBindViewHolder becomes 0 and the badge is hidden.
        try {
            portfolio = LoginData.getInstance(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A Handler built without arguments uses the current thread's Looper, so the adapter has
        // to be created on a thread that has one.
        handler = new Handler();
        symbols.clear();
        // Keeps list order and drops tokens that have no quote. For example, a list A, B, C with
        // quotes for A and C gives the rows A, C; a token listed twice appears twice.
        for (int i=0;i< orderedScripList.size(); i++) {
            if (this.quotesBySymbol.containsKey(orderedScripList.get(i).token)) {
                symbols.add(orderedScripList.get(i).token);
            }
        }
        // One entry per row at construction, each starting at -1.
        alphaLevels = new double[getItemCount()];
        for (int i=0;i< alphaLevels.length; i++) {
            alphaLevels[i] = -1;
        }

        // view type 2 is ordered by percent change around the sign change
        if (viewType == 2 && !symbols.isEmpty()) {
            sortAndCenter();
        }


    }

    /**
     * Sorts symbols by percent change, highest first, then finds where gains turn into losses and
     * stores that boundary in firstIndex and tailCount for the heat tint. It needs at least one
     * symbol, because it reads the middle entry, and every symbol must be a key of
     * holdingsBySymbol.
     */
    public void sortAndCenter() {

        // Comparing s2's percent against s1's gives descending order; the difference is scaled by
        // 100 and truncated to int, so 1.234 and 1.230 give 0.4, which truncates to 0, and the two
        // compare equal.
        Collections.sort(symbols, (s1, s2) -> {
            String percent1 = holdingsBySymbol.get(s2).changePercent;
            String percent2 = holdingsBySymbol.get(s1).changePercent;
            return (int)(parseValue(percent1)*100-parseValue(percent2)*100);
        });
        int indexFound = symbols.size()/2;
        double oldPercent = parseValue(holdingsBySymbol.get(symbols.get(indexFound)).changePercent);
        // From a non-negative middle row, scan toward the end for the first negative row and take
        // the row before it. For example, with percents 3, 1, 0, -2, -5, the middle is index 2 and
        // index 3 is negative, so firstIndex is 2 and tailCount is 3. With no negative row, found
        // stays at size and tailCount is 0.
        if (oldPercent>=0) {
            int found = symbols.size();
            for (int i=indexFound+1;i<symbols.size(); i++) {
                double percent = parseValue(holdingsBySymbol.get(symbols.get(i)).changePercent);
                if (percent<0) {
                    found = i-1;
                    break;
                }
            }
            indexFound = found;
        }else {
            int found = -1;
            for (int i=indexFound-1;i>=0;i--) {
                double percent = parseValue(holdingsBySymbol.get(symbols.get(i)).changePercent);
                if (percent>0) {
                    found = i+1;
                    break;
                }
            }
            indexFound = found;
        }
        firstIndex = Math.max(indexFound,0);
        tailCount = symbols.size()-firstIndex;

        notifyDataSetChanged();
    }

    /**
     * Null or unparseable text prints the stack trace and counts as 0, so it sorts among the
     * unchanged rows.
     */
    public final double parseValue(String percentText) {
        double percent = 0;
        try {
            percent = Double.parseDouble(percentText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return percent;
    }

    /**
     * Which optional views are looked up depends on the adapter's viewType: bidAskView only for 1,
     * cardView only for 2, and typesView and weekScripView only for other values. The views not
     * looked up stay null, and binding reads only those of the current type.
     */
    public class QuoteViewHolder extends RecyclerView.ViewHolder {
        public TextView percentView;
        public TextView valueView;
        public TextView typesView;
        public TextView symbolView;
        public TextView typeView;
        public TextView countView;
        public View weekScripView;
        public View loadingView;
        public View optionView;
        public View coverView;
        public View normalView;
        public View scrollView;
        public View bidAskView;
        public View cardView;
        public View loadingSpinnerView;
        public ProgressBar loadingBar;
        public View backView;
        public View cancelView;
        public View infoView;
        public View chartView;
        public View buyView;
        public View sellView;
        public View deleteView;
        public View ladderView;
        public QuotesAdapter adapter = QuotesAdapter.this;

        public QuoteViewHolder(View quoteView) {
            super(quoteView);
            percentView = quoteView.findViewById(R.id.percent);
            valueView = quoteView.findViewById(R.id.value);

            if (viewType==1) {
                bidAskView = quoteView.findViewById(R.id.bidAsk);
            }else if (viewType==2) {
                cardView = quoteView.findViewById(R.id.cardView);
            }else {
                typesView = quoteView.findViewById(R.id.types);
                weekScripView = quoteView.findViewById(R.id.weekScrip);
            }
            coverView = quoteView.findViewById(R.id.cover);
            normalView = quoteView.findViewById(R.id.normal);
            countView = quoteView.findViewById(R.id.count);
            symbolView = quoteView.findViewById(R.id.symbol);
            typeView = quoteView.findViewById(R.id.type);
            loadingBar = quoteView.findViewById(R.id.my_progressBar);
            loadingSpinnerView = quoteView.findViewById(R.id.loading_spinner);
            loadingView = quoteView.findViewById(R.id.loading);
            optionView = quoteView.findViewById(R.id.option);
            deleteView = quoteView.findViewById(R.id.delete);

            cancelView = quoteView.findViewById(R.id.cancel);
            scrollView = quoteView.findViewById(R.id.scroll);
            ladderView = quoteView.findViewById(R.id.ladder);
            backView = quoteView.findViewById(R.id.backView);
            infoView = quoteView.findViewById(R.id.info);
            chartView = quoteView.findViewById(R.id.chart);
            buyView = quoteView.findViewById(R.id.buy);
            sellView = quoteView.findViewById(R.id.sell);

            // The drag handle is hidden for the card and heat layouts and shown in the list
            // layout; ToggleExpandListener repeats this rule on each tap.
            if (viewType==2 || viewType==1)
                scrollView.setVisibility(View.GONE);
            else
                scrollView.setVisibility(View.VISIBLE);

            // Each view gets its own listener built from this holder and the adapter; listeners
            // that need the row's quote read it from the view tags at click time, so they follow
            // rebinding without being recreated.
            coverView.setOnClickListener(new ToggleExpandListener(this, QuotesAdapter.this));

            infoView.setOnClickListener(new SelectQuoteListener(this, QuotesAdapter.this));

            chartView.setOnClickListener(new OpenOrderListener(this, QuotesAdapter.this));

            buyView.setOnClickListener(new BuyListener(this, QuotesAdapter.this));

            sellView.setOnClickListener(new SellListener(this, QuotesAdapter.this));

            deleteView.setOnClickListener(new DeleteListener(this, QuotesAdapter.this));

            scrollView.setOnTouchListener(new DragTouchListener(this, QuotesAdapter.this));
            cancelView.setOnClickListener(new CancelListener(this, QuotesAdapter.this));

            ladderView.setOnClickListener(new RowClickListener(this, QuotesAdapter.this));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the adapter-wide viewType and ignores the parameter, so all rows share one layout.
        if (this.viewType==0) {
            return new QuoteViewHolder(inflater.inflate(R.layout.quotes_item,parent,false));
        }else if (this.viewType==1) {
            return new QuoteViewHolder(inflater.inflate(R.layout.quotes_item_card,parent,false));
        }
        return new QuoteViewHolder(inflater.inflate(R.layout.quotes_item_heat,parent,false));
    }

    @Override
    public int getItemCount() {
        return symbols.size();
    }

    /**
     * Removes pending ticks and, if a bar is animating, zeroes it and clears both the progress and
     * expanded positions; progressValue keeps its value.
     */
    public void stopProgress() {
        if (progressTick!=null)
            handler.removeCallbacks(progressTick);
        if (progressBar!=null && progressPosition !=RecyclerView.NO_POSITION) {
            progressBar.setProgress(0);
            progressPosition = RecyclerView.NO_POSITION;
            expandedPosition = RecyclerView.NO_POSITION;
        }
    }

    public double[] alphaLevels;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder1,
                                 final int position) {
        final QuoteViewHolder holder = (QuoteViewHolder) holder1;
        // The token must be a key of quotesBySymbol; a missing quote gives null, and the lines
        // below then throw.
        OrderResponse quoteItem = quotesBySymbol.get(symbols.get(position));

        // These tags let the click listeners find this row's quote after the holder is recycled;
        // SelectQuoteListener reads the one on infoView.
        holder.coverView.setTag(quoteItem);
        holder.infoView.setTag(quoteItem);
        if (viewType!=2) {
            holder.symbolView.setTextColor(activity.getResources().getColor(R.color.txtGreen));
        }

        // Shows the text after the first "." at 13sp, so in "123.45" the "45" is smaller. Without
        // a ".", indexOf gives -1, the span starts at 0 and the whole text is small.
        SpannableString ss = new SpannableString(quoteItem.clientRef);
        ss.setSpan(new AbsoluteSizeSpan(13,true), quoteItem.clientRef.indexOf(".")+1,
                quoteItem.clientRef.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.valueView.setText(ss);
        holder.percentView.setText(quoteItem.orderId);
        if (viewType==0) {
            holder.typesView.setText(quoteItem.remarks);

            // A changed symbol shows a warning in italics instead of the type label; otherwise the
            // typeface is reset because a recycled holder may still be italic.
            if (quoteItem.status.symbolChanged) {
                holder.typeView.setText("It seems symbol has changed. kindly delete and add again");
                holder.typeView.setTypeface(holder.typeView.getTypeface(), Typeface.ITALIC);
            }else {
                holder.typeView.setTypeface(Typeface.DEFAULT);
                holder.typeView.setText(quoteItem.status.typeLabel);
            }
            holder.typeView.setTextColor(context.getResources().getColor(R.color.tClr4));
            holder.weekScripView.setVisibility(quoteItem.status.isWeekly?View.VISIBLE:View.GONE);

            // An empty alias falls back to the scrip name, and the alias must not be null.
            holder.symbolView.setText(quoteItem.status.alias.isEmpty()?
                    quoteItem.status.scripName:quoteItem.status.alias);
        }else {
            holder.typeView.setText(quoteItem.remarks);
            holder.symbolView.setText(quoteItem.status.displayName);
        }

        // Row state is rebuilt from the adapter's positions on every bind, so a recycled holder
        // takes the state of its new position.
        if (expandedPosition ==position)
            holder.loadingView.setVisibility(View.VISIBLE);
        else
            holder.loadingView.setVisibility(View.GONE);
        // The progress row's bar becomes the adapter's progressBar and is set to progressValue;
        // every other row is zeroed so recycled bars show no leftover progress.
        if (progressPosition ==position) {
            progressBar = holder.loadingBar;
            progressBar.setProgress(progressValue);
        }else
            holder.loadingBar.setProgress(0);
        // A pending delete forces the loading view visible even on a row that is not expanded.
        if (loadingPosition ==position) {
            holder.loadingSpinnerView.setVisibility(View.VISIBLE);
            holder.loadingView.setVisibility(View.VISIBLE);
        } else {
            holder.loadingSpinnerView.setVisibility(View.GONE);
        }
        try {
            if (viewType==2) {
                // rows before the sign change fade green, rows after it fade red
                if (firstIndex>=position) {
                    double lp = 255.0/firstIndex;
                    int ap = Math.min((int) (lp * (firstIndex - position)), 255);
                    ((GradientDrawable)holder.cardView.getBackground())
                            .setColor(Color.argb(ap, 58, 196, 85));
                }else {
                    double lp = 255.0/tailCount;
                    double delta = position+1-firstIndex;
                    int ap = Math.min((int) (lp * delta), 255);
                    ((GradientDrawable)holder.cardView.getBackground())
                            .setColor(Color.argb(ap, 223, 60, 84));
                }
            }else {
                // A code of 1 colours the row green; any other code colours it red.
                if (quoteItem.code == 1) {
                    holder.valueView.setTextColor(context.getResources().getColor(R.color.txtGrn));
                    holder.backView.setBackgroundResource(R.color.greenRndt);
                    if (viewType==1) {
                        holder.bidAskView.setBackgroundResource(R.drawable.draw_grn_normal);
                    }
                } else {
                    holder.valueView.setTextColor(context.getResources().getColor(R.color.txtRed));
                    holder.backView.setBackgroundResource(R.color.redBt1);
                    if (viewType==1) {
                        holder.bidAskView.setBackgroundResource(R.drawable.draw_red_normal);
                    }
                }

                // Clearing success makes each update blink once: five 200 ms passes between 0.5
                // and full alpha, about one second in all, after which backView is hidden again.
                if (quoteItem.success && !animationsSuppressed) {
                    quoteItem.success = false;
                    try {
                        holder.backView.setVisibility(View.VISIBLE);
                        // Cancels a blink still running on this recycled view before starting the
                        // new one.
                        Animation anim = holder.backView.getAnimation();
                        if (anim != null)
                            anim.cancel();
                        anim = new AlphaAnimation(0.5f, 1.0f);
                        anim.setDuration(200); //You can manage the blinking time with this parameter
                        anim.setStartOffset(20);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(4);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                holder.backView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        holder.backView.startAnimation(anim);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Adds netAvailable for each holding whose stockName equals the scrip name, and an
        // unparseable value adds 0. For example, two holdings of "X" with "10" and "5" give 15;
        // stockName must not be null.
        int count = 0;
        String scriptName = quoteItem.status.scripName;
        if (portfolio!=null && portfolio.holdings!=null) {
            for (StockHolding stockHolding: portfolio.holdings) {
                if (stockHolding.stockName.equals(scriptName)) {
                    int availableCount = 0;
                    try {
                        availableCount = Integer.parseInt(stockHolding.netAvailable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    count += availableCount;
                }
            }
        }
        // The badge is hidden whenever the total is 0, including holdings that cancel out, such as
        // 10 and -10.
        if (count!=0) {
            holder.normalView.setVisibility(View.VISIBLE);
            holder.countView.setText(""+count);
        }else
            holder.normalView.setVisibility(View.GONE);
    }

    /**
     * Declares no methods; the listener classes cast it to QuoteListFragment.QuoteCallbackImpl to
     * reach openOrderSheet, fragment and account.
     */
    public interface Callback {
    }
}
