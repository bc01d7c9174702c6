package ru.zendavex.data.sticker;

/**
 * Sends the sticker picked in the sticker grid.
 */
public interface IStickerSend {
    void onStickerSend(int stickerId);
}
