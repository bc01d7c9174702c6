/*
 * Holds one user's profile, counters, billing and notification settings as an ORM row in the user
 * table, on top of the fields AbstractUser supplies. updateUserData copies a server JSON object
 * into these fields, marks the listed sticker sets as owned in their own table, merges incoming
 * events, and then passes the same JSON to AbstractUser. Events live as one JSON-array string that
 * addEvents and removeTopEvent edit under the shared LPApplication.eventLock, while profile
 * updates and saves lock on the instance. saveUser writes the row before the inherited save, and
 * initORMData reloads the owned sticker sets after the inherited setup.
 */
package ru.zendavex.data.user;

import android.util.Log;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.query.Select;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.sticker.StickerSet;

@Table(name = "user", id = "_id")
public class User extends AbstractUser {
	@Column(name = "campaign")
	public long campaign;//рекламная кампания
	@Column(name = "design_avatar")
	public long design_avatar;
	@Column(name = "keepOnlineInHours")
	public int keepOnlineInHours;

	@Column(name = "position_in_city")
	public long positionInCity;
	/**
	 * Starts as an empty string, and updateUserData resets it to empty when the JSON has no email,
	 * so it is not null after an update; a row loaded with a NULL column can still give null.
	 */
	@Column(name = "email")
	public String email = "";

	//билинг
	@Column(name = "splitAvailablePaymentSystems")
	public int splitAvailablePaymentSystems = AccountService.PAYMENT_SYSTEM_ALL;
	@Column(name = "balance")
	public long balance;
	@Column(name = "cardMasked")
	public String cardMasked;
	@Column(name = "eliteExpireTime")
	public long eliteExpireTime;
	@Column(name = "freeKarmaState")
	public int freeKarmaState;//есть/нет у юзера бесплатная карма


	/**
	 * Defaults to true only until the first update, because updateUserData sets it false when
	 * elite_trial is missing.
	 */
	@Column(name = "isTrialSubscribeEnabled")
	public boolean isTrialSubscribeEnabled = true;
	@Column(name = "isAdEnabled")
	public boolean isAdEnabled = true;

	@Column(name = "unsubscribeCardMask")
	public String unsubscribeCardMask = "";
	@Column(name = "unsubscribeStartDate")
	public long unsubscribeStartDate = 0;
	@Column(name = "unsubscribePeriod")
	public String unsubscribePeriod = "";
	@Column(name = "unsubscribeServiceType")
	public String unsubscribeServiceType = "";
	
	//события
	@Column(name = "events")
	public String events;//событий

	//счетчики
	@Column(name = "newMessagesCount")
	public int newMessagesCount;// принятые
	@Column(name = "newLikesCount")
	public int newLikesCount;// новые
	@Column(name = "newMatchesLikesCount")
	public int newMatchesLikesCount;// новые
	@Column(name = "matchesLikesCount")
	public int matchesLikesCount;// обоюдные
	@Column(name = "newGeoMessagesCount")
	public int newGeoMessagesCount;
	@Column(name = "likedMeCount")
	public int likedMeCount;// лайкнули меня
	@Column(name = "lookTotalCount")
	public int lookTotalCount;// Всего просмотров (новых)
	@Column(name = "lookPerTodayCount")
	public int lookPerTodayCount;// за сутки
	@Column(name = "lookPerWeekCount")
	public int lookPerWeekCount;// за неделю
	@Column(name = "lookPerMonthCount")
	public int lookPerMonthCount;// за месяц
	@Column(name = "iLikeCount")
	public int iLikeCount;// я поставил лайк
	@Column(name = "positionOnSite")
	public long positionOnSite;// позиция на сайте
	@Column(name = "rank")
	public long rank;// рейтинг

	@Column(name = "emailNotifyFlags")
	public int  emailNotifyFlags; //Сообщать в почту об
	@Column(name = "emailSubscribeFlags")
	public int  emailSubscribeFlags; //Подписка на новости, рассылку и рекламу
	@Column(name = "isInvisible")
	public boolean isInvisible = false;
	@Column(name = "isLiveUser")
	public boolean isLiveUser;


	@Column(name = "hasPhoneNumber")
	public boolean hasPhoneNumber;


	//настройки
	@Column(name = "mainBlockIsChanged")
	public boolean mainBlockIsChanged = false;
	@Column(name = "settingsBlockIsChanged")
	public boolean settingsBlockIsChanged = false;


