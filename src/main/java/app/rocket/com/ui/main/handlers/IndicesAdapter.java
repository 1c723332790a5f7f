/*
 * Backs a list of StockQuote indices, marking each row whose symbol is in a selection that the
 * adapter copies when it is built. toggleIndex adds or removes the tapped index in that selection,
 * capped at four, and redraws the list. Callers read the result back from the selected field.
 * Indices are matched by symbol equality throughout.
 */
package app.rocket.com.ui.main.handlers;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.StockQuote;
import app.rocket.com.R;

import java.util.ArrayList;
import java.util.Iterator;

public class IndicesAdapter extends BaseAdapter {
    public ArrayList<StockQuote> indices;
    public LayoutInflater inflater;
    /**
     * This list is separate from the one passed in, so toggles change only this copy until a
     * caller takes it.
     */
    public ArrayList<StockQuote> selected = new ArrayList<>();

    public IndicesAdapter(LayoutInflater inflater, ArrayList indices, ArrayList selected) {
        this.inflater = inflater;
        this.indices = indices;
        // The raw list is cast while iterating, so an element that is not a StockQuote throws
        // ClassCastException here.
        for (StockQuote item : (ArrayList<StockQuote>)selected) {
            this.selected.add(item);
        }
    }

    @Override
    public int getCount() {
        return indices.size();
    }

    @Override
    public Object getItem(int position) {
        return indices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.indices_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StockQuote item = indices.get(position);
        holder.titleText.setText(item.name);
        boolean isAdded = false;
        // Both branches test the same thing: whether any selected entry has this row's symbol.
        // Streams are used only from API 24, where they are available.
        if (Build.VERSION.SDK_INT >= 24) {
            isAdded = selected.stream().filter(k -> IndicesAdapter.isSameIndex(item, k)).findFirst().orElse(null) != null;
        } else {
            for (StockQuote indice : selected) {
                if (item.symbol.equals(indice.symbol)) {
                    isAdded = true;
                    break;
                }
            }
        }
        if (isAdded) {
            holder.addedMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space, so the row layout is the same whether or not the
            // index is selected.
            holder.addedMark.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView titleText;
        public View addedMark;

        public ViewHolder(View v) {
            titleText = v.findViewById(R.id.indicesTitle);
            addedMark = v.findViewById(R.id.added);
        }
    }

    public static boolean isSameIndex(StockQuote src, StockQuote dest) {
        return dest.symbol.equals(src.symbol);
    }

    // returns -1 when removed, 1 when added, 0 when the limit of 4 is reached
    public int toggleIndex(int pos) {
        StockQuote item = indices.get(pos);
        // Removal is checked before the size limit, so a full selection of four can still drop an
        // entry, while a fifth new symbol returns 0 and changes nothing.
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).symbol.equals(item.symbol)) {
                selected.remove(i);
                notifyDataSetChanged();
                return -1;
            }
        }
        if (selected.size() == 4) {
            return 0;
        }
        selected.add(indices.get(pos));
        notifyDataSetChanged();
        return 1;
    }
}
