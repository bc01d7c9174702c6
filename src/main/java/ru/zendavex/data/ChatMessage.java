/*
 * Represents one chat message as a row of chat_message. Server JSON fills it through initMessage
 * or initLongPolMessage. The ORM can also load it from the database, and after that initORM
 * rebuilds the in-memory attachList from the stored attachData text. Both JSON paths strip HTML
 * from the text and turn the attach array into ImageAttach and StickerAttach objects through
 * initAttach. getRelativeTime turns time, which it expects to hold epoch seconds as a string, into
 * a today, yesterday or dated label.
 */
package ru.zendavex.data;

import android.content.Context;
import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.wonder.dating.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.user.OtherUser;

@Table(name = "chat_message", id = "_id")
public class ChatMessage extends Model {

    /**
     * muid, mid, otherUser and type share the unique group otherUser_muid. Inserting a row that
     * matches an existing one on all four replaces the old row.
     */
    @Column(name = "muid", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"otherUser_muid"})
    public long muid = -1;
    @Column(name = "mid", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"otherUser_muid"})
    public long mid = -1;
    @Column(name = "timestamp")
    public long timestamp = -1;
    /**
     * Indexed foreign key to the OtherUser row. Deleting that user deletes its messages through
     * the cascade.
     */
    @Column(name = "otherUser", index = true, onUniqueConflicts = Column.ConflictAction.REPLACE
            , uniqueGroups = {"otherUser_muid"}, onDelete = Column.ForeignKeyAction.CASCADE)
    public OtherUser otherUser;
    @Column(name = "type", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"otherUser_muid"})
    public int type = -1;
    /**
     * Uses the read-status constants below, where 0 means read and 1 means not read, so a new
     * message starts as not read.
     */
    @Column(name = "isRead")
    public int isRead = MESSAGE_READ_STATUS_NOT_READED;
    /**
     * Holds the server's time string until initMessage converts it to epoch seconds.
     * getRelativeTime needs that numeric form.
     */
    @Column(name = "time")
    public String time = "";
    @Column(name = "date")
    public String date = "";
    @Column(name = "message")
    public String message = "";
    @Column(name = "sent")
    public boolean sent;
    @Column(name = "attachData")
    public String attachData;
    @Column(name = "lastSendingTryTime")
    public long lastSendingTryTime;
    @Column(name = "sendInProgress")
    public boolean sendInProgress;
    /**
     * Scratch calendar reused by getRelativeTime, which overwrites its time on each call.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Not a column, so it lives in memory only and is rebuilt by initAttach.
     */
    public CopyOnWriteArrayList<AbstractAttach> attachList = new CopyOnWriteArrayList<AbstractAttach>();

    public static final int MESSAGE_READ_STATUS_READED = 0;
    public static final int MESSAGE_READ_STATUS_NOT_READED = 1;

    public static final int MESSAGE_TYPE_IN = 0;
    public static final int MESSAGE_TYPE_OUT = 1;
    public static final int MESSAGE_TYPE_IN_WITH_RESTRICTION = 2;
    public static final int MESSAGE_TYPE_OUT_WITH_RESTRICTION = 3;

    @Column(name = "showRestrictions")
    public boolean showRestrictions = false;
    public String restrictionsText = null;
    @Column(name = "adSupported")
    public boolean adSupported = false;

    /**
     * Both labels are resolved when the object is constructed. LPApplication's instance must
     * therefore exist before any ChatMessage is created, including ones the ORM creates.
     */
    private String today = LPApplication.getInstance().getString(R.string.str_today);

    private String yesterday = LPApplication.getInstance().getString(R.string.str_yesterday);

    public LPResponse initMessage(JSONObject data) throws JSONException {
        muid = data.optLong("muid", -1);
        mid = data.optLong("mid", -1);
        timestamp = data.optLong("time", -1);
        type = data.optInt("type", MESSAGE_TYPE_IN);
        isRead = data.optInt("status", MESSAGE_READ_STATUS_NOT_READED);
        time = data.optString("time");
        date = data.optString("date");
        message = data.optString("msg");
        message = Html.fromHtml(message).toString();

        restrictionsText = null;

        // For example, date "05.03.21" and time "14:30" give "05.03.2021-14:30". Characters 6 and
        // 7 are read as a two-digit year, and 2000 is added to it. Only ParseException is caught,
        // and in that case time keeps the raw string.
        if (date.length() > 1) {
            SimpleDateFormat simpleDate = new SimpleDateFormat("dd.MM.yyyy-HH:mm");
            try {
                String dateTime = date.substring(0, 6) + (Integer.parseInt(date.substring(6, 8)) + 2000) + "-" + time;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(simpleDate.parse(dateTime));

                // Parsing uses the default time zone, and adding its offset makes the epoch value
                // show the wall-clock time as if it were UTC. For example, 14:30 parsed at UTC+3
                // is 11:30 UTC, and adding three hours gives the seconds for 14:30 UTC.
                TimeZone mDateFormatTimeZone = calendar.getTimeZone();
                long offset = mDateFormatTimeZone.getOffset(calendar.getTimeInMillis());
                long unixTime = (calendar.getTimeInMillis() + offset) / 1000;
                time = String.valueOf(unixTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // attachData is replaced only when the array is non-empty. A message without attachments
        // therefore keeps any earlier attachData and attachList.
        getAttach(data);
        return new LPResponse();
    }

    /**
     * Always stores the message as incoming. longpol true marks it read, and false marks it not
     * read. mid is not set here, so it keeps its current value, which is -1 on a new object.
     */
    public LPResponse initLongPolMessage(JSONObject data, boolean longpol) throws JSONException {
        muid = data.optLong("muid", -1);
        type = MESSAGE_TYPE_IN;
        isRead = (longpol ? MESSAGE_READ_STATUS_READED : MESSAGE_READ_STATUS_NOT_READED);
        time = data.optString("time");
        date = data.optString("date");
        message = data.optString("msg");
        message = Html.fromHtml(message).toString();
        timestamp = data.optLong("time", -1);

        getAttach(data);
        return new LPResponse();
    }

    private void getAttach(JSONObject data) {
        JSONArray attach = data.optJSONArray("attach");
        if (attach != null && attach.length() > 0) {
            attachData = attach.toString();
            initAttach(attach);
        }
    }

    /**
     * Rebuilds attachList after a database load. A JSON parse error is printed and leaves
     * attachList as it was, because the clearing happens inside initAttach.
     */
    public void initORM() {
        if (attachData != null && attachData.length() > 0) {
            try {
                JSONArray attach = new JSONArray(attachData);
                initAttach(attach);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears attachList and then refills it. An image needs a non-empty url. If a photoId key is
     * present, the photoId must be above 0; without the key, the image is built from the url
     * alone. A sticker needs an id key, whose value defaults to 0. Items of other types, and items
     * that aren't objects, are skipped.
     */
    public void initAttach(JSONArray attach) {
        attachList.clear();
        if (attach != null && attach.length() > 0) {
            for (int i = 0; i < attach.length(); i++) {
                AbstractAttach abstractAttach = null;
                JSONObject attachItem = attach.optJSONObject(i);
                if (attachItem != null) {
                    String attachType = attachItem.optString("type");

                    // 2 - photo attach, 3 - sticker attach
                    if (AbstractAttach.detectAttachType(attachType) == AbstractAttach.ATTACH_TYPE_IMAGE) {
                        String photoUrl = attachItem.optString("url", "");
                        if (photoUrl.length() > 0) {
                            if (attachItem.has("photoId")) {
                                int photoId = attachItem.optInt("photoId", 0);
                                if (photoId > 0) {
                                    abstractAttach = new ImageAttach(photoUrl, attachItem.optInt("photoId"));
                                }
                            } else {
                                abstractAttach = new ImageAttach(photoUrl);
                            }
                        }
                    } else if (AbstractAttach.detectAttachType(attachType) == AbstractAttach.ATTACH_TYPE_STICKER) {
                        if (attachItem.has("id")) {
                            int stickerId = attachItem.optInt("id", 0);
                            abstractAttach = new StickerAttach(stickerId);
                        }
                    }

                    if (abstractAttach != null) {
                        attachList.add(abstractAttach);
                    }
                }
            }
        }
    }

    public String getRelativeTime(Context context) {
        // time must parse as a long count of seconds; otherwise Long.valueOf throws
        // NumberFormatException.
        long timeInMls = Long.valueOf(time) * 1000;
        calendar.setTimeInMillis(timeInMls);
        int mTimeDay = calendar.get(Calendar.DAY_OF_YEAR);
        int mTimeYear = calendar.get(Calendar.YEAR);
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        int mMin = calendar.get(Calendar.MINUTE);
        int mMonthOfYear = calendar.get(Calendar.MONTH) + 1;
        int mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
        int nowYear = calendar.get(Calendar.YEAR);

        if (nowYear == mTimeYear && nowDay == mTimeDay) {
            return String.format("%s, %02d:%02d", today, mHour, mMin);
        } else if (now - timeInMls < 24 * 60 * 60 * 1000) {
            return String.format("%s, %02d:%02d", yesterday, mHour, mMin);
        } else if (nowYear == mTimeYear) {
            return String.format("%02d.%02d, %02d:%02d", mDayOfMonth, mMonthOfYear, mHour, mMin);
        } else {
            return String.format("%02d.%02d.%d, %02d:%02d", mDayOfMonth, mMonthOfYear, mTimeYear, mHour, mMin);
        }
    }
}
