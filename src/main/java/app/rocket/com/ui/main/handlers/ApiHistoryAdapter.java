/*
 * Feeds a list with one row per TradeRecord, using the list the caller passed in, and reuses
 * recycled rows through a ViewHolder stored in each row's tag. Each row shows the record's name,
 * its type and its timestamp in milliseconds. The icon and the colour of the time depend on
 * whether quantity is zero.
 */
package app.rocket.com.ui.main.handlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.rocket.com.R;
import app.model.TradeRecord;

import java.util.ArrayList;

public class ApiHistoryAdapter extends BaseAdapter {
    public ArrayList<TradeRecord>  items = new ArrayList<>();
    public Context context;
    public LayoutInflater inflater;

    public ApiHistoryAdapter(Context context, LayoutInflater inflater, ArrayList<TradeRecord> items) {
        this.context = context;
        this.inflater = inflater;
        // The caller's list replaces the empty list from the field initializer, so changes the
        // caller makes to it appear after notifyDataSetChanged.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and given a
        // holder; later reuse then skips the findViewById lookups.
        if (v == null) {
            v = inflater.inflate(R.layout.api_his_item, null);
            holder = new ViewHolder(v);
            v.setTag(holder);
        }
        else {
            holder = (ViewHolder) v.getTag();
        }

        TradeRecord item = items.get(position);
        holder.apiText.setText(item.name);
        holder.dateText.setText(item.type);
        // For example, a timestamp of 250 shows as "250 ms".
        holder.timeText.setText(item.timestamp + " ms");
        // a zero value marks a failed call: error icon and red time
        holder.tickIcon.setImageResource(item.quantity == 0 ? R.drawable.contactus : R.drawable.tick_black);
        holder.timeText.setTextColor(context.getResources().getColor(item.quantity == 0 ? R.color.red_normal : R.color.grn_normal));
        return v;
    }

    public class ViewHolder {
        public TextView apiText;
        public TextView timeText;
        public TextView dateText;
        public ImageView tickIcon;

        public ViewHolder(View v) {
            apiText = v.findViewById(R.id.login_api);
            tickIcon = v.findViewById(R.id.login_tick);
            dateText = v.findViewById(R.id.dateTime);
            timeText = v.findViewById(R.id.login_time);
        }
    }
}
