/*
 * Checks the premium purchase popup and the wallet. Each test logs in with a shared account, opens
 * the buy screen the way the profile settings' activate button does or through the wallet, chooses
 * a payment method and a price row, and checks which page is shown, the toast that ends the
 * attempt, and that isStar stays false. Price rows are read through rows and row, which count only
 * children that have a label view. The Play test replaces shared state,
 * LPApplication.googleInventory and a static string cache in BuyPremiumHelper, and clears that
 * cache in finally.
 */
package ru.zendavex.utill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wonder.dating.R;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.ProfileSettingsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WalletFragment;
import ru.zendavex.utill.vending.Inventory;
import ru.zendavex.utill.vending.SkuDetails;

/** Jobs 83-87: the paid-service entry points, Google Play, phone balance, bank card, the wallet. */
@RunWith(RobolectricTestRunner.class)
public class BuyPremiumTest {

    /** One account of this class's own, never premium. */
    private static String login;

    @Test
    public void aPaidServiceOpensTheBuyScreenWithTheDictionaryPrices() {
        View root = openBuyScreen();
        // Play gives no products here, so the phone-balance method is the one shown
        assertEquals(View.VISIBLE, root.findViewById(R.id.buy_premium_page_payment_method_pay_from_phone).getVisibility());
        // Each row is its label and its amount joined by one space.
        assertEquals(List.of("1 week 99", "1 month 299"), rows(root, R.id.premium_items_phone));
        root.findViewById(R.id.method_google_play_btn).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.buy_premium_page_payment_method_google_play).getVisibility());
        // With no product details loaded, the Play list has no rows.
        assertEquals(List.of(), rows(root, R.id.premium_items_google));
        root.findViewById(R.id.btn_back).performClick();
        // The back button closes the popup without buying anything.
        assertFalse(popup().isShowing());
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
    }

    @Test
    public void googlePlayEndsUnpaidWithTheBillingMessage() throws Exception {
        logIn();
        // the product details Play would give; the purchase itself still needs billing, which is not here
        Inventory inventory = new Inventory();
        // The private product map is filled directly through reflection, so the inventory reports
        // details without any billing connection.
        Map<String, SkuDetails> details = ReflectionHelpers.getField(inventory, "mSkuMap");
        for (String sku : LPApplication.GOOGLE_SKU_SUBS_LIST) {
            // Every subscription id gets the same details, which is why the two expected rows
            // below are identical.
            details.put(sku, new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"149 RUB\","
                    + "\"title\":\"Premium (Dating)\"}"));
        }
        LPApplication.getInstance().googleInventory = inventory;
        // The cached array is cleared so it is rebuilt from this inventory; the finally block
        // clears it again so later tests do not see these prices.
        ReflectionHelpers.setStaticField(BuyPremiumHelper.class, "buyPremiumGooglePlayArrayString", null);
        try {
            View root = openBuyScreenLoggedIn();
            assertEquals(View.VISIBLE, root.findViewById(R.id.buy_premium_page_payment_method_google_play).getVisibility());
            assertEquals(List.of("Premium  for 149 RUB 149 RUB", "Premium  for 149 RUB 149 RUB"),
                    rows(root, R.id.premium_items_google));
            row(root, R.id.premium_items_google, 0).performClick();
            // The tap ends with this billing result toast, while the popup stays open and the user
            // stays without premium.
            toast("IabResult: Billing is not set up. (response: 3)");
            assertTrue(popup().isShowing());
            assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
        } finally {
            ReflectionHelpers.setStaticField(BuyPremiumHelper.class, "buyPremiumGooglePlayArrayString", null);
        }
    }

    @Test
    public void phoneBalancePaymentIsSentAndAnsweredUnpaid() {
        View root = openBuyScreen();
        // Index 1 is the second labelled row, the one-month price.
        row(root, R.id.premium_items_phone, 1).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.buy_premium_page_enter_phone_number).getVisibility());
        View send = root.findViewById(R.id.buy_premium_send_payment_request);
        EditText phone = root.findViewById(R.id.user_phone_number);
        // The send button stays off for a nine-digit number and turns on at ten digits.
        assertFalse(send.isEnabled());
        phone.setText("916123456");
        assertFalse(send.isEnabled());
        phone.setText("9161234567");
        assertTrue(send.isEnabled());
        send.performClick();
        toast("Mobile payments are not available");
        // After the refusal, both the number entry page and the confirmation page are hidden.
        assertEquals(View.GONE, root.findViewById(R.id.buy_premium_page_enter_phone_number).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.buy_premium_page_confirm_payment).getVisibility());
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
        // the number is remembered for this login
        assertEquals("9161234567", LPApplication.getInstance().getSharedPreferences("phoneNumber", 0)
                .getString(login + "_phoneNumber", ""));
    }

    @Test
    public void bankCardPaymentIsDeclined() {
        View root = openBuyScreen();
        root.findViewById(R.id.method_pay_credit_card_btn).performClick();
        assertEquals(List.of("1 week 99", "1 month 299"), rows(root, R.id.premium_items_credit_card));
        row(root, R.id.premium_items_credit_card, 0).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.wallet_credit_card_payment_page).getVisibility());
        View pay = root.findViewById(R.id.btn_pay_credit_card);
        EditText email = root.findViewById(R.id.cc_email);
        assertFalse(pay.isEnabled());
        // An address with no dot after the at sign leaves the pay button off; the next address
        // turns it on.
        email.setText("me@example");
        assertFalse(pay.isEnabled());
        email.setText("me@test.example");
        assertTrue(pay.isEnabled());
        pay.performClick();
        toast("Card payments are not available");
        // After the decline the button is still on, so the user can try again.
        assertTrue(pay.isEnabled());
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
    }

    @Test
    public void aDeclinedSavedCardLeavesTheFormForANewCard() {
        logIn();
        // the home screen's resume reloads the user: once it has, the card set below stays
        TestSupport.settle();
        // as if the server had kept a card from an earlier payment
        LPApplication.getInstance().getAccountService().getUser().cardMasked = "4111 **** **** 1111";
        View root = openBuyScreenLoggedIn();
        root.findViewById(R.id.method_pay_credit_card_btn).performClick();
        row(root, R.id.premium_items_credit_card, 1).performClick();
        CheckBox saved = root.findViewById(R.id.user_prev_cc);
        View pay = root.findViewById(R.id.btn_pay_credit_card);
        // With a saved card the checkbox starts checked, the email field is hidden, and paying is
        // allowed without an email.
        assertTrue(saved.isChecked());
        assertEquals(LPApplication.getInstance().getString(R.string.str_wallet_user_previous_credit_card, "4111 **** **** 1111"),
                ((TextView) root.findViewById(R.id.prev_cc_number)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.cc_email).getVisibility());
        assertTrue(pay.isEnabled());
        pay.performClick();
        toast("Card payments are not available");
        // After the decline the saved card is unchecked and the new-card form is shown; paying
        // stays off until a valid email is entered.
        assertFalse(saved.isChecked());
        assertEquals(View.VISIBLE, root.findViewById(R.id.cc_email).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.card_input).getVisibility());
        assertFalse(pay.isEnabled());
    }

    @Test
    public void walletFromTheProfileSettingsOffersThePaymentMethodsAlsoWhenTurned() {
        UserHomeActivity home = logIn();
        // The menu item with id 2 and the constant dictionary are both awaited before the profile
        // is opened.
        TestSupport.waitUntil(() -> shadowOf(home).getOptionsMenu() != null && shadowOf(home).getOptionsMenu().findItem(2) != null
                && LPApplication.constantDictionary != null);
        shadowOf(home).getOptionsMenu().findItem(2).getActionView().performClick(); // my profile
        // Each tap waits for the view of the screen now on top, so the two taps move through two
        // screens in turn.
        tap(R.id.settings_container);
        tap(R.id.show_wallet);
        // The cast relies on the wallet already being on top right after the tap.
        WalletFragment wallet = (WalletFragment) UserHomeActivity.fragment;
        TestSupport.waitUntil(() -> wallet.getView() != null);
        assertEquals("Wallet", home.getSupportActionBar().getTitle().toString());
        View root = wallet.walletHelper.root;
        assertEquals(View.VISIBLE, root.findViewById(R.id.buy_premium_page_payment_method_pay_from_phone).getVisibility());
        assertEquals(List.of("1 week 99", "1 month 299"), rows(root, R.id.premium_items_phone));

        // turned: the layout is inflated again and its method buttons work
        Configuration turned = new Configuration(home.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        wallet.onConfigurationChanged(turned);
        View newRoot = wallet.walletHelper.root;
        // The wallet's root is replaced by a new view attached to the fragment's own view, and the
        // prices are filled again.
        assertTrue(newRoot != root && newRoot.getParent() == wallet.getView());
        assertEquals(List.of("1 week 99", "1 month 299"), rows(newRoot, R.id.premium_items_phone));
        newRoot.findViewById(R.id.method_pay_from_phone_btn).performClick();
        row(newRoot, R.id.premium_items_phone, 0).performClick();
        ((EditText) newRoot.findViewById(R.id.user_phone_number)).setText("9161234567");
        newRoot.findViewById(R.id.buy_premium_send_payment_request).performClick();
        toast("Mobile payments are not available");
        // After the refusal, the wallet is still the screen on top.
        assertTrue(UserHomeActivity.fragment == wallet);
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
    }

    // ---- helpers

    private static UserHomeActivity logIn() {
        // The account is registered once and reused by later tests while the static field holds
        // it.
        if (login == null) {
            login = register();
        }
        return TestSupport.logIn(login, "password1");
    }

    /** Logs in and asks for premium from the profile settings, as its activate button does. */
    private static View openBuyScreen() {
        logIn();
        return openBuyScreenLoggedIn();
    }

    private static View openBuyScreenLoggedIn() {
        ProfileSettingsFragment settings = new ProfileSettingsFragment();
        // The settings fragment is added directly to the home activity, so the buy screen opens
        // without any navigation.
        UserHomeActivity.addFragment(settings, "ru.zendavex.ui.EditMyProfileFragment", false);
        // The constant dictionary is awaited along with the view before the activate button is
        // tapped.
        TestSupport.waitUntil(() -> settings.getView() != null && LPApplication.constantDictionary != null);
        settings.getView().findViewById(R.id.activate_premium_button).performClick();
        TestSupport.waitUntil(() -> {
            PopupWindow p = popup();
            return p != null && p.isShowing() && p.getContentView().findViewById(R.id.buy_premium_popup_root) != null;
        });
        // The popup's content view is returned, so callers look up payment views inside the popup
        // and not inside the activity.
        return popup().getContentView();
    }

    /** Taps the view of the screen on top, once it is shown. */
    private static void tap(int id) {
        TestSupport.waitUntil(() -> UserHomeActivity.fragment.getView() != null);
        UserHomeActivity.fragment.getView().findViewById(id).performClick();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The price rows of a list: label and amount. */
    private static List<String> rows(View root, int list) {
        ViewGroup items = root.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView label = items.getChildAt(i).findViewById(R.id.label);
            // Children without a label, such as headers or spacers, are skipped, so the row
            // indexes used by row match this list.
            if (label != null) {
                rows.add(label.getText() + " " + ((TextView) items.getChildAt(i).findViewById(R.id.amount)).getText());
            }
        }
        return rows;
    }

    private static View row(View root, int list, int index) {
        ViewGroup items = root.findViewById(list);
        for (int i = 0; i < items.getChildCount(); i++) {
            // The counter goes down only on labelled children; for example, index 1 skips the
            // first labelled row and returns the second.
            if (items.getChildAt(i).findViewById(R.id.label) != null && index-- == 0) {
                return items.getChildAt(i);
            }
        }
        throw new AssertionError("no row");
    }

    private static void toast(String text) {
        // The text must match exactly, and the wait ends only when the latest toast is this one.
        TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A new account on the stand-in server, sent as the app's registration sends it. */
    private static String register() {
        // Same registration as the search tests, using a "buyer" login made unique with nanoTime.
        return new TestSupport.Account().register("buyer" + System.nanoTime() + "@test.example", "pass", "password1", "name", "Sam",
                "birthday", "1/1/" + (LocalDate.now().getYear() - 31), "orient", "3", "sex", "2", "spol", "2", "city", "4400",
                "m_purp", "2").login;
    }
}