	@Column(name = "pushNotifyFlags")
	public int pushNotifyFlags;//  Сообщать о
	@Column(name = "pushSoundFlags")
	public int pushSoundFlags;//   звуковые –

	@Column(name = "pushReceiveStartTime")
	public int pushReceiveStartTime;//Получать сообщения с
	@Column(name = "pushReceiveEndTime")
	public int pushReceiveEndTime;////  по

	@Column(name = "avaOnModeration")
	public boolean avaOnModeration = false;

	/**
	 * Not a column, so it is not stored in the user row. initORMData fills it from StickerSet rows
	 * whose isOwned is true, and updateUserData does not refresh it.
	 */
	public List<StickerSet> ownedStickerSetList = new ArrayList<StickerSet>();
	/**
	 * Starts true, and updateUserData likewise treats a missing likesblocked key as blocked.
	 */
	@Column(name = "likesIsBlocked")
	public boolean likesIsBlocked = true;

	public User() {

	}

	/**
	 * Sets only the login inherited from AbstractUser; every other field keeps its declared
	 * default.
	 */
	public User(String login) {
		this.login = login;
	}

	/**
	 * Saves this row through the ORM before the inherited saveUser runs. It holds the instance
	 * lock, so updateUserData on another thread can't change fields mid-save.
	 */
	@Override
	public synchronized void saveUser() {
		this.save();

		super.saveUser();
	}

