package ru.zendavex.data.attach;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.sticker.Sticker;

/**
 * A sticker sent in a message; its picture comes from the stickers of the constant dictionary.
 */
public class StickerAttach extends AbstractAttach {
    private final int stickerId;

    public StickerAttach(int stickerId) {
        super(ATTACH_TYPE_STICKER_NAME);
        this.stickerId = stickerId;
    }

    public int getStickerID() {
        return stickerId;
    }

    /**
     * null while the sticker is not in LPApplication.stickerMap.
     */
    @Override
    public String getMediaURL() {
        Sticker sticker = LPApplication.stickerMap.get(stickerId);
        return sticker != null ? sticker.getStickerImageURL() : null;
    }
}
