/*
 * Builds and drives a premium-purchase popup in which three method buttons switch between Google
 * Play, phone-payment and card-payment pages, each listing price rows that start a purchase.
 * Google Play rows come from the Play inventory, cached once in a static map, and phone and card
 * rows come from the "service" object of LPApplication.constantDictionary, with a string resource
 * as fallback. switchBuyPremiumPage shows one page, records currentPageId and calls updateUI,
 * which rebuilds that page's rows or, on the phone-number and card form pages, replays
 * lastClickedListener to rebuild the form. Phone and card submissions run server requests on
 * LPAsyncTask, and a new card then goes through the Cloudipsp SDK. Results are appended to the
 * caller's statParams list and reported to Flurry, Firebase and AppsFlyer.
 */
package ru.zendavex.utill;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cloudipsp.Card;
import cloudipsp.CardInputView;
import cloudipsp.Cloudipsp;
import cloudipsp.CloudipspWebView;
import cloudipsp.Currency;
import cloudipsp.Order;
import cloudipsp.Receipt;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Each instance keeps views found in root at construction, so it belongs to a single inflated
 * popup layout and is not meant to be moved to another root.
 */
public class BuyPremiumHelper {
    private Activity mActivity;
    /**
     * Holds the view id of the page last shown through switchBuyPremiumPage; updateUI switches on
     * it. It starts at the select-method page, and the constructor highlights a method without
     * changing this value.
     */
    public int currentPageId = SELECT_BUY_PREMIUM_METHOD;
    public View root;

    /**
     * Maps a row index 0 to 2 to {formatted price, title cut before its first "(", index as text}.
     * Being static, it is shared by every instance and built only on the first construction in the
     * process.
     */
    private static Map<Integer, String[]> buyPremiumGooglePlayArrayString;

    /**
     * Every page constant is a view id inside root, so a page can be shown directly with
     * findViewById, and updateUI can compare currentPageId against these values.
     */
    public static final int SELECT_BUY_PREMIUM_METHOD = R.id.buy_premium_page_select_payment_method;
    public static final int BUY_PREMIUM_METHOD_GOOGLE_PLAY = R.id.buy_premium_page_payment_method_google_play;
    public static final int BUY_PREMIUM_METHOD_PAY_FROM_PHONE = R.id.buy_premium_page_payment_method_pay_from_phone;
    public static final int BUY_PREMIUM_METHOD_PAY_CREDIT_CARD = R.id.buy_premium_page_payment_method_pay_credit_card;
    private static final int BUY_PREMIUM_ENTER_PHONE_NUMBER = R.id.buy_premium_page_enter_phone_number;
    private static final int BUY_PREMIUM_CONFIRM_PAYMENT = R.id.buy_premium_page_confirm_payment;
    private static final int BUY_PREMIUM_PAY_CREDIT_CARD_PROCESS = R.id.wallet_credit_card_payment_page;

    private PopupWindow currentPopup;
    private User user;
    /**
     * The constructor replaces this empty default with the caller's list object itself, so pairs
     * appended here are visible to the caller; this class only appends and never removes entries.
     */
    private ArrayList<NameValuePair> statParams = new ArrayList<NameValuePair>();

    private Context context;
    private ImageView method_google_play_img;
    private ImageView method_pay_from_phone_img;
    private ImageView method_pay_credit_card_img;
    private View method_google_play_btn;
    private View method_pay_from_phone_btn;
    private View method_pay_credit_card_btn;
    private Cloudipsp fondyCloudPsp;
    private CardInputView fondyCardInput;
    private CloudipspWebView fondy3DSecureWebView;
    /**
     * billId, merchantId and callBackURL are filled from the first successful new-card server
     * response and are not cleared anywhere in this class, so later card submissions on the same
     * instance reuse them.
     */
    private String billId;
    private String merchantId;
    private String callBackURL;
    /**
     * The click listener of the phone or card row that last opened a form page; updateUI calls it
     * again to rebuild that form after a page switch.
     */
    private View.OnClickListener lastClickedListener;

    /**
     * These keys select the price array in the service dictionary, and they serve as the default
     * service name when a price entry has no "service" field of its own.
     */
    private static final String BUY_PREMIUM_FROM_PHONE_SERVICE_NAME = "elite_mcp"; // Услуга для выставления чека
    private static final String BUY_PREMIUM_CREDIT_CARD_SERVICE_NAME = "elite_card"; // Услуга для выставления чека

