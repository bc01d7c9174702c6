// Stand-in for the card-payment SDK's CloudipspWebView (the SDK is not served here): the WebView that would show a
// 3-D Secure page.
package cloudipsp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CloudipspWebView extends WebView {
    public CloudipspWebView(Context context) {
        super(context);
    }

    public CloudipspWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
