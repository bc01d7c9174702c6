/*
 * Models another user's profile as the current user sees it, stored in the other_user table.
 * updateUserData first lets the superclass parse a server JSON object. Only if that succeeds does
 * it overwrite likes, presence, message summary, counters, block info and fake flags. saveUser
 * writes this row with save() and then calls the superclass save. The remaining methods derive
 * values from these fields: chat permission, an online-status icon, a coloured presence line, and
 * an ordering by new-message count.
 */
package ru.zendavex.data.user;

import android.content.Context;
import android.content.res.Resources;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.wonder.dating.R;

import java.util.Date;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

@Table(id = BaseColumns._ID, name = "other_user")
public class OtherUser extends AbstractUser implements Comparable<OtherUser>{

	//Для обработки значений поля ownLike
	public static final int LIKE_UNKNOW = 0;
	/**
	 * ownLike and usrLike hold these values. isLike and chatIsAllow compare only against LIKE_YES.
	 */
	public static final int LIKE_YES = 1;
	public static final int LIKE_NO = 2;
	public static final int LIKE_MAYBE = 3;

	/**
	 * Integer deleted flag filled from the "deleted" key. isDeleted() treats only the value 1 as
	 * deleted. It is a separate column from the boolean isDeleted field.
	 */
	@Column(name = "deleted")
	public int deleted;

	@Column(name = "isBlocked")
	public boolean isBlocked;

	@Column(name = "isDeleted")
	public boolean isDeleted;

	@Column(name = "isFavourite")
	public boolean isFavourite;

	@Column(name = "lastMessageType")
	public int lastMessageType;

	/**
	 * Set by updateUserData from whether the response has a "lastvisit" key, not from an explicit
	 * online value.
	 */
	@Column(name = "online")
	public boolean online;

	//По умолчанию, для всех новых анкет оценка нулевая.
	@Column(name = "ownLike")
	public int ownLike = 0;

	@Column(name = "usrLike")
	public int usrLike = 0;
	
	@Column(name="lastMessage")
	public String lastMessage = "";
	
	@Column(name="lastMessageTime")
	public long lastMessageTime = 0L;
	
	//Число новых сообщений в беседе с данным пользователем
	public int newmessage = 0;


	@Column(name="photoNum")
	public int photoNum = 0;
	
	/**
	 * Not a column, so it is lost on reload. updateUserData overwrites it only when "block_msg" is
	 * present.
	 */
	public String blockMsg = null;

	/**
	 * Not stored in the table. chatIsAllow reads it, and updateUserData changes it only when
	 * "block_code" is present.
	 */
	public int blockCode = 0;
	
	@Column(name="inMessageCount")
	public int inMessageCount = 0;
	
	@Column(name="outMessageCount")
	public int outMessageCount = 0;

	@Column(name = "folderID")
	public int folderID = 0;

	@Column(name = "customStringAttribute")
	public String customStringAttribute = null;

	@Column(name = "isFakeUser")
	public boolean isFakeUser = false;


	@Column(name = "fakeType")
	public int fakeType = 0;

	@Column(name = "adSupported")
	public boolean adSupported = false;

	@Column(name="track")
	public String track = null;

	//По-умолчанию 0
	@Column(name = "familiar")
	public int familiar = 0;

	public boolean profilePreloaded = false;

	/**
	 * Индикатор анонимности пользователя
	 */
	@Column(name = "isAnonymousUser")
	public boolean isAnonymousUser = false;

	/**
	 * Stored as an int taken from the "service" key, not as a boolean.
	 */
	@Column(name = "isServiceUser")
	public int isServiceUser = 0;

	/**
	 * Synchronized on this instance, so two threads cannot interleave the two saves for the same
	 * user.
	 */
	@Override
	public synchronized void saveUser() {
		// Writes this OtherUser row through ActiveAndroid before handing over to the superclass
		// save.
		save();
		super.saveUser();
	}
	
