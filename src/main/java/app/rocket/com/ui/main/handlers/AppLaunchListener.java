/*
 * Handles a tap on a tile built from an AppsFragment.AppsHolder and branches only on the tile's
 * position. Positions 0 and 1 open a store listing, 7 opens a browser, 2 opens a section of the
 * host activity, 6 opens a fixed service, and any other position opens the service named in
 * holder.names. MainActivityTab.isTablet decides which activity class the host is cast to.
 */
package app.rocket.com.ui.main.handlers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.rocket.com.ui.main.AppsFragment;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import app.util.ParamMap;

import org.json.JSONArray;

public class AppLaunchListener implements View.OnClickListener {
    public final AppsFragment.AppsHolder holder;
    /**
     * This picks the branch in onClick and indexes holder.urls and holder.names, so the branch a
     * position reaches needs entries at that index.
     */
    public final int position;

    public AppLaunchListener(AppsFragment.AppsHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // A market: URI is handled by an installed store app. With none installed, startActivity
        // throws ActivityNotFoundException and the catch opens a https store page for the same id.
        if (position < 2) {
            try {
                holder.fragment.startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + holder.urls[position])));
            } catch (ActivityNotFoundException anfe) {
                // no store app installed: open the store page in a browser
                holder.fragment.startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                        ParamMap.builder("https://play.google.com/store/apps/details?id=")
                                        .append(holder.urls[position]).toString())));
            }
        } else if (position == 7) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(holder.urls[position]));
            holder.fragment.startActivity(browserIntent);
        } else {
            if (position == 2) {
                try {
                    // openSection gets a null first argument, an empty JSON array, and -2 on
                    // tablets or -1000 otherwise; any exception is printed and ignored.
                    if (MainActivityTab.isTablet) {
                        ((MainActivity)holder.fragment.hostActivity)
                                .openSection(null, new JSONArray(), -2);
                    }
                    else {
                        ((MainActivity)holder.fragment.hostActivity)
                                .openSection(null, new JSONArray(), -1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (position == 6) {
                // This branch reads neither holder.names nor holder.urls and passes true as the
                // last argument, where the branch below passes false.
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) holder.fragment.hostActivity)
                            .openService("MTF", "https://www.broker.example/TestSmpSession.aspx?serviceid=MTF&jsucc=", true);
                }
                else {
                    ((MainActivity)holder.fragment.hostActivity)
                            .openService("MTF", "https://www.broker.example/TestSmpSession.aspx?serviceid=MTF&jsucc=", true);
                }
            }
            else {
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) holder.fragment.hostActivity)
                            .openService(holder.names[position], holder.urls[position], false);
                }
                else {
                    ((MainActivity)holder.fragment.hostActivity)
                            .openService(holder.names[position], holder.urls[position], false);
                }
            }
        }
    }
}
