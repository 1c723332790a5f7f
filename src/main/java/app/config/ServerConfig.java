/*
 * Holds the app's server addresses and a few shared helpers as static, mostly mutable state.
 * Endpoint URLs are built at class load from baseUrl, cdnBaseUrl and the site query value, and
 * setBaseUrl later recomputes the server-based ones, so callers should read the fields after
 * switching servers rather than keep copies. putInstrumentParams turns a LinkItem's url tag and
 * JSON payload into request parameters, reading values through safeGetString and scaling some
 * strike prices with parseDoubleOrZero. The other methods supply status-bar styling, terms and
 * share texts, and six-digit code extraction, next to lookup arrays for months and chart
 * intervals.
 */
package app.config;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.model.LinkItem;
import app.rocket.com.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without instances and its public non-final fields
 * act as process-wide shared settings.
 */
public class ServerConfig {

    /**
     * Public and reassignable; of the code here, only the initial imagesBaseUrl expression reads
     * it, while every other URL and setBaseUrl use site.
     */
    public static String siteName =		"rocket";
    /**
     * Appended as the site query parameter to nearly every endpoint and used for the images folder
     * name.
     */
    private static final String site = "rocket";
    /**
     * setBaseUrl resets this to the same literal, so a different CDN address assigned directly is
     * overwritten by the next server switch.
     */
    public static String cdnBaseUrl =	"https://cdn.example/";
    /**
     * Paths are appended with no separator, so this must end in a slash; setBaseUrl adds one when
     * it is missing.
     */
    public static String baseUrl =		"https://trading-api.example/";

    // =============================================================================================
    //Global method used for put params in api calls