	@Override
	public LPResponse updateUserData(JSONObject response) {
		// The superclass parses the common fields first. If it reports failure, the method returns
		// at once and none of the OtherUser fields below change.
		LPResponse result = super.updateUserData(response);
		
		if (!result.ok) {
			return result;
		}

		// Absent "distance" gives -1.
		distance = response.optLong("distance", -1L);
		deleted = response.optInt("deleted", 0);

		// A missing "lastvisit" means online. When the user is online, lastvisit is not touched
		// and keeps its last known value.
		if (!response.has("lastvisit")) {
			online = true;
		} else {
			online = false;
			lastvisit = response.optLong("lastvisit", 0);
		}


		// These keys fall back to 0 when missing, so a response without them resets the field to 0
		// (LIKE_UNKNOW for the likes) instead of keeping the previous value.
		ownLike = response.optInt("own_like", 0);
		usrLike = response.optInt("usr_like", 0);

		newmessage = response.optInt("newmess", 0);
		photoNum = response.optInt("photo", 0);
		isServiceUser = response.optInt("service", 0);
		
		// Message fields change only when "message" is an object; otherwise the last known message
		// and time stay.
		if (response.optJSONObject("message") != null) {
			// optString returns an empty string when "msg" is missing, so an object without "msg"
			// sets lastMessage to "".
			lastMessage = response.optJSONObject("message").optString("msg");
			lastMessageTime = response.optJSONObject("message").optLong("time", 0L);
			lastMessageType = response.optJSONObject("message").optInt("type", 0);
		}
		
		inMessageCount = response.optInt("inmess", 0);
		outMessageCount = response.optInt("outmess", 0);
		folderID = response.optInt("fid", 0);

		// Block fields change only when their key exists, so values from an earlier response
		// survive a response that omits them.
		if (response.has("block_msg")) {
			blockMsg = response.optString("block_msg", null);
		}

		if (response.has("block_code")) {
			blockCode = response.optInt("block_code", 0);
		}

		// Example: {"fake":2} gives isFakeUser true and fakeType 2, and {"winked":1} gives
		// WINKED_USER_TYPE. With neither key non-zero, isFakeUser becomes false but fakeType keeps
		// its previous value.
		if ((response.has("fake") && response.optInt("fake", 0) != 0) ||
				(response.has("winked") && response.optInt("winked", 0) != 0)){
			isFakeUser = true;

			// A non-zero "winked" wins over "fake": {"fake":3,"winked":1} gives fakeType
			// WINKED_USER_TYPE, not 3.
			if (response.optInt("winked", 0) != 0) {
				fakeType = WINKED_USER_TYPE;
			} else {
				fakeType = response.optInt("fake", 0);
			}

		} else {
			isFakeUser = false;
		}

		// A missing "subs_track" stores null, which the filler writes as SQL NULL.
		track = response.optString("subs_track", null);
		familiar = response.optInt("familiar", 0);
		// The fallback is the current flag, so a missing "anonim" keeps it. Only exactly 1 means
		// anonymous: {"anonim":2} gives false.
		isAnonymousUser = response.optInt("anonim", isAnonymousUser ? 1 : 0) == 1;
		// Same rule as "anonim": a missing "favor" keeps streamFavorite, and only 1 sets it true.
		streamFavorite = response.optInt("favor", streamFavorite ? 1 : 0) == 1;

		return result;
	}

	/**
	 * Reads the int deleted field, not the boolean isDeleted column. deleted == 2 returns false.
	 */
	public boolean isDeleted() {
		return deleted == 1;
	}


	/**
	 * 	Признак того, что я поставил лайк данному пользователю
	 */
	public boolean isLike() {
		return ownLike == LIKE_YES;
	}

	//Возвращает true, когда данная анкета в избранном
	public boolean isFav() {
		return isFavourite;
	}

	public boolean isBlocked() {
		return isBlocked;
	}

	/**
	 * Проверяет, можно ли отправлять юзеру сообщения.
	 */
	public boolean chatIsAllow() {

		//если данная функция отключена в настройках, то пишем всем
		boolean func_on = LPApplication.getInstance().getResources().getBoolean(R.bool.MSG_RESTRICTION_IS_ACTIVE);
		// When the restriction resource is false, chat is allowed for everyone and the like and
		// block checks are skipped.
		if(!func_on) return true;

		// A mutual like allows chat whatever blockCode says.
		if(ownLike == LIKE_YES && usrLike == LIKE_YES)
			return true;

		// Otherwise only block codes 0 and 5 allow chat. For example, blockCode 3 returns false.
		return blockCode == 0 || blockCode == 5;
	}

