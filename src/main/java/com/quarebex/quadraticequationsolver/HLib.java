/*
 * Collects helpers for the main activity: store, email and website intents, number formatting with
 * exponent characters, a blocking HTTP GET, banner and rewarded-video ads, and in-app purchase of
 * the pro upgrade. Main calls setup once with itself, which binds the billing service and sets up
 * ads, then forwards its pause, resume, destroy and activity-result callbacks here. The static
 * hasProVersion flag links the two handlers: IAPHandler sets it when the first SKU is found
 * purchased, then saves and recreates the activity, and AdHandler reads it during setup and showAd
 * to choose between loading banners and removing the ad view.
 */
package com.quarebex.quadraticequationsolver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

class HLib {
    /**
     * Only handlePurchase sets this, and only to true; as a static it lasts for the whole process.
     */
    static boolean hasProVersion = false;

    private Main context;
    private AdHandler adHandler = new AdHandler();
    IAPHandler iapHandler = new IAPHandler();

    /**
     * The context must be stored before the handlers start, since their callbacks and the rate,
     * email and website actions use it.
     */
    void setup(Main context) {
        this.context = context;

        iapHandler.setup(context, this);
        adHandler.setup(context);
    }

    void onDestroy() {
        iapHandler.onDestroy();
        adHandler.onDestroy();
    }

    void onPause() {
        adHandler.onPause();
    }

    void onResume() {
        adHandler.onResume();
    }

    void onActivityResult(int requestCode, int result, Intent data) {
        iapHandler.onActivityResult(requestCode, result, data);
    }