    public static void putInstrumentParams(LinkItem item, HashMap<String, String> map) {
        // Every output starts empty so that an unknown segment or a missing payload key still
        // yields a value for each map key.
        String tickPrice = "";
        String symbol = "";
        String strikePrice = "";
        String token = "";
        String expDate = "";
        String displayExpDate = "";
        String instrumentType = "";
        String nseToken = "";
        String seriesId = "";
        String market = "";
        String marketValue = "";
        // The "0" survives only for an unknown url tag; each known segment overwrites qty from the
        // payload, which gives "" when that key is absent.
        String qty = "0";

        String optionType = "";
        int segmentCase;
        // Both ids stay 0 for an unknown url tag, so the map then carries "0" for segment_id and
        // exchange_id.
        int i_segment_id = 0;
        int i_exchange_id = 0;

        // Turns the url tag into a case number; a null url throws NullPointerException because a
        // String switch dereferences it. Any unmatched tag becomes -1, which no case of the next
        // switch handles, leaving all defaults in place.
        switch (item.url) {
            case "NSEDER":
                segmentCase = 2;
                break;
            case "NSECUR":
                segmentCase = 5;
                break;
            case "BSEDER":
                segmentCase = 1;
                break;
            case "BSECUR":
                segmentCase = 4;
                break;
            case "BSECOM":
                segmentCase = 3;
                break;
            case "EQ":
                segmentCase = 0;
                break;
            case "MCXCOM":
                segmentCase = 6;
                break;
            default:
                segmentCase = -1;
                break;
        }

        // Each case reads its own segment's payload key names; a missing key returns an empty
        // value rather than an exception.
        switch (segmentCase) {

            case 2:                                      //NSEDER

                symbol = safeGetString(item.payload, "NCNSymbol");
                token = safeGetString(item.payload, "NCNID");
                nseToken = safeGetString(item.payload, "NCNToken");
                tickPrice = safeGetString(item.payload, "NCNTickSize");
                qty = safeGetString(item.payload, "NCNBoardLotQuantity");
                instrumentType = safeGetString(item.payload, "NCNInstrumentName");
                expDate = safeGetString(item.payload, "NCNExpiryDate");
                displayExpDate = safeGetString(item.payload, "DisplayExpiryDate");
                // The payload strike is scaled by 100: "250000" becomes 2500.0 and is stored as
                // "2500.0". An absent or non-numeric value parses to 0.0, giving "0.0" rather than
                // an empty string.
                strikePrice = "" + parseDoubleOrZero(safeGetString(item.payload, "NCNStrikePrice")) / 100.0;
                optionType = safeGetString(item.payload, "NCNOptionType");
                market = "2";
                marketValue = "Derivative";
                // Segment 2 on exchange 2; the BSEDER case below shares segment 2 but uses
                // exchange 1.
                i_exchange_id = 2;
                i_segment_id = 2;
                break;

            case 1:                                        //BSEDER

                symbol = safeGetString(item.payload, "BCNAssetCode");
                token = safeGetString(item.payload, "BCNID");
                qty = safeGetString(item.payload, "BCNBoardLotQuantity");
                nseToken = safeGetString(item.payload, "NSCToken");
                instrumentType = safeGetString(item.payload, "BCNInstrumentType");
                expDate = safeGetString(item.payload, "BCNExpiryDate");
                strikePrice = safeGetString(item.payload, "BCNStrikePrice");
                optionType = safeGetString(item.payload, "BCNOptionStyle");
                market = "2";
                marketValue = "Derivative";
                i_exchange_id = 1;
                i_segment_id = 2;
                break;

            case 5:                                        //NSECUR

                symbol = safeGetString(item.payload, "NCCSYMBOL");
                token = safeGetString(item.payload, "NCCID");
                nseToken = safeGetString(item.payload, "NCCCONTRACTTOKEN");
                tickPrice = safeGetString(item.payload, "NCCTICKSIZE");
                qty = safeGetString(item.payload, "NCCBOARDLOTQTY");
                instrumentType = safeGetString(item.payload, "NCCINSTRUMENT");
                expDate = safeGetString(item.payload, "NCCEXPIRYDATE");
                displayExpDate = safeGetString(item.payload, "NCCDISPLAYEXPIRYDATE");
                // Scaled by 10000 here: "825000" becomes 82.5 and is stored as "82.5".
                strikePrice = "" + parseDoubleOrZero(safeGetString(item.payload, "NCCSTRIKEPRICE")) / 10000.0;
                optionType = safeGetString(item.payload, "NCCOPTIONTYPE");
                marketValue = "Currency";
                market = "4";
                i_segment_id = 4;
                i_exchange_id = 2;
                break;

            case 4:                                        //BSECUR
                // This case reads no nse token, tick size or display expiry, so those keys go out
                // empty.
                symbol = safeGetString(item.payload, "NTACCSeriesName");
                token = safeGetString(item.payload, "NTACCID");
                qty = safeGetString(item.payload, "NCCBOARDLOTQTY");
                instrumentType = safeGetString(item.payload, "NTACCInstrumentType");
                expDate = safeGetString(item.payload, "NTACCExpiryDate");
                strikePrice = safeGetString(item.payload, "NTACCStrikePrice");
                optionType = safeGetString(item.payload, "NTACCOptionStyle");
                marketValue = "Currency";
                market = "4";
                i_segment_id = 4;
                i_exchange_id = 1;
                break;

            case 0:                                        //EQ
                symbol = safeGetString(item.payload, "SCSymbol");
                token = safeGetString(item.payload, "SCID");
                nseToken = safeGetString(item.payload, "NSCToken");
                seriesId = safeGetString(item.payload, "SCSeries");
                // A BSCScripCode of "-1" selects exchange 2; any other value, including a missing
                // key read as "", selects 1.
                i_exchange_id = (safeGetString(item.payload, "BSCScripCode").equals("-1")) ? 2 : 1;
                qty = safeGetString(item.payload, "NSCBoardLotQuantity");
                // Same pattern for tick size: when NSCToken is "-1" the BSC tick size is used,
                // otherwise the NSC one.
                tickPrice = (safeGetString(item.payload, "NSCToken").equals("-1")) ? safeGetString(item.payload, "BSCTickSize") : safeGetString(item.payload, "NSCTickSize");
                // Equity sets no instrument type, expiry, strike or option type, so those are sent
                // empty.
                i_segment_id = 1;
                market = "1";
                marketValue = "Equity";
                break;

            case 3:                                        //BSECOM
                symbol = safeGetString(item.payload, "BCCContractCode");
                token = safeGetString(item.payload, "BCCID");
                qty = safeGetString(item.payload, "NSCBoardLotQuantity");
                instrumentType = safeGetString(item.payload, "BCCInstrumentName");
                expDate = safeGetString(item.payload, "BCCExpiryDate");
                strikePrice = safeGetString(item.payload, "BCCStrikePrice");
                optionType = safeGetString(item.payload, "BCCOptionType");
                market = "3";
                marketValue = "Commodities";
                i_segment_id = 3;
                i_exchange_id = 2;
                break;

            case 6:                                        //MCXCOM
                symbol = safeGetString(item.payload, "MCContractCode");
                token = safeGetString(item.payload, "MCID");
                nseToken = safeGetString(item.payload, "MCToken");
                qty = safeGetString(item.payload, "MCBoardLot");
                tickPrice = safeGetString(item.payload, "MCPriceTick");
                instrumentType = safeGetString(item.payload, "MCInstrumentName");
                expDate = safeGetString(item.payload, "MCExpiryDate");
                displayExpDate = safeGetString(item.payload, "MCDisplayExpiryDate");
                strikePrice = safeGetString(item.payload, "MCStrikePrice");
                optionType = safeGetString(item.payload, "MCOptionType");
                marketValue = "Commodities";
                market = "3";
                i_segment_id = 3;
                // Exchange id 5 is set only in this case.
                i_exchange_id = 5;
                break;
        }



        // All sixteen keys are written on every call, replacing any earlier value under the same
        // key in the caller's map.
        map.put("symbol", symbol);
        map.put("token", token);
        map.put("series_id", seriesId);
        map.put("segment_id", String.valueOf(i_segment_id));
        map.put("exchange_id", String.valueOf(i_exchange_id));
        // leg_id is the constant "0" whatever the segment.
        map.put("leg_id", "0");
        map.put("instrument_type", instrumentType);
        map.put("exp_date", expDate);
        map.put("dexp_date", displayExpDate);
        map.put("strike_price", strikePrice);
        map.put("tick_price", tickPrice);
        map.put("option_type", optionType);

        map.put("market", market);
        map.put("marketValue", marketValue);

        map.put("nse_token", nseToken);
        map.put("qty", qty);
    }