    /**
     * root must contain the three method buttons and their images, because they are looked up here
     * and used without null checks. The application context is kept for loading drawables.
     */
    public BuyPremiumHelper(Activity mActivity, View root, User user, PopupWindow currentPopup, ArrayList<NameValuePair> statParams) {
        this.mActivity = mActivity;
        this.root = root;
        this.user = user;
        this.currentPopup = currentPopup;
        this.statParams = statParams;

        method_google_play_btn = this.root.findViewById(R.id.method_google_play_btn);
        method_pay_from_phone_btn = this.root.findViewById(R.id.method_pay_from_phone_btn);
        method_pay_credit_card_btn = this.root.findViewById(R.id.method_pay_credit_card_btn);
        method_google_play_img = (ImageView) this.root.findViewById(R.id.method_google_play_img);
        method_pay_from_phone_img = (ImageView) this.root.findViewById(R.id.method_pay_from_phone_img);
        method_pay_credit_card_img = (ImageView) this.root.findViewById(R.id.method_pay_credit_card_img);

        context = LPApplication.getInstance().getApplicationContext();

        // The map is created once, so if googleInventory was null at that moment it stays empty
        // for every later instance. The Google rows then fail inside setPriceRowGooglePlayText and
        // are skipped.
        if (buyPremiumGooglePlayArrayString == null) {
            buyPremiumGooglePlayArrayString = new HashMap<Integer, String[]>();

            if (LPApplication.getInstance().googleInventory != null) {
                // Reads the first three SKUs and stores them under keys 0, 1 and 2. Any exception
                // from these inventory lookups is not caught here, and it aborts the constructor.
                for (int i = 0; i < 3; i++) {
                    String sku = LPApplication.GOOGLE_SKU_SUBS_LIST[i];
                    // The title is split on "(" and only the first piece is kept, so "Title
                    // (Extra)" becomes "Title " with its trailing space. The index is stored as
                    // text and parsed back when the row is clicked.
                    String[] stringValues = new String[]{LPApplication.getInstance().googleInventory.getSkuDetails(sku).getPrice(), LPApplication.getInstance().googleInventory.getSkuDetails(sku).getTitle().split("\\(")[0], String.valueOf(i)};
                    buyPremiumGooglePlayArrayString.put(i, stringValues);
                }
            }
        }

        // Only the highlight depends on whether the inventory is loaded: Play is highlighted when
        // it is, and phone payment when it is not. The visible page is not changed here.
        if (LPApplication.getInstance().googleInventory != null) {
            setSelected(method_google_play_btn);
            setImageTint(method_google_play_img);
        } else {
            setSelected(method_pay_from_phone_btn);
            setImageTint(method_pay_from_phone_img);
        }

        // Each method button first switches the page, which rebuilds its rows through updateUI,
        // then moves the highlight and tint to itself and hides the soft keyboard.
        method_google_play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBuyPremiumPage(BUY_PREMIUM_METHOD_GOOGLE_PLAY);
                setSelected(method_google_play_btn);
                setImageTint(method_google_play_img);
                LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
            }
        });
        method_pay_from_phone_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBuyPremiumPage(BUY_PREMIUM_METHOD_PAY_FROM_PHONE);
                setSelected(method_pay_from_phone_btn);
                setImageTint(method_pay_from_phone_img);
                LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
            }
        });
        method_pay_credit_card_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBuyPremiumPage(BUY_PREMIUM_METHOD_PAY_CREDIT_CARD);
                setSelected(method_pay_credit_card_btn);
                setImageTint(method_pay_credit_card_img);
                LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
            }
        });
    }

    /**
     * Переключаемся на нужную страничку процесса покупки Премиума
     *
     * @param pageId
     */
    public void switchBuyPremiumPage(int pageId) {
        // Without a root there is nothing to show, so the call is ignored and currentPageId stays
        // as it was.
        if (this.root == null)
            return;
        // All six payment pages are hidden first, so afterwards only pageId among them is visible.
        // The select-method page is not in this list and keeps whatever visibility it already had.
        this.root.findViewById(R.id.buy_premium_page_payment_method_google_play).setVisibility(View.GONE);
        this.root.findViewById(R.id.buy_premium_page_payment_method_pay_from_phone).setVisibility(View.GONE);
        this.root.findViewById(R.id.buy_premium_page_enter_phone_number).setVisibility(View.GONE);
        this.root.findViewById(R.id.buy_premium_page_confirm_payment).setVisibility(View.GONE);
        this.root.findViewById(R.id.buy_premium_page_payment_method_pay_credit_card).setVisibility(View.GONE);
        this.root.findViewById(R.id.wallet_credit_card_payment_page).setVisibility(View.GONE);
        // pageId must name a view inside root; a missing view makes findViewById return null, and
        // the resulting exception is not caught in this method.
        this.root.findViewById(pageId).setVisibility(View.VISIBLE);
        this.currentPageId = pageId;

        // updateUI runs after currentPageId is updated, because it chooses what to rebuild from
        // that field.
        updateUI();
    }

    /**
     * Resets all three method buttons to the gray circle before giving the chosen one the pink
     * circle, so exactly one button looks selected even when the same one is chosen again.
     */
    private void setSelected(View selectedView) {
        method_google_play_btn.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.circle_light_gray_background));
        method_pay_from_phone_btn.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.circle_light_gray_background));
        method_pay_credit_card_btn.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.circle_light_gray_background));
        selectedView.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.circle_pink_background));
    }
    /**
     * Works like setSelected for the icons: every colour filter is cleared first, then only the
     * chosen icon is tinted white.
     */
    private void setImageTint(ImageView imageView) {
        //clear image tint
        method_google_play_img.clearColorFilter();
        method_pay_from_phone_img.clearColorFilter();
        method_pay_credit_card_img.clearColorFilter();
        //set image tint
        imageView.setColorFilter(Color.argb(255, 255, 255, 255)); // White Tint
    }


    /**
     * Обновляем интерфейс окна покупки премиума
     */
    public synchronized void updateUI() {
        // A popup without a root has no page to rebuild, so the update stops here.
        if (this.root == null) {
            return;
        }

        // Подгрузим Константный справочник с ценами на покупку разных услуг
        if (LPApplication.constantDictionary == null) {
            // The load is asynchronous and is not awaited, so this pass may still find the
            // dictionary null.
            LPApplication.getInstance().getAccountService().getConstantDictionaryAsync();
        }

        switch (this.currentPageId) {
            case BUY_PREMIUM_METHOD_PAY_CREDIT_CARD:
                try {
                    // If the dictionary is still null, this dereference throws and the catch below
                    // only prints it. removeAllViews has not run yet, so any existing rows stay on
                    // screen until a later update.
                    JSONObject constantServiceDictionary = LPApplication.constantDictionary.optJSONObject("service");
                    if (constantServiceDictionary == null) {
                        // Used only when the dictionary has no "service" object. The resource must
                        // hold JSON with the same shape, or the parse throws into the catch.
                        constantServiceDictionary = new JSONObject(LPApplication.getInstance().getString(R.string.str_buy_premium_credit_card_data));
                    }

                    // Each array element must provide "amount" as an integer string plus "label"
                    // and "notify"; "service" and "currency" are optional and have defaults.
                    JSONArray paymentArray = constantServiceDictionary.getJSONArray(BUY_PREMIUM_CREDIT_CARD_SERVICE_NAME);
                    ((LinearLayout) this.root.findViewById(R.id.premium_items_credit_card)).removeAllViews();

                    // Only the first two entries are shown. With just one entry, getJSONObject(1)
                    // throws after the first row is built, and the catch leaves that single row in
                    // place.
                    for (int i = 0; i < 2; i++) {
                        setPriceRowCreditCardText(i, paymentArray.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BUY_PREMIUM_METHOD_PAY_FROM_PHONE:
                try {
                    JSONObject constantServiceDictionary = LPApplication.constantDictionary.optJSONObject("service");
                    if (constantServiceDictionary == null) {
                        constantServiceDictionary = new JSONObject(LPApplication.getInstance().getString(R.string.str_buy_premium_from_phone_data));
                    }
                    // Same lookup as the card case, with the phone service key and fallback
                    // resource. A missing key throws JSONException before the list is cleared.
                    JSONArray paymentArray = constantServiceDictionary.getJSONArray(BUY_PREMIUM_FROM_PHONE_SERVICE_NAME);
                    ((LinearLayout) this.root.findViewById(R.id.premium_items_phone)).removeAllViews();

                    for (int i = 0; i < 2; i++) {
                        setPriceRowFromPhoneText(i, paymentArray.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BUY_PREMIUM_METHOD_GOOGLE_PLAY:
                ((LinearLayout) this.root.findViewById(R.id.premium_items_google)).removeAllViews();
                for (int i = 0; i < 2; i++) {
                    setPriceRowGooglePlayText(i);
                }
                break;
            case BUY_PREMIUM_ENTER_PHONE_NUMBER:
            // Both form pages are rebuilt by replaying the row listener that opened them. That
            // listener sets lastClickedListener to null around its own page switch, so the replay
            // does not call itself again.
            case BUY_PREMIUM_PAY_CREDIT_CARD_PROCESS:
                if (lastClickedListener != null) {
                    // A null view is passed; the row listeners in this class never read their view
                    // argument.
                    lastClickedListener.onClick(null);
                }
            // The form-page cases fall through to here and only break.
            default:
                break;
        }
        // Requests a redraw of the whole popup after its rows or form were rebuilt.
        this.root.invalidate();
    }

    /**
     * Заполняем виджет Google Play вариантами покупки премиума
     *
     * @param operatorIndex
     */
    private boolean setPriceRowGooglePlayText(final int operatorIndex) {
        if (this.root == null) {
            return false;
        }
        try {
            // Ищем кнопку выбора услуги
            Button payment = (Button) this.root.findViewWithTag(buyPremiumGooglePlayArrayString.get(operatorIndex)[0]);
            LayoutInflater vi = (LayoutInflater) LPApplication.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row view is inflated on every call, and the click listener below is attached
            // to this instance.
            View itemIndex = vi.inflate(R.layout.wallet_payment_item, null);
            if (payment == null) {
                // Создаём кнопку услуги
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                lp.setMargins(margin, margin, margin, 0);
                ((TextView) itemIndex.findViewById(R.id.label)).setText(buyPremiumGooglePlayArrayString.get(operatorIndex)[1] + " " + LPApplication.getInstance().getResources().getString(R.string.str_for) + " " + buyPremiumGooglePlayArrayString.get(operatorIndex)[0]);

                ((ImageView) itemIndex.findViewById(R.id.item_hit)).setVisibility(operatorIndex == 0 ? View.VISIBLE : View.GONE);
                ((TextView) itemIndex.findViewById(R.id.ruble_sign)).setVisibility(View.GONE);
                ((ImageView) itemIndex.findViewById(R.id.item_icon)).setImageResource(operatorIndex == 0 ? R.drawable.icon_premium_7_days_premium : R.drawable.icon_premium_30_days_premium);
                itemIndex.setBackgroundResource(operatorIndex == 0 ? R.drawable.rounded_gradient_bg_gray_stroke_rad_10 : R.drawable.rounded_white_bg_gray_stroke_rad_10);
                ((LinearLayout) this.root.findViewById(R.id.premium_items_google)).addView(itemIndex, lp);

            }
            // Captured so the span text, the notify tag and the amount field all use the same
            // price string.
            final String priceString = buyPremiumGooglePlayArrayString.get(operatorIndex)[0];
            itemIndex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parses back the index stored in the map's third element; as built in the
                    // constructor it equals operatorIndex, and it selects both the SKU and the
                    // purchase product.
                    int productIndex = Integer.parseInt(buyPremiumGooglePlayArrayString.get(operatorIndex)[2]);
                    // The SKU and type "gp" are appended to the shared list on every click, so
                    // repeated clicks add repeated pairs.
                    statParams.add(new BasicNameValuePair("value", LPApplication.GOOGLE_SKU_SUBS_LIST[productIndex]));
                    statParams.add(new BasicNameValuePair("type", "gp"));
                    // The actual Play purchase is handed to the account service, which receives
                    // the popup, the product index and the statistics collected so far.
                    LPApplication.getInstance().getAccountService().runBuyPremiumPlayGoogleSequence(currentPopup, productIndex, false, statParams);
                }
            });

            // Установим цвет текста кнопки
            SpannableStringBuilder sp = new SpannableStringBuilder();
            // The span covers the whole appended price, from offset 0 to its length, colouring the
            // entire text black.
            int sstart = sp.length();
            sp.append(priceString);
            sp.setSpan(new ForegroundColorSpan(Color.BLACK), sstart, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The notify view is found by the tag price + "_tv", or created, tagged, given margins
            // and added once. Its text is then set, and it is always left hidden.
            TextView notify = (TextView) this.root.findViewWithTag(priceString + "_tv");
            if (notify == null) {
                notify = new TextView(mActivity);
            }
            if (notify != null) {
                if (notify.getTag() == null) {
                    notify.setTag(priceString + "_tv");
                    notify.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout.LayoutParams) notify.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    ((LinearLayout.LayoutParams) notify.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    ((LinearLayout.LayoutParams) notify.getLayoutParams()).bottomMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
                    notify.setGravity(Gravity.CENTER);
                    notify.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    ((LinearLayout) this.root.findViewById(R.id.premium_items_google)).addView(notify);
                }
                notify.setText(sp);
                notify.setVisibility(View.GONE);
                ((TextView) itemIndex.findViewById(R.id.amount)).setText(priceString);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Заполняем виджет оплаты с телефона вариантами покупки премиума
     *
     * @param operatorIndex
     * @param jsPriceObject
     */
    private boolean setPriceRowFromPhoneText(int operatorIndex, JSONObject jsPriceObject) {
        if (this.root == null) {
            return false;
        }
        try {
            LayoutInflater vi = (LayoutInflater) LPApplication.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemIndex = vi.inflate(R.layout.wallet_payment_item, null);

            // Ищем кнопку выбора услуги
            Button payment = (Button) this.root.findViewWithTag(jsPriceObject.getString("amount"));
            if (payment == null) {
                // Создаём кнопку услуги
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                lp.setMargins(margin, margin, margin, 0);
                ((TextView) itemIndex.findViewById(R.id.label)).setText(jsPriceObject.getString("label"));
                ((TextView) itemIndex.findViewById(R.id.amount)).setText(jsPriceObject.getString("amount"));
                ((ImageView) itemIndex.findViewById(R.id.item_hit)).setVisibility(operatorIndex == 0 ? View.VISIBLE : View.GONE);
                ((ImageView) itemIndex.findViewById(R.id.item_icon)).setImageResource(operatorIndex == 0 ? R.drawable.icon_premium_30_days_premium : R.drawable.icon_premium_7_days_premium);
                itemIndex.setBackgroundResource(operatorIndex == 0 ? R.drawable.rounded_gradient_bg_gray_stroke_rad_10 : R.drawable.rounded_white_bg_gray_stroke_rad_10);
                ((LinearLayout) this.root.findViewById(R.id.premium_items_phone)).addView(itemIndex, lp);
            }

            // The amount must be an integer string. Because the row has already been added at this
            // point, a bad value leaves that row without a click handler and makes the method
            // return false.
            final int price = Integer.parseInt(jsPriceObject.getString("amount")); // Цена для оплаты услуг по номеру телефона

            // Opens the phone-number form for this price and wires its send button; updateUI also
            // calls this again to rebuild the form.
            itemIndex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View currentButton) {
                    // Clearing the field keeps the page switch from replaying an earlier listener.
                    // Storing this listener afterwards lets later updateUI calls rebuild this same
                    // form.
                    lastClickedListener = null;
                    switchBuyPremiumPage(BUY_PREMIUM_ENTER_PHONE_NUMBER);
                    lastClickedListener = this;
                    // Установим введённый номер телефона, если он есть
                    final String phoneNumberShared = LPApplication.getInstance().getSharedPreferences("phoneNumber", Context.MODE_PRIVATE).getString(user.login + "_phoneNumber", "");

                    View buy_premium_popup_root = root.findViewById(R.id.buy_premium_popup_root);
                    // Tapping the popup background hides the soft keyboard at once and again 300
                    // ms later on the main thread's handler.
                    buy_premium_popup_root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);
                        }
                    });
                    final Button btn = (Button) root.findViewById(R.id.buy_premium_send_payment_request);
                    // The send button is enabled only for exactly ten characters: nine or eleven
                    // leave it disabled and drawn at half opacity.
                    btn.setEnabled(phoneNumberShared.length() == 10);
                    btn.setAlpha(phoneNumberShared.length() == 10 ? 1f : 0.5f);
                    final EditText phone_number = (EditText) root.findViewById(R.id.user_phone_number);
                    phone_number.setText(phoneNumberShared);
                    phone_number.requestFocus();
                    // On every keystroke the ten-character rule is checked again and the text is
                    // saved synchronously with commit, so the form is pre-filled the next time it
                    // opens.
                    phone_number.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            btn.setEnabled(s.length() == 10);
                            btn.setAlpha(s.length() == 10 ? 1f : 0.5f);
                            LPApplication.getInstance().getSharedPreferences("phoneNumber", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString(user.login + "_phoneNumber", s.toString())
                                    .commit();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // This is the same view as btn; the click handler is set here, while btn is
                    // already controlled by the length rule.
                    final Button sendButton = (Button) root.findViewById(R.id.buy_premium_send_payment_request);
                    // A per-entry "service" value wins, and BUY_PREMIUM_FROM_PHONE_SERVICE_NAME is
                    // used when the entry has none.
                    final String serviceName = jsPriceObject.optString("service", BUY_PREMIUM_FROM_PHONE_SERVICE_NAME);
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View currentButton) {
                            // The number is read when the button is tapped, so the request uses
                            // whatever is in the field at that moment.
                            final String requestPhoneNumber = phone_number.getText().toString();

                            LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);
                            // Buttons in root are disabled and the progress bar is shown while the
                            // request runs, which blocks a second submission.
                            LPApplication.getInstance().setEnabledButtonsState(root, false, false);
                            View progressBar = root.findViewById(R.id.payment_process_progress_request_number);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            new LPAsyncTask<String, Void, LPResponse>(null) {
                                @Override
                                protected LPResponse doInBackground(String... params) {
                                    // Runs off the main thread; the "track" value is taken from
                                    // the shared statistics list and sent with the phone, price
                                    // and service.
                                    String track = LPApplication.getValueFromNVP(statParams, "track");
                                    return LPApplication.getInstance().getAccountService().requestPaymentWithPhoneNumber(requestPhoneNumber, String.valueOf(price), serviceName, track);
                                }

                                @Override
                                protected void onPostExecute(LPResponse lpResponse) {
                                    super.onPostExecute(lpResponse);
                                    // Buttons and the progress bar are restored before the result
                                    // is checked, so both outcomes leave the form usable.
                                    LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                    View progressBar = root.findViewById(R.id.payment_process_progress_request_number);
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                    if (lpResponse.ok) { // Удачное создание заявки на отпраку СМС
                                        // The Flurry call is wrapped separately so a logging
                                        // failure cannot stop the page switch and statistics that
                                        // follow.
                                        try {
                                            HashMap<String, String> articleParams = new HashMap<String, String>();
                                            articleParams.put("n", requestPhoneNumber);
                                            articleParams.put("price", String.valueOf(price));
                                            articleParams.put("user", user.login);
                                            articleParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
                                            FlurryAgent.logEvent("BUY_PREMIUM_FROM_PHONE_REQUEST", articleParams);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // On success the confirmation page is shown, and the price
                                        // with type "mk" is appended to the shared list before it
                                        // is sent as premium statistics.
                                        switchBuyPremiumPage(BUY_PREMIUM_CONFIRM_PAYMENT);
                                        statParams.add(new BasicNameValuePair("value", String.valueOf(price)));
                                        statParams.add(new BasicNameValuePair("type", "mk"));
                                        LPApplication.getInstance().getAccountService().addPremiumStatistic(statParams);
                                        // Throughout this class the event-name index is 1 on
                                        // success paths and 2 on failure paths.
                                        LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 1), null);
                                        try {
                                            Map<String, Object> eventValue = new HashMap<String, Object>();
                                            eventValue.put("af_currency", "RUB");
                                            // Reported revenue is 75 percent of the price, so a
                                            // price of 300 gives 225.0 with currency RUB.
                                            eventValue.put("af_revenue", price * 0.75f);
                                            AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                                        } catch (Exception e) {

                                        }
                                        AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "subscription_mk_ok", null);
                                    } else { // Ошибка при создании заявки на отправку СМС
                                        try {
                                            // The error text comes from the raw server response
                                            // parsed as JSON. A JSONException is only logged, and
                                            // the method then still returns to the select-method
                                            // page.
                                            String strErrorDescription = new JSONObject(lpResponse.strServerResponse).optString("error");
                                            if (strErrorDescription == null) {
                                                strErrorDescription = lpResponse.strErr.toString();
                                            }
                                            Log.e("TEST", "service payment error: " + strErrorDescription);
                                            HashMap<String, String> articleParams = new HashMap<String, String>();
                                            articleParams.put("request number", requestPhoneNumber);
                                            articleParams.put("request amount", String.valueOf(price));
                                            articleParams.put("server answer", lpResponse.strServerResponse);
                                            FlurryAgent.logEvent("request premium payment ERROR", articleParams);
                                            // Html.fromHtml followed by toString turns any markup
                                            // in the server text into plain text for the toast.
                                            LPApplication.getInstance().showToast(Html.fromHtml(strErrorDescription).toString(), Toast.LENGTH_LONG);
                                        } catch (JSONException e) {
                                            Log.e("TEST", "", e);
                                        }
                                        switchBuyPremiumPage(SELECT_BUY_PREMIUM_METHOD);
                                        LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 2), null);
                                    }
                                }
                            }.executeInThreadPool();
                        }
                    });
                }
            });

            // Same notify handling as the Google rows, with the tag built from the parsed integer
            // price.
            TextView notify = (TextView) this.root.findViewWithTag(price + "_tv");
            if (notify == null) {
                notify = new TextView(mActivity);
            }
            if (notify != null) {
                if (notify.getTag() == null) {
                    notify.setTag(price + "_tv");
                    notify.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout.LayoutParams) notify.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    ((LinearLayout.LayoutParams) notify.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    ((LinearLayout.LayoutParams) notify.getLayoutParams()).bottomMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
                    notify.setGravity(Gravity.CENTER);
                    notify.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    ((LinearLayout) this.root.findViewById(R.id.premium_items_phone)).addView(notify);
                }
                // The entry must contain "notify"; if it does not, getString throws, the catch
                // prints the error and the method returns false.
                notify.setText(jsPriceObject.getString("notify"));
                notify.setVisibility(View.GONE);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Заполняем виджет оплаты банковской картой вариантами покупки премиума
     *
     * @param operatorIndex
     * @param jsPriceObject
     */
    private boolean setPriceRowCreditCardText(final int operatorIndex, JSONObject jsPriceObject) {
        if (this.root == null) {
            return false;
        }
        try {
            // Ищем кнопку выбора услуги
            Button payment = (Button) this.root.findViewWithTag("cc" + jsPriceObject.getString("amount"));
            Button currentPayment = payment == null ? new Button(mActivity) : payment;

            LayoutInflater vi = (LayoutInflater) LPApplication.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemIndex = vi.inflate(R.layout.wallet_payment_item, null);
            if (payment == null) {
                // Создаём кнопку услуги
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                lp.setMargins(margin, margin, margin, 0);
                ((TextView) itemIndex.findViewById(R.id.label)).setText(jsPriceObject.getString("label"));
                ((TextView) itemIndex.findViewById(R.id.amount)).setText(jsPriceObject.getString("amount"));
                ((ImageView) itemIndex.findViewById(R.id.item_hit)).setVisibility(operatorIndex == 0 ? View.VISIBLE : View.GONE);
                ((ImageView) itemIndex.findViewById(R.id.item_icon)).setImageResource(operatorIndex == 0 ? R.drawable.icon_premium_30_days_premium : R.drawable.icon_premium_7_days_premium);
                itemIndex.setBackgroundResource(operatorIndex == 0 ? R.drawable.rounded_gradient_bg_gray_stroke_rad_10 : R.drawable.rounded_white_bg_gray_stroke_rad_10);
                ((LinearLayout) this.root.findViewById(R.id.premium_items_credit_card)).addView(itemIndex, lp);
            }
            // Same integer rule as the phone rows: it runs after the row has been added, and a bad
            // value returns false and leaves the row without a click handler.
            final int price = Integer.parseInt(jsPriceObject.getString("amount")); // Цена для оплаты услуг картой

            currentPayment.setText(jsPriceObject.getString("label"));
            itemIndex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View currentButton) {
                    // On devices not flagged as tablets, the screen is locked to portrait before
                    // the card form opens.
                    if (!LPApplication.isTablet) {
                        UserHomeActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
                    }
                    // Same recursion guard as the phone rows: the field is cleared during the page
                    // switch, then set to this listener so updateUI can rebuild the card form.
                    lastClickedListener = null;
                    switchBuyPremiumPage(BUY_PREMIUM_PAY_CREDIT_CARD_PROCESS);
                    lastClickedListener = this;
                    // Установим введённый текст email, если он есть
                    String creditCardNotificationEmail = LPApplication.getInstance().getSharedPreferences("creditCardNotificationEmail", Context.MODE_PRIVATE).getString(user.login + "_creditCardNotificationEmail", "");
                    final String serviceName = jsPriceObject.optString("service", BUY_PREMIUM_CREDIT_CARD_SERVICE_NAME);
                    String currencyStringFromServer = jsPriceObject.optString("currency", "RUB");
                    final Currency serviceCurrency = currencyStringFromServer.equals("RUB") ? Currency.RUB : Currency.RUB;

                    // The soft keyboard is opened 300 ms later on the main thread's handler rather
                    // than at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LPApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 1, 0);
                        }
                    }, 300);
                    // These SDK views are kept in fields because the send handler below builds the
                    // Cloudipsp client with the web view and reads the card from the input.
                    fondyCardInput = (CardInputView) root.findViewById(R.id.card_input);
                    fondyCardInput.setHelpedNeeded(false); // Убираем нажатие для открытия окна с поддержкой
                    fondy3DSecureWebView = (CloudipspWebView) root.findViewById(R.id.web_view);
                    final Button btn = (Button) root.findViewById(R.id.btn_pay_credit_card);
                    // AtomicBoolean serves as a mutable holder that the anonymous watcher,
                    // checkbox listener and button code can all read and update, since captured
                    // locals must be effectively final.
                    final AtomicBoolean emailValid = new AtomicBoolean(Patterns.EMAIL_ADDRESS.matcher(creditCardNotificationEmail).matches());
                    btn.setEnabled(emailValid.get());
                    btn.setAlpha(emailValid.get() ? 1f : 0.5f);
                    final View cc_email_text = root.findViewById(R.id.cc_email_text);
                    final EditText cc_email = (EditText) root.findViewById(R.id.cc_email);
                    cc_email.setText(creditCardNotificationEmail); // Заполним email пользователя
                    cc_email.requestFocus();
                    // Each edit rechecks the text against Patterns.EMAIL_ADDRESS, updates the
                    // button and saves the text synchronously for the next time the form opens.
                    cc_email.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            emailValid.set(Patterns.EMAIL_ADDRESS.matcher(s).matches());
                            btn.setEnabled(emailValid.get());
                            btn.setAlpha(emailValid.get() ? 1f : 0.5f);
                            LPApplication.getInstance().getSharedPreferences("creditCardNotificationEmail", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString(user.login + "_creditCardNotificationEmail", s.toString())
                                    .commit();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    final CheckBox payPrevCard = (CheckBox) root.findViewById(R.id.user_prev_cc);
                    // When the saved-card box is checked, the email and card inputs are hidden and
                    // the button is enabled. When it is unchecked, the inputs come back and the
                    // button follows the email check.
                    final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            cc_email_text.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                            cc_email.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                            fondyCardInput.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                            // The condition reduces to isChecked or emailValid: checked with an
                            // empty email gives enabled, and unchecked with an invalid email gives
                            // disabled.
                            btn.setEnabled(isChecked || (!isChecked && emailValid.get()));
                            btn.setAlpha(isChecked || (!isChecked && emailValid.get()) ? 1f : 0.5f);
                        }
                    };

                    // The saved-card option appears only when the user has a non-empty masked
                    // card, and it is then checked by default.
                    if (user.cardMasked != null && !user.cardMasked.isEmpty()) {
                        root.findViewById(R.id.user_prev_container).setVisibility(View.VISIBLE);
                        payPrevCard.setChecked(true); // Делаем по умолчанию включенным
                        ((TextView) root.findViewById(R.id.prev_cc_number)).setText(LPApplication.getInstance().getString(R.string.str_wallet_user_previous_credit_card, user.cardMasked));
                        // setChecked ran before the listener was attached, so the listener is
                        // called directly here to hide the inputs and enable the button.
                        checkedListener.onCheckedChanged(payPrevCard, true);
                        payPrevCard.setOnCheckedChangeListener(checkedListener);
                    }

                    final Button send_request = btn;
                    send_request.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View currentButton) {
                            // The email is read at tap time for the Flurry logs; the order below
                            // reads the field again when the response arrives.
                            final String creditCardEmailValue = cc_email.getText().toString();

                            LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);
                            // Buttons are disabled and the progress bar is shown until a response,
                            // SDK callback or card-input error restores them.
                            LPApplication.getInstance().setEnabledButtonsState(root, false, false);
                            View progressBar = root.findViewById(R.id.creditcard_payment_process_progress);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            // The checkbox state is captured at tap time, so toggling it during
                            // the request does not change which branch handles the response.
                            final boolean useReccurent = payPrevCard.isChecked();
                            new LPAsyncTask<String, Void, LPResponse>(null) {
                                @Override
                                protected LPResponse doInBackground(String... params) { // Запрашиваем с сервера данные по оплате
                                    // Once a bill id exists, no new server request is made. A
                                    // locally built LPResponse with code 0 is returned, and the
                                    // stored bill data is reused.
                                    if ((billId != null && !billId.isEmpty())) {
                                        return new LPResponse(0, "", "");
                                    }
                                    String track = LPApplication.getValueFromNVP(statParams, "track");
                                    return LPApplication.getInstance().getAccountService().requestPaymentWithCreditCard(String.valueOf(price), serviceName, track, useReccurent);
                                }

                                @Override
                                protected void onPostExecute(LPResponse lpResponse) {
                                    super.onPostExecute(lpResponse);

                                    if (lpResponse.ok) {

                                        // A new card goes through the SDK; a checked saved-card
                                        // option takes the recurrent branch further below.
                                        if (!useReccurent) {
                                            // Подгружаем данные для создания платежа
                                            if (billId == null || billId.isEmpty()) {
                                                billId = lpResponse.jsResponse.optString("bill_id");
                                                merchantId = lpResponse.jsResponse.optString("merchant_id");
                                                callBackURL = lpResponse.jsResponse.optString("callback_url");
                                            }
                                            String email = cc_email.getText().toString();
                                            // The description is formatted with the price and the
                                            // currency string from the entry, which defaults to
                                            // "RUB".
                                            String orderDescription = LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment, price, currencyStringFromServer);
                                            try {
                                                // merchantId must parse as an int; an empty or
                                                // non-numeric value throws into the catch below,
                                                // which shows the payment-failed toast.
                                                fondyCloudPsp = new Cloudipsp(Integer.parseInt(merchantId), fondy3DSecureWebView);
                                                // Shown when the card input rejects its data: it
                                                // displays the message and restores the buttons and
                                                // progress bar, because no payment callback will
                                                // follow in that case.
                                                CardInputView.ConfirmationErrorHandler errorHandler = new CardInputView.ConfirmationErrorHandler() {
                                                    @Override
                                                    public void onCardInputErrorCatched(CardInputView cardInputView, EditText editText, String message) {
                                                        LPApplication.getInstance().showToast(message, Toast.LENGTH_LONG);
                                                        LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                                        View progressBar = root.findViewById(R.id.creditcard_payment_process_progress);
                                                        if (progressBar != null) {
                                                            progressBar.setVisibility(View.INVISIBLE);
                                                        }

                                                    }

                                                    @Override
                                                    public void onCardInputErrorClear(CardInputView cardInputView, EditText editText) {
                                                    }
                                                };

                                                // Only a non-null Card goes on to payment; after a
                                                // null result the error handler has already restored
                                                // the form.
                                                Card card = fondyCardInput.confirm(errorHandler);
                                                if (card != null) {
                                                    // The order amount is the price multiplied by 100,
                                                    // so 499 becomes 49900. The stored bill id is passed
                                                    // as the order's id.
                                                    Order order = new Order(price * 100, serviceCurrency, billId, orderDescription, email);
                                                    order.setServerCallbackUrl(callBackURL);
                                                    // The order carries the server callback URL from the
                                                    // bill response and is marked as requiring a
                                                    // recurrent token.
                                                    order.setRequiredRecToken(true);

                                                    Log.v("TEST", "card:order start");

                                                    fondyCloudPsp.pay(card, order, new Cloudipsp.PayCallback() {
                                                        @Override
                                                        public void onPaidProcessed(Receipt receipt) {
                                                            Log.v("TEST", "card:onPaidProcessed:status:" + receipt.status);
                                                            // Only the approved status counts as success; every
                                                            // other receipt status shows the failed toast and
                                                            // sends event index 2.
                                                            if (receipt.status == Receipt.Status.approved) {

                                                                try {
                                                                    HashMap<String, String> articleParams = new HashMap<String, String>();
                                                                    articleParams.put("email", creditCardEmailValue);
                                                                    articleParams.put("servicename", serviceName);
                                                                    articleParams.put("price", String.valueOf(price) + " " + String.valueOf(serviceCurrency));
                                                                    articleParams.put("user", user.login);
                                                                    articleParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
                                                                    FlurryAgent.logEvent("BUY_PREMIUM_FROM_CREDIT_CARD", articleParams);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                // The price and type "cc" are appended to the shared
                                                                // list before it is sent as premium statistics.
                                                                statParams.add(new BasicNameValuePair("value", String.valueOf(price)));
                                                                statParams.add(new BasicNameValuePair("type", "cc"));
                                                                LPApplication.getInstance().getAccountService().addPremiumStatistic(statParams);
                                                                LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_success, price, serviceCurrency));
                                                                // This call does not check currentPopup for null,
                                                                // unlike the recurrent branch.
                                                                currentPopup.dismiss();
                                                                LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 1), null);
                                                                Log.v("TEST", "Paid " + receipt.status.name()
                                                                        + "\nPaymentId:" + receipt.paymentId
                                                                        + "\n Signature:" + receipt.signature
                                                                        + "\n paymentSystem:" + receipt.paymentSystem
                                                                        + "\n cardType:" + receipt.cardType
                                                                        + "\n maskedCard:" + receipt.maskedCard
                                                                        + "\n status:" + receipt.status);
                                                                AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "subscription_card_ok", null);
                                                                try {
                                                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                                                    eventValue.put("af_currency", "RUB");
                                                                    // Reported revenue is 98 percent of the price, so
                                                                    // 500 gives 490.0 with currency RUB.
                                                                    eventValue.put("af_revenue", price * 0.98f);
                                                                    AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                                                                } catch (Exception e) {

                                                                }
                                                            } else {
                                                                LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_failed, price, serviceCurrency));
                                                                LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 2), null);
                                                            }
                                                            // Runs after both receipt outcomes, so the form is
                                                            // usable again whether or not payment was approved.
                                                            LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                                            View progressBar = root.findViewById(R.id.creditcard_payment_process_progress);
                                                            if (progressBar != null) {
                                                                progressBar.setVisibility(View.INVISIBLE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onPaidFailure(Cloudipsp.Exception e) {

                                                            Log.v("TEST", "card:onPaidFailure");

                                                            // Each known SDK exception type gets its own toast
                                                            // text; anything else falls back to "Payment
                                                            // Failed".
                                                            if (e instanceof Cloudipsp.Exception.Failure) {
                                                                final Cloudipsp.Exception.Failure f = (Cloudipsp.Exception.Failure) e;
                                                                final String msg = "Failure\nErrorCode: "
                                                                        + f.errorCode + "\nMessage: "
                                                                        + f.getMessage() + "\nRequestId: "
                                                                        + f.requestId;
                                                                LPApplication.getInstance().showToast(msg, Toast.LENGTH_LONG);
                                                            } else if (e instanceof Cloudipsp.Exception.NetworkSecurity) {
                                                                LPApplication.getInstance().showToast("Network security error: " + e.getMessage(), Toast.LENGTH_LONG);
                                                            } else if (e instanceof Cloudipsp.Exception.ServerInternalError) {
                                                                LPApplication.getInstance().showToast("Internal server error: " + e.getMessage(), Toast.LENGTH_LONG);
                                                            } else if (e instanceof Cloudipsp.Exception.NetworkAccess) {
                                                                LPApplication.getInstance().showToast("Network error", Toast.LENGTH_LONG);
                                                            } else {
                                                                LPApplication.getInstance().showToast("Payment Failed", Toast.LENGTH_LONG);
                                                            }
                                                            e.printStackTrace();
                                                            // As after a receipt, the buttons and progress bar
                                                            // are restored and the failure event index 2 is
                                                            // sent.
                                                            LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                                            View progressBar = root.findViewById(R.id.creditcard_payment_process_progress);
                                                            if (progressBar != null) {
                                                                progressBar.setVisibility(View.INVISIBLE);
                                                            }
                                                            LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 2), null);
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_failed, price, serviceCurrency));
                                            }
                                        } else { // Экран с рекуррентным проведением оплаты
                                            // A successful server response is treated as a
                                            // completed payment here, and no SDK call is made.
                                            // Reported revenue is 97 percent, so 500 gives 485.0.
                                            LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_success, price, serviceCurrency));
                                            LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 1), null);
                                            AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "subscription_card_ok", null);
                                            try {
                                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                                eventValue.put("af_currency", "RUB");
                                                eventValue.put("af_revenue", price * 0.97f);
                                                AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                                            } catch (Exception e) {

                                            }
                                            // The popup is closed when one exists; otherwise
                                            // mActivity is cast to UserHomeActivity to go back, so
                                            // the activity must be of that type.
                                            if (currentPopup != null) {
                                                currentPopup.dismiss();
                                            } else if (mActivity != null) {
                                                ((UserHomeActivity) mActivity).backButtonPress(null);
                                            }
                                        }
                                    } else { // Не удалось получить данных с сервера
                                        try {
                                            // Server failure restores the form first, so the error
                                            // toast appears over a usable screen.
                                            LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                                            View progressBar = root.findViewById(R.id.creditcard_payment_process_progress);
                                            if (progressBar != null) {
                                                progressBar.setVisibility(View.INVISIBLE);
                                            }
                                            // After a failed saved-card attempt the box is cleared
                                            // and the listener is also called directly, so the
                                            // email and card inputs reappear whether or not a
                                            // listener was attached.
                                            if (useReccurent) {
                                                payPrevCard.setChecked(false);
                                                checkedListener.onCheckedChanged(payPrevCard, false);
                                            }
                                            // The error is read from the parsed response JSON. Any
                                            // exception in this block, including a missing
                                            // jsResponse, is only logged, and the failure event is
                                            // still sent.
                                            String strErrorDescription = lpResponse.jsResponse.optString("error");
                                            if (strErrorDescription == null) {
                                                strErrorDescription = lpResponse.strErr.toString();
                                            }
                                            Log.e("TEST", "service payment error: " + strErrorDescription);
                                            HashMap<String, String> articleParams = new HashMap<String, String>();
                                            articleParams.put("email", creditCardEmailValue);
                                            articleParams.put("servicename", serviceName);
                                            articleParams.put("request amount", String.valueOf(price));
                                            articleParams.put("server answer", lpResponse.strServerResponse);
                                            FlurryAgent.logEvent("request premium payment ERROR", articleParams);
                                            LPApplication.getInstance().showToast(Html.fromHtml(strErrorDescription).toString(), Toast.LENGTH_LONG);
                                        } catch (Exception e1) {
                                            Log.e("TEST", "", e1);
                                        }
                                        LPApplication.sendFireBaseEvent(LPApplication.getFireBaseEventName(statParams, 2), null);
                                    }
                                }
                            }.executeInThreadPool();
                        }
                    });
                }
            });

            // Same notify handling as the other rows, tagged with the "cc" prefix plus the integer
            // price, for example "cc499_tv".
            TextView notify = (TextView) this.root.findViewWithTag("cc" + price + "_tv");
            if (notify == null) {
                notify = new TextView(mActivity);
            }
            if (notify != null) {
                if (notify.getTag() == null) {
                    notify.setTag("cc" + price + "_tv");
                    notify.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout.LayoutParams) notify.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    ((LinearLayout.LayoutParams) notify.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                    ((LinearLayout.LayoutParams) notify.getLayoutParams()).bottomMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
                    notify.setGravity(Gravity.CENTER);
                    notify.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    ((LinearLayout) this.root.findViewById(R.id.premium_items_credit_card)).addView(notify);
                }
                // The entry must contain "notify"; if it does not, getString throws, the catch
                // prints the error and the method returns false.
                notify.setText(jsPriceObject.getString("notify"));
                notify.setVisibility(View.GONE);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
