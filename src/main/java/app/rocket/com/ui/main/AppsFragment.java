package app.rocket.com.ui.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.rocket.com.R;
import app.rocket.com.ui.main.handlers.AppLaunchListener;
import app.rocket.com.ui.main.handlers.MainActivityView;

/**
 * The "Apps" tab of the tools page: the broker's apps in the store, the back office, the single
 * sign-on services and the website, one row each. AppLaunchListener acts on a row by its position:
 * 0 and 1 are store listings (urls holds the package ids), 2 the back office, 3 to 5 the sign-on
 * links the main view builds for the client, 6 MTF and 7 the website.
 */
public class AppsFragment extends Fragment {
    public Activity hostActivity;
    public AppsHolder holder;

    public static class AppsHolder {
        public final AppsFragment fragment;
        public final String[] names;
        public final String[] urls;

        public AppsHolder(AppsFragment fragment, String[] names, String[] urls) {
            this.fragment = fragment;
            this.names = names;
            this.urls = urls;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = getActivity();
        MainActivityView mainView = MainActivityTab.isTablet ? ((MainActivityTab) hostActivity).mainView : ((MainActivity) hostActivity).mainView;
        String clientCode = mainView.getAccountInfo().userInfo.clientCode;
        holder = new AppsHolder(this,
                new String[]{getString(R.string.app_name), "Northwind Trade", "Back office", "SMP", "Mutual fund", "IPO", "MTF", "Website"},
                new String[]{"app.rocket.com", "app.vcplmarkets.com", "", mainView.getLocalizedString(0, clientCode),
                        mainView.getLocalizedString(1, clientCode), mainView.getLocalizedString(2, clientCode), "", "https://www.broker.example"});
        LinearLayout list = new LinearLayout(hostActivity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < holder.names.length; i++) {
            TextView row = new TextView(hostActivity);
            row.setText(holder.names[i]);
            row.setPadding(32, 32, 32, 32);
            row.setOnClickListener(new AppLaunchListener(holder, i));
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(hostActivity);
        scroll.setBackgroundResource(R.color.white_bg);
        scroll.addView(list);
        return scroll;
    }
}