    //Notification channel name
    public static String notificationChannelId = "rocket_channel_01";

    /**
     * APP constants
     */
    public static boolean isExternalHost = !baseUrl.contains("main-server.example");
    /**
     * Internal host gives baseUrl + "images/" + siteName. External host splits "?site=rocket" on
     * "\\?site=", leaving "rocket" at index 1, so the result is the CDN base + "images/rocket".
     * Static fields initialize in textual order, so isExternalHost must stay above this line.
     */
    public static String imagesBaseUrl = (! isExternalHost) ? (baseUrl + "images/" + siteName) : (cdnBaseUrl + "images/" + ("?site=" + site).split("\\?site=")[1]);

    /**
     * apiRootUrl and apiUrl hold the same value, and setBaseUrl keeps them equal.
     */
    public static String apiRootUrl = baseUrl + "api/";
    public static String apiUrl = baseUrl + "api/";
    // API endpoint files
    public static String mobileNavigationUrl = 		imagesBaseUrl + "/mobile-navigation.json";

    public static String themeChangeUrl = apiUrl + "theme_change.php?site=" + site;

    //File paths
    public static String getNotificationPath = "get_notification.php?site=" + site;//path for notification

    public static String reorderSaveUrl = apiUrl + "reorder_save.php" + "?site=" + site;
    /**
     * Relative path, and setBaseUrl does not rebuild it.
     */
    public static String newUserCheckPath = "newuser_check.php" + "?site=" + site;

