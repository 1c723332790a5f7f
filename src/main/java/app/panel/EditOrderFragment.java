package app.panel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;

import app.config.ServerConfig;
import app.config.ToastManager;
import app.model.LoginData;
import app.model.PositionRow;
import app.model.TradeBookRow;
import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

/**
 * The panel that modifies an open order (selectedOrder) or converts a position's product
 * (selectedPosition), on the order screen's layout. Swiping the buy strip (DragResizeListener)
 * submits. OrderService answers through the PanelCallbacks below.
 */
public class EditOrderFragment extends dagger.android.support.DaggerFragment implements PanelCallbacks {

    @Inject
    public PanelHost presenter;
    public Context context;
    public View rootView;
    public View movementView;
    public View buyButton;
    public EditText qtyEdit, priceEdit, triggerEdit, discQtyEdit;
    public int centerX;
    public int rootWidth;
    public int buyLeftMargin;
    public int defaultButtonWidth;
    public TradeBookRow selectedOrder;
    public PositionRow selectedPosition;
    /**
     * The order as the server holds it (pre_edit_order reply); its token, exchange and market
     * ask for the depth.
     */
    public OrderRecord orderInfo;
    public boolean priceReceived;
    /**
     * Set by the chart's eDIS bridge (ChartFragment.nsdlSuccess) when the depository page returns.
     */
    public boolean returningFromNsdl, nsdlVerified;