    /**
     * получить данные юзера через Json в стандартиз ормат
     */
    @Override
    public LPResponse updateUserData(JSONObject json_root) {
        JSONObject jsUser = json_root;
        LPResponse response;

        // The inner synchronized block on the same object is reentrant and adds no extra locking;
        // both blocks hold the instance lock that saveUser also takes.
        synchronized (this) {
            Log.v("TEST", "jsUser:" + jsUser);

            synchronized (this) {
                // live and phone default to 1, so a key missing from the JSON counts as true.
                // invisible, elite_trial and ad_enabled default to 0 and count as false.
                isLiveUser = jsUser.optInt("live", 1) != 0;
                hasPhoneNumber = jsUser.optInt("phone", 1) != 0;
                isInvisible = jsUser.optInt("invisible", 0) != 0;
                isTrialSubscribeEnabled = jsUser.optInt("elite_trial", 0) != 0;
                isAdEnabled = jsUser.optInt("ad_enabled", 0) != 0;
                // Read with optInt, so the expiry is limited to int range before widening to long;
                // getPremiumExpireDate treats it as seconds.
                eliteExpireTime = jsUser.optInt("elite_t", 0);
                // Stored as 100 minus the server value: a rank of 3 becomes 97, and a missing rank
                // becomes 100.
                rank = 100 - jsUser.optInt("rank", 0);
                campaign = jsUser.optInt("campaign", 0);
                design_avatar = jsUser.optInt("design_avatar", 0);
                // A missing free_karma key gives -1, distinct from any 0 the server sends.
                freeKarmaState = jsUser.optInt("free_karma", -1);
                avaOnModeration = jsUser.optInt("avaurl_moder", 0) != 0;
                likesIsBlocked = jsUser.optInt("likesblocked", 1) != 0;
                email = jsUser.optString("email", "");
                // Counters are overwritten only when the counts object exists; without it they
                // keep their previous values instead of resetting to 0. The settings and blocks
                // sections below follow the same rule.
                JSONObject js_counters = jsUser.optJSONObject("counts");
                if (js_counters != null) {
                    newMessagesCount = js_counters.optInt("newmess", 0);
                    newGeoMessagesCount = js_counters.optInt("chatmess", 0);
                    lookTotalCount = js_counters.optInt("look_new", 0);
                    lookPerTodayCount = js_counters.optInt("look_day", 0);
                    lookPerWeekCount = js_counters.optInt("look_week", 0);
                    lookPerMonthCount = js_counters.optInt("look_month", 0);
                    newLikesCount = js_counters.optInt("like_new", 0);
                    iLikeCount = js_counters.optInt("like_self", 0);
                    likedMeCount = js_counters.optInt("like_me", 0);
                    matchesLikesCount = js_counters.optInt("mutual", 0);
                    newMatchesLikesCount = js_counters.optInt("mutual_new", 0);
                    positionOnSite = js_counters.optInt("pstn_site", 0);
                    positionInCity = js_counters.optInt("pstn_city", 0);
                }

                JSONObject js_settings = jsUser.optJSONObject("settings");
                if (js_settings != null) {
                    keepOnlineInHours = js_settings.optInt("keeponline", 0);

                    pushReceiveStartTime = js_settings.optInt("pushbegin", 0);
                    pushReceiveEndTime = js_settings.optInt("pushend", 0);
                    pushNotifyFlags = js_settings.optInt("pushnotify", 0);
                    pushSoundFlags = js_settings.optInt("pushsound", 0);
                    emailNotifyFlags = js_settings.optInt("emailnotify", 0);
                    emailSubscribeFlags = js_settings.optInt("emailscribe", 0);
                    Log.v("TEST", "keepOnlineInHours:" + keepOnlineInHours + " pushReceiveStartTime:" + pushReceiveStartTime + " pushReceiveEndTime:" + pushReceiveEndTime + " " + "pushNotifyFlags:" + pushNotifyFlags + " pushSoundFlags:" + pushSoundFlags + " emailNotifyFlags:" + emailNotifyFlags);
                }

                JSONObject js_blocks = jsUser.optJSONObject("blocks");
                if (js_blocks != null) {
                    JSONObject js_balance = js_blocks.optJSONObject("balance");
                    if (js_balance != null) {
                        // The balance changes only when both blocks and its nested balance object
                        // are present.
                        balance = js_balance.optInt("balance", 0);
                    }

                }

                // Unlike the nested sections, card_mask is always overwritten and becomes an empty
                // string when the key is absent.
                cardMasked = jsUser.optString("card_mask", "");


                JSONObject jsCardSubscr = jsUser.optJSONObject("card_subscr");
                // The four unsubscribe fields change only when card_subscr is present.
                if (jsCardSubscr != null) {
                    unsubscribeCardMask = jsCardSubscr.optString("card_mask", "");
                    unsubscribePeriod = jsCardSubscr.optString("period", "");
                    unsubscribeServiceType = jsCardSubscr.optString("srv", "");
                    unsubscribeStartDate = jsCardSubscr.optLong("date_create", 0);
                }

                JSONArray js_mysticks = jsUser.optJSONArray("mysticks");
                if (js_mysticks != null) {
                    // For each sticker set id, an existing StickerSet row is reused; otherwise a
                    // new one is created and placed after the sets already owned.
                    for (int i = 0; i < js_mysticks.length(); i++) {
                        // optInt yields 0 for a non-numeric entry, which is then looked up as id
                        // 0.
                        int stickerSetId = js_mysticks.optInt(i);
                        StickerSet stickerSetNew = new com.activeandroid.sebbia.query.Select().from(StickerSet.class).where("stickerSetId = ?", stickerSetId).executeSingle();
                        if (stickerSetNew == null) {
                            // новый набор ставится в конец списка купленных
                            stickerSetNew = new StickerSet(stickerSetId, "new", false, 80);
                            // Counts the owned sets before the new one is saved, so the count
                            // equals the next free position: with 3 owned sets the new one gets
                            // sortPosition 3. Sets saved earlier in this loop are already counted,
                            // so two new ids in one update get consecutive positions.
                            int stickerSetsOwnedCount = new com.activeandroid.sebbia.query.Select().from(StickerSet.class).where("isOwned = ?", true).count();
                            stickerSetNew.sortPosition = stickerSetsOwnedCount;

                            Log.v("TEST", "sortposition:" + stickerSetNew.sortPosition);
                        }

                        // Existing sets are marked owned too, and each set in the list is saved as
                        // its own row write.
                        stickerSetNew.isOwned = true;
                        stickerSetNew.save();
                    }
                }

                // Events are merged into the stored string rather than replaced; a missing events
                // array leaves them unchanged.
                addEvents(jsUser.optJSONArray("events"));
            }
            // The inherited update runs last, still under the instance lock, and its response is
            // what this method returns.
            response = super.updateUserData(json_root);
        }
        return response;
    }

    @Override
    public void initORMData() {
        super.initORMData();
        // Runs after the inherited setup and replaces the list with a fresh query of owned sets.
        ownedStickerSetList = new com.activeandroid.sebbia.query.Select().from(StickerSet.class).where("isOwned = ?", true).execute();
    }

