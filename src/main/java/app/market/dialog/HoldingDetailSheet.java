/*
 * Bottom sheet that shows one order record: symbol, exchange, the intraCnc value, buy and sell
 * quantities and values, net traded value and quantity, turnover and deposit used. setupDialog
 * inflates the layout, makes it the dialog content and binds order, so order must be set before
 * the dialog is created. On tablets the sheet opens fully expanded and a tap on R.id.click
 * dismisses it. Dismissal is passed on to the optional Dismissible in sheet.
 */
package app.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.model.OrderRecord2;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivityTab;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class HoldingDetailSheet extends BottomSheetDialogFragment
{
    public View rootView;
    /**
     * Optional; its dismiss() is called each time this sheet is dismissed.
     */
    public Dismissible sheet;
    public Context context;

    public OrderRecord2 order;

    /**
     * Does nothing until both the view and order exist. Values and deposit get a ₹ prefix;
     * quantities and turnover are shown as given.
     */
    public final void bindOrderData() {
        if (rootView == null) return;
        if (order==null) return;

        setText4(R.id.symbol,order.symbol);
        setText4(R.id.exchange,order.exchange);
        setText4(R.id.intra,order.intraCnc);

        setText4(R.id.buy_ord_qty,order.buyQty);
        setText4(R.id.buy_ord_val,"₹ "+order.buyValue);
        setText4(R.id.sell_ord_qty,order.sellQty);
        setText4(R.id.sell_ord_val,"₹ "+order.sellValue);
        setText4(R.id.net_trd_val,"₹ "+order.netTradedValue);
        setText4(R.id.net_ord_qty,order.netTradedQty);
        setText4(R.id.tot_turn,order.totalTurnover);
        setText4(R.id.dep_used,"₹ "+order.depositUsed);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // On tablets the expanded state is forced through the dialog's design_bottom_sheet
        // container.
        if (MainActivityTab.isTablet) {
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog)
                    .findViewById(R.id.design_bottom_sheet);

            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public void setText4(int resId, String value)
    {
        TextView tv=rootView.findViewById(resId);
        tv.setText(value);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(sheet!=null){
            sheet.dismiss();
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        context = getActivity();
        rootView = View.inflate(context, R.layout.bottomup_margin, null);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialog.setContentView(rootView);

        View parent = (View) rootView.getParent();
        // Clears the container's background so only the inflated layout's own background shows.
        parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        bindOrderData();

        if(MainActivityTab.isTablet)
            rootView.findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
    }
}
