/*
 * Screen shown when the app has no connection. Its retry handler, bound by name from the layout,
 * does nothing while still offline. Once online, an authenticated user goes to the application's
 * splash intent after analytics user data is set; anyone else goes to the splash activity. Either
 * way, this screen finishes.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;

public class NoConnectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void recreateHome(View view) {
        if (!LPApplication.getInstance().getAccountService().isOnline(false)) {
            return;
        }

        // A status at or above APP_STATUS_USER_AUTH means a user is authenticated.
        if (LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
            Intent intent = LPApplication.getInstance().getSplashIntent();

            LPApplication.getInstance().setUserDataForAnalytics();

            startActivity(intent);
        } else {
            startActivity(new Intent(this, SplashActivity.class));
        }
        finish();
    }

}
