/*
 * Displays one OrderRow's details in a bottom sheet. setupDialog inflates the layout and calls
 * showOrder, which copies each order field into its TextView through setFieldText, so order must
 * be assigned before the dialog is set up or the sheet stays blank. On tablets the sheet is
 * expanded in onStart and a click view dismisses it.
 */
package app.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.model.OrderRow;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivityTab;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class OrderDetailDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    public View rootView;
    public Context activity;

    public OrderRow order;

    /**
     * Does nothing until both the order and the inflated view exist; the activity value fills two
     * views, plainly in status and padded with spaces in active.
     */
    public final void showOrder() {
        if (order == null || rootView == null) return;
        setFieldText(R.id.symbol, order.symbol);
        setFieldText(R.id.type, order.exchange);
        setFieldText(R.id.single, order.buySell);
        setFieldText(R.id.status, order.activity);
        setFieldText(R.id.active, " " + order.activity + " ");
        setFieldText(R.id.single, order.buySell);
        setFieldText(R.id.price, order.price);
        setFieldText(R.id.fill_qty, order.volume);
        setFieldText(R.id.tr_price, order.triggerPrice);
        // The product cell joins duration and the upper-cased intraCnc with a slash.
        setFieldText(R.id.prod, order.duration + "/" + order.intraCnc.toUpperCase());
        setFieldText(R.id.user, order.account);
        setFieldText(R.id.time, order.time);
        setFieldText(R.id.otype, order.bookType);
        // An empty error shows a dash so the cell is never left blank.
        setFieldText(R.id.error, order.error.isEmpty() ? "-" : order.error);
        setFieldText(R.id.order_id, order.orderNo);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Expansion waits for onStart, when the dialog exists; any failure here, such as the
        // dialog not being a BottomSheetDialog, is only logged.
        try {
            Dialog d = getDialog();
            if (MainActivityTab.isTablet) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from((FrameLayout) ((com.google.android.material.bottomsheet.BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The id must name a TextView inside the inflated layout, or the cast or the setText call
     * fails.
     */
    public void setFieldText(int id, String value) {
        ((TextView) rootView.findViewById(id)).setText(value);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        activity = getActivity();
        rootView = View.inflate(activity, R.layout.bottomup_activity, null);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(rootView);
        ((View) rootView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // The fields are filled once here, so later changes to order appear only if showOrder is
        // called again.
        showOrder();
        if (MainActivityTab.isTablet) {
            rootView.findViewById(R.id.click).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    }
            );
        }
    }

}
