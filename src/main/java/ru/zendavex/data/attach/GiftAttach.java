package ru.zendavex.data.attach;

/**
 * A gift sent in a message, with the sender's comment.
 */
public class GiftAttach extends AbstractAttach {
    private final int giftId;
    private final String comment;

    public GiftAttach(int giftId, String comment) {
        super(ATTACH_TYPE_GIFT_NAME);
        this.giftId = giftId;
        this.comment = comment == null ? "" : comment;
    }

    public String getGiftComment() {
        return comment;
    }

    /**
     * The constant dictionary holds no gift pictures, so a gift has no media URL.
     */
    @Override
    public String getMediaURL() {
        return null;
    }
}
