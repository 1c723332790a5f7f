/*
 * Shows the signed-in user's profile screen: name, initials, masked PAN, contact details, bank
 * accounts and trading segments, with shortcut buttons and share buttons. The host activity is
 * cast to MainActivityTab or MainActivity depending on the static MainActivityTab.isTablet flag,
 * and that host supplies the session, the presenter and the navigation calls. Profile data, bank
 * accounts and segments are public fields that can be set before or after the view exists.
 * onViewCreated wires every button and then calls populateProfile and updateSegments, and those
 * two methods return early until both their data and rootView are present. A shimmer placeholder
 * runs from view creation until populateProfile fills the real content.
 */
package app.account.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.model.LoginData;
import app.model.MaskedAccount;
import app.config.ServerConfig;
import app.config.ToastManager;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfileFragment extends Fragment {
    /**
     * Host context cached in onCreate; click handlers cast it to MainActivityTab or MainActivity
     * according to MainActivityTab.isTablet.
     */
    public Context activity;
    public SwipeRefreshLayout swipeRefresh;
    public ShimmerFrameLayout shimmerContainer;
    /**
     * Own package name, used to build the fallback share text when no stored share text can be
     * read.
     */
    public String packageName = "";
    public View rootView;
    /**
     * Kept from onCreateView so populateBankAccounts can inflate one row per account later.
     */
    public LayoutInflater inflater;
    public AccountDetails profileData;
    public LinearLayout bankAccountContainer;
    /**
     * Read by populateBankAccounts, which draws one row per element; an empty list leaves the
     * container empty.
     */
    public ArrayList<MaskedAccount> bankAccounts=new ArrayList<>();
    /**
     * Raw JSON array of objects that each carry a "system" code, turned into display text by
     * updateSegments.
     */
    public JSONArray segments;

    public ProfileFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument values are read but not stored.
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        activity = getActivity();
        // Requires the fragment to be attached, because getActivity() is dereferenced directly.
        packageName = getActivity().getPackageName();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so the flag
     * flips to false only on that exception. The fragment must be attached, since its activity's
     * PackageManager is used.
     */
    public static boolean isAppInstalled(ProfileFragment fragment,String str) {
        PackageManager packageManager = fragment.getActivity().getPackageManager();
        boolean package_installed = true;
        try {
            packageManager.getPackageInfo(str, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            package_installed = false;
        }
        return package_installed;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // Saved for populateBankAccounts, which inflates rows outside this callback.
        this.inflater = inflater;
        return rootView;
    }

    /**
     * Rebuilds the list from scratch, so calling it repeatedly never duplicates rows. The
     * container is assigned in onViewCreated and must exist before this runs. Each row gets the
     * account number, holderName in the bank_name view and branch in the ifsc view.
     */
    public final void populateBankAccounts() {
        bankAccountContainer.removeAllViews();
        for(int i=0;i<bankAccounts.size();++i) {
            View view = inflater.inflate(R.layout.bank_item,null);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so this gap does not scale with screen density.
            param.bottomMargin = 10;
            bankAccountContainer.addView(view,param);
            TextView accNo = (TextView)view.findViewById(R.id.account_number);
            accNo.setText(bankAccounts.get(i).accountNumber);
            TextView bankName = (TextView)view.findViewById(R.id.bank_name);
            bankName.setText(bankAccounts.get(i).holderName);
            TextView ifsc = (TextView)view.findViewById(R.id.ifsc);
            ifsc.setText(bankAccounts.get(i).branch);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looks views up on rootView, the view returned by onCreateView and therefore the same
        // view passed in here.
        bankAccountContainer = rootView.findViewById(R.id.bankAccount);
        shimmerContainer = rootView.findViewById(R.id.shimmer_view_container);
        // Shimmer runs until populateProfile stops it and hides the container once the profile
        // data arrives.
        shimmerContainer.startShimmer();
        View back = rootView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (MainActivityTab.isTablet) {
                                            ((MainActivityTab)getActivity()).onBackPressed();
                                        } else {
                                            ((MainActivity) getActivity()).onBackPressed();
                                        }
                                    }
                                }
        );

        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared at once rather than waiting for the reload. The reload
                // goes through the host's accountFragment presenter, which must be a
                // ProfilePresenter. The session's clientType is passed as the user ID and
                // clientCode as the user name.
                swipeRefresh.setRefreshing(false);
                if(MainActivityTab.isTablet){
                    MainActivityTab mainActivity  =  ((MainActivityTab) activity);
                    SupportListener presenter = mainActivity.accountFragment.presenter;
                    String userID = mainActivity.getSession().userInfo.clientType;
                    String userName = mainActivity.getSession().userInfo.clientCode;
                    ((ProfilePresenter) presenter).loadBankDetails(userID, userName,true);
                }else {
                    MainActivity mainActivity  =  ((MainActivity) activity);
                    SupportListener presenter = mainActivity.accountFragment.presenter;
                    String userID = mainActivity.getSession().userInfo.clientType;
                    String userName = mainActivity.getSession().userInfo.clientCode;
                    ((ProfilePresenter) presenter).loadBankDetails(userID, userName,true);
                }
            }
        });

        View backOffice = rootView.findViewById(R.id.back_office);
        backOffice.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              try {
                                                  if(MainActivityTab.isTablet) {
                                                      // On tablets the back-office id is wrapped into a
                                                      // one-element JSON array, e.g. id BO1 gives ["BO1"].
                                                      // Any failure, including a JSON parse error from an
                                                      // id that breaks the quoting, is only printed.
                                                      String segment = "[\"" + profileData.backOfficeId + "\"]";
                                                      ((MainActivityTab)activity).openSection(null, new JSONArray(segment),-2);
                                                  }else{
                                                      ((MainActivity) activity).openSection(null, new JSONArray(),-1000);
                                                  }
                                              }catch (Exception ex){
                                                  ex.printStackTrace();
                                              }
                                          }
                                      }
        );

        View smp = rootView.findViewById(R.id.smp);
        smp.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       if(MainActivityTab.isTablet) {
                                           ((MainActivityTab)activity).openSection(null, null, -3);
                                       }else{
                                           ((MainActivity) activity).openSection(null, null, -3);
                                       }
                                   }
                               }
        );

        View ipo = rootView.findViewById(R.id.ipo);
        ipo.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       if(MainActivityTab.isTablet) {
                                           ((MainActivityTab)activity).openSection(null, null, -5);
                                       }else{
                                           ((MainActivity) activity).openSection(null, null, -5);
                                       }
                                   }
                               }
        );

        View mutual_fund  = rootView.findViewById(R.id.mutual);
        mutual_fund.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       ((MainActivity) activity).openSection(null, null, -4);
                                   }
                               }
        );

        LoginData loginData;
        if(MainActivityTab.isTablet){
            loginData = ((MainActivityTab)activity).getSession();
        }else{
            loginData = ((MainActivity)activity).getSession();
        }

        // Each edit button is shown only when the session holds a non-empty URL for it, so a
        // hidden button can never open an empty page.
        rootView.findViewById(R.id.email_edit).setVisibility(loginData.emailEditUrl.isEmpty()?View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.phone_edit).setVisibility(loginData.phoneEditUrl.isEmpty()?View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.bank_edit).setVisibility(loginData.bankEditUrl.isEmpty()?View.GONE : View.VISIBLE);

        rootView.findViewById(R.id.phone_edit).setOnClickListener((v)->{
            openEditScreen(loginData.phoneEditUrl);
        });

        rootView.findViewById(R.id.bank_edit).setOnClickListener((v)->{
            openEditScreen(loginData.bankEditUrl);
        });

        rootView.findViewById(R.id.email_edit).setOnClickListener((v)->{
            openEditScreen(loginData.emailEditUrl);
        });

        View whatsapp  = rootView.findViewById(R.id.whatsapp);
        whatsapp.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            sendIntent.setPackage("com.whatsapp");
                                            String shareText="";
                                            try {
                                                // The concatenation always contains the store link,
                                                // so shareText can only stay empty when getInstance
                                                // throws. The fallback below therefore runs only in
                                                // that case.
                                                shareText = LoginData.getInstance(activity).shareText+"https://play.google.com/store/apps/details?id="+activity.getPackageName()+"&hl=en_IN";
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (shareText.isEmpty()) {
                                                shareText = ServerConfig.buildShareText(packageName, activity.getString(R.string.app_name));
                                            }
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            // Both the not-installed case and a failed launch show
                                            // the same toast, and only while ToastManager reports
                                            // the context and fragment as still active.
                                            if (isAppInstalled(ProfileFragment.this, "com.whatsapp")) {
                                                try {
                                                    startActivity(sendIntent);
                                                } catch (ActivityNotFoundException e) {
                                                    if (ToastManager.isContextActive(activity, ProfileFragment.this)) {
                                                        ToastManager.showToast(activity, getString(R.string.whatsapp), Toast.LENGTH_LONG);
                                                    }
                                                }
                                            } else {
                                                if (ToastManager.isContextActive(activity, ProfileFragment.this)) {
                                                    ToastManager.showToast(activity, getString(R.string.whatsapp), Toast.LENGTH_LONG);
                                                }
                                            }
                                        }
                                    }
        );

        View fb  = rootView.findViewById(R.id.fb);
        fb.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                      Intent sendIntent = new Intent();
                                      sendIntent.setAction(Intent.ACTION_SEND);
                                      sendIntent.setType("text/plain");
                                      // Built the same way as the other share button: stored share
                                      // text plus the store link, with a fallback when reading
                                      // LoginData throws.
                                      String shareText="";
                                      try {
                                          shareText = LoginData.getInstance(activity).shareText+"https://play.google.com/store/apps/details?id="+activity.getPackageName()+"&hl=en_IN";
                                      } catch (JSONException e) {
                                          e.printStackTrace();
                                      }
                                      if (shareText.isEmpty()) {
                                          shareText = ServerConfig.buildShareText(packageName, activity.getString(R.string.app_name));
                                      }
                                      sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                      boolean app_installed = false;


                                        PackageManager activityPackageManager = getActivity().getPackageManager();

                                        // Target the Facebook app directly if it can handle the share intent
                                        for (ResolveInfo info : activityPackageManager.queryIntentActivities(sendIntent, 0)) {
                                            // The first resolved activity whose package name
                                            // contains the target package becomes the explicit
                                            // component of the send intent. The loop then stops,
                                            // so later matches are ignored.
                                            if (info.activityInfo.packageName.contains("com.facebook.katana")) {
                                                ActivityInfo activityInfo = info.activityInfo;
                                                ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                                                sendIntent.addCategory("android.intent.category.LAUNCHER");
                                                sendIntent.setComponent(componentName);
                                                app_installed = true;
                                                break;
                                            }
                                        }

                                      // With no matching app, the text is sent as the u parameter
                                      // of a web sharer URL and opened with ACTION_VIEW in
                                      // whatever handles that link.
                                      if(!app_installed) {
                                          String url = "https://www.facebook.com/sharer/sharer.php?u="+shareText;
                                          sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                      }
                                      // This launch is not wrapped in a try, unlike the other
                                      // share button.
                                      startActivity(sendIntent);
                                  }
                              }
        );

        // Placeholder that stays visible when segments are null or empty, because updateSegments
        // returns before touching the view in that case.
        setTextById(R.id.segment, "-");
        populateProfile();
        updateSegments();
    }

    /**
     * Segments can arrive before the view is created; they are then only stored, and onViewCreated
     * applies them through updateSegments.
     */
    public void setSegments(JSONArray segment){
        segments = segment;
        if(rootView!=null){
            updateSegments();
        }
    }

    /**
     * Opens the URL inside the host's web page screen, titled with the edit_profile string. The
     * trailing true is passed through unchanged for both host types.
     */
    public void openEditScreen(String url){
        if(MainActivityTab.isTablet){
            ((MainActivityTab)activity).openWebPage(getString(R.string.edit_profile),url,true);
        }else{
            ((MainActivity)activity).openWebPage(getString(R.string.edit_profile),url,true);
        }
    }

    public final void updateSegments() {
        // Null or empty input leaves the current segment text untouched.
        if(segments == null || segments.length()==0) return;
        String text = "";
        // This local string shadows the field, which is why the loop reads the JSON through
        // this.segments.
        String segments ="";
        for (int i = 0; i < this.segments.length(); i++) {
            try {
                String system = this.segments.getJSONObject(i).getString("system").trim();
                String formattedName = "";
                String segment = "";
                boolean shouldAppend = true;
                // Known system codes map to display names, and unknown codes are skipped. For
                // example, systems NSE, XYZ and MCFO give "NSE - Equity, MCX". A malformed entry
                // throws JSONException, which is printed, and the loop moves on to the next entry.
                if (system.equals("NSE")) {
                    segment="nse_equity";
                    formattedName = "NSE - Equity";
                } else if (system.equals("NFO")) {
                    segment="nse_fo";
                    formattedName = "NSE - F&O";
                } else if (system.equals("BSE")) {
                    segment="bse_equity";
                    formattedName = "BSE - Equity";
                } else if (system.equals("CNFO")) {
                    segment="nse_cds";
                    formattedName = "NSE - CDS";
                } else if (system.equals("MCFO")) {
                    segment="mcx";
                    formattedName = "MCX";
                } else {
                    shouldAppend = false;
                }

                if (shouldAppend) {
                    text += (text.isEmpty()?"":", ") + formattedName;
                    segments += (segments.isEmpty()?"":", ") + segment;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        setTextById(R.id.segment, text);
    }

    public final void populateProfile(){
        // Both the data and the inflated view are needed. Either caller, onViewCreated or code
        // that sets profileData later, can fire first, and the second call does the work.
        if(profileData == null || rootView == null)
            return;
        populateBankAccounts();
        String f = profileData.firstName;
        String m = profileData.middleName;
        String l = profileData.lastName;

        String name;
        String shortName;
        // Null name parts are treated as empty so the emptiness checks and charAt calls below are
        // safe.
        if(f==null) f="";
        if(m==null) m="";
        if(l==null) l="";

        if(!f.isEmpty()) {
            name= f;
            shortName=""+f.charAt(0);
        } else {
            name = "";
            shortName = "";
        }
        if(!m.isEmpty()){
            name += (name.isEmpty()?"":" ")+m;
            shortName+=(m.charAt(0))+"";
        }
        if(!l.isEmpty()){
            name+=(name.isEmpty()?"":" ")+l;
            // The last-name initial is added only when exactly one initial precedes it. "Ravi
            // Shah" gives RS, while "Ravi Kumar Shah" gives RK. A name with only a last name gets
            // no initials, because shortName is still empty at this point.
            if(shortName.length()==1) {
                shortName += (l.charAt(0)) + "";
            }
        }
        setTextById(R.id.name,name);
        setTextById(R.id.email, profileData.email);
        setTextById(R.id.userid, profileData.userId);
        setTextById(R.id.shortname, shortName.toUpperCase());

        // Mask all but the last four characters of the PAN with 'X'
        String pan = profileData.pan;
        // PANs of four characters or fewer, and null, are shown unchanged.
        if(pan!=null && pan.length()>4){
            // Builds the X run by padding. For a 10-character PAN ABCDE1234F, the format is %7d
            // applied to 6, giving six spaces then "6". Dropping the last character leaves six
            // spaces, which become XXXXXX, and appending the last four gives XXXXXX234F.
            String format = "%"+(pan.length()-3)+"d";
            String mask =String.format(format,(pan.length()-4));
            mask = mask.substring(0, mask.length()-1);
            mask = mask.replace(" ","X");
            pan = mask+pan.substring(pan.length()-4);
        }
        setTextById(R.id.pan, pan);
        setTextById(R.id.last_login, profileData.lastLogin);
        setTextById(R.id.phone, profileData.phone);

        // Swaps the shimmer placeholder for the loaded content. This relies on shimmerContainer
        // having been assigned in onViewCreated.
        shimmerContainer.stopShimmer();
        shimmerContainer.setVisibility(View.GONE);
        rootView.findViewById(R.id.loadedData).setVisibility(View.VISIBLE);
    }

    /**
     * Assumes rootView exists and contains a TextView with this id; a null string is passed
     * straight to setText.
     */
    public void setTextById(int id, String str) {
        TextView tv = rootView.findViewById(id);
        tv.setText(str);
    }
}