    @Inject
    public EditOrderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        ((OrderService) presenter).listener = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((OrderService) presenter).listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_new_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        movementView = rootView.findViewById(R.id.movement);
        buyButton = rootView.findViewById(R.id.buy);
        qtyEdit = rootView.findViewById(R.id.qty);
        priceEdit = rootView.findViewById(R.id.price1);
        triggerEdit = rootView.findViewById(R.id.trigger);
        discQtyEdit = rootView.findViewById(R.id.disc_qty);
        rootView.findViewById(R.id.data2).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.shimmer_view_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        rootView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPriceSheet(priceEdit);
            }
        });
        rootView.findViewById(R.id.tedit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPriceSheet(triggerEdit);
            }
        });

        // The strip may travel from 0 to centerX, the middle of the row less the strip itself.
        movementView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootWidth = rootView.findViewById(R.id.root).getMeasuredWidth();
                defaultButtonWidth = buyButton.getWidth();
                buyLeftMargin = ((LinearLayout.LayoutParams) buyButton.getLayoutParams()).leftMargin;
                centerX = rootWidth / 2 - buyLeftMargin - movementView.getMeasuredWidth() / 2;
                movementView.setOnTouchListener(new DragResizeListener(EditOrderFragment.this));
                movementView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        if (selectedOrder != null) {
            priceReceived = false;
            setText(R.id.symbol, getString(R.string.order) + " - " + selectedOrder.symbol);
            try {
                ((OrderService) presenter).cancelOrder(selectedOrder.oeId,
                        LoginData.getInstance(context).userInfo.clientName, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A position is filled in after the views took back what they held when the panel was last
     * shown (a modified order's quantity and price), so that the position's own values stay.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        populatePosition();
    }

    /**
     * Fills the panel from selectedPosition for a product conversion: the carried quantity, and
     * the server's pre-conversion text kept in unusedText after its "0|".
     */
    public void populatePosition() {
        if (rootView == null || selectedPosition == null) return;
        setText(R.id.symbol, context.getString(R.string.position) + " - " + selectedPosition.symbol);
        setText(R.id.type, selectedPosition.intraCnc);
        qtyEdit.setText(selectedPosition.cfQty.replace("-", ""));
        qtyEdit.setEnabled(false);
        priceEdit.setText(selectedPosition.cmp);
        priceEdit.setEnabled(false);
        String text = selectedPosition.unusedText == null ? "" : selectedPosition.unusedText;
        setText(R.id.amo_msg, text.indexOf("|") < 0 ? text : text.substring(text.indexOf("|") + 1));
        rootView.findViewById(R.id.amo_msg).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the modification or the conversion. Returns false, leaving the strip to slide back,
     * when the quantity is empty or zero.
     */
    public boolean validateAndSubmit() {
        String qty = qtyEdit.getText().toString();
        if (qty.isEmpty() || ServerConfig.parseDoubleOrZero(qty) == 0) {
            showError(getString(R.string.msg_qty_empty));
            animateBuyButton(1);
            return false;
        }
        try {
            LoginData.UserInfo userInfo = LoginData.getInstance(context).userInfo;
            HashMap<String, String> params = new HashMap<>();
            params.put("login_token", userInfo.clientName);
            params.put("user_id", userInfo.clientCode);
            params.put("user_name", userInfo.clientType);
            if (selectedOrder != null) {
                params.put("order_id", selectedOrder.oeId);
                params.put("volume", qty);
                params.put("price", priceEdit.getText().toString());
                params.put("tprice", triggerEdit.getText().toString());
                params.put("dqty", discQtyEdit.getText().toString());
                ((OrderService) presenter).requestSettings(params);
            } else if (selectedPosition != null) {
                // A position brought forward from an earlier day converts through the start-of-day
                // call; today's positions through the plain one.
                boolean sodDelivery = ServerConfig.parseDoubleOrZero(selectedPosition.bfQty) != 0;
                params.put("token", selectedPosition.select);
                params.put("dest", selectedPosition.exch);
                params.put("market", selectedPosition.market);
                params.put("margin", selectedPosition.intraCncFlag);
                params.put("qty", qty);
                params.put("device", "android");
                params.put("lMobileMode", "3");
                params.put("LIMIT", "LIMIT");
                OrderService service = (OrderService) presenter;
                service.apiClient.postStringRequest(params, sodDelivery ? ServerConfig.changeMarginForSodDeliveryUrl
                                : ServerConfig.changeMarginForDeliveryUrl,
                        new OrderResponseHandler(service, sodDelivery, System.currentTimeMillis(), params, userInfo.clientCode));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        setLoading(true);
        return true;
    }

    /**
     * State 1 puts the strip and the buy button back where they started; state 2 leaves the strip
     * at the far end while the request runs.
     */
    public void animateBuyButton(int state) {
        FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) movementView.getLayoutParams();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buyButton.getLayoutParams();
        fp.leftMargin = state == 1 ? 0 : centerX;
        lp.width = state == 1 ? defaultButtonWidth : centerX + buyLeftMargin;
        movementView.setLayoutParams(fp);
        buyButton.setLayoutParams(lp);
    }

    public void showPriceSheet(EditText input) {
        PriceSheetDialog sheet = new PriceSheetDialog();
        sheet.listener = new TextBinding(this, input);
        sheet.show(getActivity().getSupportFragmentManager(), "PriceSheetDialog");
    }

    public void setText(int id, String text) {
        ((TextView) rootView.findViewById(id)).setText(text);
    }

    // [Panel callbacks]

    /** The pre-edit reply: the order's current values fill the form, then the depth is asked for. */
    @Override
    public void showTrades(JSONArray trades) {
        orderInfo = new OrderRecord(trades);
        if (rootView == null) return;
        setText(R.id.type, orderInfo.exchange);
        setText(R.id.lot, orderInfo.boardLot);
        qtyEdit.setText(orderInfo.volume);
        priceEdit.setText(orderInfo.price);
        triggerEdit.setText(orderInfo.triggerPrice);
        discQtyEdit.setText(orderInfo.disclosedVolume);
        rootView.findViewById(R.id.trigger_lay).setVisibility(
                ServerConfig.parseDoubleOrZero(orderInfo.triggerPrice) == 0 ? View.GONE : View.VISIBLE);
        new Handler().post(new ReconnectRunnable(this));
    }

    /** The depth (mbp reply): its last traded price is shown as the quote. */
    @Override
    public void showBook(JSONArray buyData, JSONArray sellData) {
        priceReceived = true;
        try {
            setText(R.id.price, buyData.getString(14));
            setText(R.id.value, buyData.getString(16));
            setText(R.id.percent, "(" + buyData.getString(17) + "%)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The pre-conversion reply for a position (or null after a failure). */
    @Override
    public void showOrder(PositionRow response) {
        if (response == null) return;
        selectedPosition = response;
        populatePosition();
    }

    /** 1: the order was modified; 4: the position was converted; anything else: it failed. */
    @Override
    public void setMode(int mode) {
        setLoading(false);
        if (mode == 1 || mode == 4) {
            showToast(mode == 1 ? "Order modified" : "Position converted");
            goBack();
        } else {
            animateBuyButton(1);
        }
    }

    @Override
    public void showError(String message) {
        setLoading(false);
        showToast(message);
    }

    @Override
    public void showTitle(String title) {
        showError(title);
    }

    @Override
    public void showToast(String message) {
        if (!message.isEmpty() && ToastManager.isContextActive(context, this)) {
            ToastManager.showToast(context, message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void hideProgress() {
        setLoading(false);
    }

    /** Logged off: the host shows it. */
    @Override
    public void showMessage(String title, String message) {
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) context).showPair(title, message);
        } else {
            ((MainActivity) context).showPair(title, message);
        }
    }

    @Override
    public void clearList() {
        setLoading(false);
    }

    @Override
    public void refresh() {
        setLoading(true);
    }

    @Override
    public void setLoading(boolean loading) {
        if (movementView != null) movementView.setEnabled(!loading);
    }

    @Override
    public void goBack() {
        if (MainActivityTab.isTablet) {
            ((MainActivityTab) context).onBackPressed();
        } else {
            ((MainActivity) context).onBackPressed();
        }
    }
}
