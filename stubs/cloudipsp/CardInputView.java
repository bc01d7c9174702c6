// Stand-in for the card-payment SDK's CardInputView (the SDK is not served here): card number, expiry (MM/YY) and
// CVV fields; confirm() checks them and gives the Card, or reports the first bad field to the handler.
package cloudipsp;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Calendar;

public final class CardInputView extends FrameLayout {
    private final EditText mNumber;
    private final EditText mExpiry;
    private final EditText mCvv;
    private boolean mHelpNeeded = true;

    public CardInputView(Context context) {
        this(context, null);
    }

    public CardInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(context);
        mNumber = field(context, column, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
                "Card number", 19, InputType.TYPE_CLASS_NUMBER);
        mExpiry = field(context, row, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
                "MM/YY", 5, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        mCvv = field(context, row, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
                "CVV", 4, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        column.addView(row);
        addView(column);
    }

    private static EditText field(Context context, ViewGroup parent, ViewGroup.LayoutParams params, String hint,
                                  int maxLength, int inputType) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setContentDescription(hint);
        editText.setInputType(inputType);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        parent.addView(editText, params);
        return editText;
    }

    public void setHelpedNeeded(boolean value) {
        mHelpNeeded = value;
    }

    /** The card in the fields, or null after telling the handler which field is wrong. */
    public Card confirm(ConfirmationErrorHandler handler) {
        String number = mNumber.getText().toString().replaceAll("\\s", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            handler.onCardInputErrorCatched(this, mNumber, "Invalid card number");
            return null;
        }
        handler.onCardInputErrorClear(this, mNumber);

        String expiry = mExpiry.getText().toString().replaceAll("\\D", "");
        int month = expiry.length() == 4 ? Integer.parseInt(expiry.substring(0, 2)) : 0;
        int year = expiry.length() == 4 ? 2000 + Integer.parseInt(expiry.substring(2)) : 0;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        if (month < 1 || month > 12 || year < thisYear || (year == thisYear && month < now.get(Calendar.MONTH) + 1)) {
            handler.onCardInputErrorCatched(this, mExpiry, "Invalid expiry date");
            return null;
        }
        handler.onCardInputErrorClear(this, mExpiry);

        String cvv = mCvv.getText().toString();
        if (!cvv.matches("\\d{3,4}")) {
            handler.onCardInputErrorCatched(this, mCvv, "Invalid CVV");
            return null;
        }
        handler.onCardInputErrorClear(this, mCvv);
        return new Card(number, month, year, cvv);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public interface ConfirmationErrorHandler {
        void onCardInputErrorClear(CardInputView view, EditText editText);

        void onCardInputErrorCatched(CardInputView view, EditText editText, String error);
    }
}