    /**
     * Appends the new events whose id is not already stored and returns the merged array. For
     * example, stored ids 5 and 7 plus new ids 7, 9 and 0 give 5, 7, 9, because 7 is already
     * present and 0 is not above zero. The id test runs inside the loop over stored events, so
     * when the stored string is "[]" every new event is appended whatever its id. New events are
     * not compared with each other.
     */
    public JSONArray addEvents(JSONArray newEvents) {
        // Shares LPApplication.eventLock with removeTopEvent, so the two event methods exclude
        // each other independently of the instance lock.
        synchronized (LPApplication.eventLock) {
            try {
                Log.v("TEST", "addEvents:" + newEvents + " events:" + events);
                if (newEvents == null)
                    return newEvents;

                // With no stored events, the incoming array replaces them as it is, with no id
                // filtering.
                if (events == null || events.isEmpty()) {
                    events = newEvents.toString();
                    Log.v("TEST", "addEvents events :" + events);
                    return newEvents;
                }

                JSONArray oldEventsArray = new JSONArray(events);
                // A second copy receives the appended events, so the inner search scans only the
                // events stored before this call.
                JSONArray tempEventsArray = new JSONArray(events);
                Log.v("TEST", "-------------------------------addEvents:" + "currentEvents:" + oldEventsArray + " -------------------------------");
                JSONObject event;

                for (int j = 0; j < newEvents.length(); j++) {
                    event = newEvents.getJSONObject(j);
                    boolean hasEqualNumber = false;
                    int eventNumber = event.optInt("id");
                    for (int i = 0; i < oldEventsArray.length(); i++) {
                        int eventNumberOld = oldEventsArray.getJSONObject(i).optInt("id");
                        if (eventNumber == eventNumberOld || eventNumber <= 0) {//если уже есть или id не больше 0
                            hasEqualNumber = true;
                            break;
                        }
                    }
                    if (hasEqualNumber == false) {//помещяем в конец списка если нет такого
                        tempEventsArray.put(event);
                    }
                    Log.v("TEST", "event:" + event.toString());
                }
                Log.v("TEST", "addEvents:" + "updatedEvents:" + tempEventsArray);
                events = tempEventsArray.toString();

                return tempEventsArray;
            } catch (Exception e) {
                e.printStackTrace();
                return newEvents;
            }
        }
    }

    /**
     * Drops the first stored event by copying entries 1 onward: [a, b, c] becomes [b, c], and a
     * single-entry or empty array becomes "[]". Null events stay null.
     */
    public void removeTopEvent() {
        synchronized (LPApplication.eventLock) {
            try {
                if (events != null) {
                    JSONArray oldEventsArray = new JSONArray(events);
                    JSONArray removeCurrentEventsArray = new JSONArray();
                    if (oldEventsArray.length() >= 1) {
                        for (int i = 1; i < oldEventsArray.length(); i++) {
                            removeCurrentEventsArray.put(oldEventsArray.get(i));
                        }
                    }
                    events = removeCurrentEventsArray.toString();
                }
            } catch (Exception e) {
                // A stored string that can't be parsed is cleared to an empty string, which
                // addEvents treats as having no events.
                events = "";
            }
        }
    }

    @Override
    public String toString() {
        // Only the login is included, so log output carries no other profile fields.
        return "login: " + login;
    }

    /**
     * Returns the elite expiry as a short date in LPApplication.currentLocale. It returns an empty
     * string when isStar is false, no expiry is set, or formatting fails.
     */
    public String getPremiumExpireDate() {
        String expire = "";

        boolean isStarCM11 = isStar;
        if (isStarCM11) {
            if (eliteExpireTime > 0l) {
                try {
                    Calendar cal = Calendar.getInstance(LPApplication.currentLocale);
                    // The expiry is treated as seconds and multiplied by 1000 to give the
                    // milliseconds Calendar expects; 1000 s becomes 1000000 ms.
                    cal.setTimeInMillis(eliteExpireTime * 1000l);
                    DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, LPApplication.currentLocale);
                    expire = formatter.format(cal.getTime());
                } catch (Exception e) {

                }
            }
        }
        return expire;
    }



    public boolean hasGeoPos() {
        // A coordinate of zero or below on either axis counts as no position.
        return map_x > 0 && map_y > 0;
    }

    public boolean chatWithoutLiveIsAllow() {
        // Returns true in every case, regardless of isLiveUser.
        return true;
    }



}
