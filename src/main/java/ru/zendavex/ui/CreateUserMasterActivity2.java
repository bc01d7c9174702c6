/*
 * Collects an age and one of four orientation choices as the second step of account creation, then
 * passes them to CreateUserMasterActivity3 along with the nickname, login and password received
 * from the previous step. The age becomes a birthday string by subtracting it from the current
 * date. The orientation travels as an integer code. One shared listener handles all four
 * orientation views, storing the code and highlighting the choice through setSelected. When the
 * next step returns result code 1, this screen returns the same code to its own caller and closes,
 * so the whole flow unwinds.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.wonder.dating.R;

import java.util.Calendar;

public class CreateUserMasterActivity2 extends BaseActivity {

    private static final String TAG = CreateUserMasterActivity2.class.getSimpleName();
    /**
     * Request code for the next step; onActivityResult only reacts to results carrying it.
     */
    private static final int CHILD = 1;

    private TextInputEditText userAgeEditText;
    
    private Button nextButton;
    private ImageView backButton;
    private View lesbianOrientation;
    private View bisexualOrientation;
    private View curiousOrientation;
    private View pansexualOrientation;
    private int userAge;
    /**
     * Stays 0 until an orientation view is clicked, so 0 is what gets sent as "sexpref" if Next is
     * tapped before any choice.
     */
    private int orientation;
    
    private String userNickname;
    private String userLogin;
    private String userPassword;

    /**
     * Lowest accepted age; also used as the age when the field is left blank.
     */
    private int minValue = 18;
    
    private View.OnClickListener orientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide-in animation on entry; onBackPressed plays the mirrored pair on exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_create_account_master_2_wonder);

        userAgeEditText = findViewById(R.id.user_age);
        lesbianOrientation = findViewById(R.id.orientation_lesbian);
        bisexualOrientation = findViewById(R.id.orientation_bisexual);
        curiousOrientation = findViewById(R.id.orientation_curious);
        pansexualOrientation = findViewById(R.id.orientation_pansexual);
        nextButton = findViewById(R.id.next_button);
        backButton = findViewById(R.id.btn_back);

        // Default result, so a caller that regains control through back sees a cancel rather than
        // the code 1 that closes the flow.
        setResult(RESULT_CANCELED);

        // Expects the previous step to have put "nick", "login" and "pwd"; they are carried
        // unchanged into the next Intent.
        Bundle extras = getIntent().getExtras();
        userNickname = extras.getString("nick");
        userLogin = extras.getString("login");
        userPassword = extras.getString("pwd");

        // Orientation codes: 3 lesbian, 2 bisexual, 4 curious, 5 pansexual
        orientationListener = new View.OnClickListener() {
            public void onClick(View v) {
                
                nextButton.setEnabled(true);
                if (v.getId() == lesbianOrientation.getId()) {
                    setSelected(lesbianOrientation);
                    orientation = 3;
                } else if (v.getId() == bisexualOrientation.getId()) {
                    setSelected(bisexualOrientation);
                    orientation = 2;
                } else if (v.getId() == curiousOrientation.getId()) {
                    setSelected(curiousOrientation);
                    orientation = 4;
                } else if (v.getId() == pansexualOrientation.getId()) {
                    setSelected(pansexualOrientation);
                    orientation = 5;
                }
            }
        };

        // All four views share one listener, which tells them apart by view id.
        lesbianOrientation.setOnClickListener(orientationListener);
        bisexualOrientation.setOnClickListener(orientationListener);
        curiousOrientation.setOnClickListener(orientationListener);
        pansexualOrientation.setOnClickListener(orientationListener);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Blank input counts as 18, which passes the check below. Input 17 fails it, shows
                // the error and stays on this screen without starting the next step.
                if (userAgeEditText.getText().toString().trim().isEmpty()) {
                    userAge = minValue;
                } else {
                    userAge = Integer.valueOf(userAgeEditText.getText().toString().trim());
                }
                if (userAge < minValue) {
                    userAgeEditText.setError(getString(R.string.err_registration_wrong_year));
                    return;
                }
                // Moves today's date back by the age in whole years, keeping month and day. For
                // age 25 on the 15th of the fourth month, MONTH reads 3 and the string becomes
                // "15/4/" followed by the year 25 years back.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, -userAge);
                int userYear = calendar.get(Calendar.YEAR);
                int userMonth = calendar.get(Calendar.MONTH);
                int userDay = calendar.get(Calendar.DAY_OF_MONTH);
                
                Intent intent = new Intent(CreateUserMasterActivity2.this, CreateUserMasterActivity3.class);
                // Calendar.MONTH is zero-based, hence the +1 to build a day/month/year string with
                // a 1-based month.
                String userBirthDay = userDay + "/" + (userMonth + 1) + "/" + userYear;
                intent.putExtra("birthday", userBirthDay);
                intent.putExtra("sexpref", orientation);

                intent.putExtra("nick", userNickname);
                intent.putExtra("login", userLogin);
                intent.putExtra("pwd", userPassword);

                Log.d("TEST", "CreateUserMasterActivity2 userAge = " + userAge + " / " + orientation
                        + " / nick = " + userNickname + " / login = " + userLogin
                        + " / orientation = "+ orientation);

                startActivityForResult(intent, CHILD);
                
                // Restores Next to enabled and full opacity half a second after the next screen is
                // launched.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setEnabled(true);
                        nextButton.setAlpha(1);
                    }
                };
                handler.postDelayed(runnable, 500);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Gives every orientation view the gray-stroked background, then the passed one the blue
     * background, so only the tapped choice looks selected.
     */
    private void setSelected(View view) {
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable with
        // the same drawables.
        if (Build.VERSION.SDK_INT < 16) {
            lesbianOrientation.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            bisexualOrientation.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            curiousOrientation.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            pansexualOrientation.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            view.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_blue_button));
        } else {
            lesbianOrientation.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            bisexualOrientation.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            curiousOrientation.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            pansexualOrientation.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_white_button_with_gray_stroke));
            view.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_blue_button));

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Only result code 1 from this screen's child closes it and is passed up; any other code
        // leaves the user here to change age or orientation.
        if (requestCode == CHILD) {
            if (resultCode == 1) {
                setResult(1);
                finish();
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide as this activity finishes.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }

    @Override
    public boolean onSupportNavigateUp() {

        // The toolbar up arrow behaves like back, including the exit animation; returning true
        // marks the event handled.
        onBackPressed();
        return true;
    }
}
