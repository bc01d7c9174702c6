// Stand-in for the card-payment SDK's Cloudipsp (the SDK is not served here). This machine has no payment host:
// pay() never pays, it answers on the main thread with a NetworkAccess failure.
package cloudipsp;

import android.os.Handler;
import android.os.Looper;

public class Cloudipsp {
    private final int mMerchantId;
    private final CloudipspWebView mWebView;

    public Cloudipsp(int merchantId, CloudipspWebView webView) {
        mMerchantId = merchantId;
        mWebView = webView;
    }

    /**
     * card and order are never read here, and the only answer is a NetworkAccess failure. The SDK
     * instead sends them to its payment service and can report a Receipt through onPaidProcessed.
     */
    public void pay(Card card, Order order, final PayCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPaidFailure(new Exception.NetworkAccess("No payment host is reachable"));
            }
        });
    }

    public interface Callback {
        void onPaidFailure(Cloudipsp.Exception e);
    }

    public interface PayCallback extends Callback {
        void onPaidProcessed(Receipt receipt);
    }

    public static class Exception extends java.lang.Exception {
        Exception(String message) {
            super(message);
        }

        public static final class Failure extends Exception {
            public final int errorCode;
            public final String requestId;

            private Failure(String message, int errorCode, String requestId) {
                super(message);
                this.errorCode = errorCode;
                this.requestId = requestId;
            }
        }

        public static final class NetworkSecurity extends Exception {
            private NetworkSecurity(String message) {
                super(message);
            }
        }

        public static final class ServerInternalError extends Exception {
            private ServerInternalError(String message) {
                super(message);
            }
        }

        public static final class NetworkAccess extends Exception {
            NetworkAccess(String message) {
                super(message);
            }
        }
    }
}
