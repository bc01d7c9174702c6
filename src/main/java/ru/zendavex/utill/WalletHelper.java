package ru.zendavex.utill;

import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.wonder.dating.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;

/**
 * Pages of the wallet screen. Its root holds the buy-premium pages, which a BuyPremiumHelper runs;
 * the wallet's own page is the choice of the payment method.
 */
public class WalletHelper {

    public View root;
    public int currentPageId = R.id.wallet_page_select_payment_method;

    private final FragmentActivity activity;
    private final User user;
    private final PopupWindow popup;
    private ArrayList<NameValuePair> statParams = new ArrayList<NameValuePair>();
    private BuyPremiumHelper buyPremiumHelper;

    /**
     * @param popup the popup the wallet is shown in; null on the wallet screen, where a finished
     *              payment goes back instead of closing a popup
     */
    public WalletHelper(FragmentActivity activity, View root, User user, PopupWindow popup) {

        this.activity = activity;
        this.root = root;
        this.user = user;
        this.popup = popup;
    }

    /**
     * @param initParams statistics sent along with a payment (origin etc.); the pages are the same
     *                   whatever the mode and service
     */
    public void setWalletMode(int walletMode, String serviceName, ArrayList<NameValuePair> initParams) {

        statParams = initParams != null ? initParams : new ArrayList<NameValuePair>();
        // the payment pages take the statistics when they are set up
        buyPremiumHelper = null;
    }

    /**
     * Shows a page of the root. On the method choice the page of the method marked as chosen opens
     * with it: Google Play once its prices are known, else payment from the phone.
     */
    public void switchWalletPage(int pageId) {

        currentPageId = pageId;

        if (pageId == R.id.wallet_page_select_payment_method) {

            root.findViewById(pageId).setVisibility(View.VISIBLE);
            getBuyPremiumHelper().switchBuyPremiumPage(LPApplication.getInstance().googleInventory != null
                    ? BuyPremiumHelper.BUY_PREMIUM_METHOD_GOOGLE_PLAY : BuyPremiumHelper.BUY_PREMIUM_METHOD_PAY_FROM_PHONE);
        } else {

            getBuyPremiumHelper().switchBuyPremiumPage(pageId);
        }
    }

    public void updateUI() {

        getBuyPremiumHelper().updateUI();
    }

    /**
     * Set up again when the root was replaced (configuration change) or the statistics changed.
     */
    private BuyPremiumHelper getBuyPremiumHelper() {

        if (buyPremiumHelper == null || buyPremiumHelper.root != root)
            buyPremiumHelper = new BuyPremiumHelper(activity, root, user, popup, statParams);

        return buyPremiumHelper;
    }
}
