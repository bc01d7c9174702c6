/*
 * Tests check IabHelper setup and the subscription purchase flow when billing is unavailable. The
 * first test case has no billing service that can be resolved at all. In the second, Robolectric
 * resolves and binds a billing service whose Binder answers every call with
 * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. Results from both helpers are collected in one
 * list, so their indexes follow the order of the callbacks.
 */
package ru.zendavex.utill.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zendavex.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    @Test
    public void setupEndsUnavailableWhenNoPlayServiceAnswersAndNothingIsBought() {
        Application app = RuntimeEnvironment.getApplication();
        List<IabResult> results = new ArrayList<>();
        IabHelper helper = new IabHelper(app, "key");
        // With nothing to bind to, the callback arrives before startSetup returns, so
        // results.get(0) is read straight away.
        helper.startSetup(results::add);
        assertEquals("IabResult: Billing service unavailable on device. (response: 3)", results.get(0).toString());
        assertFalse(helper.isSetupDone());

        // The "none" start value proves the purchase callback ran and passed null purchase info
        // along with a failure.
        Object[] purchase = {"none"};
        helper.launchSubscriptionPurchaseFlow(Robolectric.buildActivity(Activity.class).get(), "sku", 1,
                (result, info) -> {
                    results.add(result);
                    purchase[0] = info;
                }, "");
        assertTrue(results.get(1).isFailure());
        assertNull(purchase[0]);

        // a billing service that refuses subscriptions leaves billing not set up either
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "Billing";
        // The resolve entry and the bind mapping together let bindService reach the Binder below,
        // which answers every transaction with no exception and the unavailable code.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        reply.writeNoException();
                        reply.writeInt(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                        return true;
                    }
                });
        IabHelper bound = new IabHelper(app, "key");
        bound.startSetup(results::add);
        // Setup through a bound service answers asynchronously, so the test waits for the third
        // result.
        TestSupport.waitUntil(() -> results.size() == 3);
        assertTrue(results.get(2).isFailure());
        assertFalse(bound.isSetupDone());
    }
}