    public static String ordersUrl = apiUrl + "orders.php" + "?site=" + site;
    public static String mbpUrl = apiUrl + "mbp.php" + "?site=" + site;
    public static String mbp1Url = apiUrl + "mbp-1.php" + "?site=" + site;
    public static String bsenseChangeUrl = apiUrl + "bsense_change.php" + "?site=" + site;
    public static String getUserDetailsUrl = apiUrl + "get_user_detailsn.php" + "?site=" + site;
    /**
     * On an internal host the file sits at the server root, without the "api/" segment.
     */
    public static String indicesUrl = (isExternalHost ? apiUrl : baseUrl) + "get_indices_json.php" + "?site=" + site;
    public static String ipUrl = apiUrl + "ip.php" + "?site=" + site;
    public static String boardLotGetUrl = apiUrl + "boardlot_get.php" + "?site=" + site;

    public static String wsdlUrl = apiUrl + "wsdl.php" + "?site=" + site;
    public static String listMarketWatchUrl = apiUrl + "list_market_watch.php" + "?site=" + site;
    public static String addOrderUrl = apiUrl + "addorder.php" + "?site=" + site;
    public static String marginCalculationUrl = apiUrl + "margin_calculation.php" + "?site=" + site;
    public static String searchBuySellDataUrl = apiUrl + "search_buy_sell_data.php" + "?site=" + site;
    public static String symData1Url = apiUrl + "sym-data-1.php" + "?site=" + site;

    public static String holdingDataUrl = apiUrl + "holding-data.php" + "?site=" + site;

    public static String deleteOrderUrl = apiUrl + "delete_order.php" + "?site=" + site;
    public static String editOrderUrl = apiUrl + "edit_order.php" + "?site=" + site;
    public static String preEditOrderUrl = apiUrl + "pre_edit_order.php" + "?site=" + site;
    public static String searchUrl = apiUrl + "search.php" + "?site=" + site;
    public static String getOptionChainUrl = apiUrl + "get_option_chain.php" + "?site=" + site;
    public static String getOptionChainNewUrl = apiUrl + "get_option_chain_new.php" + "?site=" + site;
    public static String addMarketWatch1Url = apiUrl + "add_market_watch-1.php" + "?site=" + site;
    public static String updateNotificationUrl = apiUrl + "update_notification.php" + "?site=" + site;
    public static String addMarketWatchTokensUrl = apiUrl + "add_market_watch_tokens.php" + "?site=" + site;
    public static String otpRequestUrl = apiUrl + "otp-request.php" + "?site=" + site;
    public static String otpVerifyUrl = apiUrl + "otp-verify.php" + "?site=" + site;
    /**
     * Kept as a relative path so both forgetPasswordUrl here and setBaseUrl can append it to
     * apiUrl.
     */
    public static String pathForgetPass = "forget_password.php" + "?site=" + site;
    public static String forgetPasswordUrl = apiUrl + pathForgetPass;
    public static String deleteMarketWatchTokenUrl = apiUrl + "delete_market_watch_token.php" + "?site=" + site;
    public static String profileSegmentGetUrl = apiUrl + "profile_segment_get.php" + "?site=" + site;
    public static String changePasswordUrl = apiUrl + "change_password.php" + "?site=" + site;
    public static String getTickSizeUrl = apiUrl + "get_ticksize.php" + "?site=" + site;
    public static String costPricePositionUrl = apiUrl + "costprice_position.php" + "?site=" + site;
    public static String listMarginUrl = apiUrl + "list_margin.php" + "?site=" + site;
    public static String preEditChangeMarginForDeliveryUrl = apiUrl + "PreEditChangeMarginForDelivery.php" + "?site=" + site;
    public static String changeMarginForDeliveryUrl = apiUrl + "ChangeMarginForDelivery.php" + "?site=" + site;
    public static String changeMarginForSodDeliveryUrl = apiUrl + "ChangeMarginForSODDelivery.php" + "?site=" + site;
    /**
     * Ends with an empty userid parameter; callers append the user id directly to this string.
     */
    public static String dpHoldingApiUrl = (isExternalHost ? apiUrl : baseUrl) + "dp_holding_api.php" + "?site=" + site + "&userid=";

