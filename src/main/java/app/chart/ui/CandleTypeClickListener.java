/*
 * Handles a tap on one candle-interval choice in the chart popup, where the tapped view's tag is
 * an index into the ServerConfig interval code and name tables. The popup is always dismissed and
 * cleared. Only a new index updates both interval labels and, when a web view exists, runs a
 * setSymbol script built from that index and its interval code.
 */
package app.chart.ui;

import android.view.View;
import android.widget.TextView;

import app.config.ServerConfig;
import app.rocket.com.R;

public class CandleTypeClickListener implements View.OnClickListener{

    public final  ChartFragment chartFragment;
    public CandleTypeClickListener(ChartFragment chartFragment){
        this.chartFragment = chartFragment;
    }


    @Override
    public void onClick(View v) {

        // The tag must hold an Integer, or this cast throws.
        int itemSelected = (int)v.getTag();

        chartFragment.popup.dismiss();
        chartFragment.popup = null;

        if(chartFragment.counter != itemSelected) {
            chartFragment.counter = itemSelected;
            String candleCode = ServerConfig.chartIntervalCodes[itemSelected];

            ((TextView) chartFragment.rootView.findViewById(R.id.candleTy)).setText(ServerConfig.chartIntervalNames[chartFragment.counter]);
            ((TextView) chartFragment.rootView.findViewById(R.id.candleTy1)).setText(ServerConfig.chartIntervalNames[chartFragment.counter]);
            String script = "javascript:widget.setSymbol(\"" + chartFragment.counter + "\", \'" + candleCode + "\');";
            if (chartFragment.webView != null) {
                chartFragment.runScript(script);
            }
        }
    }
}
