/*
 * Maps the persisted columns of a User row to and from its fields for the ActiveAndroid ORM.
 * loadFromCursor copies one query row into an existing User. fillContentValues builds a
 * column-to-value map for insert or update, and bindStatement binds the same values into a
 * prepared SQLiteStatement by parameter index. Each method first hands off to superModelFiller
 * when one is set, then handles the columns declared on User. Booleans travel as the integers 1
 * and 0, strings may be null, and the field positionInCity is stored under the column name
 * position_in_city rather than its own name.
 */
package ru.zendavex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The entity passed to each method is cast to User without a check, so callers must pass a User or
 * a subclass; any other Model fails with ClassCastException at the first field access.
 */
public class User$$ActiveAndroidModelFiller extends ModelFiller {
	
	/**
	 * Reads the cursor's current row into the entity's fields; the cursor must already sit on that
	 * row, since no move call is made here.
	 */
	@Override
	public void loadFromCursor(Model entity, Cursor cursor) {
		// The chained filler loads the inherited columns before this class touches its own fields,
		// so both sets land in the same entity.
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(entity, cursor);
		}
		// Copies the column names into a list so each field can look up its index by name with a
		// linear indexOf. Every column named below must be in the cursor's projection, because
		// indexOf gives -1 for an absent name. Boolean fields are rebuilt as true for any non-zero
		// integer, so a stored 1 reads back as true and 0 as false.
		List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
					((User)entity).events=cursor.getString(columnsOrdered.indexOf("events"));
					((User)entity).lookPerMonthCount=cursor.getInt(columnsOrdered.indexOf("lookPerMonthCount"));
					((User)entity).freeKarmaState=cursor.getInt(columnsOrdered.indexOf("freeKarmaState"));
					((User)entity).emailNotifyFlags=cursor.getInt(columnsOrdered.indexOf("emailNotifyFlags"));
					((User)entity).splitAvailablePaymentSystems=cursor.getInt(columnsOrdered.indexOf("splitAvailablePaymentSystems"));
					((User)entity).balance=cursor.getLong(columnsOrdered.indexOf("balance"));
					((User)entity).isTrialSubscribeEnabled= 0 != cursor.getInt(columnsOrdered.indexOf("isTrialSubscribeEnabled"));
					((User)entity).unsubscribeCardMask=cursor.getString(columnsOrdered.indexOf("unsubscribeCardMask"));
					((User)entity).matchesLikesCount=cursor.getInt(columnsOrdered.indexOf("matchesLikesCount"));
					((User)entity).newGeoMessagesCount=cursor.getInt(columnsOrdered.indexOf("newGeoMessagesCount"));
					((User)entity).pushNotifyFlags=cursor.getInt(columnsOrdered.indexOf("pushNotifyFlags"));
					((User)entity).unsubscribeServiceType=cursor.getString(columnsOrdered.indexOf("unsubscribeServiceType"));
					((User)entity).newMatchesLikesCount=cursor.getInt(columnsOrdered.indexOf("newMatchesLikesCount"));
					((User)entity).eliteExpireTime=cursor.getLong(columnsOrdered.indexOf("eliteExpireTime"));
					((User)entity).rank=cursor.getLong(columnsOrdered.indexOf("rank"));
					((User)entity).newLikesCount=cursor.getInt(columnsOrdered.indexOf("newLikesCount"));
					((User)entity).pushSoundFlags=cursor.getInt(columnsOrdered.indexOf("pushSoundFlags"));
					((User)entity).likedMeCount=cursor.getInt(columnsOrdered.indexOf("likedMeCount"));
					((User)entity).avaOnModeration= 0 != cursor.getInt(columnsOrdered.indexOf("avaOnModeration"));
					((User)entity).positionOnSite=cursor.getLong(columnsOrdered.indexOf("positionOnSite"));
					((User)entity).isAdEnabled= 0 != cursor.getInt(columnsOrdered.indexOf("isAdEnabled"));
					((User)entity).keepOnlineInHours=cursor.getInt(columnsOrdered.indexOf("keepOnlineInHours"));
					((User)entity).unsubscribeStartDate=cursor.getLong(columnsOrdered.indexOf("unsubscribeStartDate"));
					((User)entity).iLikeCount=cursor.getInt(columnsOrdered.indexOf("iLikeCount"));
					((User)entity).settingsBlockIsChanged= 0 != cursor.getInt(columnsOrdered.indexOf("settingsBlockIsChanged"));
					((User)entity).lookTotalCount=cursor.getInt(columnsOrdered.indexOf("lookTotalCount"));
					((User)entity).email=cursor.getString(columnsOrdered.indexOf("email"));
					((User)entity).campaign=cursor.getLong(columnsOrdered.indexOf("campaign"));
					((User)entity).unsubscribePeriod=cursor.getString(columnsOrdered.indexOf("unsubscribePeriod"));
					((User)entity).lookPerTodayCount=cursor.getInt(columnsOrdered.indexOf("lookPerTodayCount"));
					((User)entity).isLiveUser= 0 != cursor.getInt(columnsOrdered.indexOf("isLiveUser"));
					((User)entity).emailSubscribeFlags=cursor.getInt(columnsOrdered.indexOf("emailSubscribeFlags"));
					((User)entity).pushReceiveEndTime=cursor.getInt(columnsOrdered.indexOf("pushReceiveEndTime"));
					((User)entity).positionInCity=cursor.getLong(columnsOrdered.indexOf("position_in_city"));
					((User)entity).cardMasked=cursor.getString(columnsOrdered.indexOf("cardMasked"));
					((User)entity).newMessagesCount=cursor.getInt(columnsOrdered.indexOf("newMessagesCount"));
					((User)entity).pushReceiveStartTime=cursor.getInt(columnsOrdered.indexOf("pushReceiveStartTime"));
					((User)entity).design_avatar=cursor.getLong(columnsOrdered.indexOf("design_avatar"));
					((User)entity).lookPerWeekCount=cursor.getInt(columnsOrdered.indexOf("lookPerWeekCount"));
					((User)entity).mainBlockIsChanged= 0 != cursor.getInt(columnsOrdered.indexOf("mainBlockIsChanged"));
					((User)entity).hasPhoneNumber= 0 != cursor.getInt(columnsOrdered.indexOf("hasPhoneNumber"));
					((User)entity).isInvisible= 0 != cursor.getInt(columnsOrdered.indexOf("isInvisible"));
					((User)entity).likesIsBlocked= 0 != cursor.getInt(columnsOrdered.indexOf("likesIsBlocked"));
	}
	/**
	 * Puts every User column into contentValues under its column name; the keys match the names
	 * read in loadFromCursor, including position_in_city.
	 */
	@Override
	public void fillContentValues(Model entity, ContentValues contentValues) {
		// Inherited columns go in first; a later put for the same key in this method would
		// overwrite them.
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(entity, contentValues);
		}

		
				// Nullable string fields get an explicit putNull, so the column is set to SQL NULL
				// rather than left out of the map, which on an update would keep the old stored
				// value.
				if (((User)entity).events != null) {
					contentValues.put("events", ((User)entity).events.toString());
				}
				else {
					contentValues.putNull("events");
				}
				// Primitive int, long and boolean fields can't be null, so they are put directly;
				// a boolean goes in as a Boolean object that SQLite stores as 1 or 0.
				contentValues.put("lookPerMonthCount", ((User)entity).lookPerMonthCount);
			

				contentValues.put("freeKarmaState", ((User)entity).freeKarmaState);
			

				contentValues.put("emailNotifyFlags", ((User)entity).emailNotifyFlags);
			

				contentValues.put("splitAvailablePaymentSystems", ((User)entity).splitAvailablePaymentSystems);
			

				contentValues.put("balance", ((User)entity).balance);
			

				// Boolean columns such as this one are written as Boolean values here but read
				// back through getInt, which relies on SQLite storing them as 1 and 0.
				contentValues.put("isTrialSubscribeEnabled", ((User)entity).isTrialSubscribeEnabled);
			

				if (((User)entity).unsubscribeCardMask != null) {
					contentValues.put("unsubscribeCardMask", ((User)entity).unsubscribeCardMask.toString());
				}
				else {
					contentValues.putNull("unsubscribeCardMask");
				}
				contentValues.put("matchesLikesCount", ((User)entity).matchesLikesCount);
			

				contentValues.put("newGeoMessagesCount", ((User)entity).newGeoMessagesCount);
			

				contentValues.put("pushNotifyFlags", ((User)entity).pushNotifyFlags);
			

				if (((User)entity).unsubscribeServiceType != null) {
					contentValues.put("unsubscribeServiceType", ((User)entity).unsubscribeServiceType.toString());
				}
				else {
					contentValues.putNull("unsubscribeServiceType");
				}
				contentValues.put("newMatchesLikesCount", ((User)entity).newMatchesLikesCount);
			

				contentValues.put("eliteExpireTime", ((User)entity).eliteExpireTime);
			

				contentValues.put("rank", ((User)entity).rank);
			

				contentValues.put("newLikesCount", ((User)entity).newLikesCount);
			

				contentValues.put("pushSoundFlags", ((User)entity).pushSoundFlags);
			

				contentValues.put("likedMeCount", ((User)entity).likedMeCount);
			

				contentValues.put("avaOnModeration", ((User)entity).avaOnModeration);
			

				contentValues.put("positionOnSite", ((User)entity).positionOnSite);
			

				contentValues.put("isAdEnabled", ((User)entity).isAdEnabled);
			

				contentValues.put("keepOnlineInHours", ((User)entity).keepOnlineInHours);
			

				contentValues.put("unsubscribeStartDate", ((User)entity).unsubscribeStartDate);
			

				contentValues.put("iLikeCount", ((User)entity).iLikeCount);
			

				contentValues.put("settingsBlockIsChanged", ((User)entity).settingsBlockIsChanged);
			

				contentValues.put("lookTotalCount", ((User)entity).lookTotalCount);
			

				if (((User)entity).email != null) {
					contentValues.put("email", ((User)entity).email.toString());
				}
				else {
					contentValues.putNull("email");
				}
				contentValues.put("campaign", ((User)entity).campaign);
			

				if (((User)entity).unsubscribePeriod != null) {
					contentValues.put("unsubscribePeriod", ((User)entity).unsubscribePeriod.toString());
				}
				else {
					contentValues.putNull("unsubscribePeriod");
				}
				contentValues.put("lookPerTodayCount", ((User)entity).lookPerTodayCount);
			

				contentValues.put("isLiveUser", ((User)entity).isLiveUser);
			

				contentValues.put("emailSubscribeFlags", ((User)entity).emailSubscribeFlags);
			

				contentValues.put("pushReceiveEndTime", ((User)entity).pushReceiveEndTime);
			

				// The field positionInCity is saved under position_in_city, the same name
				// loadFromCursor reads and bindStatement binds, so all three must change together.
				contentValues.put("position_in_city", ((User)entity).positionInCity);
			

				if (((User)entity).cardMasked != null) {
					contentValues.put("cardMasked", ((User)entity).cardMasked.toString());
				}
				else {
					contentValues.putNull("cardMasked");
				}
				contentValues.put("newMessagesCount", ((User)entity).newMessagesCount);
			

				contentValues.put("pushReceiveStartTime", ((User)entity).pushReceiveStartTime);
			

				contentValues.put("design_avatar", ((User)entity).design_avatar);
			

				contentValues.put("lookPerWeekCount", ((User)entity).lookPerWeekCount);
			

				contentValues.put("mainBlockIsChanged", ((User)entity).mainBlockIsChanged);
			

				contentValues.put("hasPhoneNumber", ((User)entity).hasPhoneNumber);
			

				contentValues.put("isInvisible", ((User)entity).isInvisible);
			

				contentValues.put("likesIsBlocked", ((User)entity).likesIsBlocked);
			
	}

	/**
	 * Binds each User column to the 1-based statement parameter that columns maps its name to. The
	 * map must hold every name used below, because a missing key unboxes null and throws
	 * NullPointerException.
	 */
	@Override
	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
		// The chained filler binds the inherited columns into the same statement before the User
		// ones.
		if (superModelFiller != null) {
			superModelFiller.bindStatement(entity, statement, columns);
		}

		
				// A null string is skipped rather than bound, unlike fillContentValues, which
				// writes an explicit null. The parameter therefore keeps whatever binding the
				// statement already has at that index, which is NULL on a fresh or cleared
				// statement.
				if (((User)entity).events != null) {
					statement.bindString(columns.get("events"), ((User)entity).events.toString());
				}
			
				// int fields are widened to long for bindLong; for example, a lookPerMonthCount of
				// 12 binds as 12L.
				statement.bindLong(columns.get("lookPerMonthCount"), ((User)entity).lookPerMonthCount);
			
				statement.bindLong(columns.get("freeKarmaState"), ((User)entity).freeKarmaState);
			
				statement.bindLong(columns.get("emailNotifyFlags"), ((User)entity).emailNotifyFlags);
			
				statement.bindLong(columns.get("splitAvailablePaymentSystems"), ((User)entity).splitAvailablePaymentSystems);
			
				statement.bindLong(columns.get("balance"), ((User)entity).balance);
			
				// Booleans bind as 1 for true and 0 for false, matching the 0 != test used when
				// loading.
				statement.bindLong(columns.get("isTrialSubscribeEnabled"), ((User)entity).isTrialSubscribeEnabled ? 1 : 0);
			
				if (((User)entity).unsubscribeCardMask != null) {
					statement.bindString(columns.get("unsubscribeCardMask"), ((User)entity).unsubscribeCardMask.toString());
				}
			
				statement.bindLong(columns.get("matchesLikesCount"), ((User)entity).matchesLikesCount);
			
				statement.bindLong(columns.get("newGeoMessagesCount"), ((User)entity).newGeoMessagesCount);
			
				statement.bindLong(columns.get("pushNotifyFlags"), ((User)entity).pushNotifyFlags);
			
				if (((User)entity).unsubscribeServiceType != null) {
					statement.bindString(columns.get("unsubscribeServiceType"), ((User)entity).unsubscribeServiceType.toString());
				}
			
				statement.bindLong(columns.get("newMatchesLikesCount"), ((User)entity).newMatchesLikesCount);
			
				statement.bindLong(columns.get("eliteExpireTime"), ((User)entity).eliteExpireTime);
			
				statement.bindLong(columns.get("rank"), ((User)entity).rank);
			
				statement.bindLong(columns.get("newLikesCount"), ((User)entity).newLikesCount);
			
				statement.bindLong(columns.get("pushSoundFlags"), ((User)entity).pushSoundFlags);
			
				statement.bindLong(columns.get("likedMeCount"), ((User)entity).likedMeCount);
			
				statement.bindLong(columns.get("avaOnModeration"), ((User)entity).avaOnModeration ? 1 : 0);
			
				statement.bindLong(columns.get("positionOnSite"), ((User)entity).positionOnSite);
			
				statement.bindLong(columns.get("isAdEnabled"), ((User)entity).isAdEnabled ? 1 : 0);
			
				statement.bindLong(columns.get("keepOnlineInHours"), ((User)entity).keepOnlineInHours);
			
				statement.bindLong(columns.get("unsubscribeStartDate"), ((User)entity).unsubscribeStartDate);
			
				statement.bindLong(columns.get("iLikeCount"), ((User)entity).iLikeCount);
			
				statement.bindLong(columns.get("settingsBlockIsChanged"), ((User)entity).settingsBlockIsChanged ? 1 : 0);
			
				statement.bindLong(columns.get("lookTotalCount"), ((User)entity).lookTotalCount);
			
				if (((User)entity).email != null) {
					statement.bindString(columns.get("email"), ((User)entity).email.toString());
				}
			
				statement.bindLong(columns.get("campaign"), ((User)entity).campaign);
			
				if (((User)entity).unsubscribePeriod != null) {
					statement.bindString(columns.get("unsubscribePeriod"), ((User)entity).unsubscribePeriod.toString());
				}
			
				statement.bindLong(columns.get("lookPerTodayCount"), ((User)entity).lookPerTodayCount);
			
				statement.bindLong(columns.get("isLiveUser"), ((User)entity).isLiveUser ? 1 : 0);
			
				statement.bindLong(columns.get("emailSubscribeFlags"), ((User)entity).emailSubscribeFlags);
			
				statement.bindLong(columns.get("pushReceiveEndTime"), ((User)entity).pushReceiveEndTime);
			
				// Uses the same column-name mapping as the other two methods: the field
				// positionInCity binds to the position_in_city parameter.
				statement.bindLong(columns.get("position_in_city"), ((User)entity).positionInCity);
			
				if (((User)entity).cardMasked != null) {
					statement.bindString(columns.get("cardMasked"), ((User)entity).cardMasked.toString());
				}
			
				statement.bindLong(columns.get("newMessagesCount"), ((User)entity).newMessagesCount);
			
				statement.bindLong(columns.get("pushReceiveStartTime"), ((User)entity).pushReceiveStartTime);
			
				statement.bindLong(columns.get("design_avatar"), ((User)entity).design_avatar);
			
				statement.bindLong(columns.get("lookPerWeekCount"), ((User)entity).lookPerWeekCount);
			
				statement.bindLong(columns.get("mainBlockIsChanged"), ((User)entity).mainBlockIsChanged ? 1 : 0);
			
				statement.bindLong(columns.get("hasPhoneNumber"), ((User)entity).hasPhoneNumber ? 1 : 0);
			
				statement.bindLong(columns.get("isInvisible"), ((User)entity).isInvisible ? 1 : 0);
			
				// This is the last binding. Adding a column to User needs a matching line in all
				// three methods here, under the same column name.
				statement.bindLong(columns.get("likesIsBlocked"), ((User)entity).likesIsBlocked ? 1 : 0);
			
	}

}
