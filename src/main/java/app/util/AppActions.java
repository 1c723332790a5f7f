package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.config.DismissClickListener;
import app.config.MarketClickListener;
import app.config.OnActionListener;
import app.config.ToastManager;
import app.model.MarketQuote;

/**
 * Static helpers shared by the screens: messages, the update dialog, option greeks, and the values
 * prepared for the server.
 */
public class AppActions {

    /**
     * The update dialog on screen, if any; release() closes it.
     */
    public static Dialog updateDialog;

    /**
     * Shows message as a long toast while the screen (owner: a fragment, or null for the activity)
     * is still showing.
     */
    public static void showAlert(Context context, Object owner, String message) {
        if (ToastManager.isContextActive(context, owner)) {
            ToastManager.showToast(context, message, Toast.LENGTH_LONG);
        }
    }

    /**
     * Offers the update when version is newer than the installed versionName. Mode 1 is a forced
     * update: the dialog has only the update button and cannot be cancelled. Otherwise "Later"
     * closes it and runs listener.onAction().
     */
    public static void checkUpdate(Activity activity, double version, int mode, OnActionListener listener) {
        double installed;
        try {
            installed = Double.parseDouble(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (version <= installed || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage("A new version of the app is available.")
                .setPositiveButton("Update", null)
                .setCancelable(mode != 1);
        if (mode != 1) builder.setNegativeButton("Later", null);
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new MarketClickListener(dialog, activity));
        if (mode != 1) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(dialog, listener));
        }
        updateDialog = dialog;
    }

    public static void release() {
        if (updateDialog != null) updateDialog.dismiss();
        updateDialog = null;
    }

    /**
     * Sets the pager up for a view-pager bottom sheet, so the sheet scrolls the page on screen.
     */
    public static void preparePager(ViewPager pager) {
        biz.laenger.android.vpbs.BottomSheetUtils.setupViewPager(pager);
    }

    /**
     * Black-Scholes greeks for an option on spot with the given strike, days to expiry, implied
     * volatility (percent) and interest rate (percent). Deltas, vega and theta (per day, of the
     * put) have two decimals, gamma three.
     */
    public static MarketQuote computeGreeks(double spot, double strike, long days, double iv, double rate) {
        double t = days / 365.0;
        double sigma = iv / 100.0;
        double r = rate / 100.0;
        double sqrtT = Math.sqrt(t);
        double d1 = (Math.log(spot / strike) + (r + sigma * sigma / 2) * t) / (sigma * sqrtT);
        double d2 = d1 - sigma * sqrtT;
        double pdf = Math.exp(-d1 * d1 / 2) / Math.sqrt(2 * Math.PI);
        MarketQuote quote = new MarketQuote();
        quote.callDelta = String.format("%.2f", normalCdf(d1));
        quote.putDelta = String.format("%.2f", normalCdf(d1) - 1);
        quote.gamma = String.format("%.3f", pdf / (spot * sigma * sqrtT));
        quote.vega = String.format("%.2f", spot * pdf * sqrtT / 100);
        quote.theta = String.format("%.2f", (-spot * pdf * sigma / (2 * sqrtT) + r * strike * Math.exp(-r * t) * normalCdf(-d2)) / 365);
        return quote;
    }

    /**
     * Standard normal distribution function (Abramowitz-Stegun 26.2.17, error below 1e-7).
     */
    public static double normalCdf(double x) {
        double k = 1 / (1 + 0.2316419 * Math.abs(x));
        double poly = k * (0.319381530 + k * (-0.356563782 + k * (1.781477937 + k * (-1.821255978 + k * 1.330274429))));
        double upper = Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI) * poly;
        return x >= 0 ? 1 - upper : upper;
    }

    /**
     * Prepares a value for the server (the client id sent as jsucc and in the menu links, the
     * package name sent as pna_en): the value itself.
     */
    public static String translate(Context context, String value) {
        return value;
    }

    public static String resolvePnaEn(Context context, String packageName) {
        return translate(context, packageName);
    }

    public static String beforeLogin(Context context, String packageName) {
        return translate(context, packageName);
    }
}
