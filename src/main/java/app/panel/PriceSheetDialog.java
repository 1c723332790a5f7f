/*
 * Bottom sheet showing five buy and five sell price levels, filled from the JSONArray data by
 * loadData or from a string array by populateFromArray. setupDialog inflates the layout, finds the
 * row containers and total views, then calls loadData; when data is null it shows a zero-filled
 * array instead. Tapping a filled first cell copies its text into the listener's input and
 * dismisses the sheet. Dismissal sends "CLOSEMBP" to the owning activity. Any non-null listener is
 * cast to TextBinding.
 */
package app.panel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONArray;

public class PriceSheetDialog extends BottomSheetDialogFragment implements View.OnClickListener
{
    public Context context;
    public View rootView;
    public JSONArray data;
    public LayoutInflater inflater;
    public LinearLayout buyValues, sellValues;
    public TextView totalBuy, totalSell;

    /**
     * Declares nothing; callers in this class cast listener to TextBinding to reach its input and
     * panel.
     */
    public interface PriceSheetListener
    {
    }

    public PriceSheetListener     listener;

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // The listener must be a TextBinding whose owner context is a MainActivityTab when
        // isTablet is set, otherwise a MainActivity; any other type fails the cast.
        if (this.listener != null)
        {
            // tell the hosting activity that the sheet was closed
            Context ownerContext = ((TextBinding) this.listener).panel.context;
            if (MainActivityTab.isTablet)
            {
                ((MainActivityTab) ownerContext).sendCommand("CLOSEMBP", "");
            }
            else
            {
                ((MainActivity) ownerContext).sendCommand("CLOSEMBP", "");
            }
        }
    }

    /**
     * Needs at least 45 entries, otherwise nothing is drawn. Buy levels use indices 15 to 29 and
     * sell levels 30 to 44, three per level; for example, i = 15 calls createRow(data[16],
     * data[17], data[15]).
     */
    public void populateFromArray(String[] data)
    {
        if (rootView == null || data.length < 45)
            return;

        buyValues.removeAllViews();
        sellValues.removeAllViews();

        // Header rows have an empty ord, so createRow only sets the "Offer" text and adds no click
        // handler.
        buyValues.addView(createRow("",      "",   "", false));
        sellValues.addView(createRow("Offer", "", "", true));

        // five levels per side, three fields per level
        for (int i = 15, j = 30; i < 30; i += 3, j += 3)
        {
            buyValues.addView(createRow(data[i + 1],  data[i + 2],  data[i],     false));
            sellValues.addView(createRow(data[j + 1], data[j + 2],  data[j],     true));
        }

        // With exactly 45 entries the text is empty, parseInt throws, and the total shows 0.
        String buyTotalText = data.length > 45 ? data[45] : "";
        int totalBuyCount = 0;
        try { totalBuyCount = Integer.parseInt(buyTotalText); } catch (Exception e) { e.printStackTrace(); }

        String sellTotalText = data.length > 46 ? data[46] : "";
        int totalSellCount = 0;
        try { totalSellCount = Integer.parseInt(sellTotalText); } catch (Exception e) { e.printStackTrace(); }

        totalBuy.setText(totalBuyCount + "");
        totalSell.setText(totalSellCount + "");
    }

    /**
     * A non-empty ord marks a price row: all three cells are coloured and the first becomes
     * clickable. The qty argument fills the view with id bid, and the bid argument fills the view
     * with id qty.
     */
    public final View createRow(String qty, String ord, String bid, boolean isSell)
    {
        View row = inflater.inflate(R.layout.boq1, null);

        TextView qtyText    = row.findViewById(R.id.bid);
        if (!ord.isEmpty())
        {
            setCellText(qtyText, qty, isSell);

            qtyText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        ((TextBinding) listener).input.setText(qty);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    PriceSheetDialog.this.dismiss();
                }
            });
        }
        else if (ord.isEmpty() && !qty.isEmpty())
        {
            qtyText.setText(qty);
        }

        TextView ordText    = row.findViewById(R.id.orders);
        if (!ord.isEmpty())  setCellText(ordText, ord, isSell);

        TextView bidText = row.findViewById(R.id.qty);
        if (!ord.isEmpty())   setCellText(bidText, bid, isSell);

        return row;
    }

    public final void setCellText(TextView text, String value, boolean isSell)
    {
        text.setText(value);
        // Sell cells use txtRed and buy cells use tClr5.
        int color = isSell ? context.getResources().getColor(R.color.txtRed) : context.getResources().getColor(R.color.tClr5);
        text.setTextColor(color);
    }

    @Override
    public void onClick(View view)
    {

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Override default bottom Sheet style
     */
    @Override
    public void setupDialog(final Dialog  dialog, int style)
    {
        super.setupDialog(dialog, style);
        this.context   = getActivity();
        // createRow inflates each row through this inflater, so both loaders need setupDialog to
        // run first.
        this.inflater  = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = View.inflate(this.context, R.layout.bottomup_price, null);
        this.rootView  = rootView;
        dialog.setContentView(rootView);

        buyValues   = dialog.findViewById(R.id.buy_values);
        sellValues  = dialog.findViewById(R.id.sell_values);
        totalBuy    = dialog.findViewById(R.id.total_buy);
        totalSell   = dialog.findViewById(R.id.total_sell);

        // Clears the sheet container's background so only the layout's own background shows.
        View containerView = (View)rootView.getParent();
        containerView.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));

        loadData();

        /**
         * create zero mock data
         */
        String mockData = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,";
        for (int i = 0; i < 10; i++)
        {
            mockData += "0,0.00,0,";
        }

        mockData += "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
        String[] mockList = mockData.split(",");

        // Used only when data is null, which is also when loadData did nothing.
        if (this.data == null)
        {
            populateFromArray(mockList);
        }

        // On tablets the left and right views dismiss the sheet, and the sheet opens fully
        // expanded.
        if (MainActivityTab.isTablet)
        {
            this.rootView.findViewById(R.id.left).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            this.rootView.findViewById(R.id.right).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Buy levels read indices 21 to 35 and sell levels 36 to 50, six places later than
     * populateFromArray, with sell and buy totals at 52 and 51. A missing index throws, and rows
     * added before it stay on screen.
     */
    public void loadData()
    {
        if (this.data == null)
        {
            return;
        }

        try
        {
            buyValues.removeAllViews();
            sellValues.removeAllViews();

            buyValues.addView(createRow("",      "",   "", false));
            sellValues.addView(createRow("Offer", "", "", true));

            // i takes the values 21, 24, 27, 30 and 33, and j takes 36 to 48, giving five levels
            // per side.
            for (int i = 21, j = 36; i <= 35; i += 3, j += 3)
            {
                buyValues.addView(createRow(this.data.getString(i + 1),  this.data.getString(i + 2),  this.data.getString(i),     false));
                sellValues.addView(createRow(this.data.getString(j + 1), this.data.getString(j + 2),  this.data.getString(j),     true));
            }

            totalSell.setText(this.data.getString(52));
            totalBuy.setText(this.data.getString(51));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
