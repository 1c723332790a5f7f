/*
 * Activity that runs a login screen through three form modes held in the mode field: 0 for user
 * name and password, 1 for OTP entry, 2 for a password change. Taps on the main button go to
 * submitForm, which checks the visible fields and passes them to the injected presenter. The
 * presenter answers through setStatus, which swaps views and moves mode forward, while
 * onBackPressed walks back toward mode 0 or closes the screen. QR text from the embedded ZBar
 * scanner (handleResult) or from a zxing scan (onActivityResult) goes to presenter.setLoginId. An
 * SMS consent flow starts from request code 1 and ends at request code 2, and JSON notifications
 * from the launching intent or a broadcast are shown in a dialog held in the same dialog field as
 * the terms dialog.
 */
package app.rocket.com.ui.login;

import android.Manifest;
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
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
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

import app.rocket.com.R;
import app.rocket.com.base.BaseDaggerActivity;
import app.rocket.com.ui.forgot.ForgotActivityTab;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;
import app.rocket.com.util.MyLoadingButton;
import app.rocket.com.util.NotificationToMain;

import app.config.LinkSpan;
import app.config.OnActionListener;
import app.config.ServerConfig;
import app.config.ToastManager;

import app.login.presenter2.LoginTabViewContract;
import app.login.presenter2.LoginViewContract;
import app.login.presenter2.TabLoginCompleteTask;
import app.login.presenter2.TabOtpCountdownTask;

import app.util.AppActions;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import javax.inject.Inject;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the presenter's view (LoginTabViewContract), as the embedded scanner's result handler,
 * and as the OnActionListener that AppActions.checkUpdate receives from onResume and showUpdate.
 */
public class LoginActivityTab extends BaseDaggerActivity implements LoginTabViewContract, ZBarScannerView.ResultHandler, OnActionListener {

    /**
     * Bound once in onCreate. submitForm reads a different subset in each mode, and
     * setFieldsEnabled turns them all off or on together while the presenter is busy.
     */
    public EditText userNameField, passwordField, confirmPasswordField, newPasswordField, otpField;
    public CheckBox termsCheckBox;
    public boolean confirmPasswordVisible, newPasswordVisible, newAccountMode = false,
            passwordVisible, qrMode, canResend;
    /**
     * messageView holds text from showLoginToken and is cleared by most mode changes.
     * forgotPasswordView acts as the forgot-password link, and its tap is ignored in some modes.
     */
    public TextView messageView, forgotPasswordView;
    /**
     * Embedded camera preview that is started and stopped around qrMode. handleResult receives its
     * decoded text once this activity is set as its result handler.
     */
    public ZBarScannerView scannerView;
    /**
     * qrButton is the same view as R.id.loginQR, assigned in onCreate after the presenter's first
     * call. It is disabled during a credentials request and re-enabled by hideLoading or by a
     * return to mode 0.
     */
    public MyLoadingButton loginButton, qrButton;
    /**
     * Version value stored by showUpdate only when updateMode is 1. Each onResume passes it back
     * to AppActions.checkUpdate with mode 1.
     */
    public double savedValue = 0;
    /**
     * Set to true once camera permission is known to be granted, or on API 22 and below. Together
     * with qrMode it decides whether onPause stops the camera and onResume rebinds the scanner's
     * result handler.
     */
    public boolean cameraReady;
    /**
     * Only submitForm, setStatus (0 to 1 or to 2) and onBackPressed (back to 0) change it.
     * hideLoading and the forgot link also read it.
     */
    public int mode = 0;
    /**
     * Reset to 30 each time status 0 opens OTP entry. While mode is 1 and this is above zero, taps
     * on the forgot link are ignored.
     */
    public int countdownSeconds = 30;
    /**
     * A new handler is made on every status 0. The previous countdownTask is removed from the old
     * handler first, so two countdowns never post at once.
     */
    public Handler timerHandler;
    /**
     * The countdown runnable currently posted on timerHandler. It is kept so the next status 0 can
     * remove it before a new one is posted.
     */
    public Runnable countdownTask;
    /**
     * Shared by the terms dialog and the notification dialog. showNotificationDialog dismisses
     * whatever is held here before it builds its own, and every close button sets it back to null.
     */
    public Dialog dialog;

    /**
     * Injected field that onCreate reads straight after super.onCreate, so injection must be
     * finished by then.
     */
    @Inject
    public LoginViewContract presenter;

