package ru.zendavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.wonder.dating.R;

import ru.zendavex.app.LPApplication;

/**
 * Stub screen shown while works on the server are in progress.
 */
public class WorksOnServerStub extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_works_on_server);

        Log.v("TEST", "Start WorksOnServerStub");
    }

    /**
     * The View parameter fits a layout onClick handler. Status 0 restarts from the splash screen,
     * and finish removes this stub from the back stack.
     */
    public void recreateHome (View view) {
        // reset the application status and start again from the splash screen
        LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_UNKNOWN);
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

}