    void rateApp() {
        // The store's own URI scheme is tried first; if no activity handles it, the web page is
        // opened instead.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_DOCUMENT only exists from API 21, so older devices get
        // CLEAR_WHEN_TASK_RESET instead; both paths open the store without keeping it in this
        // app's back stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // If the browser fallback also fails, the error is dropped and nothing is shown to the
            // user.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            } catch (Exception e2) {
            }
        }
    }

    void email() {
        try {
            // Opens a chooser for a plain-text message with the recipient and subject filled in;
            // any failure is silently ignored.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@developer.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Quadratic equation solver");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

            context.startActivity(Intent.createChooser(emailIntent, ""));
        } catch (Exception e) {
        }
    }

    void website() {
        Uri uri = Uri.parse("https://www.developer.example");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    void logFireBaseEvent(String key) {
    }

    static void LogFireBaseEvent(String key) {
    }

    /**
     * Up to four decimals with trailing zeros dropped, e.g. 2.5000 gives "2.5" and 1/3 gives
     * "0.3333".
     */
    static String simpleFormat(double x) {
        DecimalFormat format = new DecimalFormat("0.####");

        return format.format(x);
    }

    /**
     * Builds the pattern "0." plus one '#' per digit of precision, e.g. precision 2 turns 3.14159
     * into "3.14" and 3.0 into "3".
     */
    static String simpleFormat(double x, int precision) {
        StringBuilder precisionS = new StringBuilder();
        for (int i = 0; i < precision; i++) {
            precisionS.append("#");
        }

        DecimalFormat format = new DecimalFormat("0." + precisionS);

        return format.format(x);
    }

    /**
     * Values at or beyond ±10,000,000, or nonzero with magnitude below 0.0005, become mantissa,
     * "x10" and an exponent, e.g. 12345678 gives 1.2346 with exponent 7 and 0.00025 gives 2.5 with
     * exponent -4. Values within 0.0001 of an integer print with no decimals; the rest use four
     * decimals.
     */
    static String scientificFormat(double x) {
        DecimalFormat format = new DecimalFormat("0.####");

        double s = x;
        int power = 0;

        try {
            if (x >= 0) {
                if (x >= 10000000) {
                    // The power cap of 100 bounds the loop even when the value never drops below
                    // 10, as with infinity.
                    while ((s >= 10) && (power < 100)) {
                        s /= 10;
                        power += 1;
                    }

                    return format.format(s) + "x10" + getPowers(Integer.toString(power));
                } else if ((x > 0) && (x < 0.0005)) {
                    while ((s < 1) && (power < 100)) {
                        s *= 10;
                        power += 1;
                    }

                    return format.format(s) + "x10" + getPowers("-" + Integer.toString(power));
                } else if (x - Math.floor(x) < 0.0001) {
                    format = new DecimalFormat("0");
                }
            } else {
                if (x <= -10000000) {
                    while ((s <= -10) && (power < 100)) {
                        s /= 10;
                        power += 1;
                    }

                    return format.format(s) + "x10" + getPowers(Integer.toString(power));
                } else if (x > -0.0005) {
                    while ((s > -1) && (power < 100)) {
                        s *= 10;
                        power += 1;
                    }

                    return format.format(s) + "x10" + getPowers("-" + Integer.toString(power));
                } else if (x - Math.ceil(x) > -0.0001) {
                    format = new DecimalFormat("0");
                }
            }

            return format.format(x);
        } catch (Exception e) {
            return format.format(x);
        }
    }

    /**
     * Lookup table of exponent characters indexed by digit value, with index 10 used for the minus
     * sign.
     */
    private static String[] powers = new String[]{"\u2070", "\u00b9", "\u00b2", "\u00b3", "\u2074", "\u2075", "\u2076", "\u2077", "\u2078", "\u2079", "\u207b"};

    private static String getPower(char character) {
        if (character == '-') {
            return powers[10];
        }

        try {
            // Any character that is not a digit fails to parse and maps to an empty string.
            return powers[Integer.parseInt("" + character)];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps each character in turn, e.g. "-4" becomes table entry 10 followed by entry 4.
     */
    static String getPowers(String input) {
        StringBuilder res = new StringBuilder();
        for (int l = 0; l < input.length(); l++) {
            res.append(getPower(input.charAt(l)));
        }

        return res.toString();
    }

    final static int POSTRequest = 2;
    final static int GETRequest = 1;

    /**
     * Runs network I/O synchronously, so callers must run it off the main thread.
     */
    public static String makeWebServiceCall(String urls) {
        return makeWebServiceCall(urls, GETRequest);
    }

    /**
     * Returns the body with its line breaks removed, or an empty string on a non-200 status or any
     * exception; connect and read each time out after about 15 seconds.
     */
    private static String makeWebServiceCall(String urls, int method) {
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(urls);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15001);
            conn.setConnectTimeout(15001);
            conn.setDoInput(true);
            conn.setDoOutput(method == POSTRequest);
            if (method == POSTRequest) {
                conn.setRequestMethod("POST");
            } else if (method == GETRequest) {
                conn.setRequestMethod("GET");
            }

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String strLine;
                while ((strLine = in.readLine()) != null) {
                    response.append(strLine);
                }
                in.close();
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response.toString();
    }

    /**
     * Drives the banner view and a rewarded video for the activity given to setup, retrying failed
     * banner loads on a timer.
     */
    public class AdHandler {
        private Main context;
        private AdView adView;
        private RewardedVideoAd mRewardedVideoAd;
        /**
         * Created with the object, so it is bound to the looper of the thread that constructs
         * HLib.
         */
        private Handler handler = new Handler();

        /**
         * Called again by the retry timer, so it re-checks the pro flag each time instead of
         * relying on the state seen at setup.
         */
        private void showAd() {
            if (!hasProVersion) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.destroy();
                adView.setVisibility(View.GONE);
            }
        }

        private void hideAd() {
            adView.destroy();
            adView.setVisibility(View.GONE);
        }

        private void loadRewardedVideo() {
            mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
        }

        /**
         * Shows the video only if one has finished loading; otherwise a short toast reports the
         * failure.
         */
        void showRewardedVideo() {
            if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            } else {
                Toast.makeText(context, context.getString(R.string.could_not_load_video), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Null guard covers lifecycle calls that arrive before setup has created the rewarded
         * instance.
         */
        void onResume() {
            if (mRewardedVideoAd == null) {
                return;
            }

            mRewardedVideoAd.resume(context);
        }

        void onPause() {
            if (mRewardedVideoAd == null) {
                return;
            }

            mRewardedVideoAd.pause(context);
        }

        void onDestroy() {
            // Clears any pending banner retry first, so it cannot run after the activity is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
            if (mRewardedVideoAd == null) {
                return;
            }

            mRewardedVideoAd.destroy(context);
        }

        void setup(Main context) {
            adView = context.findViewById(R.id.adView);
            this.context = context;

            if (!hasProVersion) {
                MobileAds.initialize(context, "YOUR_ADMOB_APP_ID");
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Each failure hides the banner and schedules another attempt 20 seconds
                        // later, repeating until a load succeeds or onDestroy clears the handler.
                        hideAd();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAd();
                            }
                        }, 20000);
                    }
                });

                showAd();
            } else {
                // Pro users lose the ad view entirely; if its parent is not a LinearLayout the
                // cast fails and the view stays.
                try {
                    ((LinearLayout) adView.getParent()).removeView(adView);
                } catch (Exception e) {
                }
            }

            // The rewarded instance is created whether or not the user has pro.
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {

                }

                @Override
                public void onRewardedVideoAdOpened() {

                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // A fresh video is loaded after each close so the next showRewardedVideo call
                    // has one ready.
                    loadRewardedVideo();
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {

                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {

                }

                @Override
                public void onRewardedVideoCompleted() {

                }
            });

            loadRewardedVideo();
        }
    }

    /**
     * Talks to the Play in-app billing service: binds in setup, restores owned purchases and
     * fetches prices once connected, launches the buy flow, and handles its result.
     */
    public static class IAPHandler {
        /**
         * Fallback prices returned by getPrice while the matching live price is still empty.
         */
        static String[] storedPrices = new String[]{"", "", "", ""};
        String[] prices = new String[]{"", "", "", ""};
        /**
         * Slot 0 is the pro upgrade checked by handlePurchase; the other slots are empty.
         */
        private String[] skus = new String[]{"upgrade.pro", "", "", ""};

        /**
         * Tags the buy flow so onActivityResult can pick out its own result.
         */
        private static final int REQUEST_CODE = 1001;

        private Main context;
        private HLib parent;

        private Bundle querySkus;

        /**
         * The intent is pinned to the store package because implicit service intents cannot be
         * bound; if binding fails, mService stays null.
         */
        void setup(Main context, HLib parent) {
            this.context = context;
            this.parent = parent;

            try {
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        }

        /**
         * Unbinds only while connected; after a disconnect mService is null and the unbind is
         * skipped.
         */
        void onDestroy() {
            if (mService != null) {
                context.unbindService(mServiceConn);
            }
        }

        private ServiceConnection mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {

                mService = IInAppBillingService.Stub.asInterface(service);

                // Restoring purchases and fetching prices are blocking billing calls, so they run
                // on a background thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (context != null) {
                                restore(context);
                                showUpgrades(context);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };

        private static final int BILLING_RESPONSE_RESULT_OK = 0;

        private IInAppBillingService mService;

        private void reloadPro() {
            try {
                save();
                // Saving before recreate lets the rebuilt activity start with the pro state.
                context.recreate();
            } catch (Exception e) {
            }
        }

        void save() {
            context.save();
        }

        private void restore(Main context) {
            getUpgradeData(context);
        }

        private void getUpgradeData(Main context) {
            try {
                // Billing API version 3 with a null continuation token returns the first page of
                // owned one-time products.
                Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList =
                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    if ((purchaseDataList == null) || (signatureList == null) || (ownedSkus == null)) {
                        showToast(R.string.error, context);
                        return;
                    }

                    // Each purchase record goes to handlePurchase; only the data list is read,
                    // while the SKU and signature lists are checked only for null.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        handlePurchase(purchaseData);
                    }
                }
            } catch (Exception e) {
                showToast(R.string.error, context);
            }
        }

        /**
         * Launches the store purchase screen; the result comes back through onActivityResult,
         * which Main forwards via HLib.
         */
        void purchase(Main context, String sku) {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), sku, "inapp", "");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                if (pendingIntent == null) {
                    showToast(R.string.error, context);
                    return;
                }

                context.startIntentSenderForResult(pendingIntent.getIntentSender(), IAPHandler.REQUEST_CODE, new Intent(), 0, 0, 0);
                parent.logFireBaseEvent("show_upgrade");
            } catch (Exception e) {
                showToast(R.string.error, context);
            }
        }

        String getSKU(int option) {
            return skus[option];
        }

        String getPrice(int option) {
            // Returns the fetched live price, or the stored fallback until showUpgrades has filled
            // this slot.
            if (prices[option].equals("")) {
                return storedPrices[option];
            } else {
                return prices[option];
            }
        }

        /**
         * Queries all four slots, empty ones included, on a new thread and writes each returned
         * price back to the index whose SKU matches, e.g. "upgrade.pro" fills prices[0].
         */
        private void showUpgrades(final Main context) {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(skus[0]);
            skuList.add(skus[1]);
            skuList.add(skus[2]);
            skuList.add(skus[3]);
            querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);

                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                            if (responseList == null) {
                                showToast(R.string.error, context);
                                return;
                            }

                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");

                                for (int i = 0; i < skus.length; i++) {
                                    if (sku.equals(skus[i])) {
                                        prices[i] = price;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        showToast(R.string.error, context);
                    }
                }
            }).start();
        }

        /**
         * Ignores other request codes; shows an error toast when the flow was cancelled or
         * handlePurchase returns false, which includes a pro user buying again.
         */
        void onActivityResult(int requestCode, int responseCode, Intent data) {
            parent.logFireBaseEvent("upgrade_result " + requestCode);

            if (requestCode != IAPHandler.REQUEST_CODE) {
                return;
            }

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if ((responseCode != Activity.RESULT_OK) || !handlePurchase(purchaseData)) {
                showToast(R.string.error, context);
            }
        }

        /**
         * Returns true only when slot 0's SKU is seen while pro is still off; bad JSON, another
         * SKU or an existing pro state all return false.
         */
        boolean handlePurchase(String purchaseData) {
            try {
                JSONObject jo = new JSONObject(purchaseData);

                String sku = jo.getString("productId");

                if (sku.equals(getSKU(0)) && (!hasProVersion)) {
                    hasProVersion = true;
                    reloadPro();
                    return true;
                }
            } catch (Exception e) {
            }

            return false;
        }

        /**
         * Resolves the string resource first; a lookup failure shows nothing.
         */
        private void showToast(int resource, Context context) {
            try {
                showToast(context.getString(resource), context);
            } catch (Exception e) {
            }
        }

        /**
         * Posts the toast to the UI thread because it is also called from billing background
         * threads.
         */
        private void showToast(final String text, final Context context) {
            try {
                ((Main) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
            }
        }
    }
}
