/*
 * Wraps Google Play's in-app billing service for subscriptions and speaks its interface over the
 * raw bound binder. startSetup binds the service and asks whether subscriptions are supported, and
 * only an OK answer sets mSetupDone. The inventory query and the purchase flow both depend on
 * mSetupDone: the query throws without it, and the purchase flow reports billing unavailable. The
 * query reads owned purchases page by page on a worker thread, keeps only those whose signature
 * verifies, optionally fetches product details, and posts the result to the main thread. A
 * purchase is started by launchSubscriptionPurchaseFlow, and its result must come back through
 * handleActivityResult with the same request code.
 */
package ru.zendavex.utill.vending;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of Google Play's in-app billing service (API version 3), for subscriptions.
 * It binds to the service Play exports; where Play is not installed there is none, and setup ends
 * with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. The service's interface is spoken over the
 * bound binder directly.
 */
public class IabHelper {

    /**
     * Codes that are zero or positive come from the billing service itself; the negative codes are
     * produced only by this class when a call throws or a signature fails.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    // calls of that interface, numbered in its order of declaration
    private static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
    private static final int GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * @param info the purchase made, null when none was
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The application context, so the helper does not hold on to the activity that created it.
     */
    private final Context mContext;
    // the app's public key; Play signs each purchase with the matching private key
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    private boolean mSetupDone = false;
    /**
     * Set before the inventory worker thread starts and cleared before its result is posted, so it
     * is already false when the listener runs.
     */
    private boolean mAsyncInProgress = false;
    private IBinder mService;
    /**
     * The pending purchase is described by this field and mPurchaseListener. The listener is
     * non-null only between launching the purchase screen and handling its result.
     */
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Binds to Play's billing service; the listener hears whether subscriptions can be bought.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Pinning the intent to the Play Store package means only Play's own service can answer
        // the bind.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is stored first, because call transacts on mService.
                mService = service;
                int response;
                try {
                    // The reply carries a single int, the billing-supported code. It is read and
                    // then recycled here, because call leaves the reply for its caller to free.
                    Parcel reply = call(IS_BILLING_SUPPORTED, ITEM_TYPE_SUBS);
                    response = reply.readInt();
                    reply.recycle();
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // For example, an answer of 3 leaves setup undone and reports "Subscriptions not
                // available." with code 3. A RemoteException reports -1001.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Billing service connected, subscriptions response " + response);
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "Subscriptions not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        // Checks that some service resolves for the intent before binding. If none does, or
        // bindService returns false, the listener is called synchronously with code 3. Otherwise
        // it is called later from onServiceConnected.
        List<?> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()
                || !mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            logDebug("Billing service unavailable on device.");
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Reads the subscriptions owned (and, with querySkuDetails, the details of those and of
     * moreSkus) on a worker thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // queryInventoryAsync must be called only after a setup that succeeded.
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");

        final Handler handler = new Handler(Looper.getMainLooper());
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Product details are fetched only when the purchases query succeeded and
                    // details were asked for. A failing purchases code is reported as is.
                    int response = queryPurchases(inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (Exception e) {
                    // Any exception, including bad JSON in purchase or detail data, becomes -1001.
                    // The inventory, possibly partly filled, is still handed to the listener.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                mAsyncInProgress = false;

                final IabResult finalResult = result;
                // The handler is bound to the main looper, so the listener never runs on the
                // worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens Play's purchase screen for a subscription; its answer arrives in the activity's
     * onActivityResult, which hands it to handleActivityResult. Without setup the listener hears
     * at once that billing is unavailable.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        // launchSubscriptionPurchaseFlow must be called only after a setup that succeeded.
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not set up."), null);
            return;
        }
        try {
            // Arguments follow the service call's order: SKU, item type, then the extra data
            // string that Play returns inside the purchase data.
            Bundle buyIntentBundle = callForBundle(GET_BUY_INTENT, sku, ITEM_TYPE_SUBS, extraData);
            int response = responseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code and listener are stored before the screen starts, so
            // handleActivityResult can recognise the answer.
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Clearing the listener stops a later activity result from being routed to a purchase
            // that never started.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase: " + e), null);
        }
    }

    /**
     * Takes the answer of the purchase screen (true when it was one); the purchase counts only
     * with a valid signature.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, or when no purchase is pending, so the activity
        // can handle its own results.
        if (requestCode != mPurchaseRequestCode || mPurchaseListener == null) return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it is called, so each purchase is reported at most once.
        mPurchaseListener = null;
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");

        IabResult result;
        Purchase purchase = null;
        // Any result other than RESULT_OK, or a missing purchase payload, is reported as code 1.
        if (resultCode != Activity.RESULT_OK || purchaseData == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed.");
        } else if (!verifyPurchase(purchaseData, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            } catch (Exception e) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Bad purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Pages through owned subscriptions. The first call passes a null token, and each later call
     * passes the continuation token of the previous page, until the token is null or empty.
     */
    private int queryPurchases(Inventory inv) throws Exception {
        String continueToken = null;
        do {
            Bundle owned = callForBundle(GET_PURCHASES, ITEM_TYPE_SUBS, continueToken);
            int response = responseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;

            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read in parallel by index. A purchase that fails
            // verification is only logged and is left out of the inventory. A repeated SKU
            // replaces the earlier entry.
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(dataList.get(i));
                    inv.mPurchaseMap.put(purchase.getSku(), purchase);
                } else {
                    Log.w(mDebugTag, "Purchase signature verification FAILED: " + dataList.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws Exception {
        // Builds the SKUs to look up: owned SKUs first, then moreSkus not already present. For
        // example, owned {"a"} and moreSkus ["b","a"] give ["a","b"].
        ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);

        // The Bundle argument is written by call with a presence marker in front of it.
        Bundle details = callForBundle(GET_SKU_DETAILS, ITEM_TYPE_SUBS, query);
        int response = responseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;

        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails skuDetails = new SkuDetails(json);
            inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * A purchase counts only when its data carries Play's signature, checked with the app's key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The public key is decoded from Base64 X.509 form on every check. The signature is
            // SHA1withRSA over the platform-default bytes of the data string.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(mDebugTag, "Purchase signature check failed", e);
            return false;
        }
    }

    /**
     * A call of the service's interface: API version 3 and this package, then args (strings or a
     * Bundle). The reply is positioned at the result.
     */
    private Parcel call(int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The header is the interface token, then API version 3 and the caller's package name.
            // Every call of this interface starts with these arguments.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(3);
            data.writeString(mContext.getPackageName());
            for (Object arg : args) {
                if (arg instanceof Bundle) {
                    // A non-null Parcelable argument is preceded by 1, the marker the service's
                    // generated stub reads before unparcelling it.
                    data.writeInt(1);
                    ((Bundle) arg).writeToParcel(data, 0);
                } else {
                    data.writeString((String) arg);
                }
            }
            mService.transact(code, data, reply, 0);
            // Rethrows any exception the service wrote into the reply, so callers only read a
            // successful result.
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException e) {
            // On failure the reply is freed here, because the caller never receives it. On success
            // the caller must recycle it.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    private Bundle callForBundle(int code, Object... args) throws RemoteException {
        Parcel reply = call(code, args);
        try {
            // A leading 0 means the service returned no Bundle. An empty one is returned instead,
            // whose missing RESPONSE_CODE reads as OK in responseCode.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : new Bundle();
        } finally {
            reply.recycle();
        }
    }

    /**
     * The service leaves the code out when it is OK, and sends it as an Integer or a Long.
     */
    private static int responseCode(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        // Number covers both Integer and Long, so both are narrowed with intValue.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