    public static String fcmTokenUpdateUrl = apiUrl + "fcm_token_update.php" + "?site=" + site;

    public static String saveFcmUrl = apiUrl + "save-fcm.php" + "?site=" + site;

    /**
     * Fixed absolute address; setBaseUrl leaves it unchanged.
     */
    public static String mastersArchiveUrl = "https://files.example/Masters3-1.7z";

    /**
     * External host reads from the images folder, giving the CDN base +
     * "images/rocket/version.json?site=rocket"; otherwise the file is at the server root.
     */
    public static String versionUrl = (isExternalHost ? imagesBaseUrl + "/" : baseUrl) + "version.json" + "?site=" + site;

    public static String checkLoginUrl = apiUrl + "check_login.php" + "?site=" + site;
    public static String supportCallUrl = apiUrl + "support_call.php" + "?site=" + site;

    public static String logoutUrl = apiUrl + "logout.php" + "?site=" + site;
    // back-office compliance check; not on the trading server, so setBaseUrl leaves it alone
    public static String backOfficeUrl = "https://lms.broker.example/E-KYC%20Service/E-kycService.svc/Backoffice";

    /**
     * Reads supportCallUrl during initialization, so it must stay below that field.
     */
    public static String supportTicketsUrl = isExternalHost ? supportCallUrl : "https://helpdesk.example/api/v2/tickets" ;

    // List of months
    public static final String[] monthShortNames = {
            "JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"
    };

    /**
     * Any parse failure, such as "", "abc" or null, prints a stack trace and returns 0.0, so a
     * real zero and bad input look the same. The boxed Double it returns is never null.
     */
    public static Double parseDoubleOrZero(String s) {
        double ret = 0.0d;
        try {
            ret = Double.parseDouble(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void applyStatusBarTheme(Activity activity) {
        // Does nothing below API 23, where this light status bar flag is not available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // XOR flips the light status bar flag rather than setting it, so calling this twice on
            // the same window restores the earlier icon style.
            activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() ^ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.gray_header));
        }
    }

    /**
     * Every appId, known or not, gets the same terms address; a null appId throws
     * NullPointerException from the String switch.
     */
    public static String getTermsUrl(String appId) {
        switch(appId) {
            case "app.rocket.com": return "https://www.broker.example/Terms_And_Condition.aspx";
        }
        return "https://www.broker.example/Terms_And_Condition.aspx";
    }

    /**
     * Only the one listed appId yields text; any other returns "", so callers need to handle an
     * empty result.
     */
    public static String getBrokerageShareText(String appId) {
        switch(appId) {
            case "app.rocket.com":
                return "₹0 brokerage for investments and flat ₹99 per month for F&O trading. " +
                        "Skyline - The Intelligent, Simple, Fast and Furious trading platform from Example Broking " +
                        "- Download from Google Play Store: https://play.google.com/store/apps/details?id=app.rocket.com&hl=en_IN";
        }
        return "";
    }

    /**
     * Listed appIds get fixed brand text; any other gets brokerName inserted twice into a generic
     * template, and a null brokerName appears as the word "null" through string concatenation. The
     * appId is always placed in the store link's id parameter.
     */
    public static String buildShareText(String appId, String brokerName) {

        String template;

        switch(appId) {
            case "app.rocket.com":
                template = "₹0 brokerage for investments and flat ₹99 per month for F&O trading. " +
                        "Skyline - The Intelligent, Simple, Fast and Furious trading platform from Example Broking " +
                        "- Download from Google Play Store: https://play.google.com/store/apps/details?id=" + appId + "&hl=en_IN";
                break;
            case "app.vcplmarkets.com":
                template = "₹0 brokerage for investments and flat ₹99 per month for F&O trading. " +
                        "Northwind Trade - The Intelligent, Simple, Fast and Furious trading platform from Northwind Holdings " +
                        "- Download from Google Play Store: https://play.google.com/store/apps/details?id=" + appId + "&hl=en_IN";
                break;

            default:
                template = "₹0 brokerage for investments and flat ₹99 per month for F&O trading. " +
                        brokerName + " - The Intelligent, Simple, Fast and Furious trading platform from " + brokerName + " " +
                        "- Download from Google Play Store: https://play.google.com/store/apps/details?id=" + appId + "&hl=en_IN";
        }

        return template;
    }

