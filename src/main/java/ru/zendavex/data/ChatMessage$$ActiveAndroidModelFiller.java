/*
 * Copies ChatMessage's persisted fields between SQLite and the entity for the ActiveAndroid ORM.
 * loadFromCursor reads one row into the entity, fillContentValues builds a ContentValues map for
 * insert or update, and bindStatement binds the same fields into a precompiled SQLiteStatement by
 * column index. Each method first passes the entity to superModelFiller when one is set, so
 * columns declared by a parent model are handled before these. All three methods use
 * ModelHelper.isSerializable to decide whether otherUser is stored as a serialized value or as the
 * id of its OtherUser row.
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

import ru.zendavex.data.user.OtherUser;

public class ChatMessage$$ActiveAndroidModelFiller extends ModelFiller {
		@SuppressWarnings("unchecked")
		@Override
		public void loadFromCursor(Model entity, Cursor cursor) {
			if (superModelFiller != null) {
				superModelFiller.loadFromCursor(entity, cursor);
			}
			// Each column's position is looked up by name, so the fields load correctly whatever
			// order the query returned its columns in.
			List<String> columnsOrderList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
			((ChatMessage) entity).showRestrictions = cursor.getInt(columnsOrderList.indexOf("showRestrictions")) != 0;
			((ChatMessage) entity).adSupported = cursor.getInt(columnsOrderList.indexOf("adSupported")) != 0;
			// The same isSerializable test as in the write methods decides how the otherUser
			// column is read back. It is either a serialized value or a row id that getModel
			// resolves to an OtherUser.
			if (ModelHelper.isSerializable(OtherUser.class)) {
				((ChatMessage) entity).otherUser = (OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, columnsOrderList.indexOf("otherUser"));
			}
			else {
				((ChatMessage) entity).otherUser = (OtherUser) ModelHelper.getModel(cursor, OtherUser.class, columnsOrderList.indexOf("otherUser"));
			}
			((ChatMessage) entity).muid = cursor.getLong(columnsOrderList.indexOf("muid"));
			((ChatMessage) entity).sent = cursor.getInt(columnsOrderList.indexOf("sent")) != 0;
			((ChatMessage) entity).message = cursor.getString(columnsOrderList.indexOf("message"));
			((ChatMessage) entity).type = cursor.getInt(columnsOrderList.indexOf("type"));
			((ChatMessage) entity).timestamp = cursor.getLong(columnsOrderList.indexOf("timestamp"));
			((ChatMessage) entity).isRead = cursor.getInt(columnsOrderList.indexOf("isRead"));
			((ChatMessage) entity).date = cursor.getString(columnsOrderList.indexOf("date"));
			((ChatMessage) entity).attachData = cursor.getString(columnsOrderList.indexOf("attachData"));
			((ChatMessage) entity).lastSendingTryTime = cursor.getLong(columnsOrderList.indexOf("lastSendingTryTime"));
			((ChatMessage) entity).sendInProgress = cursor.getInt(columnsOrderList.indexOf("sendInProgress")) != 0;
			((ChatMessage) entity).time = cursor.getString(columnsOrderList.indexOf("time"));
			((ChatMessage) entity).mid = cursor.getLong(columnsOrderList.indexOf("mid"));
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void fillContentValues(Model entity, ContentValues values) {
			if (superModelFiller != null) {
				superModelFiller.fillContentValues(entity, values);
			}
			values.put("showRestrictions", ((ChatMessage) entity).showRestrictions);
			values.put("adSupported", ((ChatMessage) entity).adSupported);
			// A null otherUser is written as an explicit SQL NULL, so an update clears any earlier
			// reference.
			if (((ChatMessage) entity).otherUser != null) {
				if (ModelHelper.isSerializable(OtherUser.class)) {
					ModelHelper.setSerializable(values, OtherUser.class, ((ChatMessage) entity).otherUser, "otherUser");
				}
				else {
					// Only the row id is stored, so the column points at the OtherUser row rather
					// than copying its data.
					values.put("otherUser", ((ChatMessage) entity).otherUser.getId());
				}
			}else{
				values.putNull("otherUser");
			}
			values.put("muid", ((ChatMessage) entity).muid);
			values.put("sent", ((ChatMessage) entity).sent);
			// Each String field gets the same null check: null becomes SQL NULL, and anything else
			// is stored as its text.
			if (((ChatMessage) entity).message != null) {
				values.put("message", ((ChatMessage) entity).message.toString());
			}else{
				values.putNull("message");
			}
			values.put("type", ((ChatMessage) entity).type);
			values.put("timestamp", ((ChatMessage) entity).timestamp);
			values.put("isRead", ((ChatMessage) entity).isRead);
			if (((ChatMessage) entity).date != null) {
				values.put("date", ((ChatMessage) entity).date.toString());
			}else{
				values.putNull("date");
			}
			if (((ChatMessage) entity).attachData != null) {
				values.put("attachData", ((ChatMessage) entity).attachData.toString());
			}else{
				values.putNull("attachData");
			}
			values.put("lastSendingTryTime", ((ChatMessage) entity).lastSendingTryTime);
			values.put("sendInProgress", ((ChatMessage) entity).sendInProgress);
			if (((ChatMessage) entity).time != null) {
				values.put("time", ((ChatMessage) entity).time.toString());
			}else{
				values.putNull("time");
			}
			values.put("mid", ((ChatMessage) entity).mid);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
			if (superModelFiller != null) {
				superModelFiller.bindStatement(entity, statement, columns);
			}
			// columns maps a column name to its bind index. A name missing from the map unboxes
			// null and throws NullPointerException. Booleans are bound as 1 or 0.
			statement.bindLong(columns.get("showRestrictions"), ((ChatMessage) entity).showRestrictions ? 1 : 0);
			statement.bindLong(columns.get("adSupported"), ((ChatMessage) entity).adSupported ? 1 : 0);
			// Unlike fillContentValues, this method does not bind null references and null strings
			// at all, so that parameter keeps whatever the statement already holds.
			if (((ChatMessage) entity).otherUser != null) {
				if (ModelHelper.isSerializable(OtherUser.class)) {
					ModelHelper.setSerializable(statement, columns, OtherUser.class, ((ChatMessage) entity).otherUser, "otherUser");
				}
				else {
					statement.bindLong(columns.get("otherUser"), ((ChatMessage) entity).otherUser.getId());
				}
			}
			statement.bindLong(columns.get("muid"), ((ChatMessage) entity).muid);
			statement.bindLong(columns.get("sent"), ((ChatMessage) entity).sent ? 1 : 0);
			if (((ChatMessage) entity).message != null) {
				statement.bindString(columns.get("message"), ((ChatMessage) entity).message.toString());
			}
			statement.bindLong(columns.get("type"), ((ChatMessage) entity).type);
			statement.bindLong(columns.get("timestamp"), ((ChatMessage) entity).timestamp);
			statement.bindLong(columns.get("isRead"), ((ChatMessage) entity).isRead);
			if (((ChatMessage) entity).date != null) {
				statement.bindString(columns.get("date"), ((ChatMessage) entity).date.toString());
			}
			if (((ChatMessage) entity).attachData != null) {
				statement.bindString(columns.get("attachData"), ((ChatMessage) entity).attachData.toString());
			}
			statement.bindLong(columns.get("lastSendingTryTime"), ((ChatMessage) entity).lastSendingTryTime);
			statement.bindLong(columns.get("sendInProgress"), ((ChatMessage) entity).sendInProgress ? 1 : 0);
			if (((ChatMessage) entity).time != null) {
				statement.bindString(columns.get("time"), ((ChatMessage) entity).time.toString());
			}
			statement.bindLong(columns.get("mid"), ((ChatMessage) entity).mid);
		}
		
	}
