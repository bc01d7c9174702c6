// Stand-in for the card-payment SDK's Receipt (the SDK is not served here). No payment host exists on this machine,
// so no receipt is ever issued; the type is kept for the callback that would receive one.
package cloudipsp;

public class Receipt {
    public enum Status { created, processing, declined, approved, expired, reversed }

    public final Status status;
    public final int paymentId;
    public final String signature;
    public final String paymentSystem;
    public final Card.Type cardType;
    public final String maskedCard;

    private Receipt(Status status, int paymentId, String signature, String paymentSystem, Card.Type cardType, String maskedCard) {
        this.status = status;
        this.paymentId = paymentId;
        this.signature = signature;
        this.paymentSystem = paymentSystem;
        this.cardType = cardType;
        this.maskedCard = maskedCard;
    }
}
