/*
 * Switches the FutOptFragment's screen between an option-chain view and a futures view when the
 * spinner selection changes. Position 0 selects options and every other position selects futures.
 * The fragment's showOptions flag records the current mode, so picking the mode already shown does
 * nothing. The futOptSpinnerReady flag lets the fragment make one selection event pass without any
 * effect. Options mode loads the chain for the selected expiry and shows a header chosen by
 * viewMode. Futures mode shows header1, disables the expiry spinner and installs an adapter built
 * with null.
 */
package app.order.ui;

import android.view.View;
import android.widget.AdapterView;

import app.rocket.com.R;

public class OptionsSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final FutOptFragment fragment;

    public OptionsSpinnerListener(FutOptFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // a pending flag swallows exactly one selection event
        if (fragment.futOptSpinnerReady) {

            // Clearing the flag means only the one event after it was set is ignored; later
            // selections switch views as usual.
            fragment.futOptSpinnerReady = false;

            return;
        }

        // Every position other than 0 maps to futures; for example, positions 1 and 2 both show
        // futures.
        int futOrOpt = (position == 0) ? R.id.options : R.id.future;

        if (futOrOpt == R.id.options) {

            // Already in options mode: reselecting returns early, so the adapter is not rebuilt.
            if (fragment.showOptions) {
                return;
            }

            fragment.rootView.findViewById(R.id.bottomView).setVisibility(View.VISIBLE);
            fragment.hideHeaders();

            // Header by viewMode: 0 shows header, 1 and 2 share header2, and 3 shows header3; any
            // other value turns no header on here.
            switch (fragment.viewMode) {
                case 0:
                    fragment.rootView.findViewById(R.id.header).setVisibility(View.VISIBLE);
                    break;
                case 1:
                case 2:
                    fragment.rootView.findViewById(R.id.header2).setVisibility(View.VISIBLE);
                    break;
                case 3:
                    fragment.rootView.findViewById(R.id.header3).setVisibility(View.VISIBLE);
                    break;
            }

            fragment.showOptions = true;
            // The chain is looked up by the expiry string at selectedExpiryIndex, so expiryDates
            // and chainByExpiry must be filled and the index must be in range before options are
            // shown.
            fragment.recyclerView.setAdapter(fragment.new OptionChainAdapter(fragment.chainByExpiry.get(fragment.expiryDates.get(fragment.selectedExpiryIndex))));

            fragment.expirySpinner.setEnabled(true);

            // For Equity, Derivative, NIFTY and BANKNIFTY the LTP, OI and greeks columns are
            // shown; for anything else advanced1 is still shown but those three are hidden.
            if (fragment.marketType.equals("Equity") || fragment.marketType.equals("Derivative") ||
                    fragment.symbol.equals("NIFTY") || fragment.symbol.equals("BANKNIFTY")) {
                fragment.rootView.findViewById(R.id.advanced1).setVisibility(View.VISIBLE);

                fragment.rootView.findViewById(R.id.ltp).setVisibility(View.VISIBLE);

                fragment.rootView.findViewById(R.id.oi).setVisibility(View.VISIBLE);
                fragment.rootView.findViewById(R.id.greeks).setVisibility(View.VISIBLE);
            } else {
                fragment.rootView.findViewById(R.id.advanced1).setVisibility(View.VISIBLE);

                fragment.rootView.findViewById(R.id.ltp).setVisibility(View.GONE);
                fragment.rootView.findViewById(R.id.oi).setVisibility(View.GONE);
                fragment.rootView.findViewById(R.id.greeks).setVisibility(View.GONE);
            }
        } else {

            // Already in futures mode: there is nothing to undo.
            if (!fragment.showOptions) {
                return;
            }

            fragment.rootView.findViewById(R.id.bottomView).setVisibility(View.GONE);
            fragment.hideHeaders();
            fragment.rootView.findViewById(R.id.header1).setVisibility(View.VISIBLE);

            fragment.showOptions = false;

            fragment.expirySpinner.setEnabled(false);

            fragment.recyclerView.setAdapter(fragment.new OptionChainAdapter(null));

            fragment.rootView.findViewById(R.id.header2).setVisibility(View.GONE);
            fragment.rootView.findViewById(R.id.line2).setVisibility(View.GONE);

            fragment.rootView.findViewById(R.id.strike_price).setVisibility(View.VISIBLE);
            fragment.rootView.findViewById(R.id.advanced1).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
