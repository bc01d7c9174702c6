/*
 * Copies Event's persisted fields between SQLite and the entity for the ActiveAndroid ORM. It
 * follows the same three-method pattern as ChatMessage's filler: read a cursor row, fill
 * ContentValues, or bind a precompiled statement. Each method delegates to superModelFiller first
 * when one is set. The user reference is stored as a serialized value or as the User row's id,
 * depending on ModelHelper.isSerializable.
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

import ru.zendavex.data.user.User;

public class Event$$ActiveAndroidModelFiller extends ModelFiller {
		@SuppressWarnings("unchecked")
		@Override
		public void loadFromCursor(Model entity, Cursor cursor) {
			if (superModelFiller != null) {
				superModelFiller.loadFromCursor(entity, cursor);
			}
			// Columns are found by name, so the query's column order does not matter. The "id"
			// column fills the model's own int id field.
			List<String> columnsOrderList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
			((Event) entity).type = cursor.getString(columnsOrderList.indexOf("type"));
			((Event) entity).id = cursor.getInt(columnsOrderList.indexOf("id"));
			((Event) entity).attach = cursor.getString(columnsOrderList.indexOf("attach"));
			((Event) entity).time = cursor.getLong(columnsOrderList.indexOf("time"));
			// Mirrors the write side's isSerializable choice, so user comes back either
			// deserialized or as a User loaded by row id.
			if (ModelHelper.isSerializable(User.class)) {
				((Event) entity).user = (User) ModelHelper.getSerializable(cursor, User.class, columnsOrderList.indexOf("user"));
			}
			else {
				((Event) entity).user = (User) ModelHelper.getModel(cursor, User.class, columnsOrderList.indexOf("user"));
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void fillContentValues(Model entity, ContentValues values) {
			if (superModelFiller != null) {
				superModelFiller.fillContentValues(entity, values);
			}
			// Null strings and a null user become explicit SQL NULLs here.
			if (((Event) entity).type != null) {
				values.put("type", ((Event) entity).type.toString());
			}else{
				values.putNull("type");
			}
			values.put("id", ((Event) entity).id);
			if (((Event) entity).attach != null) {
				values.put("attach", ((Event) entity).attach.toString());
			}else{
				values.putNull("attach");
			}
			values.put("time", ((Event) entity).time);
			if (((Event) entity).user != null) {
				if (ModelHelper.isSerializable(User.class)) {
					ModelHelper.setSerializable(values, User.class, ((Event) entity).user, "user");
				}
				else {
					values.put("user", ((Event) entity).user.getId());
				}
			}else{
				values.putNull("user");
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
			if (superModelFiller != null) {
				superModelFiller.bindStatement(entity, statement, columns);
			}
			// Unlike fillContentValues, this method skips null fields rather than binding them.
			// columns must contain every name used, or unboxing the missing index throws
			// NullPointerException.
			if (((Event) entity).type != null) {
				statement.bindString(columns.get("type"), ((Event) entity).type.toString());
			}
			statement.bindLong(columns.get("id"), ((Event) entity).id);
			if (((Event) entity).attach != null) {
				statement.bindString(columns.get("attach"), ((Event) entity).attach.toString());
			}
			statement.bindLong(columns.get("time"), ((Event) entity).time);
			if (((Event) entity).user != null) {
				if (ModelHelper.isSerializable(User.class)) {
					ModelHelper.setSerializable(statement, columns, User.class, ((Event) entity).user, "user");
				}
				else {
					statement.bindLong(columns.get("user"), ((Event) entity).user.getId());
				}
			}
		}
		
	}