    /**
     * Request code 121 is matched in onRequestPermissionsResult, which starts the embedded scanner
     * when the camera is granted. requestPermissions exists only from API 23, and both callers
     * check SDK_INT > 22 first.
     */
    public static void requestCameraPermission(LoginActivityTab activity) {
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 121);
    }

    /**
     * Either only settles the night mode and returns early, or builds the full login form, its
     * listeners and the SMS receiver. Views are wired first and qrButton later, so listeners that
     * touch qrButton must not fire before the end of this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isOtpVisible() decides the night mode to apply and isBiometricEnabled() is compared with
        // it as the stored value. When the two differ, setRememberLogin stores the new value and
        // uiMode becomes 1. For example, true and false give uiMode 1, setRememberLogin(true) and
        // MODE_NIGHT_YES.
        boolean darkTheme = presenter.isOtpVisible();
        boolean storedDarkTheme = presenter.isBiometricEnabled();

        // Nonzero only when the night setting changed on this pass. That is the signal to stop
        // before any layout is inflated.
        int uiMode = 0;
        {
            // Night branch: applies MODE_NIGHT_YES. A change from the stored value records true
            // through setRememberLogin.
            if (darkTheme) {
                if (!storedDarkTheme) {
                    uiMode = 1;
                    presenter.setRememberLogin(true);
                }
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                // Day branch: also applies the status bar theme from ServerConfig before
                // MODE_NIGHT_NO. A change records false.
                if (storedDarkTheme) {
                    uiMode = 1;
                    presenter.setRememberLogin(false);
                }
                ServerConfig.applyStatusBarTheme(this);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        // The navigation bar colour is set before the early return, so it is applied on both the
        // theme-switch pass and the normal pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // AppCompat recreates started activities when the default night mode changes. Returning
        // here skips inflating views and registering the SMS receiver on a pass that is about to
        // be replaced.
        if (uiMode != 0) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clears the window enter transition before the content is set, so the form appears
            // without an entry animation.
            window.setEnterTransition(null);
        }
        setContentView(R.layout.activity_login);

        scannerView = findViewById(R.id.scanner);

        TextView appVersionView = findViewById(R.id.appversion);
        String versionName = "";

        // The label is "APP v" followed by the package's versionName. If the package lookup fails,
        // versionName stays empty and the label reads just "APP v".
        StringBuilder versionBuilder = new StringBuilder("APP v");
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        appVersionView.setText(versionBuilder.append(versionName).toString());

        // Plain click listener on the loginQR view. The same view is later held as qrButton and
        // also given a MyLoadingButton listener.
        findViewById(R.id.loginQR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.forQr).setVisibility(View.VISIBLE);
                qrMode = true;

                // On API 23 and above the camera permission is checked at runtime. If it is
                // missing, request 121 is made and onRequestPermissionsResult starts the camera.
                // If it is already granted, only cameraReady is set here, and onResume attaches
                // the result handler when cameraReady and qrMode both hold. On older APIs the
                // camera starts at once.
                if (Build.VERSION.SDK_INT > 22) {

                    if (ContextCompat.checkSelfPermission(LoginActivityTab.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestCameraPermission(LoginActivityTab.this);
                    } else if (ContextCompat.checkSelfPermission(LoginActivityTab.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        showError("Please enable camera permission from settings");
                    } else {
                        cameraReady = true;
                    }

                } else {
                    cameraReady = true;
                    scannerView.startCamera();
                }
            }
        });

        findViewById(R.id.back1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        findViewById(R.id.needHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed help page in whatever app handles ACTION_VIEW for it. No check is
                // made that such an app exists.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.broker.example/support/home"));
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.noAcc1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter's getUserId() value is used as the page to open. An empty string
                // falls back to a fixed sign-up address.
                String url = presenter.getUserId();
                if (url.isEmpty()) {
                    url = "http://vendor.example/ekyc2/";
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        userNameField = findViewById(R.id.userName);
        passwordField = findViewById(R.id.pwd);

        // Next moves from the user name to the password, and Done on the password ends input.
        // setStatus and onBackPressed change these options again as fields appear and disappear.
        userNameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        confirmPasswordField = findViewById(R.id.cpwd);
        newPasswordField = findViewById(R.id.npwd);
        otpField = findViewById(R.id.otp);

        messageView = findViewById(R.id.msg);
        forgotPasswordView = findViewById(R.id.forgotPassword);

        // Each call pairs a field with its error label and underline. Typing any non-empty text
        // hides the error and restores the underline colour that submitForm changed.
        bindErrorClear(userNameField, findViewById(R.id.errorUsername), findViewById(R.id.user_line));
        bindErrorClear(passwordField, findViewById(R.id.errorPassword), findViewById(R.id.pwd_line));
        bindErrorClear(otpField, findViewById(R.id.errorOtp), findViewById(R.id.otp_line));
        bindErrorClear(passwordField, findViewById(R.id.errorPassword), findViewById(R.id.pwd_line));
        bindErrorClear(newPasswordField, findViewById(R.id.errornPassword), findViewById(R.id.npwd_line));
        bindErrorClear(confirmPasswordField, findViewById(R.id.errorcPassword), findViewById(R.id.cpwd_line));

        ((TextView) findViewById(R.id.partUser)).setText("-T6341");

        termsCheckBox = findViewById(R.id.terms);
        // When the running package name is not the one hard-coded here, terms2, noAcc and
        // forLogin1 are hidden and forOther is shown. setStatus and onBackPressed make the same
        // package check.
        if (!getPackageName().equals("app.rocket.com")) {
            findViewById(R.id.terms2).setVisibility(View.GONE);
            findViewById(R.id.noAcc).setVisibility(View.GONE);
            findViewById(R.id.forOther).setVisibility(View.VISIBLE);
            findViewById(R.id.forLogin1).setVisibility(View.GONE);
        }

        // Any change to the checkbox, checked or unchecked, hides the acceptance error that
        // submitForm shows when the box is left unchecked.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                findViewById(R.id.errorAccept).setVisibility(View.INVISIBLE);
            }
        });

        // loginButton is bound before the presenter call below, while qrButton is only bound after
        // it.
        loginButton = findViewById(R.id.registration);
        presenter.onOtpSent();

        // Tapping the user-name label focuses the field and asks the input method to show the
        // keyboard.
        findViewById(R.id.userName_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userNameField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userNameField, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Switches to new-account entry while mode stays 0. The password row, QR button, forgot
        // link, resend button and the partUser suffix are hidden, and submitForm from then on
        // builds the password itself. onBackPressed from mode 0 undoes this.
        findViewById(R.id.newAcc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newAccountMode = true;
                qrButton.setVisibility(View.GONE);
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
                findViewById(R.id.forLogin).setVisibility(View.GONE);
                findViewById(R.id.forLogin1).setVisibility(View.GONE);
                findViewById(R.id.forOther).setVisibility(View.VISIBLE);


            }
        });

        // Every tap on the main button goes to submitForm. That method picks its checks from mode
        // and returns the button to idle when a check fails.
        loginButton.setMyButtonClickListener(new MyLoadingButton.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                submitForm(LoginActivityTab.this);
            }
        });

        // Same view as R.id.loginQR. It shows the QR icon and the main login button does not.
        qrButton = findViewById(R.id.loginQR);

        qrButton.setVisibility(View.VISIBLE);
        findViewById(R.id.msg1).setVisibility(View.VISIBLE);
        qrButton.showQrCode(true);
        loginButton.showQrCode(false);

        // Shows the scan instructions panel. Its done button gets a new listener on each tap,
        // which replaces the previous one, so one tap on done runs only once.
        qrButton.setMyButtonClickListener(new MyLoadingButton.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                findViewById(R.id.scan).setVisibility(View.VISIBLE);

                findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the panel, then checks the camera permission as the loginQR
                        // listener does. When the permission is requested here, nothing is
                        // launched on this tap unless cameraReady is already true from an earlier
                        // grant. The later grant is handled in onRequestPermissionsResult, which
                        // starts the embedded scanner.
                        findViewById(R.id.scan).setVisibility(View.GONE);
                        qrMode = true;
                        if (Build.VERSION.SDK_INT > 22) {
                            if (ContextCompat.checkSelfPermission(LoginActivityTab.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                requestCameraPermission(LoginActivityTab.this);
                            } else {
                                cameraReady = true;
                            }
                        } else {
                            cameraReady = true;
                        }

                        if (cameraReady) {
                            // Launch the external QR code scanner
                            IntentIntegrator integrator = new IntentIntegrator(LoginActivityTab.this);
                            // The external scan is limited to QR codes, camera id 0, no beep and a
                            // locked orientation. Its result comes back through onActivityResult,
                            // where IntentIntegrator.parseActivityResult recognises it.
                            integrator.setDesiredBarcodeFormats(Arrays.asList(new String[]{"QR_CODE"}));
                            integrator.setPrompt("Scan a qrcode");
                            integrator.setCameraId(0);
                            integrator.setBeepEnabled(false);
                            integrator.setOrientationLocked(true);
                            integrator.initiateScan();


                            // Removes the transition animation to the scanner screen.
                            overridePendingTransition(0, 0);
                        }
                    }
                });
            }
        });

        // A null transformation method shows the password as plain text and
        // PasswordTransformationMethod masks it again. The icon is swapped to match the new state.
        findViewById(R.id.showPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;

                if (passwordVisible) {
                    passwordField.setTransformationMethod(null);
                    ((ImageView) v).setImageResource(R.drawable.ic_show_pwd);

                } else {
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                    ((ImageView) v).setImageResource(R.drawable.ic_hide_pwd);

                }

                // Moves the cursor to the end of the text after the transformation change, so the
                // user keeps typing where they left off.
                passwordField.setSelection(passwordField.getText().toString().length());

            }
        });

        // Same toggle as the password eye, for the confirm-password field used in mode 2.
        findViewById(R.id.cshowPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPasswordVisible = !confirmPasswordVisible;

                if (confirmPasswordVisible) {
                    confirmPasswordField.setTransformationMethod(null);
                    ((ImageView) v).setImageResource(R.drawable.ic_show_pwd);

                } else {
                    confirmPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                    ((ImageView) v).setImageResource(R.drawable.ic_hide_pwd);

                }

                confirmPasswordField.setSelection(confirmPasswordField.getText().toString().length());

            }
        });

        // Same toggle again, for the new-password field used in mode 2.
        findViewById(R.id.nshowPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPasswordVisible = !newPasswordVisible;

                if (newPasswordVisible) {
                    newPasswordField.setTransformationMethod(null);
                    ((ImageView) v).setImageResource(R.drawable.ic_show_pwd);

                } else {
                    newPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                    ((ImageView) v).setImageResource(R.drawable.ic_hide_pwd);

                }

                newPasswordField.setSelection(newPasswordField.getText().toString().length());

            }
        });

        // The on-screen back arrow follows the same path as the system back key. In modes 1 and 2
        // it returns to mode 0 rather than closing.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Mode 1 with the countdown above zero ignores the tap, and mode 0 opens the forgot
        // screen. Every other case does nothing: mode 2, or mode 1 once the countdown reaches 0.
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1 && countdownSeconds > 0) {
                    return;
                } else if (mode == 0) {
                    openForgotPassword(false);
                }
            }
        });

        ((MyLoadingButton) findViewById(R.id.sendAgain)).setMyButtonClickListener(new MyLoadingButton.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                // The button is disabled before the presenter call so repeated taps send only one
                // request. It is re-enabled only by status -555 while canResend is true.
                findViewById(R.id.sendAgain).setEnabled(false);
                ((MyLoadingButton) findViewById(R.id.sendAgain)).setDisabledBackground();
                presenter.clearFields();
            }
        });

        // Registered with SmsRetriever.SEND_PERMISSION, so the broadcast is accepted only from
        // senders that hold that permission. onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);

        // The details text comes from a string resource only under the hard-coded package name,
        // and is blank otherwise.
        if (getPackageName().equals("app.rocket.com")) {
            ((TextView) findViewById(R.id.details)).setText(getResources().getString(R.string.detail));
        } else {
            ((TextView) findViewById(R.id.details)).setText("");
        }

        ((TextView) findViewById(R.id.details1)).setText("");


        TextView termsTextView = findViewById(R.id.terms1);

        // Builds a clickable span over the literal link phrase inside the terms string. For
        // example, if the phrase starts at index 10, the span covers 10 to 29, because the phrase
        // is 19 characters long.
        String termsString = getResources().getString(R.string.terms1);

        SpannableString termsText = new SpannableString(termsString);

        LinkSpan termsLink = null;

        String termsUrl = ServerConfig.getTermsUrl(getPackageName());

        String link = "Terms & contditions";
        int termsIndex = termsString.indexOf(link);

        // indexOf returns -1 when the phrase is absent, and then no span is added and termsLink
        // stays null.
        if (termsIndex >= 0) {
            termsLink = new LinkSpan(termsUrl, this);

            termsText.setSpan(termsLink, termsIndex, termsIndex + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // A tap on the span opens a full-screen dialog whose WebView loads the clicked url.
        // Showing a Dialog on a finishing activity fails, which is why isFinishing is checked
        // first.
        termsLink.listener = new LinkSpan.LinkListener() {
            @Override
            public void onLinkClicked(final String url) {

                try {
                    if (isFinishing()) {
                        return;
                    }
                    dialog = new Dialog(LoginActivityTab.this, R.style.Theme_CustomDialog);
                    // requestFeature must run before setContentView, or the window throws. Both
                    // calls stay ahead of the layout being set.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_terms);
                    dialog.setCancelable(true);

                    WebView webView = dialog.findViewById(R.id.webview);
                    webView.getSettings().setAllowFileAccessFromFileURLs(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    CookieManager.getInstance().setAcceptCookie(true);
                    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                    // Hardware layer from API 19 and a software layer below it.
                    if (Build.VERSION.SDK_INT >= 19) {
                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } else {
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    }
                    webView.loadUrl(url);

                    // Each of the five close views dismisses the dialog and sets the shared field
                    // to null. showNotificationDialog then finds nothing to dismiss.
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });

                    dialog.findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });

                    dialog.findViewById(R.id.click1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });

                    dialog.findViewById(R.id.click2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });

                    dialog.findViewById(R.id.click3).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });

                    dialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // LinkMovementMethod is what sends touches on the span to LinkSpan. Without it the text
        // would show but not react.
        termsTextView.setText(termsText);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // A "MSG" extra on the launching intent is treated as a JSON notification and shown at
        // once.
        if (getIntent() != null && getIntent().hasExtra("MSG")) {
            String message = getIntent().getStringExtra("MSG");

            showNotificationDialog(message);

        }

    }

    // mode: 0 = login, 1 = OTP entry, 2 = change password
    public static void submitForm(LoginActivityTab activity) {
        // Mode 0 checks the user name, then the password, then the terms box, and stops at the
        // first failure. A failure falls through to loginButton.showIdle at the end. Success
        // returns early, so the button keeps whatever state it had while the presenter works.
        if (activity.mode == 0) {
            String userName = activity.userNameField.getText().toString().toUpperCase();
            String password = activity.passwordField.getText().toString();
            // Removes the suffix shown beside the field if the user typed it too. For example,
            // "abc-t6341" upper-cases to "ABC-T6341" and splits to "ABC".
            if (userName.contains("-T6341")) {
                userName = userName.split("-T6341")[0];
            }

            // New accounts never type a password; for user "ABC" the password becomes "ABC@123".
            if (activity.newAccountMode) {
                password = userName + "@123";
            }

            if (userName.isEmpty()) {
                activity.findViewById(R.id.errorUsername).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.user_line).setBackgroundResource(R.color.eTClr);
                activity.userNameField.requestFocus();

            } else if (password.isEmpty()) {
                activity.findViewById(R.id.errorPassword).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.pwd_line).setBackgroundResource(R.color.eTClr);
                activity.passwordField.requestFocus();
            } else if (!activity.termsCheckBox.isChecked()) {
                activity.findViewById(R.id.errorAccept).setVisibility(View.VISIBLE);

            } else {
                // The QR button is disabled for the length of the request. hideLoading re-enables
                // it while mode is 0 and newAccountMode is false.
                activity.qrButton.setEnabled(false);
                activity.qrButton.setDisabledBackground();

                activity.messageView.setText("");
                // New accounts go to showStatus and existing ones to showDialog. Both receive the
                // stripped user name and the password.
                if (activity.newAccountMode) {
                    activity.presenter.showStatus(userName, password);
                } else {
                    activity.presenter.showDialog(userName, password);
                }
                return;
            }
        } else if (activity.mode == 1) {
            // Mode 1 sends the OTP with newAccountMode. The resend button is disabled first so it
            // cannot fire during the check.
            String otp = activity.otpField.getText().toString();
            if (otp.isEmpty()) {
                activity.findViewById(R.id.errorOtp).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.otp_line).setBackgroundResource(R.color.eTClr);
                activity.otpField.requestFocus();
            } else {
                activity.findViewById(R.id.sendAgain).setEnabled(false);
                ((MyLoadingButton) activity.findViewById(R.id.sendAgain)).setDisabledBackground();
                activity.presenter.startOtpTimer(otp, activity.newAccountMode);
                return;
            }
        } else {
            // Mode 2 takes the old password from the password field, or from the same
            // user-name-plus-"@123" rule for new accounts. The user name is stripped of the suffix
            // exactly as in mode 0.
            String oldPassword = activity.passwordField.getText().toString();
            String login = activity.userNameField.getText().toString().toUpperCase();
            if (login.contains("-T6341")) {
                login = login.split("-T6341")[0];
            }
            if (activity.newAccountMode) {
                oldPassword = login + "@123";
            }
            String confirmPassword = activity.confirmPasswordField.getText().toString();
            String newPassword = activity.newPasswordField.getText().toString();
            // The checks run as old password, new password, new password rules, confirmation. Only
            // the first failing check shows its error and takes focus.
            if (oldPassword.isEmpty()) {
                activity.findViewById(R.id.errorPassword).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.pwd_line).setBackgroundResource(R.color.eTClr);
                activity.passwordField.requestFocus();
            } else if (newPassword.isEmpty()) {
                TextView textView = (TextView) activity.findViewById(R.id.errornPassword);
                textView.setVisibility(View.VISIBLE);
                textView.setText(activity.getStringById(R.string.error_npwd));
                activity.findViewById(R.id.npwd_line).setBackgroundResource(R.color.eTClr);
                activity.newPasswordField.requestFocus();
            } else if ((newPassword.length() < 8 || newPassword.length() > 12) || !newPassword.matches("(?=.*[a-zA-Z])(?=.*\\d)(?=.*[$@$!%*-/=+?&])[A-Za-z\\d$@$!%*-/=+?&]{8,}")) {
                TextView textView = (TextView) activity.findViewById(R.id.errornPassword);
                textView.setVisibility(View.VISIBLE);
                textView.setText(activity.getStringById(R.string.error_vpwd));
                activity.findViewById(R.id.npwd_line).setBackgroundResource(R.color.eTClr);
                activity.newPasswordField.requestFocus();
            } else if (confirmPassword.isEmpty()) {
                TextView textView = (TextView) activity.findViewById(R.id.errorcPassword);
                textView.setVisibility(View.VISIBLE);
                textView.setText(activity.getStringById(R.string.error_cpwd));
                activity.findViewById(R.id.cpwd_line).setBackgroundResource(R.color.eTClr);
                activity.confirmPasswordField.requestFocus();
            } else if (confirmPassword.equals(newPassword)) {
                activity.presenter.showLoginResult(oldPassword, newPassword, confirmPassword);
                return;
            } else {
                TextView textView = (TextView) activity.findViewById(R.id.errorcPassword);
                textView.setVisibility(View.VISIBLE);
                textView.setText(activity.getStringById(R.string.error_cpwd));
                activity.findViewById(R.id.cpwd_line).setBackgroundResource(R.color.eTClr);
                activity.newPasswordField.requestFocus();
            }
        }
        // Reached only after a failed check, so the loading button goes back to idle and the user
        // can try again.
        activity.loginButton.showIdle();
    }

    /**
     * Static bridge that messageReceiver uses to reach showNotificationDialog.
     */
    public static void forwardNotification(LoginActivityTab activity, String json) {
        activity.showNotificationDialog(json);
    }

    /**
     * Prefills the form from the presenter. The value from getOtp() is cut at the partUser suffix,
     * so "ABC-T6341" fills the user name with "ABC", and the password comes from getPassword().
     * Any exception while prefilling is only logged, and hideOtpInput and showProgress still run
     * after it.
     */
    @Override
    public void showTabsPanel() {
        String userId = presenter.getOtp();
        try {
            if (!userId.isEmpty()) {
                userNameField.setText(presenter.getOtp().split(((TextView) findViewById(R.id.partUser)).getText().toString())[0]);
                userNameField.setSelection(userNameField.getText().toString().length());
                passwordField.setText(presenter.getPassword());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        presenter.hideOtpInput();
        presenter.showProgress();
    }

    /**
     * Called back by AppActions.checkUpdate, which receives this activity as its listener, and
     * forwards to presenter.showOtpInput.
     */
    @Override
    public void onAction() {
        presenter.showOtpInput();
    }

    /**
     * Only afterTextChanged acts. Text that becomes empty leaves the error showing, so deleting
     * every character does not hide a validation message.
     */
    public final void bindErrorClear(final EditText editText, final View errorView, final View lineView) {
        try {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().isEmpty()) {
                        return;
                    }
                    errorView.setVisibility(View.INVISIBLE);
                    lineView.setBackgroundResource(R.color.tClr6);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Covers the text fields and the forgot link only; the buttons are enabled and disabled
     * separately.
     */
    public final void setFieldsEnabled(boolean isEnable) {
        userNameField.setEnabled(isEnable);
        passwordField.setEnabled(isEnable);
        otpField.setEnabled(isEnable);
        forgotPasswordView.setEnabled(isEnable);
        passwordField.setEnabled(isEnable);
        confirmPasswordField.setEnabled(isEnable);
        newPasswordField.setEnabled(isEnable);
    }

    public String getStringById(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Returns "" when the key is absent, so a notification missing title, message or date still
     * builds a dialog with blank parts.
     */
    public String optJsonString(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getString(key) : "";
    }

    /**
     * Ignores any other action. On a SUCCESS status it launches the consent intent from the extras
     * with request code 2, and onActivityResult reads the SMS there. Other status codes are
     * dropped, a missing consent activity is ignored, and any other exception, such as absent
     * extras, is logged.
     */
    public final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    return;
                }

                Bundle extras = intent.getExtras();
                Status mStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch (mStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Ask the user for consent to read the received SMS
                        Intent mIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        try {
                            startActivityForResult(mIntent, 2);
                        } catch (ActivityNotFoundException e) {
                        }
                        break;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    };

    /**
     * Called with true from status -999 and with false from the forgot link; only true adds
     * FROM=NEW. The presenter's getMobile() value goes along as login_domain. finish() removes
     * this screen, so back from the forgot screen does not return here.
     */
    public final void openForgotPassword(boolean isNew) {
        Intent forgotPassword = new Intent(this, ForgotActivityTab.class);
        if (isNew) {
            forgotPassword.putExtra("FROM", "NEW");
        }
        forgotPassword.putExtra("login_domain", presenter.getMobile());
        forgotPassword.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(forgotPassword);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Any dialog already shown, terms or notification, is dismissed first, so at most one is open.
     */
    public final void showNotificationDialog(String json) {
        if (dialog != null) {
            dialog.dismiss();
        }
        try {
            JSONObject jsonObject = new JSONObject(json);

            optJsonString(jsonObject, "id");
            String title = optJsonString(jsonObject, "title");
            String message = optJsonString(jsonObject, "message");
            String date = optJsonString(jsonObject, "datatime");

            // Checked after parsing so a finishing activity never gets a new window. A dialog
            // dismissed above is still referenced in that case.
            if (isFinishing()) {
                return;
            }
            dialog = new Dialog(this, R.style.Theme_CustomDialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_notification);
            dialog.setCancelable(true);

            // Both flags start false and nothing here changes them, so the HTML is just the
            // message inside html and body tags. For example, "Hi" becomes
            // "<html><body>Hi</body></html>".
            boolean showImageVisible = false, showLinkVisible = false;
            String html = "<html><body>" +
                    message;
            if (showImageVisible) {
                html = html + "<br/><img src=\"\"/> <br/>";
            }
            if (showLinkVisible) {
                html = html + "<br/><a href=\"\"></a><br/>";
            }
            html = html +
                    "</body></html>";

            ((TextView) dialog.findViewById(R.id.desc)).setText(Html.fromHtml(html));
            ((TextView) dialog.findViewById(R.id.date)).setText(date);
            ((TextView) dialog.findViewById(R.id.title)).setText(title);

            // The notification WebView turns off file access, file-URL access and JavaScript, then
            // renders the same HTML string with loadData.
            WebView webView = dialog.findViewById(R.id.webview);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setDomStorageEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            if (Build.VERSION.SDK_INT >= 19) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            }
            webView.loadData(html, "text/html", "utf-8");

            // Both close views dismiss the dialog and set the shared field to null.
            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialog = null;
                }
            });

            dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialog = null;
                }
            });

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * parseActivityResult goes first because it returns non-null only for the zxing scan request.
     * Codes 1 and 2 are tried only after it returns null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            qrMode = false;
            String contents = result.getContents();
            // Null contents means the scan ended without a code, and the QR button simply goes
            // back to idle. Otherwise the text goes to presenter.setLoginId.
            if (contents == null) {
                qrButton.showIdle();
            } else {
                presenter.setLoginId(contents);
            }
        } else if (requestCode == 1) {
            presenter.goBack();
            try {
                Task<Void> task = SmsRetriever.getClient(this).startSmsUserConsent(null);
                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            loginButton.showLoading();
            presenter.clearFields();
        } else if (requestCode == 2) {
            // Code 2 is the consent screen launched by smsReceiver, and only RESULT_OK is used.
            // "Your OTP is 123456" contains " OTP " and is used, while "OTP: 123456" matches none
            // of the three markers and is ignored. A matching message goes to
            // ServerConfig.extractSixDigitCode, and TabLoginCompleteTask gets the result on the UI
            // thread.
            if (resultCode == RESULT_OK) {
                // Get SMS message content
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                if (message.contains("login is") || message.contains(" OTP ") || message.contains("(OTP)")) {
                    String code = ServerConfig.extractSixDigitCode(message);
                    runOnUiThread(new TabLoginCompleteTask(this, code));
                }
            }
        }
    }

    /**
     * Shows an alert with an empty message through AppActions.
     */
    @Override
    public void showNoData() {
        AppActions.showAlert(this, null, "");
    }

    /**
     * Fields are re-enabled first in every case. Statuses 555, -999, -555 and -556 are handled on
     * their own. Every other value marks the active button done, qrButton when qrMode is true, and
     * then 3, 0, 1 or anything else picks the next screen.
     */
    @Override
    public void setStatus(int status) {
        setFieldsEnabled(true);
        // Restores the QR option and login button, then opens the hint picker, whose result
        // arrives as request code 1. If the picker cannot start, clearFields is called instead.
        if (status == 555) {
            loginButton.showIdle();
            qrButton.setVisibility(View.VISIBLE);
            findViewById(R.id.msg1).setVisibility(View.VISIBLE);
            qrButton.setEnabled(true);
            qrButton.setDefaultBackground();
            messageView.setText("");
            {
                try {
                    requestHintPicker();
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    presenter.clearFields();
                }
            }
            return;
        } else if (status == -999) {
            openForgotPassword(true);
            return;
        } else if (status == -555) {
            if (canResend) {
                findViewById(R.id.sendAgain).setEnabled(true);
                ((MyLoadingButton) findViewById(R.id.sendAgain)).setDefaultBackground();
            }
            otpField.setText("");
            loginButton.showIdle();
        } else if (status == -556) {
            onBackPressed();
            return;
        } else {

            (qrMode ? qrButton : loginButton).showDone();

            // 3 sets canResend and steps back, which from mode 1 or 2 means the login form.
            if (status == 3) {
                canResend = true;
                loginButton.showIdle();
                onBackPressed();
            } else if (status == 0) {
                findViewById(R.id.forLogin).setVisibility(View.GONE);
                findViewById(R.id.forLogin1).setVisibility(View.GONE);
                findViewById(R.id.forOther).setVisibility(View.VISIBLE);
                findViewById(R.id.back).setVisibility(View.VISIBLE);
                findViewById(R.id.otp_text).setVisibility(View.VISIBLE);
                findViewById(R.id.userName_txt).setVisibility(View.GONE);
                findViewById(R.id.pwd_txt).setVisibility(View.GONE);
                findViewById(R.id.newAcc1).setVisibility(View.GONE);
                findViewById(R.id.version).setVisibility(View.GONE);
                findViewById(R.id.terms1).setVisibility(View.GONE);

                qrButton.setVisibility(View.GONE);
                findViewById(R.id.msg1).setVisibility(View.GONE);
                forgotPasswordView.setVisibility(View.VISIBLE);
                findViewById(R.id.sendAgain).setVisibility(View.VISIBLE);
                findViewById(R.id.sendAgain).setEnabled(false);
                ((MyLoadingButton) findViewById(R.id.sendAgain)).setDisabledBackground();
                ((MyLoadingButton) findViewById(R.id.sendAgain)).showIdle();
                otpField.setImeOptions(EditorInfo.IME_ACTION_DONE);

                termsCheckBox.setVisibility(View.GONE);
                try {
                    // The earlier countdown is stopped before a new handler replaces it. Without
                    // this, the old runnable would keep posting alongside the new one.
                    if (timerHandler != null) {
                        timerHandler.removeCallbacks(countdownTask);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String resendText = getStringById(R.string.rec_again);
                findViewById(R.id.otpMessage).setVisibility(View.VISIBLE);
                timerHandler = new Handler();

                TabOtpCountdownTask countdownTask = new TabOtpCountdownTask(this, resendText);
                this.countdownTask = countdownTask;

                // A delay of 0 still queues the task rather than running it inline. The
                // assignments below therefore take effect before it first runs on this thread's
                // looper: canResend false, countdown 30, mode 1.
                timerHandler.postDelayed(countdownTask, 0);
                canResend = false;
                countdownSeconds = 30;
                mode = 1;

                loginButton.setText(getStringById(R.string.verify));
                loginButton.hideQrCode();
                loginButton.showIdle();

                findViewById(R.id.pwd_line).setVisibility(View.GONE);
                findViewById(R.id.errorPassword).setVisibility(View.INVISIBLE);
                findViewById(R.id.user_line).setVisibility(View.GONE);
                findViewById(R.id.errorUsername).setVisibility(View.GONE);
                findViewById(R.id.errorOtp).setVisibility(View.INVISIBLE);
                findViewById(R.id.otp_line).setVisibility(View.VISIBLE);

            } else if (status == 1) {
                // 1 opens the main screen only when MainActivity.isStarted is false, and sets it
                // first so a second success does not open another. This screen finishes either
                // way.
                canResend = true;
                if (!MainActivity.isStarted) {
                    MainActivity.isStarted = true;
                    Intent main = new Intent(this, MainActivityTab.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(main);
                    overridePendingTransition(0, 0);
                }
                finish();

            } else {

                // Any other status opens the password-change form and sets mode 2. The
                // old-password row is hidden for new accounts, because submitForm makes that
                // password itself.
                findViewById(R.id.back).setVisibility(View.VISIBLE);
                if (!newAccountMode) {
                    findViewById(R.id.pwd_txt).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.npwd_txt).setVisibility(View.VISIBLE);
                findViewById(R.id.cpwd_txt).setVisibility(View.VISIBLE);
                findViewById(R.id.loginQR).setVisibility(View.GONE);

                passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                newPasswordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                confirmPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);

                findViewById(R.id.bottom).setVisibility(View.VISIBLE);
                findViewById(R.id.forOther).setVisibility(View.GONE);
                findViewById(R.id.forLogin).setVisibility(View.VISIBLE);
                View footerView;
                // The footer again follows the package name check: forLogin1 under the hard-coded
                // name and forOther otherwise.
                if (!getPackageName().equals("app.rocket.com")) {
                    findViewById(R.id.forLogin1).setVisibility(View.GONE);
                    footerView = findViewById(R.id.forOther);
                } else {
                    footerView = findViewById(R.id.forLogin1);
                }
                footerView.setVisibility(View.VISIBLE);
                findViewById(R.id.pwd_line).setVisibility(View.VISIBLE);
                findViewById(R.id.npwd_line).setVisibility(View.VISIBLE);
                findViewById(R.id.cpwd_line).setVisibility(View.VISIBLE);
                findViewById(R.id.user_line).setVisibility(View.GONE);
                findViewById(R.id.errorOtp).setVisibility(View.GONE);
                findViewById(R.id.otp_line).setVisibility(View.GONE);
                findViewById(R.id.otpMessage).setVisibility(View.GONE);
                findViewById(R.id.hint).setVisibility(View.VISIBLE);
                findViewById(R.id.otp_text).setVisibility(View.GONE);
                findViewById(R.id.version).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.loginTxt)).setText(getStringById(R.string.change_pwd));

                messageView.setText("");
                messageView.setVisibility(View.GONE);
                forgotPasswordView.setVisibility(View.GONE);
                findViewById(R.id.sendAgain).setVisibility(View.GONE);
                mode = 2;

                passwordField.setHint(getStringById(R.string.old_pwd));
                loginButton.setText(getStringById(R.string.submit));
                loginButton.hideQrCode();
                loginButton.showIdle();
                // The old-password field reuses passwordField and is emptied, so the user must
                // type it again.
                passwordField.setText("");

            }
        }
    }

    /**
     * Called by the embedded ZBar scanner. The camera is stopped and the overlay hidden before the
     * text reaches setLoginId. Fields stay disabled until the presenter reports back.
     */
    @Override
    public void handleResult(Result result) {
        String qr = result.getContents();
        qrMode = false;

        scannerView.stopCamera();
        findViewById(R.id.forQr).setVisibility(View.GONE);
        setFieldsEnabled(false);
        presenter.setLoginId(qr);
    }

    /**
     * Handles three cases in order: an open scanner, a mode above 0, or new-account entry in mode
     * 0. Only when none applies does the default back close the activity.
     */
    @Override
    public void onBackPressed() {

        // Closing the scanner does not touch mode or fields, so a second back is needed to leave
        // the form.
        if (qrMode) {
            qrMode = false;
            scannerView.stopCamera();
            findViewById(R.id.forQr).setVisibility(View.GONE);
            qrButton.showIdle();
        } else {
            setFieldsEnabled(true);

            // Any mode above 0 resets to the login form with mode 0. newAccountMode is kept, so
            // new-account entry keeps its password row, back arrow, forgot link and newAcc1
            // hidden.
            if (mode > 0) {
                mode = 0;

                if (!newAccountMode) {
                    findViewById(R.id.back).setVisibility(View.INVISIBLE);
                    findViewById(R.id.pwd_txt).setVisibility(View.VISIBLE);
                    findViewById(R.id.newAcc1).setVisibility(View.VISIBLE);
                    forgotPasswordView.setVisibility(View.VISIBLE);
                }

                findViewById(R.id.otp_text).setVisibility(View.GONE);
                findViewById(R.id.userName_txt).setVisibility(View.VISIBLE);
                findViewById(R.id.terms1).setVisibility(View.VISIBLE);
                passwordField.setText("");

                userNameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);

                qrButton.setVisibility(View.VISIBLE);
                qrButton.setEnabled(true);
                qrButton.setDefaultBackground();
                findViewById(R.id.msg1).setVisibility(View.VISIBLE);
                messageView.setText("");
                termsCheckBox.setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.loginTxt)).setText(getStringById(R.string.loginTxt));
                findViewById(R.id.npwd_txt).setVisibility(View.GONE);
                findViewById(R.id.cpwd_txt).setVisibility(View.GONE);
                findViewById(R.id.hint).setVisibility(View.GONE);
                findViewById(R.id.sendAgain).setVisibility(View.GONE);
                findViewById(R.id.sendAgain).setEnabled(false);
                ((MyLoadingButton) findViewById(R.id.sendAgain)).setDisabledBackground();

                // The package-dependent footer set here is overwritten further down. The end state
                // is forOther visible with forLogin and forLogin1 gone, whatever the package.
                findViewById(R.id.forOther).setVisibility(View.GONE);
                findViewById(R.id.forLogin).setVisibility(View.VISIBLE);
                View footerView;
                if (!getPackageName().equals("app.rocket.com")) {
                    findViewById(R.id.forLogin1).setVisibility(View.GONE);
                    footerView = findViewById(R.id.forOther);
                } else {
                    footerView = findViewById(R.id.forLogin1);
                }
                footerView.setVisibility(View.VISIBLE);

                otpField.setText("");
                messageView.setText("");
                findViewById(R.id.version).setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
                // canResend is set back to true so a later OTP round starts with resend allowed
                // once its countdown allows it.
                canResend = true;
                findViewById(R.id.otpMessage).setVisibility(View.GONE);
                forgotPasswordView.setText(getStringById(R.string.forgot));
                loginButton.setText(getStringById(R.string.login));
                loginButton.showQrCode(false);
                findViewById(R.id.errorOtp).setVisibility(View.GONE);
                findViewById(R.id.otp_line).setVisibility(View.GONE);
                findViewById(R.id.showPwd).setVisibility(View.VISIBLE);
                findViewById(R.id.pwd_line).setVisibility(View.VISIBLE);
                findViewById(R.id.errorPassword).setVisibility(View.INVISIBLE);
                findViewById(R.id.npwd_line).setVisibility(View.GONE);
                findViewById(R.id.errornPassword).setVisibility(View.GONE);
                findViewById(R.id.cpwd_line).setVisibility(View.GONE);
                findViewById(R.id.errorcPassword).setVisibility(View.GONE);
                findViewById(R.id.user_line).setVisibility(View.VISIBLE);
                findViewById(R.id.errorUsername).setVisibility(View.INVISIBLE);

                findViewById(R.id.forLogin).setVisibility(View.GONE);
                findViewById(R.id.forLogin1).setVisibility(View.GONE);
                findViewById(R.id.forOther).setVisibility(View.VISIBLE);

            } else {

                // From mode 0 with new-account entry active, this clears the flag and restores the
                // password row, QR button and forgot link. The footer ends with forLogin visible
                // and either forLogin1 or forOther, depending on the package name.
                if (newAccountMode) {
                    newAccountMode = false;
                    findViewById(R.id.back).setVisibility(View.INVISIBLE);
                    findViewById(R.id.pwd_txt).setVisibility(View.VISIBLE);
                    findViewById(R.id.newAcc1).setVisibility(View.VISIBLE);
                    forgotPasswordView.setVisibility(View.VISIBLE);
                    findViewById(R.id.otpMessage).setVisibility(View.GONE);
                    findViewById(R.id.sendAgain).setVisibility(View.GONE);
                    qrButton.setVisibility(View.VISIBLE);
                    qrButton.setEnabled(true);
                    qrButton.setDefaultBackground();

                    findViewById(R.id.forLogin).setVisibility(View.GONE);
                    findViewById(R.id.forLogin1).setVisibility(View.GONE);
                    findViewById(R.id.forOther).setVisibility(View.VISIBLE);

                    findViewById(R.id.msg1).setVisibility(View.VISIBLE);
                    messageView.setText("");
                    findViewById(R.id.showPwd).setVisibility(View.VISIBLE);
                    findViewById(R.id.pwd_line).setVisibility(View.VISIBLE);
                    findViewById(R.id.errorPassword).setVisibility(View.INVISIBLE);
                    findViewById(R.id.npwd_line).setVisibility(View.GONE);
                    findViewById(R.id.errornPassword).setVisibility(View.GONE);
                    findViewById(R.id.cpwd_line).setVisibility(View.GONE);
                    findViewById(R.id.errorcPassword).setVisibility(View.GONE);
                    findViewById(R.id.user_line).setVisibility(View.VISIBLE);
                    findViewById(R.id.errorUsername).setVisibility(View.INVISIBLE);

                    findViewById(R.id.forOther).setVisibility(View.GONE);
                    findViewById(R.id.forLogin).setVisibility(View.VISIBLE);
                    View footerView;
                    if (getPackageName().equals("app.rocket.com")) {
                        footerView = findViewById(R.id.forLogin1);
                    } else {
                        findViewById(R.id.forLogin1).setVisibility(View.GONE);
                        footerView = findViewById(R.id.forOther);
                    }
                    footerView.setVisibility(View.VISIBLE);
                } else {
                    // Only plain login at mode 0 with no scanner open falls through to the default
                    // back behaviour.
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released when the activity leaves the foreground, but only if a scan was
        // active and the camera had been allowed.
        if (cameraReady && qrMode && scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 calls hideOtpInput on a grant. Either way the method returns here, without
        // touching the camera.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.hideOtpInput();
            }
            return;
        }
        // Code 121 is the camera request from requestCameraPermission. A denial returns with
        // cameraReady unchanged. A grant sets the handler and starts the embedded scanner at once.
        if (requestCode == 121) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                }
                return;
            }
            cameraReady = true;
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the scanner's result handler after a pause while a scan is active. The update
        // check runs with savedValue and mode 1 on every resume.
        if (cameraReady && qrMode && scannerView != null) {
            scannerView.setResultHandler(this);
        }
        AppActions.checkUpdate(this, savedValue, 1, this);
    }

    @Override
    public void showTabsEmpty() {
        // Same guard as status 1, but adds FOR_LOGIN=TRUE to the main screen intent. This screen
        // finishes even when the main screen was already started.
        if (!MainActivity.isStarted) {
            MainActivity.isStarted = true;
            Intent main = new Intent(this, MainActivityTab.class);
            main.putExtra("FOR_LOGIN", "TRUE");
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
            overridePendingTransition(0, 0);
        }
        finish();
    }

    @Override
    public void showError(String message) {
        // The toast is shown only when ToastManager reports this context as active, so errors
        // during teardown are dropped.
        if (ToastManager.isContextActive(this, null)) {
            ToastManager.showToast(this, message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void showLoading() {
        // Only the text fields are disabled; button state is left to the caller.
        setFieldsEnabled(false);
    }

    @Override
    public void hideLoading() {
        // The QR button comes back only on the plain login form. Leaving it out in OTP,
        // change-password or new-account views keeps those layouts as setStatus drew them.
        if (mode == 0 && !newAccountMode) {
            qrButton.setEnabled(true);
            qrButton.setDefaultBackground();
        }

        loginButton.showIdle();

        setFieldsEnabled(true);
    }

    @Override
    public void showUpdate(double currentVersion, int updateMode) {
        // Only mode 1 records the version, and that is the value onResume uses again.
        if (updateMode == 1) {
            savedValue = currentVersion;
        }
        AppActions.checkUpdate(this, currentVersion, updateMode, this);
    }

    /**
     * Builds a hint request that shows a cancel button, hides add-account and allows email
     * identifiers. It starts the picker with request code 1, whose result onActivityResult uses to
     * begin SMS consent. A failure to send throws to setStatus, which catches it.
     */
    public final void requestHintPicker() throws IntentSender.SendIntentException {
        HintRequest hintRequest = new HintRequest.Builder().setHintPickerConfig(
                new CredentialPickerConfig.Builder()
                        .setShowCancelButton(true)
                        .setShowAddAccountButton(false)
                        .build())
                .setEmailAddressIdentifierSupported(true)
                .setAccountTypes(new String[0])
                .build();

        GoogleApiClient.Builder apiClient = new GoogleApiClient.Builder(this);
        apiClient.addApi(Auth.CREDENTIALS_API);
        GoogleApiClient mCredentialsApiClient = apiClient.build();

        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(mCredentialsApiClient, hintRequest);
        startIntentSenderForResult(intent.getIntentSender(),
                1, null, 0, 0, 0);
    }

    /**
     * Clears msg2 and shows the given text in messageView; setMessage does the reverse.
     */
    @Override
    public void showLoginToken(String login_token) {
        ((TextView) findViewById(R.id.msg2)).setText("");
        messageView.setText(login_token);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMessage(String message) {
        AppActions.showAlert(this, null, message);
    }

    /**
     * Puts text in msg2 and makes it visible, clearing messageView so only one message area shows
     * text.
     */
    @Override
    public void setMessage(String message) {
        ((TextView) findViewById(R.id.msg2)).setText(message);
        messageView.setText("");
        findViewById(R.id.msg2).setVisibility(View.VISIBLE);
    }

    /**
     * A rejected QR code idles the QR button and shows a toast.
     */
    @Override
    public void resetTabs() {
        qrButton.showIdle();
        showError("Invalid QR code");
    }

    @Override
    public void onDestroy() {
        // The SMS receiver is registered only when onCreate got past the theme check. After an
        // early-return pass, unregistering throws IllegalArgumentException, which is caught.
        super.onDestroy();
        try {
            unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // AppActions.release runs after the receiver is removed, whether or not that removal
        // succeeded.
        AppActions.release();
    }

    @Override
    public void onStart() {
        // The notification receiver is live only between onStart and onStop. Broadcasts while the
        // screen is stopped are not shown.
        super.onStart();
        try {
            registerAppReceiver(messageReceiver, new IntentFilter(NotificationToMain.notificationAction));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Pairs with onStart. An unregister that fails is only logged.
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A broadcast with a "MSG" extra is handed to showNotificationDialog, which replaces any
     * dialog already open.
     */
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("MSG")) {
                String message = intent.getStringExtra("MSG");
                forwardNotification(LoginActivityTab.this, message);
            }
        }
    };
}