	/**
	 * Возвращает id ресурса, соответствующего определенному значку (оффлайн-онлайн) в зависимости от клиента
	 * @param isWhiteColour определяет, какой цвет для значка - обычный или белый
	 */
	public int getUserOnlineStatusResId(boolean isWhiteColour) {
		// This web-offline icon is kept for any currentAppClientId other than 0, 1 or 2.
		int statusResId = R.drawable.client_web_offline;

		switch (currentAppClientId) {
			case 1:
				// When isWhiteColour is true, the white "online" icon is returned even for an
				// offline user. For example, client 1, white, offline gives
				// client_ios_online_white.
				statusResId = isWhiteColour
						? R.drawable.client_ios_online_white
						: online ? R.drawable.client_ios_online : R.drawable.client_ios_offline;
				break;

			case 2:
				statusResId = isWhiteColour
						? R.drawable.client_android_online_white
						: online ? R.drawable.client_android_online : R.drawable.client_android_offline;
				break;

			case 0:
				statusResId = isWhiteColour
						? R.drawable.client_web_online_white
						: online ? R.drawable.client_web_online : R.drawable.client_web_offline;
				break;

			default:
				break;
		}

		return statusResId;
	}

	/**
	 * Возвращает представление присутствия пользователя ("Онлайн" или дата посещения)
	 */
	public static Spanned getPresenceText(OtherUser user) {

		Context context = LPApplication.getInstance();
		Resources res = context.getResources();

		// Deleted takes priority over online. A user who is neither deleted nor online gets the
		// empty-string resource.
		SpannedString onlineOrLastVisit = new SpannedString (
				res.getString(
						user.isDeleted() ? R.string.str_otheruser_deleted : (user.online ? R.string.str_otheruser_online : R.string.str_empty_string)
				)
		);

		SpannableStringBuilder presenceText = new SpannableStringBuilder();

		// Online and not deleted: the "online" text is coloured green across its whole length.
		if (user.online && !user.isDeleted() ) {

			presenceText.append(onlineOrLastVisit.toString());
			presenceText.setSpan(
					new ForegroundColorSpan(res.getColor(R.color.green)), 0, presenceText.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


		} else if (user.isDeleted()) {

			// Deleted users get the deleted text in divider grey, even if online is also true.
			presenceText.append(onlineOrLastVisit.toString());
			presenceText.setSpan(
					new ForegroundColorSpan(res.getColor(R.color.divider_gray)), 0, presenceText.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		} else {

			// Treats lastvisit as seconds and multiplies by 1000 for Date, which expects
			// milliseconds. For example, lastvisit 60 gives 60000 ms.
			Date d = new Date(user.lastvisit * 1000L);
			String wasDate = DateFormat.getDateFormat(context).format(d);
			String wasTime = DateFormat.getTimeFormat(context).format(d);
			// SEX_MAN chooses the "he" string and any other sexId the "she" string. The date is
			// passed first and the time second.
			String wasText = String.format(res.getString(user.sexId == SEX_MAN ? R.string.str_he_was : R.string.str_she_was), wasDate, wasTime);

			// Here onlineOrLastVisit is the empty-string resource, placed before a space. The
			// combined text is parsed as HTML, and no colour span is added.
			Spanned spannedWasText = Html.fromHtml(onlineOrLastVisit + " " + wasText);
			return new SpannedString(spannedWasText);

		}

		return presenceText;
	}

	//Сравнение ведется по числу новых сообщений (по возрастанию)
	@Override
	public int compareTo(OtherUser another) {
		
		// Ascending by newmessage: a user with 3 new messages compared with one with 5 gives -2,
		// so the first sorts earlier.
		return this.newmessage - another.newmessage;
	}

	/**
	 * Assigned to fakeType by updateUserData whenever "winked" is non-zero.
	 */
	public static final int WINKED_USER_TYPE = -1000;
}
