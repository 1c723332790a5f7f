/*
 * Runs the account screen: it inflates the account layout, fills a menu list from rows the
 * injected presenter sends, and passes profile, bank-account and segment data on to the host's
 * profile, chart and portfolio views. The static MainActivityTab.isTablet flag decides which host
 * type every host cast uses, so the context saved in onCreate must be of that type. onCreateView
 * must run before onViewCreated, which sets up click handlers, parses the cached menu JSON and
 * asks for a new copy when needed; onHiddenChanged reloads data each time the screen is shown
 * again. A support-ticket dialog holds up to four picked files of at most 1 MB each in
 * attachedFiles: addFileFromUri resolves them from picker results, refreshAttachments draws them
 * as wrapping chips, and setLoading either closes the dialog or puts its submit button in the
 * failed state.
 */
package app.account.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.MyLoadingButton;

import com.facebook.shimmer.ShimmerFrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.android.support.DaggerFragment;

import app.api.ApiManager;
import app.api.Prefs;
import app.config.LinkSpan;
import app.config.LoadingButtonTask;
import app.config.Placeholder;
import app.config.ServerConfig;
import app.config.ToastManager;
import app.model.LoginData;
import app.model.MaskedAccount;
import app.model.OrderRecord;
import app.chart.ui.ChartFragment;
import app.equity.summary.PortfolioView;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment serves as the presenter's view. Results come back through the overridden callbacks
 * (showTickets, showLoginInfo, showTrades, showDataArray, onError, setLoading). onCreate attaches
 * it to the presenter and onDestroy detaches it.
 */
public class AccountFragment extends DaggerFragment implements SupportCallback {
    /**
     * Segment JSON from showDataArray, null until it arrives; it is handed to the profile fragment
     * each time the profile is opened from this screen.
     */
    public JSONArray menuJson = null;
    /**
     * Latest account from bindAccount. It is null until then, and the contact form, showLoginInfo
     * and onViewCreated's rebind skip their work while it is null.
     */
    public AccountDetails account;
    public ShimmerFrameLayout shimmerView;
    public View rootView;
    /**
     * Holds the host package name from onCreate; it is compared with the app's own package to pick
     * the support types list.
     */
    public String packageName = "";
    public Context activity;
    /**
     * Bank accounts from showTickets, passed to openProfile and to the profile fragment.
     */
    public ArrayList<MaskedAccount> items = new ArrayList<>();
    /**
     * Filter text from showLoginInfo; bindAccount copies it onto each later account so an account
     * bound afterwards still carries it.
     */
    public String filterText = "";
    /**
     * Menu rows shown by AccountMenuAdapter. showTrades replaces the whole list, and binding and
     * click handling both read it by position.
     */
    public ArrayList<OrderRecord> accountItems = new ArrayList<>();
    public LayoutInflater inflater;
    public RecyclerView recyclerView;
    /**
     * Support dialog opened by showContactDialog; setLoading dismisses it on success and sets the
     * field back to null.
     */
    public Dialog dialog;
    /**
     * Chip container inside the contact form, filled by refreshAttachments; null until the form
     * has been built once.
     */
    public LinearLayout selected;
    /**
     * Files picked for the current ticket; the list is reset when the view is created and again
     * each time the contact form opens, and onActivityResult caps it at four.
     */
    public ArrayList<File> attachedFiles = new ArrayList<>();
    public Placeholder uriResolver;
    /**
     * Cast to ProfilePresenter wherever its fields or loaders are used, so the injected instance
     * must be of that type.
     */
    @Inject
    public SupportListener presenter;