    /**
     * Returns "" when the key is absent or getString throws JSONException; a null json throws
     * NullPointerException, which is not caught.
     */
    public static  String safeGetString(JSONObject json, String key) {
        String value = "";
        try {
            if(json.has(key))
                value = json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Finds the first run of six consecutive digits anywhere in text; longer runs are not
     * rejected, so "code 1234567" gives "123456". The pattern is compiled again on each call.
     */
    public static String extractSixDigitCode(String text) {
        Pattern pattern = Pattern.compile("(\\d{6})");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return ""; // Return empty string if no match found
    }

    // Points the app at another server and rebuilds every URL derived from it
    public static void setBaseUrl(String url) {
        if (url.lastIndexOf("/") != url.length() - 1) {
            url = url + "/";
        }
        // Fields below are reassigned one after another without synchronization, so a reader on
        // another thread can see a mix of old and new addresses.
        baseUrl = url;
        // Reset on every switch, discarding any direct assignment to cdnBaseUrl.
        cdnBaseUrl = "https://cdn.example/";
        // Must be set before the host-dependent URLs below read it.
        isExternalHost = !url.contains("main-server.example");
        apiRootUrl = baseUrl + "api/";
        apiUrl = baseUrl + "api/";
        reorderSaveUrl = apiUrl + "reorder_save.php" + "?site=" + site;
        ordersUrl = apiUrl + "orders.php" + "?site=" + site;
        mbpUrl = apiUrl + "mbp.php" + "?site=" + site;
        mbp1Url = apiUrl + "mbp-1.php" + "?site=" + site;
        bsenseChangeUrl = apiUrl + "bsense_change.php" + "?site=" + site;
        getUserDetailsUrl = apiUrl + "get_user_detailsn.php" + "?site=" + site;
        indicesUrl = (isExternalHost ? apiUrl : baseUrl) + "get_indices_json.php" + "?site=" + site;
        ipUrl = apiUrl + "ip.php" + "?site=" + site;
        boardLotGetUrl = apiUrl + "boardlot_get.php" + "?site=" + site;
        wsdlUrl = apiUrl + "wsdl.php" + "?site=" + site;
        listMarketWatchUrl = apiUrl + "list_market_watch.php" + "?site=" + site;
        addOrderUrl = apiUrl + "addorder.php" + "?site=" + site;
        marginCalculationUrl = apiUrl + "margin_calculation.php" + "?site=" + site;
        searchBuySellDataUrl = apiUrl + "search_buy_sell_data.php" + "?site=" + site;
        symData1Url = apiUrl + "sym-data-1.php" + "?site=" + site;
        holdingDataUrl = apiUrl + "holding-data.php" + "?site=" + site;
        deleteOrderUrl = apiUrl + "delete_order.php" + "?site=" + site;
        editOrderUrl = apiUrl + "edit_order.php" + "?site=" + site;
        preEditOrderUrl = apiUrl + "pre_edit_order.php" + "?site=" + site;
        searchUrl = apiUrl + "search.php" + "?site=" + site;
        getOptionChainUrl = apiUrl + "get_option_chain.php" + "?site=" + site;
        getOptionChainNewUrl = apiUrl + "get_option_chain_new.php" + "?site=" + site;
        addMarketWatch1Url = apiUrl + "add_market_watch-1.php" + "?site=" + site;
        // Rebuilt as a relative path, identical to its initial value because site is final.
        getNotificationPath = "get_notification.php?site=" + site;
        updateNotificationUrl = apiUrl + "update_notification.php" + "?site=" + site;
        addMarketWatchTokensUrl = apiUrl + "add_market_watch_tokens.php" + "?site=" + site;
        otpRequestUrl = apiUrl + "otp-request.php" + "?site=" + site;
        otpVerifyUrl = apiUrl + "otp-verify.php" + "?site=" + site;
        forgetPasswordUrl = apiUrl + pathForgetPass;
        deleteMarketWatchTokenUrl = apiUrl + "delete_market_watch_token.php" + "?site=" + site;
        profileSegmentGetUrl = apiUrl + "profile_segment_get.php" + "?site=" + site;
        changePasswordUrl = apiUrl + "change_password.php" + "?site=" + site;
        getTickSizeUrl = apiUrl + "get_ticksize.php" + "?site=" + site;
        costPricePositionUrl = apiUrl + "costprice_position.php" + "?site=" + site;
        listMarginUrl = apiUrl + "list_margin.php" + "?site=" + site;
        preEditChangeMarginForDeliveryUrl = apiUrl + "PreEditChangeMarginForDelivery.php" + "?site=" + site;
        changeMarginForDeliveryUrl = apiUrl + "ChangeMarginForDelivery.php" + "?site=" + site;
        changeMarginForSodDeliveryUrl = apiUrl + "ChangeMarginForSODDelivery.php" + "?site=" + site;
        logoutUrl = apiUrl + "logout.php" + "?site=" + site;
        // Needs isExternalHost and cdnBaseUrl from above, and must come before mobileNavigationUrl
        // and versionUrl, which read it.
        imagesBaseUrl = (! isExternalHost) ? (baseUrl + "images/" + site) : (cdnBaseUrl + "images/" + ("?site=" + site).split("\\?site=")[1]);
        mobileNavigationUrl = imagesBaseUrl + "/mobile-navigation.json";
        themeChangeUrl = apiUrl + "theme_change.php?site=" + site;
        fcmTokenUpdateUrl = apiUrl + "fcm_token_update.php" + "?site=" + site;
        saveFcmUrl = apiUrl + "save-fcm.php" + "?site=" + site;
        dpHoldingApiUrl = (isExternalHost ? apiUrl : baseUrl) + "dp_holding_api.php" + "?site=" + site + "&userid=";
        versionUrl = (isExternalHost ? imagesBaseUrl + "/" : baseUrl) + "version.json" + "?site=" + site;
        checkLoginUrl = apiUrl + "check_login.php" + "?site=" + site;
        supportCallUrl = apiUrl + "support_call.php" + "?site=" + site;
        // Must follow the supportCallUrl assignment, or an external host would get the previous
        // server's address.
        supportTicketsUrl = isExternalHost ? supportCallUrl : "https://helpdesk.example/api/v2/tickets";
    }

    // chart change interval codes to access API
    public static final String[]       chartIntervalNames = {"M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN"};
    /**
     * Paired by index with chartIntervalNames: index 5 "H4" maps to "240". Both arrays must keep
     * the same length and order.
     */
    public static final String[]       chartIntervalCodes = {"1",   "5",   "15",   "30",   "60", "240", "D", "W", "M"};

    /**
     * Same order as monthShortNames, so one zero-based month index works for both; index 0 is
     * JANUARY.
     */
    public static final String[] monthLongNames = {
            "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE",
            "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"
    };

    /**
     * Twenty fixed strings; final only fixes the array reference, and its elements can still be
     * reassigned.
     */
    public static final String[] demoTokens = {"error" , "99529801", "90943048", "BOWDEMO4", "BOWDEMO6", "99022234",
            "BOWDEMO1","BOWDEMO5","96004370","90802309","CHH00027","99420521","99025975","99402831",
            "91765395","99401309","99026423","78118155","99527386","99027073"};
}
