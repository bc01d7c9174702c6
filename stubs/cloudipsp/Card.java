// Stand-in for the card-payment SDK's Card (the SDK is not served here): the card details CardInputView accepted.
package cloudipsp;

public class Card {
    public enum Type { VISA, MASTERCARD, MAESTRO, UNKNOWN }

    final String number;
    final int expiryMonth;
    final int expiryYear;
    final String cvv;

    Card(String number, int expiryMonth, int expiryYear, String cvv) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
    }
}
