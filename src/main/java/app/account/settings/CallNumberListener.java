/*
 * Opens the dialer with the number held in the order's note field, then closes the fragment's
 * dialog.
 */
package app.account.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.model.OrderRecord;

public class CallNumberListener implements View.OnClickListener {
    public final AccountFragment fragment;
    public final OrderRecord order;

    public CallNumberListener(AccountFragment fragment, OrderRecord order) {

        this.fragment = fragment;
        this.order = order;
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(Intent.ACTION_DIAL);
        // Plus signs and spaces are stripped first, so "+1 555 0100" becomes "tel:15550100";
        // ACTION_DIAL only fills in the number.
        intent.setData(Uri.parse("tel:" + order.note.replaceAll("\\+","").replaceAll(" ","")));
        this.fragment.startActivity(intent);
        this.fragment.dialog.dismiss();
    }
}
