// Stand-in for the card-payment SDK's Order (the SDK is not served here): what a payment would be for.
package cloudipsp;

public class Order {
    public final int amount;
    public final Currency currency;
    public final String id;
    public final String description;
    public final String email;
    private String mServerCallbackUrl;
    private boolean mRequiredRecToken;

    public Order(int amount, Currency currency, String id, String description, String email) {
        this.amount = amount;
        this.currency = currency;
        this.id = id;
        this.description = description;
        this.email = email;
    }

    public void setServerCallbackUrl(String url) {
        mServerCallbackUrl = url;
    }

    public void setRequiredRecToken(boolean enable) {
        mRequiredRecToken = enable;
    }
}