    /**
     * Static so that adapter rows can pass the fragment in explicitly. Nothing is shown while the
     * host is finishing, and any exception, such as a host of the wrong type, is printed and
     * swallowed.
     */
    public static void showLogoutDialog(final AccountFragment fragment) {
        try {
            boolean isTablet = MainActivityTab.isTablet;
            boolean ret = isTablet ? !((MainActivityTab) fragment.activity).isFinishing() : !((MainActivity) fragment.activity).isFinishing();
            if (ret) {
                // A full-screen dialog in the custom theme with no title; the title feature is
                // requested before setContentView, as Android requires.
                final Dialog dialog = new Dialog(fragment.activity, R.style.Theme_CustomDialog);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_close_order);
                dialog.setCancelable(true);
                ((TextView) dialog.findViewById(R.id.desc)).setText(fragment.getStringSafe(R.string.do_you_close));
                // The shared order-close layout has a symbol view that does not apply to logout,
                // so it is hidden.
                dialog.findViewById(R.id.symbol).setVisibility(View.GONE);
                ((TextView) dialog.findViewById(R.id.noTxt)).setText("   " + fragment.getStringSafe(R.string.no) + "   ");
                ((TextView) dialog.findViewById(R.id.yesTxt)).setText("   " + fragment.getStringSafe(R.string.yes) + "   ");
                ((TextView) dialog.findViewById(R.id.ok)).setText("   " + fragment.getStringSafe(R.string.yes) + "   ");
                // The cancel listener only dismisses the dialog, while the ok listener carries out
                // the logout; both get the dialog so they can close it.
                dialog.findViewById(R.id.cancel).setOnClickListener(new DismissSupportDialogListener(fragment, dialog));
                dialog.findViewById(R.id.ok).setOnClickListener(new LogoutClickListener(fragment, dialog));
                dialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void showTickets(ArrayList<MaskedAccount> myInstruments) {
        // Saved before the host checks so openProfile can still pass the list even when no profile
        // fragment exists yet.
        items = myInstruments;
        ProfileFragment fragment = null;
        if (MainActivityTab.isTablet) {
            fragment = ((MainActivityTab) activity).profileFragment;
            if (fragment == null) {
                return;
            }
            // Assigned even before the profile fragment has a view, so the list is ready once it
            // is created; populateBankAccounts runs only once that view exists.
            fragment.bankAccounts = items;
            if (fragment.rootView == null) {
                return;
            }
        } else {
            fragment = ((MainActivity) activity).profileFragment;
            if (fragment == null) {
                return;
            }
            fragment.bankAccounts = items;
            if (fragment.rootView == null) {
                return;
            }
        }
        fragment.populateBankAccounts();
    }

    @Override
    public void showLoginInfo(String filterText) {
        this.filterText = filterText;
        // The text is copied onto the current account here, and bindAccount copies it again for
        // accounts that arrive later.
        if (account != null) {
            account.filterText = filterText;
        }

        // The profile fragment gets the account only when both it and the account exist; otherwise
        // the filter text stays in the fields until bindAccount runs.
        ProfileFragment fragment = null;
        if (MainActivityTab.isTablet) {
            fragment = ((MainActivityTab) activity).profileFragment;
            if (fragment == null) {
                return;
            }
            if (account == null) {
                return;
            }
            fragment.profileData = account;
        } else {
            fragment = ((MainActivity) activity).profileFragment;
            if (fragment == null) {
                return;
            }
            if (account == null) {
                return;
            }
            fragment.profileData = account;
        }
        fragment.populateProfile();
        // Stops the pull-to-refresh spinner on the profile fragment, if it has one.
        if (fragment.swipeRefresh != null) {
            fragment.swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Turns a picked uri into a local file, rejects it when it is larger than 1 MB, and otherwise
     * adds it to attachedFiles and redraws the chips. An unresolved path shows an error toast,
     * while a resolved path whose file does not exist is dropped without a message.
     */
    public final void addFileFromUri(Uri uri) throws URISyntaxException {
        Context context = getActivity();
        String path = null;
        // Resolves the picked uri to a file system path
        resolve:
        {
            Uri contentUri;
            String selection;
            String[] selectionArgs;
            // Document uris from the three providers handled here become either a direct path or a
            // content query, and any other uri is queried as it is. The labeled block lets a
            // direct path skip the query entirely.
            if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // The path is taken from split[1], the text after the first colon of the
                    // document id. For example, "primary:Docs/a.pdf" gives the external storage
                    // directory plus "/Docs/a.pdf".
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    break resolve;
                }
                if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    String documentId = DocumentsContract.getDocumentId(uri);
                    // Numeric download document ids are parsed as a number. A "raw:" id carries
                    // the path itself, and any other id keeps the document uri.
                    if (documentId.startsWith("raw:")) {
                        path = documentId.substring(4);
                        break resolve;
                    }
                    // An all-digit id such as "42" is appended to the public downloads uri and
                    // then queried for its _data column.
                    if (documentId.matches("\\d+")) {
                        uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                    }
                    contentUri = uri;
                    selection = null;
                    selectionArgs = null;
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // An id such as "image:45" selects the image collection and queries the row
                    // with _id 45. An unknown type keeps the document uri but still uses the same
                    // selection.
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    String type = split[0];
                    if ("image".equals(type)) {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    selectionArgs = new String[]{split[1]};
                    contentUri = uri;
                    selection = "_id=?";
                } else {
                    contentUri = uri;
                    selection = null;
                    selectionArgs = null;
                }
            } else {
                contentUri = uri;
                selection = null;
                selectionArgs = null;
            }
            // Content uris are looked up through the _data column and file uris give their path
            // directly; any other scheme leaves path null.
            if ("content".equalsIgnoreCase(contentUri.getScheme())) {
                String[] projection = {"_data"};
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
                    // Any exception here, such as a null cursor or a missing column, is swallowed
                    // and leaves path null, which then leads to the error toast below.
                    int columnIndex = cursor.getColumnIndexOrThrow("_data");
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(columnIndex);
                    }
                } catch (Exception e) {
                } finally {
                    // The close in finally releases the cursor on both the success path and the
                    // failure path.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
                path = contentUri.getPath();
            }
        }
        if (path == null) {
            onError("Unable to attach the selected file.");
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            // For example, 1,572,864 bytes is 1.5 MB and is rejected, while exactly 1,048,576
            // bytes is 1.0 and is accepted.
            double sizeMb = file.length() / (1024.0 * 1024.0);
            if (sizeMb > 1.0) {
                onError(getString(R.string.file_size));
                return;
            }
            attachedFiles.add(file);
            refreshAttachments();
        }
    }

    /**
     * Sends the logged-in client code and name to the host's main view, reading the client code
     * from the stored login data. A JSONException while reading it is only printed.
     */
    public void syncAccount() {
        try {
            LoginData loginData = LoginData.getInstance(activity);
            if (MainActivityTab.isTablet) {
                ((MainActivityTab) activity).mainView.placeTrade(loginData.userInfo.clientCode, loginData.userInfo.clientName, -999, loginData.userInfo.clientCode);
            } else {
                ((MainActivity) activity).mainView.placeTrade(loginData.userInfo.clientCode, loginData.userInfo.clientName, -999, loginData.userInfo.clientCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the string up through the host context first and falls back to the fragment's own
     * resources, which also covers a null activity. Returns "" if both lookups fail.
     */
    public String getStringSafe(int id) {
        String text = "";
        try {
            text = activity.getResources().getString(id);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                text = getResources().getString(id);
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Does nothing before the view exists. Otherwise it asks the presenter to reload bank details
     * and the user log for the logged-in client, then resyncs the main view; any failure is
     * printed.
     */
    public void refreshAccount() {
        try {
            if (rootView == null) {
                return;
            }
            LoginData loginData = LoginData.getInstance(activity);
            ((ProfilePresenter) presenter).loadBankDetails(loginData.userInfo.clientCode, loginData.userInfo.clientName, false);
            ((ProfilePresenter) presenter).loadUserLog(loginData.userInfo.clientCode, loginData.userInfo.clientName, loginData.userInfo.clientCode);
            syncAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from the account, swaps the shimmer placeholder for the filled layout, and
     * then gives the account to the host's profile, chart and portfolio views. It needs rootView
     * and shimmerView, so onViewCreated calls it again for an account that was stored earlier.
     */
    public void bindAccount(final AccountDetails account) {
        this.account = account;
        // str is empty; it only turns chars into strings in the concatenations below.
        String str = "";
        String name = account.firstName;
        String lastName = account.lastName;
        String middleName = account.middleName;
        if (name == null) {
            name = str;
        }
        if (lastName == null) {
            lastName = str;
        }
        if (middleName == null) {
            middleName = str;
        }
        // name collects the full name, shortName the initials
        String shortName = name.isEmpty() ? str : name.charAt(0) + str;

        // For example, first "Ann", last "Lee", middle "Kay" gives the name "Ann Lee Kay" and the
        // initials "AL". With no last name the result is "Ann Kay" and "AK".
        if (!lastName.isEmpty()) {
            name = new StringBuilder().append(name).append(name.isEmpty() ? str : " ").append(lastName).toString();
            shortName = new StringBuilder().append(shortName).append(lastName.charAt(0)).append(str).toString();
        }
        if (!middleName.isEmpty()) {
            name = new StringBuilder().append(name).append(name.isEmpty() ? str : " ").append(middleName).toString();
            // The middle initial is added only when exactly one initial is present so far, so the
            // initials never go beyond two letters.
            if (shortName.length() == 1) {
                shortName = new StringBuilder().append(shortName).append(middleName.charAt(0)).append(str).toString();
            }
        }
        setTextById(R.id.name, name);
        setTextById(R.id.email, account.email);
        setTextById(R.id.userid, account.userId);
        setTextById(R.id.shortname, shortName.toUpperCase());
        // The shimmer has run since onViewCreated; here it stops and the filled layout takes its
        // place.
        shimmerView.stopShimmer();
        shimmerView.setVisibility(View.GONE);
        rootView.findViewById(R.id.filledData).setVisibility(View.VISIBLE);
        account.filterText = filterText;
        ProfileFragment fragment = null;
        if (MainActivityTab.isTablet) {
            fragment = ((MainActivityTab) activity).profileFragment;
            if (fragment != null) {
                fragment.profileData = account;
                fragment.populateProfile();
                if (fragment.swipeRefresh != null) {
                    fragment.swipeRefresh.setRefreshing(false);
                }
            }
            // The chart reloads only when its view and web view already exist; otherwise it just
            // keeps the account for later.
            ChartFragment chartFragment = ((MainActivityTab) activity).chartFragment;
            if (chartFragment != null) {
                chartFragment.depositDetails = account;
                if (chartFragment.rootView != null && chartFragment.webView != null) {
                    chartFragment.loadChart();
                }
            }
            PortfolioView portfolio = ((MainActivityTab) activity).portfolioView;
            // This return skips only the portfolio step, which is the last one.
            if (portfolio == null) {
                return;
            }
            // The account object itself becomes the portfolio's trade sheet callback.
            portfolio.tradeSheetCallback = account;
        } else {
            fragment = ((MainActivity) activity).profileFragment;
            if (fragment != null) {
                fragment.profileData = account;
                fragment.populateProfile();
                if (fragment.swipeRefresh != null) {
                    fragment.swipeRefresh.setRefreshing(false);
                }
            }
            ChartFragment chartFragment = ((MainActivity) activity).chartFragment;
            if (chartFragment != null) {
                chartFragment.depositDetails = account;
                if (chartFragment.rootView != null && chartFragment.webView != null) {
                    chartFragment.loadChart();
                }
            }
            PortfolioView portfolio = ((MainActivity) activity).portfolioView;
            if (portfolio == null) {
                return;
            }
            portfolio.tradeSheetCallback = account;
        }
    }

    /**
     * A filterId below zero shows the call-and-trade layout for mRecord, whose status and note
     * fields supply the two numbers shown. Zero or above shows the support-ticket form with that
     * spinner index preselected; callers use -1, 0 and 9. The dialog cannot be cancelled with back
     * or an outside tap, only with its close buttons.
     */
    public void showContactDialog(final int filterId, final OrderRecord mRecord) {
        try {
            boolean isTablet = MainActivityTab.isTablet;
            boolean ret = isTablet ? !((MainActivityTab) activity).isFinishing() : !((MainActivity) activity).isFinishing();
            if (ret) {
                // Kept in the field so setLoading can reach the submit button and dismiss the
                // dialog after sending.
                dialog = new Dialog(activity, R.style.Theme_CustomDialog);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(filterId >= 0 ? R.layout.dialog_contactus : R.layout.dialog_callntrade);
                dialog.setCancelable(false);
                if (filterId < 0) {
                    ((TextView) dialog.findViewById(R.id.phoneNumber1)).setText(mRecord.status);
                    ((TextView) dialog.findViewById(R.id.phoneNumber2)).setText(mRecord.note);
                    dialog.findViewById(R.id.callntrade).setOnClickListener(new CallNumberListener(this, mRecord));
                    dialog.findViewById(R.id.support).setOnClickListener(new CallSecondaryNumberListener(this, mRecord));
                    dialog.findViewById(R.id.close).setOnClickListener(new CloseTicketDialogListener(this));
                } else {
                    // With no account, the dialog has been built but the method returns before
                    // showing it.
                    if (account == null) {
                        return;
                    }
                    ((TextView) dialog.findViewById(R.id.name)).setText(((TextView) rootView.findViewById(R.id.name)).getText().toString());
                    TextView emailText = (TextView) dialog.findViewById(R.id.email);
                    emailText.setText(account.email);
                    ((TextView) dialog.findViewById(R.id.phone)).setText(account.phone);
                    EditText subjectText = (EditText) dialog.findViewById(R.id.subject);
                    EditText bodyText = (EditText) dialog.findViewById(R.id.message);
                    // The list for the app's own package has 11 entries, with its extra entry at
                    // index 9, the index the contactus_rocket row preselects. Other packages get
                    // 10 entries, where index 9 is "Others".
                    String[] supportArray = {"Select Type", "Payin", "Payout", "Margins", "Statements", "Depository", "Mutual Fund/IPO/NCD", "NRI", "Complaints", "Rocket", "Others"};
                    if (!packageName.equals("app.rocket.com")) {
                        supportArray = new String[]{"Select Type", "Payin", "Payout", "Margins", "Statements", "Depository", "Mutual Fund/IPO/NCD", "NRI", "Complaints", "Others"};
                    }
                    LoginData loginData = LoginData.getInstance(activity);
                    // A non-empty comma-separated list from the login data replaces both built-in
                    // lists.
                    if (!loginData.supportUrl.isEmpty()) {
                        supportArray = loginData.supportUrl.split(",");
                    }
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, supportArray);
                    Spinner supportSpinner = (Spinner) dialog.findViewById(R.id.spinner);
                    supportSpinner.setAdapter(spinnerArrayAdapter);
                    supportSpinner.setSelection(filterId);
                    dialog.findViewById(R.id.close).setOnClickListener(new CancelTicketDialogListener(this));
                    selected = (LinearLayout) dialog.findViewById(R.id.selected);
                    dialog.findViewById(R.id.attach).setOnClickListener(new AttachFileClickListener(this));
                    // Each new form starts with no attachments, and the chip container was just
                    // taken from this dialog.
                    attachedFiles.clear();
                    final View errorSubject = dialog.findViewById(R.id.errorSubject);
                    final View subLine = dialog.findViewById(R.id.sub_line);
                    try {
                        // Each field gets its own watcher, tied to that field's error view and
                        // underline.
                        subjectText.addTextChangedListener(new FieldWatcher(this, errorSubject, subLine));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final View errorMessage = dialog.findViewById(R.id.errorMessage);
                    final View messageLine = dialog.findViewById(R.id.message_line);
                    try {
                        bodyText.addTextChangedListener(new FieldWatcher(this, errorMessage, messageLine));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MyLoadingButton submit = (MyLoadingButton) dialog.findViewById(R.id.submit);
                    // The submit action gets the spinner, both fields, the email view and the
                    // button. Its outcome is shown through setLoading, which finds this dialog's
                    // submit button again.
                    submit.setMyButtonClickListener(new SubmitTicketAction(this, supportSpinner, submit, subjectText, bodyText, emailText));
                }
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // Cached once; every later host cast and most resource lookups go through this context.
        activity = getActivity();
        packageName = activity.getPackageName();
        ((ProfilePresenter) presenter).view = this;
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            ((ProfilePresenter) presenter).view = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Depends on onCreateView having already set rootView. attachedFiles starts as a new empty
        // list each time the view is created.
        uriResolver = new Placeholder();
        attachedFiles = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.recyclerView);
        shimmerView = rootView.findViewById(R.id.shimmer_view_container);
        shimmerView.startShimmer();
        ProfilePresenter profilePresenter = (ProfilePresenter) presenter;
        // When the cached account page is not empty, it is parsed right away so the menu can be
        // built without waiting for a network reply.
        String content = profilePresenter.apiService.getAccountPage();
        if (!content.isEmpty()) {
            try {
                profilePresenter.parseMenuItems(new JSONObject(profilePresenter.apiService.getAccountPage()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ApiManager apiService = profilePresenter.apiService;
        // The flag is read and then cleared, so one change set elsewhere triggers exactly one
        // refetch. For example, with the flag true and a cached page present, one request goes out
        // now and none on the next view creation unless the flag is set again.
        boolean changeAgain = Prefs.getBoolean2(apiService.context, "ACCOUNT_JSON_CHANGE");
        Prefs.putBoolean(apiService.context, "ACCOUNT_JSON_CHANGE", false);
        // Reload the menu when it changed or nothing is cached yet
        if (changeAgain || content.isEmpty()) {
            // The callback gets the presenter and the time the request started.
            profilePresenter.apiService.getRequest(ServerConfig.mobileNavigationUrl, new UserDataCallback(profilePresenter, System.currentTimeMillis()));
        }
        // The contact row and its divider are hidden for any package other than the app's own.
        if (!activity.getPackageName().equals("app.rocket.com")) {
            rootView.findViewById(R.id.contactus).setVisibility(View.GONE);
            rootView.findViewById(R.id.contactus_line).setVisibility(View.GONE);
        }
        // Both profile entries open the profile with the current account and bank list, then pass
        // the segment JSON if the host has a profile fragment.
        rootView.findViewById(R.id.prof).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileFragment fragment = null;
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) activity).openProfile(account, items);
                    fragment = ((MainActivityTab) activity).profileFragment;
                    if (fragment == null) {
                        return;
                    }
                } else {
                    ((MainActivity) activity).openProfile(account, items);
                    fragment = ((MainActivity) activity).profileFragment;
                    if (fragment == null) {
                        return;
                    }
                }
                fragment.setSegments(menuJson);
            }
        });
        rootView.findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileFragment fragment = null;
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) activity).openProfile(account, items);
                    fragment = ((MainActivityTab) activity).profileFragment;
                    if (fragment == null) {
                        return;
                    }
                } else {
                    ((MainActivity) activity).openProfile(account, items);
                    fragment = ((MainActivity) activity).profileFragment;
                    if (fragment == null) {
                        return;
                    }
                }
                fragment.setSegments(menuJson);
            }
        });
        rootView.findViewById(R.id.user_man).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) activity).openWebPage(getString(R.string.user_manu), "https://help.broker.example/#mobile-trading", false);
                } else {
                    ((MainActivity) activity).openWebPage(getString(R.string.user_manu), "https://help.broker.example/#mobile-trading", false);
                }
            }
        });
        rootView.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) activity).openSettings();
                } else {
                    ((MainActivity) activity).openSettings();
                }
            }
        });
        // Sets the invite flags on the host, then replaces the main container with a new
        // InviteFragment on the back stack, so back returns to the previous screen.
        rootView.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) activity).setInviteVisible(true);
                    ((MainActivityTab) activity).inviteShown = true;
                    FragmentManager supportFragmentManager = ((MainActivityTab) activity).getSupportFragmentManager();
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    Fragment fragment = new InviteFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("param1", "");
                    bundle.putString("param2", "");
                    fragment.setArguments(bundle);
                    transaction.replace(R.id.screen1, fragment);
                    transaction.addToBackStack("InviteFragment");
                    transaction.commit();
                    ((MainActivityTab) activity).inviteMode = 1;
                } else {
                    ((MainActivity) activity).setInviteVisible(true);
                    ((MainActivity) activity).inviteShown = true;
                    FragmentManager supportFragmentManager = ((MainActivity) activity).getSupportFragmentManager();
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    Fragment fragment = new InviteFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("param1", "");
                    bundle.putString("param2", "");
                    fragment.setArguments(bundle);
                    transaction.replace(R.id.screen1, fragment);
                    transaction.addToBackStack("InviteFragment");
                    transaction.commit();
                    ((MainActivity) activity).inviteMode = 1;
                }
            }
        });
        rootView.findViewById(R.id.funds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) activity).openFunds(account);
                } else {
                    ((MainActivity) activity).openFunds(account);
                }
            }
        });
        rootView.findViewById(R.id.contactus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactDialog(0, null);
            }
        });
        rootView.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutDialog(AccountFragment.this);
            }
        });
        // Checks that the messaging package is installed before sending the share text. A missing
        // package and a failed start show the same toast, and only while the context is still
        // active.
        rootView.findViewById(R.id.whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage("com.whatsapp");
                intent.putExtra(Intent.EXTRA_TEXT, ServerConfig.buildShareText(packageName, activity.getString(R.string.app_name)));
                boolean success = false;
                try {
                    PackageManager pm = getActivity().getPackageManager();
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                    success = true;
                } catch (PackageManager.NameNotFoundException e2) {
                    success = false;
                }
                if (success) {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        if (ToastManager.isContextActive(activity, AccountFragment.this)) {
                            ToastManager.showToast(activity, "Whatsapp have not been installed.", Toast.LENGTH_LONG);
                        }
                    }
                } else if (ToastManager.isContextActive(activity, AccountFragment.this)) {
                    ToastManager.showToast(activity, "Whatsapp have not been installed.", Toast.LENGTH_LONG);
                }
            }
        });
        // Searches the handlers of a plain-text share for the first whose package contains the app
        // id and targets it directly; otherwise the web sharer below is opened.
        rootView.findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, ServerConfig.buildShareText(packageName, activity.getString(R.string.app_name)));
                PackageManager pm = getActivity().getPackageManager();
                boolean facebookAppFound = false;
                for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                    if (!info.activityInfo.packageName.contains("com.facebook.katana")) {
                        continue;
                    }
                    ActivityInfo activityInfo = info.activityInfo;
                    ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(name);
                    facebookAppFound = true;
                    break;
                }
                // Without the Facebook app, share through the web sharer
                if (!facebookAppFound) {
                    String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u="
                            + ServerConfig.buildShareText(packageName, activity.getString(R.string.app_name));
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
                }
                startActivity(intent);
            }
        });
        TextView details = (TextView) rootView.findViewById(R.id.details);
        // Legal links are added only for the app's own package; the inner check repeats the same
        // test, so detail here is always the resource string. Other packages hide both detail
        // views.
        if (activity.getPackageName().equals("app.rocket.com")) {
            String detail = "";
            if (packageName.equals("app.rocket.com")) {
                detail = getResources().getString(R.string.detail);
            }
            SpannableString span = new SpannableString(detail);
            addLink("https://www.nseindia.com/", "NSE", span, detail);
            addLink("https://www.bseindia.com/", "BSE", span, detail);
            addLink("https://www.sebi.gov.in/", "SEBI", span, detail);
            addLink("https://nsdl.co.in/", "NSDL ", span, detail);
            addLink("https://www.cdslindia.com/index.html", "CDSL ", span, detail);
            addLink("https://www.mcxindia.com/", "MCX ", span, detail);
            details.setText(span);
            details.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            details.setVisibility(View.GONE);
            rootView.findViewById(R.id.details1).setVisibility(View.GONE);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter reads accountItems, which stays empty until showTrades fills it.
        recyclerView.setAdapter(new AccountMenuAdapter());
        if (account != null) {
            bindAccount(account);
        }
    }

    @Override
    public void showTrades(ArrayList<OrderRecord> orders) {
        // Replaces the whole list and redraws it; a missing view or adapter is printed and
        // ignored.
        accountItems = orders;
        try {
            recyclerView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showDataArray(JSONArray mArray) {
        // Saved so later profile opens can pass it, then given to an existing profile fragment;
        // updateSegments runs only when that fragment has its view.
        menuJson = mArray;
        ProfileFragment fragment = null;
        if (MainActivityTab.isTablet) {
            fragment = ((MainActivityTab) activity).profileFragment;
            if (fragment == null) {
                return;
            }
            fragment.segments = mArray;
            if (fragment.rootView == null) {
                return;
            }
        } else {
            fragment = ((MainActivity) activity).profileFragment;
            if (fragment == null) {
                return;
            }
            fragment.segments = mArray;
            if (fragment.rootView == null) {
                return;
            }
        }
        fragment.updateSegments();
    }

    @Inject
    public AccountFragment() {
    }

    /**
     * Makes the first occurrence of text in detail a clickable span that opens url, and adds
     * nothing if the text is absent. span must wrap detail so that the indices match.
     */
    public void addLink(String url, String text, SpannableString span, String detail) {
        int s = detail.indexOf(text);
        if (s >= 0) {
            span.setSpan(new LinkSpan(url, activity), s, s + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Rebuilds the chip rows from attachedFiles each time, starting a new horizontal row when a
     * chip would run past the container width. For example, with width 600 and chips of 250, 250
     * and 200, the first row reaches 503 (the first chip plus its 3 margin, then 250), and the 200
     * chip starts a second row. Before the contact form exists, selected is null and the exception
     * is printed.
     */
    public void refreshAttachments() {
        try {
            selected.removeAllViews();
            // The measured width is zero until the container has been laid out, and in that case
            // every chip starts a new row.
            int width = selected.getMeasuredWidth() - selected.getPaddingLeft();
            int tempWidth = 0;
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).bottomMargin = 3;
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            selected.addView(linearLayout);
            for (int j = 0; j < attachedFiles.size(); j++) {
                View cellView = inflater.inflate(R.layout.indices_layout, null);
                ((TextView) cellView.findViewById(R.id.indicesTitle)).setText(attachedFiles.get(j).getName());
                // measure(0, 0) passes UNSPECIFIED in both directions, so the chip reports its
                // natural width.
                cellView.measure(0, 0);
                int viewWidth = cellView.getMeasuredWidth();
                // Start a new row when the chip no longer fits
                if (tempWidth + viewWidth > width) {
                    linearLayout = new LinearLayout(activity);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    selected.addView(linearLayout);
                    ((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).bottomMargin = 3;
                    tempWidth = 0;
                }
                tempWidth += viewWidth;
                final int index = j;
                linearLayout.addView(cellView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Only the first chip in each row gets a right margin of 3 pixels, and that margin
                // counts toward the row's width.
                if (linearLayout.getChildCount() == 1) {
                    ((LinearLayout.LayoutParams) cellView.getLayoutParams()).rightMargin = 3;
                    tempWidth += ((LinearLayout.LayoutParams) cellView.getLayoutParams()).rightMargin;
                }
                cellView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // index is the chip's position when it was drawn; removing it and
                        // redrawing renumbers the remaining chips.
                        attachedFiles.remove(index);
                        refreshAttachments();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes children depth-first before the directory itself and stops with false at the first
     * failure. A null path, or a path that is neither a file nor a directory, returns false.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list())
                if (!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;
            return fileOrDirectory.delete();
        }
        if (fileOrDirectory != null && fileOrDirectory.isFile())
            return fileOrDirectory.delete();
        return false;
    }

    public final void openFilePicker() {
        boolean select = false;
        String[] mimeTypes = new String[]{"image/*", "application/pdf", "video/*"};
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            String mimeTypesStr = "";
            for (String mimeType : mimeTypes) {
                mimeTypesStr = mimeTypesStr + mimeType + "|";
            }
            intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            select = true;
        }
        if (select) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(Intent.createChooser(intent, "Select File"), 200);
    }

    /**
     * Assumes rootView exists and that id names a TextView inside it.
     */
    public void setTextById(int id, String text) {
        ((TextView) (rootView.findViewById(id))).setText(text);
    }

    @Override
    public void onError(String message) {
        // Shown only while ToastManager reports the context active. It also carries notices that
        // are not errors, such as the cache-cleared message.
        if (ToastManager.isContextActive(activity, this)) {
            ToastManager.showToast(activity, message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 200 from the picker is handled; a single pick arrives as the data uri,
        // and several picks arrive as clip data.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            try {
                if (data.getData() != null) {
                    if (attachedFiles.size() < 4) {
                        addFileFromUri(data.getData());
                    } else {
                        onError(getString(R.string.error_file_limit));
                    }
                } else {
                    if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        int attachedBefore = attachedFiles.size();
                        int i = 0;
                        // At most four files can be attached
                        for (i = 0; i < clipData.getItemCount() && attachedFiles.size() < 4; i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            addFileFromUri(item.getUri());
                        }
                        // For example, with 2 already attached and 3 picked, two are added, the
                        // loop stops at i = 2, and 2 + 3 > 4 shows the limit message. A file
                        // rejected for size does not raise the count, so more items from the clip
                        // may be tried.
                        if (attachedBefore + clipData.getItemCount() > 4 || i < clipData.getItemCount()) {
                            onError(getString(R.string.error_file_limit));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears the options menu while this fragment is adding menus.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Must run before onViewCreated, which reads rootView; the inflater is kept for adapter
        // rows and attachment chips.
        rootView = inflater.inflate(R.layout.fragment_account, viewGroup, false);
        this.inflater = inflater;
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment again reloads account data; hiding it does nothing.
        if (!hidden) {
            refreshAccount();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 123 opens the picker only when no permission was denied; an empty result
        // array also opens it.
        if (requestCode == 123) {
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }
            openFilePicker();
        }
    }

    /**
     * Posts to the UI thread because it touches dialog views, so getActivity() must still return
     * the host. With status true the button shows done and the dialog is dismissed and cleared;
     * with false the button moves to its failed look.
     */
    @Override
    public void setLoading(final boolean status) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    MyLoadingButton submit = (MyLoadingButton) dialog.findViewById(R.id.submit);
                    if (status) {
                        submit.showDone();
                        dialog.dismiss();
                        dialog = null;
                    } else {
                        // Switch the submit button to its failed state
                        submit.animator.fadeOut(submit.labelView);
                        submit.animator.fadeOutAndShow(submit.progressBar, submit.errorLayout);
                        submit.animator.fadeIn(submit.errorLayout);
                        submit.animator.fadeOut(submit.doneLayout);
                        submit.animator.fadeOut(submit.qrCodeView);
                        submit.buttonLayout.setClickable(false);
                        // State 4 is the failed state entered by the lines above. With
                        // animateEnabled set, the button is reset after 2000 ms.
                        submit.state = 4;
                        if (submit.animateEnabled) {
                            new Handler().postDelayed(new LoadingButtonTask(submit), 2000L);
                        }
                    }
                }
            }
        });
    }

    /**
     * getItemViewType returns the position, so each row has its own view type and its own holder,
     * and each holder's click handler keeps its position.
     */
    public class AccountMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public String versionName = "";

        {
            // versionName stays "" if the package lookup fails.
            try {
                PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                versionName = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        @Override
        public int getItemCount() {
            return accountItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MenuViewHolder(inflater.inflate(R.layout.account_item1, viewGroup, false), i);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            MenuViewHolder holder = (MenuViewHolder) viewHolder;
            final OrderRecord item = accountItems.get(position);
            // Rows marked market also show a section header, with reference as the title and batch
            // as the subtitle.
            if (accountItems.get(position).market) {
                holder.rootTitleView.setVisibility(View.VISIBLE);
                holder.rootSubtitleView.setVisibility(View.VISIBLE);
                holder.rootTitleView.setText(item.reference);
                holder.rootSubtitleView.setText(item.batch);
            } else {
                holder.rootSubtitleView.setVisibility(View.GONE);
                holder.rootTitleView.setVisibility(View.GONE);
            }
            // A "logout" row shows only its header, which opens the logout dialog; all other rows
            // remove any header click listener.
            if (item.reference.equalsIgnoreCase("logout")) {
                holder.coverView.setVisibility(View.GONE);
                holder.subtitleView.setVisibility(View.GONE);
                holder.versionView.setVisibility(View.GONE);
                holder.rootTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AccountFragment.showLogoutDialog(AccountFragment.this);
                    }
                });
            } else {
                holder.coverView.setVisibility(View.VISIBLE);
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.versionView.setVisibility(View.VISIBLE);
                holder.rootTitleView.setOnClickListener(null);
                holder.titleView.setText(item.orderId);
                holder.versionView.setText(versionName);
                // The app version is shown only on rows whose reference contains "version",
                // ignoring case.
                holder.versionView.setVisibility(item.reference.toLowerCase().contains("version") ? View.VISIBLE : View.GONE);
                // An empty remark hides the icon; otherwise the remark is either an absolute url
                // or a name under the image base url.
                if (item.remark.isEmpty()) {
                    holder.iconView.setVisibility(View.GONE);
                } else {
                    try {
                        String remark = item.remark;
                        // Relative icon names are served from the image base url
                        if (remark.indexOf("http") != 0) {
                            // For example, the remark "wallet.png" in dark theme becomes
                            // imagesBaseUrl + "/dark/wallet.png".
                            remark = ServerConfig.imagesBaseUrl + (((ProfilePresenter) presenter).apiService.isDarkTheme() ? "/dark" : "") + "/" + remark;
                        }
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
                        // The launcher icon shows while the image loads and stays if loading
                        // fails.
                        options.showImageOnLoading(R.mipmap.ic_launcher);
                        options.showImageOnFail(R.mipmap.ic_launcher);
                        imageLoader.displayImage(remark, holder.iconView, options.build());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                holder.subtitleView.setText(item.symbol);
                // The subtitle is hidden when the symbol text is empty.
                holder.subtitleView.setVisibility(item.symbol.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Holds the views of one menu row; after binding, only the cover view has a click handler
         * set here.
         */
        public class MenuViewHolder extends RecyclerView.ViewHolder {
            public TextView rootTitleView;
            public TextView rootSubtitleView;
            public TextView titleView;
            public TextView subtitleView;
            public TextView versionView;
            public View coverView;
            public ImageView iconView;

            /**
             * position is the view type passed in from onCreateViewHolder, which equals the row
             * position.
             */
            public MenuViewHolder(View rootView, final int position) {
                super(rootView);
                titleView = (TextView) rootView.findViewById(R.id.title);
                rootTitleView = (TextView) rootView.findViewById(R.id.rootTitle);
                subtitleView = (TextView) rootView.findViewById(R.id.subtitle);
                versionView = (TextView) rootView.findViewById(R.id.version);
                rootSubtitleView = (TextView) rootView.findViewById(R.id.root_sub);
                coverView = rootView.findViewById(R.id.cover);
                iconView = (ImageView) rootView.findViewById(R.id.acc_img);
                // The click reads the row at click time, so it uses the current accountItems list;
                // an action that matches no case does nothing.
                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OrderRecord item = accountItems.get(position);
                        // side holds the row's action name, matched by the switch below.
                        String link = item.side;
                        // In-app items carry their actual action in venue
                        if (link.equals("app") && item.kind.equals("app")) {
                            link = item.venue;
                        }
                        switch (link) {
                            case "call": {
                                // A negative id selects the call-and-trade layout for this row.
                                showContactDialog(-1, item);
                                break;
                            }
                            case "contactus_rocket": {
                                // Opens the support form with spinner index 9 preselected.
                                showContactDialog(9, null);
                                break;
                            }
                            case "contactus": {
                                showContactDialog(0, null);
                                break;
                            }
                            case "funds": {
                                if (MainActivityTab.isTablet) {
                                    ((MainActivityTab) activity).openFunds(account);
                                } else {
                                    ((MainActivity) activity).openFunds(account);
                                }
                                break;
                            }
                            case "clear_cache": {
                                try {
                                    // Deletes the cache directory, empties the DPR table, closes
                                    // both databases, removes the Masters3.DB file and notifies
                                    // the host; the final toast goes through onError. Any
                                    // exception stops the remaining steps and is printed.
                                    deleteRecursive(activity.getCacheDir());
                                    ProfilePresenter profilePresenter = (ProfilePresenter) presenter;
                                    SQLiteDatabase writableDatabase = profilePresenter.apiService.getDbHelper().getWritableDatabase();
                                    writableDatabase.execSQL("delete from DPR");
                                    writableDatabase.close();
                                    profilePresenter.apiService.getPrefsHelper().getWritableDatabase().close();
                                    File file = new File("data/data/" + activity.getPackageName() + "/databases/Masters3.DB");
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    if (MainActivityTab.isTablet) {
                                        ((MainActivityTab) activity).onCacheCleared();
                                    } else {
                                        ((MainActivity) activity).onCacheCleared();
                                    }
                                    onError("Cache cleared");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case "settings": {
                                if (MainActivityTab.isTablet) {
                                    ((MainActivityTab) activity).openSettings();
                                } else {
                                    ((MainActivity) activity).openSettings();
                                }
                                break;
                            }
                            case "personal": {
                                if (MainActivityTab.isTablet) {
                                    ((MainActivityTab) activity).openProfile(account, items);
                                    ProfileFragment fragment = ((MainActivityTab) activity).profileFragment;
                                    if (fragment == null) {
                                        // This return ends only the rest of the click.
                                        return;
                                    }
                                    fragment.setSegments(menuJson);
                                } else {
                                    ((MainActivity) activity).openProfile(account, items);
                                    ProfileFragment fragment = ((MainActivity) activity).profileFragment;
                                    if (fragment == null) {
                                        return;
                                    }
                                    fragment.setSegments(menuJson);
                                }
                                break;
                            }
                            case "iframe": {
                                // For app items, venue "api" opens a section on the host.
                                // Otherwise quantity picks the url suffix: 0 adds nothing, 1 adds
                                // the client code before its first "-", and any other value adds
                                // the presenter's encoded user id. For example, client code
                                // "AB12-X" with quantity 1 opens venue + "AB12". Items that are
                                // not app items open venue in an external viewer.
                                if (item.kind.equals("app")) {
                                    if (item.venue.equals("api")) {
                                        try {
                                            if (MainActivityTab.isTablet) {
                                                ((MainActivityTab) activity).openSection(null, new JSONArray(), -2);
                                            } else {
                                                ((MainActivity) activity).openSection(null, new JSONArray(), -1000);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    if (item.quantity == 0) {
                                        if (MainActivityTab.isTablet) {
                                            ((MainActivityTab) activity).openWebPage(item.orderId, (item.venue), false);
                                        } else {
                                            ((MainActivity) activity).openWebPage(item.orderId, item.venue, false);
                                        }
                                    } else if (item.quantity == 1) {
                                        if (MainActivityTab.isTablet) {
                                            ((MainActivityTab) activity).openWebPage(item.orderId, item.venue + ((MainActivityTab) activity).mainView.getAccountInfo().userInfo.clientCode.split("-")[0], false);
                                        } else {
                                            ((MainActivity) activity).openWebPage(item.orderId, item.venue + ((MainActivity) activity).mainView.getAccountInfo().userInfo.clientCode.split("-")[0], false);
                                        }
                                    } else {
                                        if (MainActivityTab.isTablet) {
                                            ((MainActivityTab) activity).openWebPage(item.orderId, item.venue + ((ProfilePresenter) presenter).getEncodedUserId(), false);
                                        } else {
                                            ((MainActivity) activity).openWebPage(item.orderId, item.venue + ((ProfilePresenter) presenter).getEncodedUserId(), false);
                                        }
                                    }
                                } else {
                                    // venue is encoded and then decoded before Uri.parse, and the
                                    // action is set to ACTION_VIEW afterwards.
                                    String encodeUri = Uri.encode(item.venue, "UTF-8");
                                    Intent i = new Intent(Intent.CATEGORY_BROWSABLE, Uri.parse(Uri.decode(encodeUri)));
                                    i.setAction(Intent.ACTION_VIEW);
                                    startActivity(i);
                                }
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

}
