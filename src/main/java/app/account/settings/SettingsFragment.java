/*
 * Loads stored order defaults (product, order type, save flag) and two host toggles from the
 * host's mainView, shows them as selector buttons and switches, and writes each change back
 * through that same mainView. onCreateView inflates the layout and keeps it in rootView, and
 * onViewCreated then wires every control against rootView, so the inflate must come first.
 * Selector taps go through setupSelector, which restyles the group and calls notifyOption. The
 * password, tour and auth buttons hand off to the host's fragment manager, its back handling or
 * AuthActivity.
 */
package app.account.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import app.market.watchlist.WatchlistFragment;
import app.rocket.com.R;
import app.rocket.com.ui.auth.AuthActivity;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Settings screen hosted by either MainActivityTab or MainActivity. Every cast here picks the host
 * by MainActivityTab.isTablet, so the host must match that flag.
 */
public class SettingsFragment extends Fragment {
    /**
     * Compared with the tapped view's resource id to skip repeat taps. After a tap it holds that
     * id, but once onViewCreated ends it holds the stored product code.
     */
    public int orderSide;
    /**
     * Plays the same role as orderSide for the order-type group.
     */
    public int orderType;
    /**
     * Host activity cached in onCreate; every listener casts it to MainActivityTab or
     * MainActivity.
     */
    public Context activity;
    /**
     * Stored save flag, taken from the third entry of getPortfolioIds, where 2 means on.
     */
    public int saveFlag;
    /**
     * Set in onCreateView; every findViewById in this class goes through it.
     */
    public View rootView;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.getString("param1");
            arguments.getString("param2");
        }
        // Cached so that listeners created later can reach the host through this field.
        activity = getActivity();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivityTab.isTablet)
                    ((MainActivityTab) getActivity()).onBackPressed();
                else
                    ((MainActivity) getActivity()).onBackPressed();
            }
        });

        // options holds codes read by index: [0] product (1 is MIS), [1] order type (1 market, 3
        // SL, 4 SL-M), [2] save flag.
        int[] options = MainActivityTab.isTablet ?
                ((MainActivityTab) activity).mainView.getPortfolioIds() : ((MainActivity) activity).mainView.getPortfolioIds();

        // Listeners must be attached before the selectButton calls below, because those simulate
        // clicks through them.
        setupSelector(R.id.cnc_root, 0);
        setupSelector(R.id.mis_root, 0);

        setupSelector(R.id.market, 1);
        setupSelector(R.id.limit, 1);
        setupSelector(R.id.sl, 1);
        setupSelector(R.id.slm, 1);

        // These clicks run while orderSide and orderType are still 0, so the repeat-tap guard in
        // setupSelector cannot match. Each click restyles its group and also sends the same code
        // back through notifyOption. Example: options[1] == 3 clicks R.id.sl, which stores that id
        // in orderType and calls notifyOption(1, 3).
        if (options[0] == 1)
            selectButton(R.id.mis_root);
        if (options[1] == 1)
            selectButton(R.id.market);

        if (options[1] == 3)
            selectButton(R.id.sl);

        if (options[1] == 4)
            selectButton(R.id.slm);

        // Replaces the ids that the simulated clicks stored with the raw codes from options.
        orderSide = options[0];
        orderType = options[1];
        saveFlag = options[2];

        SwitchCompat priceFlickerEnable = rootView.findViewById(R.id.price_flickerEnable);
        // The switch starts as the inverse of isLoggedIn.
        priceFlickerEnable.setChecked(!(MainActivityTab.isTablet ? ((MainActivityTab) activity).mainView.isLoggedIn() : ((MainActivity) activity).mainView.isLoggedIn()));
        priceFlickerEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The checked argument is ignored; the new value is the negation of the stored
                // one, so each change toggles it (stored true gives false). The second
                // updateFragments argument is true only on the tablet host.
                boolean flickerEnabled = (MainActivityTab.isTablet ? !((MainActivityTab) activity).mainView.isLoggedIn() : !((MainActivity) activity).mainView.isLoggedIn());
                if (MainActivityTab.isTablet) {
                    MainActivityTab activityTab = (MainActivityTab) activity;
                    activityTab.mainView.setBusy(flickerEnabled);
                    WatchlistFragment fragment = activityTab.watchlistFragment;
                    if (fragment != null)
                        fragment.updateFragments(flickerEnabled, true);

                } else {
                    MainActivity activityTab = (MainActivity) activity;
                    activityTab.mainView.setBusy(flickerEnabled);
                    WatchlistFragment fragment = activityTab.watchlistFragment;
                    if (fragment != null)
                        fragment.updateFragments(flickerEnabled, false);
                }

            }
        });

        SwitchCompat saveChk = rootView.findViewById(R.id.save_chk);
        // Any saveFlag other than 2 starts the switch unchecked.
        saveChk.setChecked(saveFlag == 2);

        saveChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Writes slot 2 of the order options: 2 when on, 1 when off.
                notifyOption(2, checked ? 2 : 1);
            }
        });

        SwitchCompat themeEnable = rootView.findViewById(R.id.themeEnable);
        // The switch mirrors isReady directly.
        themeEnable.setChecked((MainActivityTab.isTablet ? ((MainActivityTab) activity).mainView.isReady() : ((MainActivity) activity).mainView.isReady()));
        themeEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Toggles in the same way as the flicker switch: the new theme value is the
                // negation of what isReady returns now.
                boolean themeChanged = (MainActivityTab.isTablet ? !((MainActivityTab) activity).mainView.isReady() : !((MainActivity) activity).mainView.isReady());

                // Stores the choice together with the client code's part before the first hyphen,
                // so "AB12-X" gives "AB12"; a code without a hyphen is passed whole.
                if (MainActivityTab.isTablet)
                    ((MainActivityTab) activity).mainView.setLoadingState(themeChanged, ((MainActivityTab) activity).getSession().userInfo.clientCode.split("-")[0]);
                else
                    ((MainActivity) activity).mainView.setLoadingState(themeChanged, ((MainActivity) activity).getSession().userInfo.clientCode.split("-")[0]);
                // PDARK_THEME, the theme applied, which the splash and the login compare with the choice
                (MainActivityTab.isTablet ? ((MainActivityTab) activity).mainView : ((MainActivity) activity).mainView).setRefreshing(themeChanged);
                // The night mode is set only after the choice is stored, and the host is then
                // recreated with the switch so the new theme applies.
                if (themeChanged) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                if (MainActivityTab.isTablet)
                    ((MainActivityTab) activity).recreateActivity(themeEnable);
                else
                    ((MainActivity) activity).recreateActivity(themeEnable);
            }
        });
        rootView.findViewById(R.id.changepwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches do the same steps on different host types: they enter password
                // mode, build ChangePasswordFragment with empty param1 and param2, set
                // changePasswordFlag, replace the screen1 container and record currentScreen as 2.
                if (MainActivityTab.isTablet) {
                    MainActivityTab tab = ((MainActivityTab) activity);
                    tab.setChangePasswordMode(true);
                    tab.changePasswordFragment = new ChangePasswordFragment();
                    Bundle args = new Bundle();
                    args.putString("param1", "");
                    args.putString("param2", "");
                    tab.changePasswordFragment.setArguments(args);
                    tab.changePasswordFlag = true;
                    FragmentManager manager =tab.getSupportFragmentManager();

                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace( R.id.screen1, tab.changePasswordFragment);
                    // The back-stack entry lets a back press return from the password screen to
                    // this one.
                    transaction.addToBackStack("changePasswordFragment");
                    transaction.commit();
                    tab.currentScreen = 2;
                }
                else {
                    MainActivity tab = (MainActivity) activity;
                    tab.setChangePasswordMode(true);
                    tab.changePasswordFragment = new ChangePasswordFragment();
                    Bundle args = new Bundle();
                    args.putString("param1", "");
                    args.putString("param2", "");
                    tab.changePasswordFragment.setArguments(args);
                    tab.changePasswordFlag = true;
                    FragmentManager manager = tab.getSupportFragmentManager();

                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace( R.id.screen1, tab.changePasswordFragment);
                    transaction.addToBackStack("changePasswordFragment");
                    transaction.commit();
                    tab.currentScreen = 2;
                }
            }
        });

        rootView.findViewById(R.id.appTour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MainActivityTab.isTablet){
                    MainActivityTab tab = ((MainActivityTab) activity);
                    // Turns the sound flag off on either host. Only the tablet host also refreshes
                    // its watchlist, passing the current isLoggedIn value.
                    tab.mainView.setSoundEnabled(false);
                    tab.watchlistFragment.updateFragments(tab.mainView.isLoggedIn(), false);

                }else
                    ((MainActivity) activity).mainView.setSoundEnabled(false);
                // On the phone host, two back presses leave this screen and the one beneath it.
                if(!MainActivityTab.isTablet) {
                    ((MainActivity) activity).onBackPressed();
                    ((MainActivity) activity).onBackPressed();
                }
            }
        });

        rootView.findViewById(R.id.changeAuth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivityTab.isTablet) {
                    MainActivityTab tab = (MainActivityTab) activity;
                    Intent intent = new Intent(tab, AuthActivity.class);
                    intent.putExtra("FOR_CHANGE", "TRUE");
                    // Only the tablet host also sets authChanged before launching.
                    tab.authChanged = true;
                    tab.authRequested =  true;

                    // The host's onActivityResult receives request code 101 for this launch.
                    tab.startActivityForResult(intent, 101);
                }
                else {
                    MainActivity tab = (MainActivity) activity;
                    Intent intent = new Intent(tab, AuthActivity.class);
                    intent.putExtra("FOR_CHANGE", "TRUE");
                    tab.authRequested = true;
                    tab.startActivityForResult(intent, 101);
                }
            }
        });
    }

    public final void selectButton(final int buttonId) {
        // performClick runs the listener that setupSelector attached, exactly as a tap would.
        rootView.findViewById(buttonId).performClick();
    }

    // Type 0 selectors choose the product (CNC/MIS), type 1 selectors the order type.
    public final void setupSelector(final int rootRes, final int type) {
        rootView.findViewById(rootRes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case 0:
                        // A repeat tap on the already selected product returns before any restyle
                        // or notify.
                        if (orderSide == rootRes)
                            return;
                        // Holds triples of root, label and second label, CNC first and then MIS;
                        // the loop steps by 3 across the two groups.
                        int[] list = {R.id.cnc_root, R.id.cnc, R.id.cnc_full, R.id.mis_root, R.id.mis, R.id.mis_full};
                        for (int i = 0; i < 6; i += 3) {
                            View root = rootView.findViewById(list[i]);
                            // Padding is saved and restored because setBackgroundResource can
                            // replace it with the drawable's own padding.
                            int pl = root.getPaddingLeft(), pr = root.getPaddingRight(), pt = root.getPaddingTop(), pb = root.getPaddingBottom();
                            root.setBackgroundResource((rootRes == list[i]) ? R.drawable.txt_sel : R.drawable.but_sel_white1);
                            root.setPadding(pl, pt, pr, pb);
                            ((TextView) rootView.findViewById(list[i + 1])).setTextColor(activity.getResources().getColor((rootRes == list[i]) ? R.color.white : R.color.tClr3));
                            ((TextView) rootView.findViewById(list[i + 2])).setTextColor(activity.getResources().getColor((rootRes == list[i]) ? R.color.white : R.color.tClr3));
                        }
                        orderSide = rootRes;
                        // MIS sends 1 and CNC sends 2. The return skips the shared highlight
                        // below, since the loop has already styled the chosen root.
                        notifyOption(0, (rootRes == R.id.mis_root) ? 1 : 2);
                        return;
                    case 1:
                        if (orderType == rootRes)
                            return;
                        int[] types = {R.id.market, R.id.limit, R.id.sl, R.id.slm};
                        // Resets all four order-type buttons to unselected; the tapped one is
                        // highlighted after the switch.
                        for (int i = 0; i < types.length; i++) {
                            TextView view = ((TextView) rootView.findViewById(types[i]));
                            int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
                            view.setBackgroundResource(R.drawable.but_sel_white1);
                            view.setPadding(left, top, right, bottom);
                            view.setTextColor(activity.getResources().getColor(R.color.tClr3));
                        }

                        orderType = rootRes;
                        // Maps the id to its code, so R.id.sl gives 3. Any id that is not market,
                        // limit or sl gives 4.
                        notifyOption(1, (rootRes == R.id.market ? 1 : (rootRes == R.id.limit ? 2 : (rootRes == R.id.sl ? 3 : 4))));
                        break;
                }
                // Reached only for type 1 selectors, whose views are all TextViews.
                v.setBackgroundResource(R.drawable.txt_sel);
                int pl = v.getPaddingLeft(), pt = v.getPaddingTop(), pr = v.getPaddingRight(), pb = v.getPaddingBottom();
                ((TextView) v).setTextColor(activity.getResources().getColor(R.color.white));
                v.setPadding(pl, pt, pr, pb);
            }
        });
    }

    /**
     * Stores an order option through the settings handler: index 0 is the product
     * (1 MIS, 2 CNC), 1 the order type (1 market, 2 limit, 3 SL, 4 SL-M) and
     * 2 the save flag (2 on, 1 off).
     */
    public void notifyOption(int i, int value) {
        (MainActivityTab.isTablet ? ((MainActivityTab) activity).mainView : ((MainActivity) activity).mainView).updateSelection(i, value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // This is the view that onViewCreated later receives, and it is the same view that
        // rootView holds.
        return rootView;
    }
}
