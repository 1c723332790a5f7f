/*
 * Runs the sign-in screen as a state machine keyed on the integer step: step 0 reads user name and
 * password, step 1 reads a one-time code, and step 2 reads old, new and confirm passwords. The
 * registering and scanning flags change that flow. submit validates whichever fields the current
 * step shows and hands them to the injected presenter. The presenter answers through the contract
 * callbacks, mostly setStatus, which swaps view visibility and moves step forward. Two side paths
 * feed the presenter: a QR path sends scanned text to presenter.setLoginId, and an SMS path uses
 * the phone-number hint picker and SMS User Consent to pull a code out of an incoming message.
 * onBackPressed undoes these states in reverse order, and the broadcast receivers registered in
 * onCreate are unregistered in onDestroy.
 */
package app.rocket.com.ui.login;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import app.rocket.com.R;
import app.rocket.com.base.BaseDaggerActivity;
import app.rocket.com.ui.forgot.ForgotActivity;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.util.MyLoadingButton;
import app.rocket.com.util.NotificationToMain;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.login.presenter2.LoginTabViewContract;
import app.login.presenter2.LoginViewContract;
import app.login.presenter2.LoginCompleteTask;
import app.login.presenter2.OtpCountdownTask;

import app.config.OnActionListener;
import app.config.ServerConfig;
import app.config.ToastManager;
import app.config.LinkSpan;

import app.util.AppActions;

import java.util.ArrayList;
import java.util.Arrays;

import javax.inject.Inject;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoginTabViewContract so the presenter can call back into the screen,
 * ZBarScannerView.ResultHandler for the scanner view embedded in the layout, and OnActionListener,
 * whose onAction is reached when this activity is passed to AppActions.checkUpdate.
 */
public class LoginActivity extends BaseDaggerActivity implements LoginTabViewContract, me.dm7.barcodescanner.zbar.ZBarScannerView.ResultHandler, OnActionListener {

    public EditText userNameInput;
    public EditText passwordInput;
    public TextView messageView;

