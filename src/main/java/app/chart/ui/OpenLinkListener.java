/*
 * Opens the order screen's "know more" link in a browser through an ACTION_VIEW intent started
 * from the order fragment.
 */
package app.chart.ui;

import android.content.Intent;
import android.net.Uri;

import app.config.LinkSpan;
import app.model.LoginData;

import org.json.JSONException;

public class OpenLinkListener implements LinkSpan.LinkListener {
    public final OrderFragment orderFragment;

    public OpenLinkListener(OrderFragment orderFragment) {
        this.orderFragment=orderFragment;
    }

    @Override
    public void onLinkClicked(String url) {


        String linkUrl = "https://blog.broker.example/you-can-now-sell-stocks-from-your-demat-account-without-poa/";
        // The target starts as a fixed default and is replaced by LoginData's knowMoreUrl when
        // that is non-empty. If reading the login data throws JSONException, the default stays.
        try {
            if(!LoginData.getInstance(orderFragment.context).knowMoreUrl.isEmpty()){
                linkUrl = LoginData.getInstance(orderFragment.context).knowMoreUrl;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        orderFragment.startActivity(browserIntent);
    }
}
