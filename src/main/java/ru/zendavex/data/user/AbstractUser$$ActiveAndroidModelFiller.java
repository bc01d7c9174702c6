/*
 * Copies AbstractUser's persisted fields between the object and SQLite in three ways:
 * loadFromCursor reads a query row into the fields, fillContentValues writes them into
 * ContentValues, and bindStatement binds them to a prepared statement's parameters. Each method
 * first hands the entity to superModelFiller when one is set, so a parent filler handles its own
 * columns before this one does. All three use the same column-name strings as keys, including the
 * column avatarPhotoIndex for the field avatarPhotoId.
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

public class AbstractUser$$ActiveAndroidModelFiller extends ModelFiller {
	/**
	 * Casts the entity to AbstractUser, which throws for any other type, and reads from the row
	 * the cursor is positioned on. Columns are found by name rather than by fixed position, so the
	 * query's column order does not matter. Every listed name must be present, though: indexOf
	 * gives -1 for a missing one, and the cursor is then read at index -1.
	 */
	@Override
	public void loadFromCursor(Model entity, Cursor cursor) {
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(entity, cursor);
		}
		// Copying the names into an ArrayList gives indexOf. Matching is case-sensitive, and if a
		// query returns a name twice, for example from a join, the first match wins.
		List<String> columnsOrder = new ArrayList<String>(
				Arrays.asList(cursor.getColumnNames()));

		AbstractUser instance = (AbstractUser) entity;

		instance.regionName = cursor.getString(columnsOrder
				.indexOf("regionName"));
		instance.lastvisit = cursor.getLong(columnsOrder.indexOf("lastvisit"));
		instance.map_y = cursor.getInt(columnsOrder.indexOf("map_y"));
		instance.countryId = cursor.getInt(columnsOrder.indexOf("countryId"));
		instance.map_x = cursor.getInt(columnsOrder.indexOf("map_x"));
		// The field avatarPhotoId lives in a column named avatarPhotoIndex. All three methods must
		// keep this pairing, or the value is lost on a round trip.
		instance.avatarPhotoId = cursor.getInt(columnsOrder
				.indexOf("avatarPhotoIndex"));
		instance.countryName = cursor.getString(columnsOrder
				.indexOf("countryName"));
		instance.cityName = cursor.getString(columnsOrder.indexOf("cityName"));
		instance.regionId = cursor.getInt(columnsOrder.indexOf("regionId"));
		instance.distance = cursor.getLong(columnsOrder.indexOf("distance"));
		instance.status = cursor.getString(columnsOrder.indexOf("status"));
		instance.nick = cursor.getString(columnsOrder.indexOf("nick"));
		instance.sexId = cursor.getInt(columnsOrder.indexOf("sexId"));
		instance.cityId = cursor.getInt(columnsOrder.indexOf("cityId"));
		instance.avatarURL = cursor.getString(columnsOrder.indexOf("avatarURL"));
		instance.intim = cursor.getInt(columnsOrder.indexOf("intim"));
		instance.geoChatAvatarURL = cursor.getString(columnsOrder
				.indexOf("geoChatAvatarURL"));
		instance.uid = cursor.getLong(columnsOrder.indexOf("uid"));
		instance.currentAppClientId = cursor.getInt(columnsOrder
				.indexOf("currentAppClientId"));
		instance.karma = cursor.getInt(columnsOrder.indexOf("karma"));
		instance.likes = cursor.getInt(columnsOrder.indexOf("likes"));
		instance.orientId = cursor.getInt(columnsOrder.indexOf("orientId"));
		instance.zodiac = cursor.getInt(columnsOrder.indexOf("zodiac"));
		instance.birth = cursor.getString(columnsOrder.indexOf("birth"));
		instance.age = cursor.getInt(columnsOrder.indexOf("age"));
		// Booleans are kept as integers, and any nonzero value reads as true. This matches the 1
		// or 0 that bindStatement writes.
		instance.isStar = cursor.getInt(columnsOrder.indexOf("isStar")) != 0;
		instance.login = cursor.getString(columnsOrder.indexOf("login"));
		instance.name = cursor.getString(columnsOrder.indexOf("name"));
		instance.hasGifts = cursor.getInt(columnsOrder.indexOf("hasGifts")) != 0;
		instance.fulness = cursor.getInt(columnsOrder.indexOf("fulness"));
	}

	/**
	 * Every column gets an entry, including an explicit putNull for a null string, so a stored
	 * value is overwritten even when the field has become null.
	 */
	@Override
	public void fillContentValues(Model entity, ContentValues values) {
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(entity, values);
		}
		AbstractUser instance = (AbstractUser) entity;

		// Calling toString on a String returns the same string. The null check alone decides
		// between a value and SQL NULL.
		if (instance.regionName != null) {
			values.put("regionName", instance.regionName.toString());
		} else {
			values.putNull("regionName");
		}
		values.put("lastvisit", instance.lastvisit);
		values.put("map_y", instance.map_y);
		values.put("countryId", instance.countryId);
		values.put("map_x", instance.map_x);
		values.put("avatarPhotoIndex", instance.avatarPhotoId);
		if (instance.countryName != null) {
			values.put("countryName", instance.countryName.toString());
		} else {
			values.putNull("countryName");
		}
		if (instance.cityName != null) {
			values.put("cityName", instance.cityName.toString());
		} else {
			values.putNull("cityName");
		}
		values.put("regionId", instance.regionId);
		values.put("distance", instance.distance);
		if (instance.status != null) {
			values.put("status", instance.status.toString());
		} else {
			values.putNull("status");
		}
		if (instance.nick != null) {
			values.put("nick", instance.nick.toString());
		} else {
			values.putNull("nick");
		}
		values.put("sexId", instance.sexId);
		values.put("cityId", instance.cityId);
		if (instance.avatarURL != null) {
			values.put("avatarURL", instance.avatarURL.toString());
		} else {
			values.putNull("avatarURL");
		}
		values.put("intim", instance.intim);
		if (instance.geoChatAvatarURL != null) {
			values.put("geoChatAvatarURL", instance.geoChatAvatarURL.toString());
		} else {
			values.putNull("geoChatAvatarURL");
		}
		values.put("uid", instance.uid);
		values.put("currentAppClientId", instance.currentAppClientId);
		values.put("karma", instance.karma);
		values.put("likes", instance.likes);
		values.put("orientId", instance.orientId);
		values.put("zodiac", instance.zodiac);
		if (instance.birth != null) {
			values.put("birth", instance.birth.toString());
		} else {
			values.putNull("birth");
		}
		values.put("age", instance.age);
		// The boolean is put as is, and loadFromCursor later reads it back with getInt, treating
		// nonzero as true.
		values.put("isStar", instance.isStar);
		if (instance.login != null) {
			values.put("login", instance.login.toString());
		} else {
			values.putNull("login");
		}
		if (instance.name != null) {
			values.put("name", instance.name.toString());
		} else {
			values.putNull("name");
		}
		values.put("hasGifts", instance.hasGifts);
		values.put("fulness", instance.fulness);
	}

	/**
	 * Binds each field at the parameter index that columns maps its name to. Every name used below
	 * must be a key in columns: a missing key returns null, and unboxing that null to int throws
	 * NullPointerException before anything is bound.
	 */
	@Override
	public void bindStatement(Model entity, SQLiteStatement sqLiteStatement,
			Map<String, Integer> columns) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(entity, sqLiteStatement, columns);
		}
		AbstractUser instance = (AbstractUser) entity;

		// A null string binds nothing at its index. By contrast, fillContentValues puts an
		// explicit NULL for the same case.
		if (instance.regionName != null) {
			sqLiteStatement.bindString(columns.get("regionName"),
					instance.regionName.toString());
		}
		// Int fields widen to long for bindLong. lastvisit, distance and uid are already long.
		sqLiteStatement.bindLong(columns.get("lastvisit"), instance.lastvisit);
		sqLiteStatement.bindLong(columns.get("map_y"), instance.map_y);
		sqLiteStatement.bindLong(columns.get("countryId"), instance.countryId);
		sqLiteStatement.bindLong(columns.get("map_x"), instance.map_x);
		sqLiteStatement.bindLong(columns.get("avatarPhotoIndex"),
				instance.avatarPhotoId);
		if (instance.countryName != null) {
			sqLiteStatement.bindString(columns.get("countryName"),
					instance.countryName.toString());
		}
		if (instance.cityName != null) {
			sqLiteStatement.bindString(columns.get("cityName"),
					instance.cityName.toString());
		}
		sqLiteStatement.bindLong(columns.get("regionId"), instance.regionId);
		sqLiteStatement.bindLong(columns.get("distance"), instance.distance);
		if (instance.status != null) {
			sqLiteStatement.bindString(columns.get("status"),
					instance.status.toString());
		}
		if (instance.nick != null) {
			sqLiteStatement.bindString(columns.get("nick"),
					instance.nick.toString());
		}
		sqLiteStatement.bindLong(columns.get("sexId"), instance.sexId);
		sqLiteStatement.bindLong(columns.get("cityId"), instance.cityId);
		if (instance.avatarURL != null) {
			sqLiteStatement.bindString(columns.get("avatarURL"),
					instance.avatarURL.toString());
		}
		sqLiteStatement.bindLong(columns.get("intim"), instance.intim);
		if (instance.geoChatAvatarURL != null) {
			sqLiteStatement.bindString(columns.get("geoChatAvatarURL"),
					instance.geoChatAvatarURL.toString());
		}
		sqLiteStatement.bindLong(columns.get("uid"), instance.uid);
		sqLiteStatement.bindLong(columns.get("currentAppClientId"),
				instance.currentAppClientId);
		sqLiteStatement.bindLong(columns.get("karma"), instance.karma);
		sqLiteStatement.bindLong(columns.get("likes"), instance.likes);
		sqLiteStatement.bindLong(columns.get("orientId"), instance.orientId);
		sqLiteStatement.bindLong(columns.get("zodiac"), instance.zodiac);
		if (instance.birth != null) {
			sqLiteStatement.bindString(columns.get("birth"),
					instance.birth.toString());
		}
		sqLiteStatement.bindLong(columns.get("age"), instance.age);
		// Booleans are bound as 1 or 0, the values loadFromCursor turns back into true and false.
		sqLiteStatement.bindLong(columns.get("isStar"), instance.isStar ? 1L
				: 0L);
		if (instance.login != null) {
			sqLiteStatement
					.bindString(columns.get("login"), instance.login.toString());
		}
		if (instance.name != null) {
			sqLiteStatement
					.bindString(columns.get("name"), instance.name.toString());
		}
		sqLiteStatement.bindLong(columns.get("hasGifts"),
				instance.hasGifts ? 1L : 0L);
		sqLiteStatement.bindLong(columns.get("fulness"), instance.fulness);
	}
}
