/*
 * Holds one geo-chat message as an ActiveAndroid row and fills it from server JSON. initMessage
 * parses a full chat listing and initLongPolGeoChatMessage parses a long-poll update. Both set the
 * parent chat, copy the attach array into attachData and build attachList through initAttach.
 * attachList is not a column, so initORM must be called after a row is loaded to rebuild it from
 * attachData. The static helpers map a sender id to an icon number and a color, and isMyMessage
 * and isOwnerMessage compare the sender with ids held by the parent chat.
 */
package ru.zendavex.data;

import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;

/**
 * Сообщение гео-чата
 */
@Table(name = "geo_chat_message", id= "_id")
public class GeoChatMessage extends Model {

    public static final int MESSAGE_TYPE_IN = 0;
    public static final int MESSAGE_TYPE_OUT = 1;

    /**
     * The palette used by getIconColor. Its 20 entries repeat as the sender id grows.
     */
    private static final int[] messageColors = new int[]{-48716, -35978, -27392, -407808, -6596170, -826759,
            -2931170, -32720, -8962626, -16761743, -12747318, -10777931, -12732954, -8671532, -16738962, -11889565,
            -15024996, -9715637, -13350562, -7964555};

    private static final int chatAuthorColor = -13995849;

    private String streamerName;

    /**
     * The chat, muid and type form the unique group geoChat_muid, so saving a message with the
     * same three values replaces the existing row. CASCADE removes a chat's messages when the chat
     * row is deleted.
     */
    @Column(name = "parentGeoChat", index = true, onDelete = Column.ForeignKeyAction.CASCADE,
            uniqueGroups = "geoChat_muid", onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public GeoChat parentGeoChat;

    @Column(name = "muid", uniqueGroups = "geoChat_muid", onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public long muid = -1;

    @Column(name = "type", uniqueGroups = "geoChat_muid", onUniqueConflicts = {Column.ConflictAction.REPLACE})
    public int type = MESSAGE_TYPE_IN;

    @Column(name = "user_id_to")
    public long user_id_to = -1;

    @Column(name = "msg")
    public String msg = "";

    @Column(name = "user_id")
    public long user_id = -1;

    @Column(name = "isModerator")
    public boolean isModerator = false;

    @Column(name = "timestamp")
    public long timestamp = 0;

    @Column(name = "avaurl")
    public String avaurl = "";

    @Column(name = "isPhotoComplained")
    public boolean isPhotoComplained = false;

    @Column(name = "blamed")
    public boolean blamed;

    @Column(name = "adEnabled")
    public boolean adEnabled;

    @Column(name = "userSubscribed")
    public boolean userSubscribed;

    @Column(name = "sendInProgress")
    public boolean sendInProgress;

    @Column(name = "lastSendingTryTime")
    public long lastSendingTryTime;

    /**
     * initAttach builds this list. It is not a column, so it stays empty after a row is loaded
     * until initORM runs. The copy-on-write list lets readers iterate while it is cleared and
     * refilled.
     */
    public CopyOnWriteArrayList<AbstractAttach> attachList = new CopyOnWriteArrayList<AbstractAttach>();

    /**
     * Holds the raw JSON text of the attach array, which is the only stored form of the
     * attachments.
     */
    @Column(name = "attachData")
    public String attachData;

    @Column(name = "sent")
    public boolean sent;

    private static final int TOTAL_ICON_COUNT = 90;

    /**
     * Fills this message from a full chat listing. Missing keys fall back to -1, "" or 0, so a
     * reused object never keeps old ids or text. The text is HTML-decoded twice, so "&amp;lt;"
     * becomes "&lt;" and then "<".
     */
    public LPResponse initMessage(JSONObject jsMessage, GeoChat parentChat) throws JSONException {

        muid = jsMessage.optLong("muid", -1);
        user_id = jsMessage.optLong("user_id", -1);
        user_id_to = jsMessage.optLong("user_id_to", -1);
        msg = jsMessage.optString("msg", "");
        timestamp = jsMessage.optLong("time", 0);
        blamed = jsMessage.optInt("blamed", 0) != 0;

        parentGeoChat = parentChat;

        avaurl = jsMessage.optString("avaurl", "");
        // A "foto" key overrides "avaurl". When "foto" is missing, the value from "avaurl" (or "")
        // stays.
        avaurl = jsMessage.optString("foto", avaurl);

        adEnabled = jsMessage.optInt("adv", 0) != 0;

        /**
         * Раскодировать HTML. Вызывается дважды
         */
        msg = Html.fromHtml(Html.fromHtml(msg).toString()).toString();

        isModerator = jsMessage.optInt("is_moder", 0) == 1;

        userSubscribed = jsMessage.optInt("subscr", 0) != 0;
        streamerName = jsMessage.optString("name", null);

        getAttach(jsMessage);

        return new LPResponse();
    }

    /**
     * Works like initMessage for a long-poll update with three differences: the text is
     * HTML-decoded only once, "foto" is not read, and avaurl keeps its current value when the key
     * is missing instead of being reset.
     */
    public LPResponse initLongPolGeoChatMessage(JSONObject jsMessage, GeoChat parentChat) throws JSONException {

        muid = jsMessage.optLong("muid", -1);
        user_id = jsMessage.optLong("user_id", -1);
        user_id_to = jsMessage.optLong("user_id_to", -1);

        msg = Html.fromHtml(jsMessage.optString("msg", "")).toString();
        timestamp = jsMessage.optLong("time", 0);


        blamed = jsMessage.optInt("blamed", 0) != 0;

        parentGeoChat = parentChat;

        avaurl = jsMessage.optString("avaurl", avaurl);

        adEnabled = jsMessage.optInt("adv", 0) != 0;

        isModerator = jsMessage.optInt("is_moder", 0) == 1;

        userSubscribed = jsMessage.optInt("subscr", 0) != 0;
        streamerName = jsMessage.optString("name", null);

        getAttach(jsMessage);

        return new LPResponse();
    }

    private void getAttach(JSONObject jsMessage) {

        JSONArray jsAttach = jsMessage.optJSONArray("attach");
        // An absent or empty array leaves attachData and attachList as they were, so a reused
        // message keeps its earlier attachments.
        if (jsAttach != null && jsAttach.length() > 0) {
            attachData = jsAttach.toString();
            initAttach(jsAttach);
        }
    }

    /**
     * Must run after a row is loaded. Invalid JSON is printed and ignored, and attachList is left
     * unchanged.
     */
    public void initORM() {
        if (attachData != null && attachData.length() > 0) {
            try {
                JSONArray jsAttach = new JSONArray(attachData);
                initAttach(jsAttach);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void initAttach(JSONArray jsAttach) {

        attachList.clear();
        if (jsAttach != null && jsAttach.length() > 0) {

            for (int i = 0; i < jsAttach.length(); i++) {
                JSONObject jsAttObj = jsAttach.optJSONObject(i);
                if (jsAttObj != null) {
                    String type = jsAttObj.optString("type");
                    AbstractAttach attachItem = null;
                    // 1 - подарок, 2 - фото, 3 - стикер
                    if (AbstractAttach.detectAttachType(type) == AbstractAttach.ATTACH_TYPE_GIFT) {
                        int id_gift = jsAttObj.optInt("id_gift", -1);
                        String text = jsAttObj.optString("text");

                        // A gift needs an id_gift of 0 or more. A missing or non-numeric id_gift
                        // falls back to -1, and the item is dropped.
                        if (id_gift >= 0) {
                            attachItem = new GiftAttach(id_gift, text);
                        }
                    } else if (AbstractAttach.detectAttachType(type) == AbstractAttach.ATTACH_TYPE_IMAGE) {

                        String url = jsAttObj.optString("url", "");

                        if (url.length() > 0) {
                            // If photoId is present it must be positive, or the image is dropped.
                            // Without the key, an image is built from the url alone.
                            if (jsAttObj.has("photoId")) {

                                if (jsAttObj.optInt("photoId", 0) > 0) {
                                    attachItem = new ImageAttach(url, jsAttObj.optInt("photoId"));
                                }
                            } else {
                                attachItem = new ImageAttach(url);
                            }
                        }
                    } else if (AbstractAttach.detectAttachType(type) == AbstractAttach.ATTACH_TYPE_STICKER) {

                        // Only the presence of "id" is checked, so a non-numeric id becomes
                        // sticker 0.
                        if (jsAttObj.has("id")) {

                            int stickerId = jsAttObj.optInt("id", 0);
                            attachItem = new StickerAttach(stickerId);
                        }
                    }

                    if (attachItem != null) {
                        attachList.add(attachItem);
                    }
                }
            }
        }
    }

    /**
     * Цвет иконки по id отправителя; у автора чата (id 1) свой цвет
     */
    public static int getIconColor(long messageFromId) {
        if (messageFromId == 1L) {
            return chatAuthorColor;
        } else {
            // Ids are grouped in blocks of 90 with one color per block. Id 2 gives (1/90)%20 = 0,
            // id 91 gives (90/90)%20 = 1, and id 1801 gives (1800/90)%20 = 0, which wraps back to
            // the first color.
            return messageColors[((int) messageFromId - 1) / TOTAL_ICON_COUNT % messageColors.length];
        }
    }

    /**
     * Возвращает номер иконки независимо от цвета; для автора чата - 0
     */
    public static int getIconResourceId(long messageFromId) {
        if (messageFromId == 1L) {
            return 0;
        } else {
            // Icon numbers run from 1 to 90 and repeat every 90 ids: id 2 gives 2, id 90 gives 90,
            // id 91 gives 1 and id 95 gives 5.
            return (((int) messageFromId - 1) % TOTAL_ICON_COUNT) + 1;
        }
    }

    /**
     * Определяет, моё ли это сообщение
     */
    public boolean isMyMessage() {
        // Compares the sender with the parent chat's user_id. Without a parent chat, the message
        // is never treated as mine.
        return parentGeoChat != null && parentGeoChat.user_id == user_id;
    }

    /**
     * Определяет, написано ли сообщение владельцем чата
     */
    public boolean isOwnerMessage() {
        return parentGeoChat != null && parentGeoChat.owner_id == user_id;
    }
}
