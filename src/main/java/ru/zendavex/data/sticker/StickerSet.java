package ru.zendavex.data.sticker;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.zendavex.app.LPApplication;

/**
 * A sticker pack. Its row keeps whether the user owns it, shows it on the chat panel and where;
 * its stickers come from the constant dictionary and live in memory only.
 */
@Table(name = "sticker_set", id = "_id")
public class StickerSet extends Model {
    // base URLs of the constant dictionary: sticks.img_stick, img_set, img_setico
    public static String img_sticker_url_base = "";
    public static String img_stickerset_url_base = "";
    public static String img_stickerset_panel_icon_url_base = "";

    @Column(name = "stickerSetId")
    public int stickerSetId;
    @Column(name = "stickerSetName")
    public String stickerSetName;
    @Column(name = "cost")
    public int cost;
    @Column(name = "isNew")
    public boolean isNew;
    @Column(name = "isOwned")
    public boolean isOwned = false;
    @Column(name = "isVisibleOnPanel")
    public boolean isVisibleOnPanel = true;
    @Column(name = "sortPosition")
    public int sortPosition = 0;

    public Map<Integer, Sticker> stickerSetMap = new LinkedHashMap<>();

    public StickerSet() {
    }

    public StickerSet(int stickerSetId, String name, boolean isNew, int cost) {
        this.stickerSetId = stickerSetId;
        this.stickerSetName = name;
        this.isNew = isNew;
        this.cost = cost;
    }

    public void addSticker(Sticker sticker) {
        stickerSetMap.put(sticker.stickerId, sticker);
    }

    /**
     * Whole-number screen density factor (at least 1) that sticker sizes are multiplied by.
     */
    public static int getDensity() {
        return Math.max(1, Math.round(LPApplication.getInstance().getResources().getDisplayMetrics().density));
    }

    public String getStickerSetImageURL() {
        return img_stickerset_url_base + stickerSetId + ".png";
    }

    public String getStickerSetIconImageURL() {
        return img_stickerset_panel_icon_url_base + stickerSetId + ".png";
    }
}
