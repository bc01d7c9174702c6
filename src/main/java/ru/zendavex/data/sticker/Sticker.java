package ru.zendavex.data.sticker;

/**
 * One sticker of a set (sticks.sets[].set[] of the constant dictionary); width and height are
 * its size in dp.
 */
public class Sticker {
    public final int stickerId;
    public final int stickerSetId;
    public final int width;
    public final int height;

    public Sticker(int stickerId, int stickerSetId, int x, int y) {
        this.stickerId = stickerId;
        this.stickerSetId = stickerSetId;
        this.width = x;
        this.height = y;
    }

    /**
     * StickerSet.img_sticker_url_base + "<set id>/<sticker id>.png".
     */
    public String getStickerImageURL() {
        return StickerSet.img_sticker_url_base + stickerSetId + "/" + stickerId + ".png";
    }
}
