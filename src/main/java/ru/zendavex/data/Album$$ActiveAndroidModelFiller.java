/*
 * The ActiveAndroid filler for Album: loadFromCursor fills the fields from a row,
 * fillContentValues and bindStatement write them for storage, and each first lets superModelFiller
 * handle inherited columns. The "id" column holds the album's own id, separate from the "_id" row
 * key. Each user link is stored as a serialized value when ModelHelper has a serializer for that
 * class, and otherwise as the linked row's id.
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
import ru.zendavex.data.user.User;

/**
 * Copies Album columns between a database row and the object; the owner links are stored as row
 * ids unless ModelHelper serializes them.
 */
public class Album$$ActiveAndroidModelFiller extends ModelFiller {

	@Override
	public void loadFromCursor(Model model, Cursor cursor) {
		// Inherited columns are filled first, and then this class's own columns.
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(model, cursor);
		}
		// Column positions are looked up by name, so the order of columns in the cursor does not
		// matter.
		final List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		((Album) model).id = cursor.getInt(columnsList.indexOf("id"));
		((Album) model).isMain = cursor.getInt(columnsList.indexOf("isMain")) != 0;
		// With a serializer, the column holds the serialized user; otherwise it holds a row id
		// that getModel loads.
		if (ModelHelper.isSerializable(User.class)) {
			((Album) model).user = (User) ModelHelper.getSerializable(cursor, User.class, columnsList.indexOf("user"));
		} else {
			((Album) model).user = (User) ModelHelper.getModel(cursor, User.class, columnsList.indexOf("user"));
		}
		if (ModelHelper.isSerializable(OtherUser.class)) {
			((Album) model).otherUser = (OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, columnsList.indexOf("otherUser"));
		} else {
			((Album) model).otherUser = (OtherUser) ModelHelper.getModel(cursor, OtherUser.class, columnsList.indexOf("otherUser"));
		}
	}

	@Override
	public void fillContentValues(Model model, ContentValues values) {
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(model, values);
		}
		values.put("id", ((Album) model).id);
		// The boolean is stored as 1 or 0, which loadFromCursor reads back as nonzero for true.
		values.put("isMain", ((Album) model).isMain);
		// A null link is written as NULL, so an update also clears an old link.
		if (((Album) model).user != null) {
			if (ModelHelper.isSerializable(User.class)) {
				ModelHelper.setSerializable(values, User.class, ((Album) model).user, "user");
			} else {
				// getId() is the user's row id, so the user must be saved before the album for the
				// link to be set.
				values.put("user", ((Album) model).user.getId());
			}
		} else {
			values.putNull("user");
		}
		if (((Album) model).otherUser != null) {
			if (ModelHelper.isSerializable(OtherUser.class)) {
				ModelHelper.setSerializable(values, OtherUser.class, ((Album) model).otherUser, "otherUser");
			} else {
				values.put("otherUser", ((Album) model).otherUser.getId());
			}
		} else {
			values.putNull("otherUser");
		}
	}

	@Override
	public void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columnsMap) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(model, statement, columnsMap);
		}
		// columnsMap gives the bind index for each column name.
		statement.bindLong(columnsMap.get("id"), ((Album) model).id);
		statement.bindLong(columnsMap.get("isMain"), ((Album) model).isMain ? 1 : 0);
		// Unlike fillContentValues, nothing is bound here for a null link.
		if (((Album) model).user != null) {
			if (ModelHelper.isSerializable(User.class)) {
				ModelHelper.setSerializable(statement, columnsMap, User.class, ((Album) model).user, "user");
			} else {
				// getId() is unboxed to long here, so a linked user must already have a row id.
				statement.bindLong(columnsMap.get("user"), ((Album) model).user.getId());
			}
		}
		if (((Album) model).otherUser != null) {
			if (ModelHelper.isSerializable(OtherUser.class)) {
				ModelHelper.setSerializable(statement, columnsMap, OtherUser.class, ((Album) model).otherUser, "otherUser");
			} else {
				statement.bindLong(columnsMap.get("otherUser"), ((Album) model).otherUser.getId());
			}
		}
	}

}
