/*
 * Copies GeoChatMessage fields between the ORM and SQLite in three directions: loadFromCursor
 * reads a row into the model, fillContentValues builds ContentValues for an insert or update, and
 * bindStatement binds the same fields to a prepared statement. Each method first hands the model
 * to superModelFiller when one is set, so parent columns are handled before these. All three find
 * columns by name, so the names used here must match the table's columns. Booleans travel as 0/1
 * integers. parentGeoChat goes through ModelHelper's serializer when GeoChat is registered as
 * serializable, and otherwise is stored as the chat's getId().
 */
package ru.zendavex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.internal.ModelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GeoChatMessage$$ActiveAndroidModelFiller extends ModelFiller {

	@Override
	public void loadFromCursor(Model model, Cursor cursor) {
		// The parent filler runs first, so inherited fields are filled before this class's own.
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(model, cursor);
		}
		// Column positions are looked up by name in this list, so the order in which the query
		// returns columns does not matter.
		final List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.
				getColumnNames()));
		((GeoChatMessage)model).avaurl = cursor.getString(columnsList.indexOf("avaurl"));
		((GeoChatMessage)model).isModerator =  cursor.getInt(columnsList.indexOf("isModerator")) != 0;
		((GeoChatMessage)model).attachData = cursor.getString(columnsList.indexOf("attachData"));
		((GeoChatMessage)model).sendInProgress =  cursor.getInt(columnsList.indexOf("sendInProgress")) != 0;
		((GeoChatMessage)model).user_id_to = cursor.getLong(columnsList.indexOf("user_id_to"));
		((GeoChatMessage)model).lastSendingTryTime = cursor.getLong(columnsList.indexOf("lastSendingTryTime"));
		((GeoChatMessage)model).isPhotoComplained =  cursor.getInt(columnsList.indexOf("isPhotoComplained")) != 0;
		((GeoChatMessage)model).type = cursor.getInt(columnsList.indexOf("type"));
		((GeoChatMessage)model).blamed =  cursor.getInt(columnsList.indexOf("blamed")) != 0;
		((GeoChatMessage)model).timestamp = cursor.getLong(columnsList.indexOf("timestamp"));
		((GeoChatMessage)model).user_id = cursor.getLong(columnsList.indexOf("user_id"));
		((GeoChatMessage)model).userSubscribed =  cursor.getInt(columnsList.indexOf("userSubscribed")) != 0;
		((GeoChatMessage)model).muid = cursor.getLong(columnsList.indexOf("muid"));
		((GeoChatMessage)model).adEnabled =  cursor.getInt(columnsList.indexOf("adEnabled")) != 0;
		// A serializable GeoChat is decoded by ModelHelper.getSerializable. Otherwise getModel
		// resolves the chat from that column, which fillContentValues fills with the chat's
		// getId().
		if(ModelHelper.isSerializable(GeoChat.class)) {
			((GeoChatMessage)model).parentGeoChat = (GeoChat) ModelHelper.getSerializable(cursor, GeoChat.class, columnsList.indexOf("parentGeoChat"));
		} else {
			((GeoChatMessage)model).parentGeoChat = (GeoChat) ModelHelper.getModel(cursor, GeoChat.class,  columnsList.indexOf("parentGeoChat"));
		}
		((GeoChatMessage)model).msg = cursor.getString(columnsList.indexOf("msg"));
		((GeoChatMessage)model).sent =  cursor.getInt(columnsList.indexOf("sent")) != 0;
	}

	@Override
	public void fillContentValues(Model model, ContentValues values) {
		// Parent values go into the same ContentValues first, so a key written below would
		// overwrite one of the same name.
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(model, values);
		}
		// A null string is written as an explicit SQL NULL with putNull rather than skipped, so
		// the stored value is cleared instead of left as it was.
		if (((GeoChatMessage)model).avaurl != null) {
			values.put("avaurl", ((GeoChatMessage)model).avaurl.toString());
		} else {
			values.putNull("avaurl");
		}
		// Booleans go in as Boolean values here, while bindStatement binds them as 1 or 0.
		values.put("isModerator", ((GeoChatMessage)model).isModerator);
		if (((GeoChatMessage)model).attachData != null) {
			values.put("attachData", ((GeoChatMessage)model).attachData.toString());
		} else {
			values.putNull("attachData");
		}
		values.put("sendInProgress", ((GeoChatMessage)model).sendInProgress);
		values.put("user_id_to", ((GeoChatMessage)model).user_id_to);
		values.put("lastSendingTryTime", ((GeoChatMessage)model).lastSendingTryTime);
		values.put("isPhotoComplained", ((GeoChatMessage)model).isPhotoComplained);
		values.put("type", ((GeoChatMessage)model).type);
		values.put("blamed", ((GeoChatMessage)model).blamed);
		values.put("timestamp", ((GeoChatMessage)model).timestamp);
		values.put("user_id", ((GeoChatMessage)model).user_id);
		values.put("userSubscribed", ((GeoChatMessage)model).userSubscribed);
		values.put("muid", ((GeoChatMessage)model).muid);
		values.put("adEnabled", ((GeoChatMessage)model).adEnabled);
		// A null parent writes NULL to parentGeoChat. Otherwise the chat is either serialized by
		// ModelHelper or referenced by its getId().
		if (((GeoChatMessage)model).parentGeoChat != null) {
			if(ModelHelper.isSerializable(GeoChat.class)) {
				ModelHelper.setSerializable(values, GeoChat.class, ((GeoChatMessage)model).parentGeoChat, "parentGeoChat");
			} else {
				values.put("parentGeoChat", ((GeoChatMessage)model).parentGeoChat.getId());
			}
		} else {
			values.putNull("parentGeoChat");
		}
		if (((GeoChatMessage)model).msg != null) {
			values.put("msg", ((GeoChatMessage)model).msg.toString());
		} else {
			values.putNull("msg");
		}
		values.put("sent", ((GeoChatMessage)model).sent);
	}

	@Override
	public void bindStatement(Model model, SQLiteStatement sqLiteStatement, Map<String, Integer> columnsMap) {
		// Uses the same delegation order as the other two methods, so parent columns are bound
		// before these.
		if (superModelFiller != null) {
			superModelFiller.bindStatement(model, sqLiteStatement, columnsMap);
		}
		// Unlike fillContentValues, a null string binds nothing here. This method leaves the slot
		// for that column untouched.
		if (((GeoChatMessage)model).avaurl != null) {
			sqLiteStatement.bindString(columnsMap.get("avaurl"), ((GeoChatMessage)model).avaurl.toString());
		}
		// Flags are bound as 1 for true and 0 for false, which matches the non-zero test in
		// loadFromCursor.
		sqLiteStatement.bindLong(columnsMap.get("isModerator"), ((GeoChatMessage)model).isModerator ? 1 : 0);
		if (((GeoChatMessage)model).attachData != null) {
			sqLiteStatement.bindString(columnsMap.get("attachData"), ((GeoChatMessage)model).attachData.toString());
		}
		sqLiteStatement.bindLong(columnsMap.get("sendInProgress"), ((GeoChatMessage)model).sendInProgress ? 1 : 0);
		sqLiteStatement.bindLong(columnsMap.get("user_id_to"), ((GeoChatMessage)model).user_id_to);
		sqLiteStatement.bindLong(columnsMap.get("lastSendingTryTime"), ((GeoChatMessage)model).lastSendingTryTime);
		sqLiteStatement.bindLong(columnsMap.get("isPhotoComplained"), ((GeoChatMessage)model).isPhotoComplained ? 1 : 0);
		sqLiteStatement.bindLong(columnsMap.get("type"), ((GeoChatMessage)model).type);
		sqLiteStatement.bindLong(columnsMap.get("blamed"), ((GeoChatMessage)model).blamed ? 1 : 0);
		sqLiteStatement.bindLong(columnsMap.get("timestamp"), ((GeoChatMessage)model).timestamp);
		sqLiteStatement.bindLong(columnsMap.get("user_id"), ((GeoChatMessage)model).user_id);
		sqLiteStatement.bindLong(columnsMap.get("userSubscribed"), ((GeoChatMessage)model).userSubscribed ? 1 : 0);
		sqLiteStatement.bindLong(columnsMap.get("muid"), ((GeoChatMessage)model).muid);
		sqLiteStatement.bindLong(columnsMap.get("adEnabled"), ((GeoChatMessage)model).adEnabled ? 1 : 0);
		// A null parent is skipped, like a null string. A non-null parent binds either its
		// serialized form or its getId().
		if (((GeoChatMessage)model).parentGeoChat != null) {
			if(ModelHelper.isSerializable(GeoChat.class)) {
				ModelHelper.setSerializable(sqLiteStatement, columnsMap, GeoChat.class, ((GeoChatMessage)model).parentGeoChat, "parentGeoChat");
			} else {
				sqLiteStatement.bindLong(columnsMap.get("parentGeoChat"), ((GeoChatMessage)model).parentGeoChat.getId());
			}
		}
		if (((GeoChatMessage)model).msg != null) {
			sqLiteStatement.bindString(columnsMap.get("msg"), ((GeoChatMessage)model).msg.toString());
		}
		sqLiteStatement.bindLong(columnsMap.get("sent"), ((GeoChatMessage) model).sent ? 1 : 0);
	}

}
