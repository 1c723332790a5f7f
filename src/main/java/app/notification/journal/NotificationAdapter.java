/*
 * Binds notification rows for the inbox ListView: each row shows a notification's title, time and
 * HTML message with images stripped, plus a read marker that is hidden once readStatus is "1".
 * Rows are recycled through a ViewHolder kept in the view's tag. Tapping a row passes its position
 * to NotificationFragment, which opens the detail dialog and marks the item read. The close
 * control tells the presenter and refreshes the host activity's count. Both actions reach the
 * fragment through listener, which the fragment sets after construction.
 */
package app.notification.journal;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import app.model.Notification2;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    /**
     * Indexed by the position given to getView; NotificationFragment passes the same list to
     * ItemActionImpl, so positions match in both.
     */
    public ArrayList<Notification2> items;
    /**
     * Must be null or a NotificationFragment.ItemActionImpl, because the click handlers cast it;
     * while it is null, row taps only redraw the list and close taps do nothing.
     */
    public ItemActionListener listener;
    
    public interface ItemActionListener {
    }

    public NotificationAdapter(LayoutInflater inflater, ArrayList<Notification2> items) {
        this.inflater = inflater;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class ViewHolder {
        public TextView messageText;
        public TextView timeText;
        public TextView sourceText;
        public View closeButton;
        public View readButton;
        public View coverView;

        public ViewHolder(View holderView) {
            sourceText = (TextView) holderView.findViewById(R.id.source);
            messageText = (TextView) holderView.findViewById(R.id.msg);
            timeText = (TextView) holderView.findViewById(R.id.time);
            closeButton = holderView.findViewById(R.id.close);
            readButton = holderView.findViewById(R.id.read);
            closeButton.setVisibility(View.GONE);
            coverView = holderView.findViewById(R.id.cover);
        }
    }

    @Override
    public View getView(final int position, View holderView, ViewGroup parent) {
        View view = holderView;
        ViewHolder holder = null;
        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // is stored in the tag; later calls reuse it and skip the findViewById lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.journal_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Notification2 item = items.get(position);
        holder.sourceText.setText(item.title);
        // Img tags are removed before HTML parsing so the two-line preview shows no images; the
        // lazy patterns stop at the first quote-bracket or </img>, e.g. 'Hi<img src="a.png">there'
        // becomes 'Hithere'.
        holder.messageText.setText(Html.fromHtml(item.message.replaceAll("<img .*?\">", "").replaceAll("<img .*?</img>", "")));
        holder.messageText.setMaxLines(2);
        holder.timeText.setText(item.datetime);
        // A readStatus of "1" means read. parseNotifications fills it from read_status or the
        // locally closed ids and defaults it to empty, never null.
        holder.readButton.setVisibility(item.readStatus.equals("1") ? View.GONE : View.VISIBLE);

        holder.coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    NotificationFragment.showDetailFor(((NotificationFragment.ItemActionImpl) listener).fragment, position);
                }
                // showDetail sets the item's readStatus to "1", so redrawing hides this row's read
                // marker.
                notifyDataSetChanged();
            }
        });

        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    NotificationFragment.ItemActionImpl impl = ((NotificationFragment.ItemActionImpl) listener);

                    ((NotificationPresenterImpl) impl.fragment.presenter).closeNotification(impl.items.get(position).id);
                    // Marked read locally before the count refresh below, without waiting for the
                    // server reply.
                    impl.items.get(position).readStatus = "1";

                    if (MainActivityTab.isTablet) {
                        ((MainActivityTab) impl.fragment.context).refreshNotificationCount();
                    } else {
                        ((MainActivity) impl.fragment.context).refreshNotificationCount();
                    }
                }
            }
        });
        return view;
    }


}