    /**
     * onCreate reads this right after super.onCreate, so injection has to be complete by the time
     * that call returns.
     */
    @Inject
    public LoginViewContract presenter;
    public TextView forgotPasswordView;
    private TextView loginTxt;
    /**
     * Holds the version last passed to showUpdate with type 1. It is 0.0 until then, and onResume
     * passes it back to AppActions.checkUpdate on every resume.
     */
    public double value = 0.0;
    public CheckBox termsCheckBox;
    public EditText confirmPasswordInput;
    public EditText newPasswordInput;
    public EditText otpInput;
    public MyLoadingButton loginButton;
    /**
     * Set when the newAcc row is tapped. While it is set, submit builds the password from the user
     * id and calls presenter.showStatus instead of presenter.showDialog. onBackPressed clears it.
     */
    public boolean registering = false;
    public ZBarScannerView scannerView;
    /**
     * 0 on the credentials form, 1 after setStatus(0) shows code entry, 2 after the
     * change-password layout is shown. submit, hideLoading, onBackPressed and the forgot-password
     * click all branch on it.
     */
    public int step = 0;
    /**
     * handler and runnable keep a reference to the running countdown. setStatus(0) uses them to
     * remove the previous countdown before it posts a new one.
     */
    public Handler handler;
    /**
     * Shared by the terms dialog and the notification dialog. showNotificationDialog dismisses any
     * open instance first, and every close button nulls the field after dismissing.
     */
    public Dialog dialog;
    public boolean passwordVisible = false;
    public boolean confirmPasswordVisible = false;
    public boolean newPasswordVisible = false;
    public Runnable runnable;
    /**
     * Gates whether a -555 status turns the sendAgain button back on. It is false while a fresh
     * countdown starts in setStatus(0) and true after statuses 1, 3 and the change-password
     * branch.
     */
    public boolean resendEnabled;
    /**
     * Reset to 30 each time setStatus(0) enters code entry. While step is 1, clicks on
     * forgotPasswordView are ignored as long as this is above zero.
     */
    public int resendCountdown = 30;
    public MyLoadingButton qrButton;
    /**
     * True from the moment the scan panel's done button is pressed until a result arrives,
     * permission is denied or back is pressed. It also picks which button setStatus marks done.
     */
    public boolean scanning;
    /**
     * Becomes true once camera permission is confirmed and is never set back to false in this
     * class. A later scan request therefore starts immediately without checking permission again.
     */
    public boolean cameraPermitted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The value from presenter.isOtpVisible picks the night mode to apply, and
        // presenter.isBiometricEnabled gives the stored flag. When the two disagree,
        // setRememberLogin stores the new value and handled is set. Example: isDark true with
        // stored false stores true, applies MODE_NIGHT_YES and returns early.
        boolean isDark = presenter.isOtpVisible();
        boolean storedDarkTheme = presenter.isBiometricEnabled();
        boolean handled = false;
        try {
            if (isDark) {
                if (!storedDarkTheme) {
                    handled = true;
                    presenter.setRememberLogin(true);
                }
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                if (storedDarkTheme) {
                    handled = true;
                    presenter.setRememberLogin(false);
                }
                ServerConfig.applyStatusBarTheme(LoginActivity.this);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            // The navigation bar colour can only be set from API 21, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = LoginActivity.this.getWindow();
                window.setNavigationBarColor(LoginActivity.this.getResources().getColor(R.color.colorPrimaryDark));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Stop here when the stored theme did not match the applied one
        if (handled) {
            // setDefaultNightMode can recreate this activity under the new mode, so layout,
            // listeners and receivers are left to that new instance. If the receivers were never
            // registered, the try block in onDestroy absorbs the unregister failure.
            return;
        }
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Clears the window enter transition so the layout appears without an animation.
            getWindow().setEnterTransition(null);
        }
        setContentView(R.layout.activity_login);
        scannerView = findViewById(R.id.scanner);
        // The embedded scanner looks only for QR codes, with autofocus on and an aspect tolerance
        // of 0.5 when it matches preview sizes.
        scannerView.setAspectTolerance(0.5f);
        ArrayList<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QRCODE);
        scannerView.setFormats(formats);
        scannerView.setAutoFocus(true);
        userNameInput = this.findViewById(R.id.userName);
        passwordInput = this.findViewById(R.id.pwd);
        userNameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmPasswordInput = this.findViewById(R.id.cpwd);
        newPasswordInput = this.findViewById(R.id.npwd);
        otpInput = this.findViewById(R.id.otp);
        messageView = this.findViewById(R.id.msg);
        forgotPasswordView = this.findViewById(R.id.forgotPassword);
        loginTxt = findViewById(R.id.loginTxt);
        TextView sign = findViewById(R.id.partUser);
        // This suffix literal is shown next to the user name field. The same literal is stripped
        // from the typed id in submit and used as the split pattern in showTabsPanel, so all three
        // must stay identical.
        sign.setText("-T6341");
        termsCheckBox = findViewById(R.id.terms);
        // Checking or unchecking the terms box hides the errorAccept message that submit shows
        // when the box is unchecked.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                findViewById(R.id.errorAccept).setVisibility(View.INVISIBLE);
            }
        });

        // When the running package name differs from the one compared here, the terms2, noAcc and
        // forLogin rows are hidden and forOther is shown. The same package test recurs in
        // setStatus and onBackPressed so later state changes keep this layout.
        if (!getPackageName().equals("app.rocket.com")) {
            setViewVisibility(R.id.terms2, View.GONE);
            setViewVisibility(R.id.noAcc, View.GONE);
            setViewVisibility(R.id.forOther, View.VISIBLE);
            setViewVisibility(R.id.forLogin1, View.GONE);
            findViewById(R.id.forLogin).setVisibility(View.GONE);
        }

        loginButton = findViewById(R.id.registration);
        // Called once while the screen is built and again each time onAction fires.
        presenter.onOtpSent();

        TextView app = findViewById(R.id.appversion);
        String versionName = "";
        try {
            // If the package lookup throws, versionName stays empty and the label reads just "APP
            // v".
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        app.setText("APP v" + versionName);
        // Tapping the user name label focuses the field, puts the cursor after the existing text
        // and asks for the soft keyboard.
        findViewById(R.id.userName_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    userNameInput.requestFocus();
                    userNameInput.setSelection(userNameInput.getText().toString().length());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userNameInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        findViewById(R.id.needHelp).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens a fixed support page with ACTION_VIEW, so whichever app handles web links
                // shows it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.brokerage.example/support/home")));
            }
        });
        findViewById(R.id.noAcc1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The value from presenter.getUserId is used directly as the URL. When it is
                // empty, the fixed onboarding address is opened instead.
                String url = presenter.getUserId();
                url = url.isEmpty() ? "http://onboarding.example/ekyc2/" : url;
                LoginActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        findViewById(R.id.newAcc).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Switches the credentials form into registration mode. The password row is hidden
                // because submit builds the password from the user id while registering is true.
                registering = true;
                qrButton.setVisibility(View.GONE);
                findViewById(R.id.forLogin).setVisibility(View.GONE);
                findViewById(R.id.forLogin1).setVisibility(View.GONE);
                findViewById(R.id.forOther).setVisibility(View.VISIBLE);
                findViewById(R.id.msg1).setVisibility(View.GONE);
                messageView.setText("");
                findViewById(R.id.back).setVisibility(View.VISIBLE);
                findViewById(R.id.pwd_txt).setVisibility(View.GONE);
                findViewById(R.id.newAcc1).setVisibility(View.GONE);
                forgotPasswordView.setVisibility(View.GONE);
                findViewById(R.id.sendAgain).setVisibility(View.GONE);
                findViewById(R.id.partUser).setVisibility(View.GONE);
                findViewById(R.id.pwd_line).setVisibility(View.GONE);
                findViewById(R.id.errorPassword).setVisibility(View.GONE);
            }
        });
        loginButton.setMyButtonClickListener(new MyLoadingButton.OnButtonClickListener() {

            @Override
            public void onButtonClick() {
                // All validation and dispatch goes through the static submit, which reads step and
                // registering to decide what to send.
                submit(LoginActivity.this);
            }
        });
        findViewById(R.id.showPwd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles plain-text display: a null transformation shows the characters and
                // PasswordTransformationMethod masks them. The icon is swapped to match, and the
                // cursor is put back at the end after the swap.
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    passwordInput.setTransformationMethod(null);
                    ((ImageView) v).setImageResource(R.drawable.ic_show_pwd);
                } else {
                    passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                    ((ImageView) v).setImageResource(R.drawable.ic_hide_pwd);
                }
                passwordInput.setSelection(passwordInput.getText().toString().length());
            }
        });

        findViewById(R.id.cshowPwd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same show or hide toggle as the password field, with its own flag, applied to
                // the confirm-password field.
                confirmPasswordVisible = !confirmPasswordVisible;
                if (confirmPasswordVisible) {
                    confirmPasswordInput.setTransformationMethod(null);
                    ((ImageView) v).setImageResource(R.drawable.ic_show_pwd);
                } else {
                    confirmPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
                    ((ImageView) v).setImageResource(R.drawable.ic_hide_pwd);
                }
                confirmPasswordInput.setSelection(confirmPasswordInput.getText().toString().length());
            }
        });

        findViewById(R.id.nshowPwd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same show or hide toggle, with its own flag, applied to the new-password field.
                newPasswordVisible = !newPasswordVisible;
                if (newPasswordVisible) {
                    newPasswordInput.setTransformationMethod(null);
                    ((ImageView) v).setImageResource(R.drawable.ic_show_pwd);
                } else {
                    newPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
                    ((ImageView) v).setImageResource(R.drawable.ic_hide_pwd);
                }
                newPasswordInput.setSelection(newPasswordInput.getText().toString().length());
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The on-screen back arrow reuses onBackPressed, so it unwinds the same scanning,
                // step and registering states as the system back key.
                onBackPressed();
            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At step 1 the click is ignored while resendCountdown is above zero. At step 0 it
                // opens ForgotActivity without the NEW marker. At step 2 it does nothing.
                if (step == 1) {
                    if (resendCountdown > 0) {
                        return;
                    }
                } else if (step == 0) {
                    openForgotPassword(false);
                }
            }
        });
        ((MyLoadingButton) findViewById(R.id.sendAgain)).setMyButtonClickListener(new MyLoadingButton.OnButtonClickListener() {

            @Override
            public void onButtonClick() {
                ((MyLoadingButton) findViewById(R.id.sendAgain)).setDisabledBackground();
                // Disables the resend button straight away and asks the presenter via clearFields.
                // Only setStatus(-555) turns it back on, and only when resendEnabled is true.
                findViewById(R.id.sendAgain).setEnabled(false);
                presenter.clearFields();

            }
        });
        // Each field hides its error label and resets its underline colour as soon as it holds
        // text. The password field is wired here twice with the same views.
        clearErrorOnTextChange(userNameInput, findViewById(R.id.errorUsername), findViewById(R.id.user_line));
        clearErrorOnTextChange(passwordInput, findViewById(R.id.errorPassword), findViewById(R.id.pwd_line));
        clearErrorOnTextChange(otpInput, findViewById(R.id.errorOtp), findViewById(R.id.otp_line));
        clearErrorOnTextChange(passwordInput, findViewById(R.id.errorPassword), findViewById(R.id.pwd_line));
        clearErrorOnTextChange(newPasswordInput, findViewById(R.id.errornPassword), findViewById(R.id.npwd_line));
        clearErrorOnTextChange(confirmPasswordInput, findViewById(R.id.errorcPassword), findViewById(R.id.cpwd_line));
        // Initial state: the QR button is visible and shows its QR icon, and the login button does
        // not.
        qrButton = findViewById(R.id.loginQR);
        qrButton.setVisibility(View.VISIBLE);
        findViewById(R.id.msg1).setVisibility(View.VISIBLE);
        qrButton.showQrCode(true);
        loginButton.showQrCode(false);
        messageView.setText("");
        qrButton.setMyButtonClickListener(new MyLoadingButton.OnButtonClickListener() {

            @Override
            public void onButtonClick() {
                // Shows the scan explanation panel. Its done button then checks camera permission
                // before any scan starts.
                findViewById(R.id.scan).setVisibility(View.VISIBLE);
                findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findViewById(R.id.scan).setVisibility(View.GONE);
                        scanning = true;
                        // From API 23 camera permission is requested at runtime with code 121, and
                        // the scan continues in onRequestPermissionsResult. On older releases
                        // permission is fixed at install, so a missing grant only shows a toast
                        // and clears scanning.
                        if (Build.VERSION.SDK_INT > 22) {
                            if (ContextCompat.checkSelfPermission(LoginActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 121);
                            } else {
                                cameraPermitted = true;
                            }
                        } else {
                            if (ContextCompat.checkSelfPermission(LoginActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                showError("Please enable camera permission from settings");
                                scanning = false;
                            } else {
                                cameraPermitted = true;
                            }
                        }

                        // When permission was already held, the scan starts here. Otherwise it
                        // waits for the result of request 121.
                        if (cameraPermitted) {
                            startQrScan();
                        }
                    }
                });

            }
        });
        findViewById(R.id.back1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The action string is the value of SmsRetriever.SMS_RETRIEVED_ACTION. Passing the SEND
        // permission as broadcastPermission limits delivery to senders that hold it.
        IntentFilter filter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        try {
            registerReceiver(smsReceiver, filter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
            // Notification broadcasts are routed to showNotificationDialog through
            // handleNotificationMessage.
            registerAppReceiver(notificationReceiver, new IntentFilter(NotificationToMain.notificationAction));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        TextView details = findViewById(R.id.details);
        // The long description text is set only for the package name compared here and is left
        // empty for any other package.
        details.setText(getPackageName().equals("app.rocket.com") ? getResources().getString(R.string.detail) : "");
        details = findViewById(R.id.details1);
        details.setText("");
        TextView termsView = findViewById(R.id.terms1);
        String text = getResources().getString(R.string.terms1);
        SpannableString termsText = new SpannableString(text);
        String termsUrl = ServerConfig.getTermsUrl(LoginActivity.this.getPackageName());
        LinkSpan termsLink = null;
        // 19 is the character count of the phrase searched for, so the span covers exactly that
        // phrase. The string resource has to contain that exact spelling for the link to be
        // placed.
        int startIndexOfLink = text.indexOf("Terms & contditions");
        if (startIndexOfLink >= 0) {
            termsLink = new LinkSpan(termsUrl, this);
            termsText.setSpan(termsLink, startIndexOfLink, startIndexOfLink + 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Tapping the terms link opens the URL in a full-screen dialog with a WebView instead of
        // leaving the app.
        termsLink.listener = new LinkSpan.LinkListener() {


            @Override
            public void onLinkClicked(String url) {
                try {
                    // Showing a dialog while the activity is finishing would fail for lack of a
                    // valid window, so the tap is dropped then.
                    if (isFinishing()) {
                        return;
                    }
                    dialog = new Dialog(LoginActivity.this, R.style.Theme_CustomDialog);
                    // Sets the dialog window to full size and removes its title before content is
                    // set. requestFeature has to run before setContentView.
                    dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_terms);
                    dialog.setCancelable(true);
                    WebView view = dialog.findViewById(R.id.webview);
                    // The terms page gets JavaScript, pop-up windows and DOM storage, and the
                    // cache is bypassed so the page is fetched fresh on every open.
                    view.getSettings().setAllowFileAccessFromFileURLs(true);
                    view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    view.setWebChromeClient(new WebChromeClient());

                    view.getSettings().setJavaScriptEnabled(true);
                    view.getSettings().setDomStorageEnabled(true);
                    CookieManager.getInstance().setAcceptCookie(true);
                    view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                    view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                    // Uses a hardware layer from API 19 and a software layer below it.
                    if (Build.VERSION.SDK_INT >= 19) {
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } else {
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    view.loadUrl(url);
                    // The ok, click, click1, click2 and click3 buttons all dismiss the dialog and
                    // null the field. A later showNotificationDialog then finds nothing to
                    // dismiss.
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                dialog = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    dialog.findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                dialog = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    dialog.findViewById(R.id.click1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                dialog = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    dialog.findViewById(R.id.click2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                dialog = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    dialog.findViewById(R.id.click3).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                                dialog = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    dialog.show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        termsView.setText(termsText);
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        // A launch intent that carries an MSG extra opens the notification dialog as soon as the
        // screen is built.
        if (this.getIntent() != null && this.getIntent().hasExtra("MSG")) {
            showNotificationDialog(this.getIntent().getStringExtra("MSG"));
        }
    }

    /**
     * Handles the app's notification broadcast while this screen is alive. Only intents that carry
     * an MSG extra produce a dialog.
     */
    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("MSG")) {
                handleNotificationMessage(LoginActivity.this, intent.getStringExtra("MSG"));
            }
        }
    };

    /**
     * Calls presenter.goBack, starts SMS User Consent, shows loading on the login button and then
     * calls presenter.clearFields. A matching SMS later reaches smsReceiver. The success and
     * failure listeners take no action.
     */
    public final void requestSmsConsent() {
        presenter.goBack();
        try {
            // Start listening for SMS User Consent broadcasts from any sender.
            // The Task<Void> will be successful if SmsRetriever was able to start
            // SMS User Consent, and will error if there was an error starting.

            Task<Void> task = SmsRetriever.getClient(LoginActivity.this).startSmsUserConsent(null);
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Successfully started retriever, expect broadcast intent
                }
            });

            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Failed to start retriever
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs even if starting the retriever threw, because the exception is caught above.
        loginButton.showLoading();
        presenter.clearFields();
    }

    @Override
    public void showTabsPanel() {
        // Pre-fills the credentials from the presenter. presenter.getOtp is split on the suffix
        // shown in partUser and only the part before it is kept. Example: "AB12-T6341" gives
        // "AB12". A value without the suffix is kept whole. Empty values leave the fields
        // untouched.
        String userNameOtp = presenter.getOtp();
        try {
            if (!userNameOtp.isEmpty()) {
                userNameInput.setText(presenter.getOtp().split(((TextView) findViewById(R.id.partUser)).getText().toString())[0]);
                userNameInput.setSelection(userNameInput.getText().toString().length());
                passwordInput.setText(presenter.getPassword());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // These presenter calls run even if the pre-fill threw.
        presenter.hideOtpInput();
        presenter.showProgress();
    }

    /**
     * When the retriever reports SUCCESS, the consent intent from the extras is launched with
     * request code 2, and its result comes back to onActivityResult. Other status codes are
     * ignored, and a missing consent activity is swallowed.
     */
    public final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                    if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                        // Get consent intent
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        try {
                            // Start activity to show consent dialog to user
                            startActivityForResult(consentIntent, 2);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Request code for the phone-number hint picker. onActivityResult matches it to chain into SMS
     * consent.
     */
    private static final int RESOLVE_HINT = 1;

    /**
     * Builds a hint request for phone numbers and launches the picker through an unconnected
     * GoogleApiClient. Whatever the user picks, and even on cancel, onActivityResult then only
     * calls requestSmsConsent. A SendIntentException propagates to setStatus, which calls
     * presenter.clearFields.
     */
    public final void showHintPicker()
            throws IntentSender.SendIntentException {
        HintRequest hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();
        GoogleApiClient mCredentialsApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                mCredentialsApiClient, hintRequest);
        startIntentSenderForResult(
                intent.getIntentSender(),
                RESOLVE_HINT, null, 0, 0, 0);
    }

    /**
     * Launches the external QR scanner through IntentIntegrator on camera 0, with orientation
     * locked and no beep. Its result arrives in onActivityResult, where parseActivityResult
     * recognises it. The zero transition values suppress the switch animation.
     */
    public final void startQrScan() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
        scanIntegrator.addExtra("PROMPT_MESSAGE", "Scan a qrcode");
        scanIntegrator.addExtra("SCAN_CAMERA_ID", 0);
        scanIntegrator.addExtra("BEEP_ENABLED", false);
        scanIntegrator.addExtra("SCAN_ORIENTATION_LOCKED", true);
        scanIntegrator.initiateScan();
        overridePendingTransition(0, 0);
    }

    @Override
    public void showNoData() {
        // Shows an alert with an empty message.
        AppActions.showAlert(this, null, "");
    }

    /**
     * Closes this screen and opens MainActivity with FOR_LOGIN set. The static
     * MainActivity.isStarted flag makes sure only the first caller launches it, and CLEAR_TOP
     * reuses an existing instance in the task.
     */
    @Override
    public void showTabsEmpty() {
        finish();
        if (!MainActivity.isStarted) {
            MainActivity.isStarted = true;
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.putExtra("FOR_LOGIN", "TRUE");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Attaches a watcher that clears the error label and underline once the field is non-empty.
     * Wrapped in try so a missing view does not abort setup in onCreate.
     */
    public final void clearErrorOnTextChange(EditText editText, View errorView, View errorLine) {
        try {
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Returning on empty text leaves an error visible after the user clears the
                    // field. Any non-empty edit hides the error.
                    if (s.toString().isEmpty()) {
                        return;
                    }
                    errorView.setVisibility(View.INVISIBLE);
                    // tClr6 is the normal underline colour. submit sets eTClr on the same views
                    // when it reports an error.
                    errorLine.setBackgroundResource(R.color.tClr6);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enables or disables every input and the forgot-password link together. It is used to lock
     * the form while the presenter works and to unlock it afterwards.
     */
    public final void setFieldsEnabled(boolean enabled) {

        userNameInput.setEnabled(enabled);
        passwordInput.setEnabled(enabled);
        otpInput.setEnabled(enabled);
        forgotPasswordView.setEnabled(enabled);

        passwordInput.setEnabled(enabled);
        confirmPasswordInput.setEnabled(enabled);
        newPasswordInput.setEnabled(enabled);
    }


    public String getStringRes(int key) {
        // Shorthand used by the static submit and by setStatus to read string resources.
        return getResources().getString(key);
    }

    public String getJsonString(JSONObject object, String key) throws JSONException {
        // A missing key yields an empty string instead of a JSONException, so optional
        // notification fields simply drop out of the dialog.
        if (object.has(key)) {
            return object.getString(key);
        }
        return "";
    }

    /**
     * With isNew true, FROM=NEW is added; setStatus(-999) passes true. login_domain carries
     * presenter.getMobile. This screen finishes after launching, so going back does not return to
     * it.
     */
    public final void openForgotPassword(boolean isNew) {
        Intent myIntent = new Intent(LoginActivity.this,
                ForgotActivity.class);


        if (isNew) {
            myIntent.putExtra("FROM", "NEW");
        }
        myIntent.putExtra("login_domain", presenter.getMobile());
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    public static void handleNotificationMessage(LoginActivity activity, String msg) {
        // Static bridge used by notificationReceiver so the receiver can reach the instance
        // method.
        activity.showNotificationDialog(msg);
    }

    /**
     * Parses msg as JSON and shows title, date and an HTML body in a full-screen dialog. Example:
     * {"title":"Hi","message":"Body"} gives valHtml "<html><body>Body</body></html>" with an empty
     * date. Bad JSON is caught and no dialog appears.
     */
    public final void showNotificationDialog(String msg) {
        // Only one dialog is kept: an open terms or notification dialog is closed before the new
        // one replaces the field.
        if (dialog != null) {
            dialog.dismiss();
        }
        String title, desc, date, hypertext, hypertext_url, image_url;

        try {
            JSONObject object = new JSONObject(msg);
            // The id is read but its value is not kept.
            getJsonString(object, "id");
            title = getJsonString(object, "title");
            desc = getJsonString(object, "message");
            date = getJsonString(object, "datatime");
            image_url = getJsonString(object, "image_url");
            hypertext_url = getJsonString(object, "hypertext_url");
            hypertext = getJsonString(object, "hypertext");
            // The check comes after parsing, so a finishing activity still parses the message but
            // opens no window.
            if (isFinishing()) {
                return;
            }
            dialog = new Dialog(LoginActivity.this, R.style.Theme_CustomDialog);
            dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_notification);
            dialog.setCancelable(true);
            // The image URL and the link are HTML-encoded before they go into attributes and link
            // text. A link needs a non-empty hypertext_url, while an image needs only image_url.
            String valHtml = "<html><body>" + desc;
            if (!image_url.isEmpty()) {
                valHtml += "<br/>" + "<img src=\"" + TextUtils.htmlEncode(image_url) + "\"/>" + " <br/>";
            }
            if (!hypertext_url.isEmpty()) {
                valHtml += "<br/>" + "<a href=\"" + TextUtils.htmlEncode(hypertext_url) + "\">" + TextUtils.htmlEncode(hypertext) + "</a>" + "<br/>";
            }
            valHtml += "</body></html>";
            ((TextView) dialog.findViewById(R.id.desc)).setText(Html.fromHtml(valHtml));
            ((TextView) dialog.findViewById(R.id.date)).setText(date);
            ((TextView) dialog.findViewById(R.id.title)).setText(title);
            WebView view = dialog.findViewById(R.id.webview);
            // For this dialog the WebView has JavaScript, pop-up windows and file-URL access
            // turned off.
            view.getSettings().setAllowFileAccessFromFileURLs(false);
            view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            view.setWebChromeClient(new WebChromeClient());

            view.getSettings().setJavaScriptEnabled(false);
            view.getSettings().setDomStorageEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
            view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            if (Build.VERSION.SDK_INT >= 19) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // loadData renders the built markup directly, with no network URL to load.
            view.loadData(valHtml, "text/html", "utf-8");
            // Both the ok and close buttons dismiss the dialog and null the field.
            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        dialog = null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        dialog = null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            dialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void showMessage(String message) {
        // Presenter messages appear as an alert dialog, while showError uses a toast.
        AppActions.showAlert(LoginActivity.this, null, message);
    }

    /**
     * Fields are unlocked first. Statuses 555, -999, -555 and -556 each return early. Any other
     * status marks the active button done and then takes the 0, 1, 3 or fallback branch.
     */
    @Override
    public void setStatus(int status) {

        setFieldsEnabled(true);
        // Status 555 resets the form to its QR-capable start. It opens the hint picker when the
        // presenter timer is not running and goes straight to SMS consent when it is.
        if (status == 555) {
            loginButton.showIdle();
            qrButton.setVisibility(View.VISIBLE);
            findViewById(R.id.bottom).setVisibility(View.GONE);
            qrButton.setEnabled(true);
            qrButton.setDefaultBackground();
            findViewById(R.id.msg1).setVisibility(View.VISIBLE);
            messageView.setText("");
            try {
                if (!presenter.isTimerRunning()) {
                    showHintPicker();
                } else {
                    requestSmsConsent();
                }
            } catch (IntentSender.SendIntentException ex) {
                ex.printStackTrace();
                presenter.clearFields();
            }
            return;
        } else if (status == -999) {
            // Status -999 hands over to ForgotActivity in NEW mode and finishes this screen.
            openForgotPassword(true);
            return;
        } else if (status == -555) {

            // Status -555 clears the code field and turns resend back on only if resendEnabled
            // allows it.
            if (resendEnabled) {
                findViewById(R.id.sendAgain).setEnabled(true);
                ((MyLoadingButton) findViewById(R.id.sendAgain)).setDefaultBackground();
            }
            otpInput.setText("");
            loginButton.showIdle();
            return;
        } else if (status == -556) {

            // Status -556 resets the button and unwinds one level, the same as a back press.
            loginButton.showIdle();
            onBackPressed();
            return;
        }

        (scanning ? qrButton : loginButton).showDone();
        // The button that started the request shows done: the QR button while scanning, the login
        // button otherwise. Status 0 then switches the screen to code entry, starts the resend
        // countdown and sets step to 1.
        if (status == 0) {
            findViewById(R.id.back).setVisibility(View.VISIBLE);
            findViewById(R.id.otp_text).setVisibility(View.VISIBLE);
            findViewById(R.id.userName_txt).setVisibility(View.GONE);
            findViewById(R.id.pwd_txt).setVisibility(View.GONE);
            findViewById(R.id.newAcc1).setVisibility(View.GONE);
            findViewById(R.id.version).setVisibility(View.GONE);
            findViewById(R.id.terms1).setVisibility(View.GONE);
            qrButton.setVisibility(View.GONE);
            findViewById(R.id.bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.forLogin).setVisibility(View.GONE);
            findViewById(R.id.forLogin1).setVisibility(View.GONE);
            findViewById(R.id.forOther).setVisibility(View.VISIBLE);
            findViewById(R.id.msg1).setVisibility(View.GONE);
            forgotPasswordView.setVisibility(View.GONE);
            findViewById(R.id.sendAgain).setVisibility(View.VISIBLE);
            findViewById(R.id.sendAgain).setEnabled(false);
            ((MyLoadingButton) findViewById(R.id.sendAgain)).setDisabledBackground();
            ((MyLoadingButton) findViewById(R.id.sendAgain)).showIdle();
            otpInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            termsCheckBox.setVisibility(View.GONE);
            // Removes any earlier countdown so two runnables never tick at once when status 0
            // arrives again.
            try {
                if (handler != null) {
                    handler.removeCallbacks(runnable);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String rec = getStringRes(R.string.rec_again);

            findViewById(R.id.otpMessage).setVisibility(View.VISIBLE);
            // The Handler is bound to the main looper because this runs on the UI thread, and a
            // delay of 0 starts OtpCountdownTask on the next loop pass.
            handler = new Handler();
            runnable = new OtpCountdownTask(LoginActivity.this, rec);
            handler.postDelayed(runnable, 0);
            // Resend stays off and the countdown restarts at 30 each time code entry is entered.
            resendEnabled = false;
            resendCountdown = 30;
            step = 1;
            loginButton.setText(getStringRes(R.string.verify));
            loginButton.hideQrCode();
            loginButton.showIdle();
            findViewById(R.id.pwd_line).setVisibility(View.GONE);
            findViewById(R.id.errorPassword).setVisibility(View.GONE);
            findViewById(R.id.user_line).setVisibility(View.GONE);
            findViewById(R.id.errorUsername).setVisibility(View.GONE);
            findViewById(R.id.errorOtp).setVisibility(View.INVISIBLE);
            findViewById(R.id.otp_line).setVisibility(View.VISIBLE);

        } else if (status == 1) {
            // Status 1 opens MainActivity once, guarded by the static flag as in showTabsEmpty,
            // and always finishes this screen.
            resendEnabled = true;
            if (!MainActivity.isStarted) {
                MainActivity.isStarted = true;
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
            finish();
        } else if (status == 3) {
            // Status 3 shows the pwd_change toast and unwinds. From step 1 or 2 that restores the
            // credentials form, but at step 0 outside registration it leaves the activity.
            resendEnabled = true;
            showError(getStringRes(R.string.pwd_change));
            loginButton.showIdle();

            onBackPressed();
        } else {
            // Any other status switches to the change-password layout. The password row asks for
            // the old password, and the new and confirm rows appear.
            findViewById(R.id.back).setVisibility(View.VISIBLE);
            if (!registering) {
                findViewById(R.id.pwd_txt).setVisibility(View.VISIBLE);
            }
            setViewVisibility(R.id.npwd_txt, View.VISIBLE);
            setViewVisibility(R.id.cpwd_txt, View.VISIBLE);
            findViewById(R.id.showPwd).setVisibility(View.VISIBLE);
            findViewById(R.id.loginQR).setVisibility(View.GONE);
            setViewVisibility(R.id.bottom, View.VISIBLE);
            findViewById(R.id.forLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.forOther).setVisibility(View.GONE);

            if (!getPackageName().equals("app.rocket.com")) {
                findViewById(R.id.forLogin).setVisibility(View.GONE);
                findViewById(R.id.forOther).setVisibility(View.VISIBLE);
                findViewById(R.id.forLogin1).setVisibility(View.GONE);
            } else {
                findViewById(R.id.forLogin1).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.otpMessage).setVisibility(View.GONE);
            passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            newPasswordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            confirmPasswordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            resendEnabled = true;
            findViewById(R.id.otpMessage).setVisibility(View.GONE);
            findViewById(R.id.errorOtp).setVisibility(View.GONE);
            findViewById(R.id.otp_line).setVisibility(View.GONE);
            findViewById(R.id.hint).setVisibility(View.VISIBLE);
            findViewById(R.id.otp_text).setVisibility(View.GONE);
            findViewById(R.id.version).setVisibility(View.GONE);
            loginTxt.setText(getStringRes(R.string.change_pwd));
            messageView.setText("");
            messageView.setVisibility(View.GONE);
            findViewById(R.id.msg2).setVisibility(View.GONE);
            forgotPasswordView.setVisibility(View.GONE);
            findViewById(R.id.sendAgain).setVisibility(View.GONE);
            // submit reads the old, new and confirm fields from here on.
            step = 2;
            passwordInput.setHint(getStringRes(R.string.old_pwd));
            loginButton.setText(getStringRes(R.string.submit));
            loginButton.hideQrCode();
            loginButton.showIdle();
            // Clears the password so the old password has to be typed again. The row stays hidden
            // while registering, because submit builds the old password itself.
            passwordInput.setText("");
            findViewById(R.id.pwd_line).setVisibility(View.VISIBLE);
            setViewVisibility(R.id.npwd_line, View.VISIBLE);
            setViewVisibility(R.id.cpwd_line, View.VISIBLE);
            setViewVisibility(R.id.errorPassword, View.INVISIBLE);
            setViewVisibility(R.id.errornPassword, View.INVISIBLE);
            setViewVisibility(R.id.errorcPassword, View.INVISIBLE);
            setViewVisibility(R.id.user_line, View.GONE);
            findViewById(R.id.errorUsername).setVisibility(View.GONE);

        }
    }

    @Override
    public void onAction() {
        // Callback from AppActions.checkUpdate. It repeats the presenter.onOtpSent call made in
        // onCreate.
        presenter.onOtpSent();
    }

    @Override
    public void showError(final String msg) {
        // The toast is shown only while ToastManager reports this activity as active, so late
        // calls after teardown do nothing.
        if (ToastManager.isContextActive(LoginActivity.this, null)) {
            ToastManager.showToast(LoginActivity.this, msg, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void showLoading() {
        // Only locks the inputs. The loading indicator on the buttons is driven elsewhere, for
        // example in requestSmsConsent.
        setFieldsEnabled(false);
    }

    @Override
    public void hideLoading() {
        // The QR button is re-enabled only on the plain credentials form. During code entry,
        // password change or registration it stays as it is.
        if (step == 0 && !registering) {
            qrButton.setEnabled(true);
            qrButton.setDefaultBackground();
        }
        loginButton.showIdle();
        setFieldsEnabled(true);
    }

    @Override
    public void showUpdate(double version, int type) {
        // Only type 1 versions are remembered in value, which onResume passes back to checkUpdate.
        if (type == 1) {
            this.value = version;
        }
        AppActions.checkUpdate(LoginActivity.this, version, type, this);
    }

    @Override
    public void showLoginToken(String token) {
        ((TextView) findViewById(R.id.msg2)).setText("");
        // The token text goes into messageView and msg2 is cleared, so only one of the two
        // messages is visible.
        messageView.setText(token);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setMessage(String msg) {
        ((TextView) findViewById(R.id.msg2)).setText(msg);
        // The reverse of showLoginToken: msg2 gets the text and messageView is cleared.
        messageView.setText("");
        findViewById(R.id.msg2).setVisibility(View.VISIBLE);
    }

    @Override
    public void resetTabs() {
        // The presenter rejected the scanned content, so the QR button returns to idle and a toast
        // is shown.
        qrButton.showIdle();
        showError("Invalid QR code");
    }

    @Override
    public void onBackPressed() {
        // Back is handled in layers: an active scan closes first, then step 1 or 2 returns to step
        // 0, then registration mode is left, and only then does the activity itself go back.
        if (scanning) {
            scanning = false;
            scannerView.stopCamera();
            findViewById(R.id.forQr).setVisibility(View.GONE);
            qrButton.showIdle();
            return;
        }
        setFieldsEnabled(true);
        // Restores the full credentials form. Rows tied to registration stay hidden if registering
        // is still set, so a second back press is needed to leave that mode.
        if (step > 0) {
            step = 0;
            if (!registering) {
                findViewById(R.id.back).setVisibility(View.GONE);
                findViewById(R.id.pwd_txt).setVisibility(View.VISIBLE);
                findViewById(R.id.newAcc1).setVisibility(View.VISIBLE);
                forgotPasswordView.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.errorOtp).setVisibility(View.GONE);
            findViewById(R.id.otp_line).setVisibility(View.GONE);
            findViewById(R.id.bottom).setVisibility(View.GONE);
            findViewById(R.id.showPwd).setVisibility(View.VISIBLE);
            findViewById(R.id.pwd_line).setVisibility(View.VISIBLE);
            findViewById(R.id.errorPassword).setVisibility(View.INVISIBLE);
            setViewVisibility(R.id.npwd_line, View.GONE);
            setViewVisibility(R.id.cpwd_line, View.GONE);
            setViewVisibility(R.id.errornPassword, View.GONE);
            setViewVisibility(R.id.errorcPassword, View.GONE);
            findViewById(R.id.user_line).setVisibility(View.VISIBLE);
            findViewById(R.id.errorUsername).setVisibility(View.INVISIBLE);
            findViewById(R.id.otp_text).setVisibility(View.GONE);
            findViewById(R.id.userName_txt).setVisibility(View.VISIBLE);
            findViewById(R.id.terms1).setVisibility(View.VISIBLE);
            // Password and code are cleared so nothing from the abandoned step is resubmitted.
            passwordInput.setText("");
            userNameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            qrButton.setVisibility(View.VISIBLE);
            qrButton.setEnabled(true);
            qrButton.setDefaultBackground();
            findViewById(R.id.msg1).setVisibility(View.VISIBLE);
            messageView.setText("");
            termsCheckBox.setVisibility(View.VISIBLE);
            loginTxt.setText(getStringRes(R.string.loginTxt));
            findViewById(R.id.npwd_txt).setVisibility(View.GONE);
            findViewById(R.id.cpwd_txt).setVisibility(View.GONE);
            findViewById(R.id.hint).setVisibility(View.GONE);
            findViewById(R.id.sendAgain).setVisibility(View.GONE);
            findViewById(R.id.sendAgain).setEnabled(false);
            ((MyLoadingButton) findViewById(R.id.sendAgain)).setDisabledBackground();
            findViewById(R.id.forLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.forOther).setVisibility(View.GONE);
            // The same package-name rule as in onCreate decides between the forLogin rows and
            // forOther.
            if (!getPackageName().equals("app.rocket.com")) {
                findViewById(R.id.forLogin).setVisibility(View.GONE);
                findViewById(R.id.forOther).setVisibility(View.VISIBLE);
                findViewById(R.id.forLogin1).setVisibility(View.GONE);
            } else {
                findViewById(R.id.forLogin1).setVisibility(View.VISIBLE);

            }
            otpInput.setText("");
            messageView.setText("");
            findViewById(R.id.version).setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            findViewById(R.id.msg2).setVisibility(View.GONE);
            resendEnabled = true;
            findViewById(R.id.otpMessage).setVisibility(View.GONE);
            forgotPasswordView.setText(getStringRes(R.string.forgot));
            loginButton.setText(getStringRes(R.string.login));
            loginButton.showQrCode(false);
        } else if (registering) {
            // Leaves registration mode and shows the password row, forgot link and QR button
            // again.
            registering = false;
            ((TextView) findViewById(R.id.msg2)).setText("");
            findViewById(R.id.back).setVisibility(View.GONE);
            findViewById(R.id.pwd_txt).setVisibility(View.VISIBLE);
            findViewById(R.id.newAcc1).setVisibility(View.VISIBLE);
            forgotPasswordView.setVisibility(View.VISIBLE);
            findViewById(R.id.otpMessage).setVisibility(View.GONE);
            findViewById(R.id.sendAgain).setVisibility(View.GONE);
            findViewById(R.id.bottom).setVisibility(View.GONE);
            findViewById(R.id.msg1).setVisibility(View.VISIBLE);
            findViewById(R.id.showPwd).setVisibility(View.VISIBLE);
            qrButton.setVisibility(View.VISIBLE);
            qrButton.setEnabled(true);
            qrButton.setDefaultBackground();
            findViewById(R.id.msg1).setVisibility(View.VISIBLE);
            messageView.setText("");

            findViewById(R.id.pwd_line).setVisibility(View.VISIBLE);
            findViewById(R.id.errorPassword).setVisibility(View.INVISIBLE);
            findViewById(R.id.npwd_line).setVisibility(View.GONE);
            findViewById(R.id.cpwd_line).setVisibility(View.GONE);
            findViewById(R.id.errornPassword).setVisibility(View.GONE);
            findViewById(R.id.user_line).setVisibility(View.VISIBLE);
            findViewById(R.id.errorUsername).setVisibility(View.INVISIBLE);
            findViewById(R.id.forOther).setVisibility(View.GONE);
            findViewById(R.id.forLogin).setVisibility(View.VISIBLE);
            if (!getPackageName().equals("app.rocket.com")) {
                findViewById(R.id.forLogin1).setVisibility(View.GONE);
                findViewById(R.id.forLogin).setVisibility(View.GONE);
                findViewById(R.id.forOther).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.forLogin1).setVisibility(View.VISIBLE);
            }

        } else {

            // Nothing is left to unwind, so the normal activity back behaviour applies.
            super.onBackPressed();

        }

    }

    private void setViewVisibility(int id, int visibility) {
        // Small helper for the visibility changes made by id.
        findViewById(id).setVisibility(visibility);
    }

    /**
     * Handles QR scan results, the phone number hint picker (RESOLVE_HINT)
     * and the SMS consent dialog (request code 2).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null unless the request code belongs to IntentIntegrator, so
        // scanner results are checked first and the other request codes fall through.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            scanning = false;

            String contents = result.getContents();
            // Null contents means the scan was cancelled. The QR button goes back to idle and
            // nothing is sent.
            if (contents == null) {
                qrButton.showIdle();
                return;
            }
            presenter.setLoginId(contents);
        } else if (requestCode == RESOLVE_HINT) {

            // resultCode is not checked, so cancelling the hint picker still starts SMS consent.
            requestSmsConsent();
        } else if (requestCode == 2) {
            // Request code 2 is the consent dialog launched by smsReceiver. Only an approved
            // message is read.
            if (resultCode == RESULT_OK) {
                // Get SMS message content
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                try {
                    // Only messages containing one of these phrases are treated as login codes.
                    // The code is extracted and then applied by LoginCompleteTask.
                    if (message.contains("login is") || message.contains(" OTP ") || message.contains("(OTP)")) {

                        String otp = ServerConfig.extractSixDigitCode(message);
                        // onActivityResult already runs on the main thread, so runOnUiThread runs
                        // the task immediately.
                        runOnUiThread(new LoginCompleteTask(LoginActivity.this, otp));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * Static entry point for the login button. Every validation failure falls through to showIdle
     * at the end. Every successful dispatch returns early so the button keeps loading until the
     * presenter replies.
     */
    public static void submit(LoginActivity loginActivity) {
        ((TextView) loginActivity.findViewById(R.id.msg2)).setText("");
        if (loginActivity.step == 0) {
            // The id is upper-cased before the suffix is stripped, so a lower-case suffix is
            // removed too. Example: "ab12-t6341" becomes "AB12".
            String userId = loginActivity.userNameInput.getText().toString().toUpperCase();
            String password = loginActivity.passwordInput.getText().toString();

            if (userId.contains("-T6341")) {
                userId = userId.split("-T6341")[0];
            }
            // While registering, the password is derived as id plus "@123". For example, "AB12"
            // gives "AB12@123", so the password check below cannot fail.
            if (loginActivity.registering) {
                password = userId + "@123";
            }

            // Checks run in order: user name, password, then the terms box. Only the first failing
            // one is flagged.
            if (userId.isEmpty()) {
                loginActivity.findViewById(R.id.errorUsername).setVisibility(View.VISIBLE);
                loginActivity.findViewById(R.id.user_line).setBackgroundResource(R.color.eTClr);
                loginActivity.userNameInput.requestFocus();
            } else if (password.isEmpty()) {
                loginActivity.findViewById(R.id.errorPassword).setVisibility(View.VISIBLE);
                loginActivity.findViewById(R.id.pwd_line).setBackgroundResource(R.color.eTClr);
                loginActivity.passwordInput.requestFocus();
            } else if (!loginActivity.termsCheckBox.isChecked()) {
                loginActivity.findViewById(R.id.errorAccept).setVisibility(View.VISIBLE);
            } else {
                // The QR button is locked while the presenter works. hideLoading or a status
                // callback unlocks it.
                loginActivity.qrButton.setEnabled(false);
                loginActivity.qrButton.setDisabledBackground();
                loginActivity.messageView.setText("");
                ((TextView) loginActivity.findViewById(R.id.msg2)).setText("");
                if (loginActivity.registering) {
                    loginActivity.presenter.showStatus(userId, password);
                } else {
                    loginActivity.presenter.showDialog(userId, password);
                }
                return;
            }
        } else if (loginActivity.step == 1) {
            // At step 1 only the code field matters. An empty code is flagged and the button
            // returns to idle.
            String otp = loginActivity.otpInput.getText().toString();
            if (otp.isEmpty()) {
                loginActivity.findViewById(R.id.errorOtp).setVisibility(View.VISIBLE);
                loginActivity.findViewById(R.id.otp_line).setBackgroundResource(R.color.eTClr);
                loginActivity.otpInput.requestFocus();
            } else {
                ((MyLoadingButton) loginActivity.findViewById(R.id.sendAgain)).setDisabledBackground();
                loginActivity.findViewById(R.id.sendAgain).setEnabled(false);
                // The current registering flag is passed along so the presenter knows which flow
                // the code belongs to.
                loginActivity.presenter.startOtpTimer(otp, loginActivity.registering);
                return;
            }
        } else {
            // At step 2 the old password comes from the password field, or while registering from
            // the same id plus "@123" rule used at step 0.
            String old = loginActivity.passwordInput.getText().toString();
            String user = loginActivity.userNameInput.getText().toString().toUpperCase();
            if (user.contains("-T6341")) {
                user = user.split("-T6341")[0];
            }
            if (loginActivity.registering) {
                old = user + "@123";
            }
            String cpassword = loginActivity.confirmPasswordInput.getText().toString();
            String password = loginActivity.newPasswordInput.getText().toString();
            // Order of checks: old password present, new password present, new password format,
            // confirm present, confirm equal to new.
            if (old.isEmpty()) {
                loginActivity.findViewById(R.id.errorPassword).setVisibility(View.VISIBLE);
                loginActivity.findViewById(R.id.pwd_line).setBackgroundResource(R.color.eTClr);
                loginActivity.passwordInput.requestFocus();
            } else if (password.isEmpty()) {
                loginActivity.findViewById(R.id.errornPassword).setVisibility(View.VISIBLE);
                ((TextView) loginActivity.findViewById(R.id.errornPassword)).setText(loginActivity.getStringRes(R.string.error_npwd));
                loginActivity.findViewById(R.id.npwd_line).setBackgroundResource(R.color.eTClr);
                loginActivity.newPasswordInput.requestFocus();
            } else if (!(password.length() >= 8 && password.length() <= 12
                    && password.matches("(?=.*[a-zA-Z])(?=.*\\d)(?=.*[$@$!%*-/=+?&])[A-Za-z\\d$@$!%*-/=+?&]{8,}"))) {
                // New password must be 8 to 12 characters with a letter, a digit and a symbol
                loginActivity.findViewById(R.id.errornPassword).setVisibility(View.VISIBLE);
                ((TextView) loginActivity.findViewById(R.id.errornPassword)).setText(loginActivity.getStringRes(R.string.error_vpwd));
                // For example, "abcdefgh" (no digit) and "Abcdefg1!xyz3" (13 characters) both end
                // up here, while "Abcd123!" passes because it has 8 characters with a letter, a
                // digit and '!'.
                loginActivity.findViewById(R.id.npwd_line).setBackgroundResource(R.color.eTClr);
                loginActivity.newPasswordInput.requestFocus();
            } else if (cpassword.isEmpty()) {
                loginActivity.findViewById(R.id.errorcPassword).setVisibility(View.VISIBLE);
                ((TextView) loginActivity.findViewById(R.id.errorcPassword)).setText(loginActivity.getStringRes(R.string.error_cpwd));
                loginActivity.findViewById(R.id.cpwd_line).setBackgroundResource(R.color.eTClr);
                loginActivity.confirmPasswordInput.requestFocus();
            } else if (cpassword.equals(password)) {
                // All three values are sent, and the matching confirm value is passed alongside
                // the new one.
                loginActivity.presenter.showLoginResult(old, password, cpassword);
                return;
            } else {
                loginActivity.findViewById(R.id.errorcPassword).setVisibility(View.VISIBLE);
                ((TextView) loginActivity.findViewById(R.id.errorcPassword)).setText(loginActivity.getStringRes(R.string.error_cpwd));
                loginActivity.findViewById(R.id.cpwd_line).setBackgroundResource(R.color.eTClr);
                loginActivity.newPasswordInput.requestFocus();
            }
        }

        // Reached only when validation failed, so the loading state on the button is cancelled.
        loginActivity.loginButton.showIdle();
    }

    /**
     * Both receivers are unregistered. The catch covers the case where registration never
     * happened, for example after the early return in onCreate. AppActions.release runs after
     * that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(smsReceiver);
            unregisterReceiver(notificationReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AppActions.release();
    }

    /**
     * Result path of the embedded ZBar scanner: the camera stops, the scan overlay hides, fields
     * lock, and the text goes to presenter.setLoginId, whose reply arrives through the status
     * callbacks.
     */
    @Override
    public void handleResult(Result result) {
        String resultTxt = result.getContents();
        scanning = false;
        scannerView.stopCamera();
        findViewById(R.id.forQr).setVisibility(View.GONE);
        setFieldsEnabled(false);
        presenter.setLoginId(resultTxt);

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The embedded camera is released only while a permitted scan is in progress, so the
            // camera is not held in the background.
            if (cameraPermitted && scanning) {
                if (scannerView != null) scannerView.stopCamera();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 100, a grant calls presenter.hideOtpInput.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.hideOtpInput();
            }
        } else if (requestCode == 121) {
            // For request 121, a grant starts the QR scan. A denial clears scanning so back and
            // the status handlers treat the scan as over.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraPermitted = true;
                startQrScan();
            } else {
                scanning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ContextCompat.checkSelfPermission(LoginActivity.this, android.Manifest.permission.CAMERA);
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a permitted scan is active, this activity is reattached as the scanner's result
        // handler on each resume.
        if (cameraPermitted && scanning) {
            // Register ourselves as a handler for scan results.
            if (scannerView != null) scannerView.setResultHandler(this);
        }
        // Update check on every resume, using the version last stored by showUpdate, or 0.0 before
        // any.
        AppActions.checkUpdate(LoginActivity.this, value, 1, this);
    }


}
