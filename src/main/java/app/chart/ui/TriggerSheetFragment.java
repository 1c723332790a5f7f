/*
 * Shows a bottom-sheet price ladder built from a JSON array of market depth. setupDialog inflates
 * the sheet, caches the context, the inflater and the four container and total views, then calls
 * populateLadder. populateLadder rebuilds the bid and offer columns row by row through createRow
 * and setRowText. When the JSON cannot be read, it builds a comma-separated zero ladder and hands
 * it to populateFromArray, which reads the same triple layout at a different offset. Tapping a
 * filled price cell writes that price into the listener's field and dismisses the sheet, and data
 * must be assigned before the dialog is set up for rows to appear.
 */
package app.chart.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivityTab;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.json.JSONArray;
import org.json.JSONException;

public class TriggerSheetFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Depth array read by populateLadder; it needs entries up to index 52, otherwise getString
     * throws JSONException and the zero fallback is drawn instead.
     */
    public JSONArray data;

    public View rootView;
    public LayoutInflater inflater;
    public Context context;
    /**
     * Cast to InputFieldHolder in createRow's click handler, so it must be set to an object of
     * that type before a price is tapped.
     */
    public PriceListener listener;
    public TextView totalBuy, totalSell;
    public LinearLayout buyValues,sellValues;

    public  interface PriceListener {

    }

    /**
     * Each level in data is a triple [qty, price, orders]. Bids start at 21 (21..33) and offers at
     * 36 (36..48). The first bid row shows price data[22], qty data[21] and orders data[23]
     * (createRow puts its qty argument under Orders and its orders argument under Qty).
     * Totals are at 51 (buy) and 52 (sell).
     */
    public void populateLadder() {
        // Returns before touching the views, so a sheet shown without data keeps its empty layout.
        if(data == null) return;
        try {
            // Clearing first lets this run again as a refresh without stacking duplicate rows.
            buyValues.removeAllViews();
            sellValues.removeAllViews();
            // Header rows: the buy side gets a blank row and the sell side a row reading Offer,
            // and createRow leaves both unclickable because their qty argument is empty.
            buyValues.addView(createRow("", "", "", false));
            sellValues.addView(createRow("Offer", "", "", true));
            // Five rows per side: buy takes 21, 24, 27, 30, 33 and ask moves in step through
            // 36..48, stopping once buy passes 35.
            for (int buy = 21, ask = 36; buy <= 35; buy += 3, ask += 3) {
                buyValues.addView(createRow(data.getString(buy + 1),
                        data.getString(buy + 2),
                        data.getString(buy),
                        false));
                sellValues.addView(createRow(data.getString(ask + 1),
                        data.getString(ask + 2), data.getString(ask), true));
            }
            totalSell.setText(data.getString(52));
            totalBuy.setText(data.getString(51));
        } catch (JSONException e) {
            e.printStackTrace();
            // fall back to an all-zero ladder
            StringBuilder zeros = new StringBuilder("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,");
            for (int j = 0; j < 10; j++) zeros.append("0,0.00,0,");
            zeros.append("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
            this.populateFromArray(zeros.toString().split(","));
        }
    }

    public void populateFromArray(String[] priceLadderData) {
        try {
            // Before setupDialog there are no views to fill, and fewer than 45 entries would put
            // the last offer triple (42..44) out of range.
            if (this.rootView == null || priceLadderData.length < 45)
                return;
            buyValues.removeAllViews();
            sellValues.removeAllViews();
            buyValues.addView(createRow("", "", "", false));
            sellValues.addView(createRow("Offer", "", "", true));
            // Same five-row walk as populateLadder, shifted: bids at 15, 18, 21, 24, 27 and offers
            // at 30..42.
            for (int buy = 15, ask = 30; buy < 30; buy += 3, ask += 3) {
                buyValues.addView(createRow(priceLadderData[buy + 1],
                        priceLadderData[buy + 2],
                        priceLadderData[buy],
                        false));
                sellValues.addView(createRow(priceLadderData[ask + 1],
                        priceLadderData[ask + 2], priceLadderData[ask], true));

            }
            // Totals are optional; a missing entry becomes an empty string that fails parseInt
            // below, so a 45-entry array shows 0 for both totals.
            String totalBuy = priceLadderData.length > 45 ? priceLadderData[45] : "";
            int totalBuyQty = 0;
            try {
                totalBuyQty = Integer.parseInt(totalBuy);

            } catch (Exception e) {
                e.printStackTrace();
            }
            String totalSell = priceLadderData.length > 46 ? priceLadderData[46] : "";
            int totalSellQty = 0;
            try {
                totalSellQty = Integer.parseInt(totalSell);

            } catch (Exception e) {
                e.printStackTrace();
            }

            this.totalBuy.setText(totalBuyQty + "");
            this.totalSell.setText(totalSellQty + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // the listener is expected to be an InputFieldHolder
        if (this.listener != null && (InputFieldHolder) this.listener == null) {
            throw null;
        }
    }

    /**
     * Builds one ladder row; a non-empty qty makes it a data row with a coloured, clickable price
     * cell and the other two cells filled, otherwise it is a header where only a non-empty price
     * is shown as plain text.
     */
    public final View createRow(String price, String qty, String orders, boolean isSell) {
        View table_row = inflater.inflate(R.layout.boq1, null);
        TextView orderTv = (TextView) table_row.findViewById(R.id.bid);
        if (!qty.isEmpty()) {
            setRowText(orderTv, price, isSell);
            orderTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InputFieldHolder) TriggerSheetFragment.this.listener).field.setText(price);
                    TriggerSheetFragment.this.dismiss();
                }
            });
        } else if (qty.isEmpty() && !price.isEmpty()) {
            orderTv.setText(price);
        }
        orderTv = (TextView) table_row.findViewById(R.id.orders);
        if (!qty.isEmpty()) {
            setRowText(orderTv, qty, isSell);
        }
        orderTv = (TextView) table_row.findViewById(R.id.qty);
        if (!qty.isEmpty()) {
            setRowText(orderTv, orders, isSell);
        }
        return table_row;
    }

    /**
     * Bids use tClr5 and offers txtRed, resolved through context, so context must be set before
     * any row is built.
     */
    public final void setRowText(TextView tv, String text, boolean isSell) {
        tv.setText(text);
        int color = R.color.tClr5;
        if (isSell) {
            color = R.color.txtRed;
        }
        tv.setTextColor(context.getResources().getColor(color));
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {

        super.setupDialog(dialog, style);
        // context and inflater are cached before populateLadder runs, because createRow inflates
        // with inflater and setRowText resolves colours through context.
        context = getActivity();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = View.inflate(context, R.layout.bottomup_price, null);
        dialog.setContentView(rootView);
        buyValues = dialog.findViewById(R.id.buy_values);
        sellValues = dialog.findViewById(R.id.sell_values);
        totalBuy = dialog.findViewById(R.id.total_buy);
        totalSell = dialog.findViewById(R.id.total_sell);
        ((View) rootView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent)); // make transparent
        // Runs only after the containers and total views above are found, since it writes into
        // them.
        populateLadder();
        // On tablets a dedicated click view closes the sheet, and the sheet opens fully expanded
        // rather than at its collapsed height.
        if (MainActivityTab.isTablet) {

            rootView.findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) ((com.google.android.material.bottomsheet.BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet));
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
