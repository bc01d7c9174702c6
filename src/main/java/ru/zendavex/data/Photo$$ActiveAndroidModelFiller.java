/*
 * Maps Photo fields to and from SQLite rows: loadFromCursor reads a row, fillContentValues builds
 * values for an insert or update, and bindStatement binds the same fields to a prepared statement.
 * Each method first hands the model to superModelFiller when one is set, then handles state,
 * album, id, intim, name and mUrl by column name. album is stored through ModelHelper's serializer
 * when Album is registered as serializable, and otherwise as the album's getId().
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

public class Photo$$ActiveAndroidModelFiller extends ModelFiller {

	@Override
	public void loadFromCursor(Model model, Cursor cursor) {
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(model, cursor);
		}
		// Indexes are found by column name, so the query may return columns in any order.
		final List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.
				getColumnNames()));
		((Photo)model).state = cursor.getInt(columnsList.indexOf("state"));
		// The album column is decoded as a serialized value or resolved as a referenced Album
		// model, matching how fillContentValues wrote it.
		if(ModelHelper.isSerializable(Album.class)) {
			((Photo)model).album = (Album) ModelHelper.getSerializable(cursor, Album.class, columnsList.indexOf("album"));
		} else {
			((Photo)model).album = (Album) ModelHelper.getModel(cursor, Album.class,  columnsList.indexOf("album"));
		}
		((Photo)model).id = cursor.getInt(columnsList.indexOf("id"));
		((Photo)model).intim = cursor.getInt(columnsList.indexOf("intim"));
		((Photo)model).name = cursor.getString(columnsList.indexOf("name"));
		((Photo)model).mUrl = cursor.getString(columnsList.indexOf("mUrl"));
	}

	@Override
	public void fillContentValues(Model model, ContentValues values) {
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(model, values);
		}
		values.put("state", ((Photo)model).state);
		// A null album writes SQL NULL. name and mUrl below do the same for null strings.
		if (((Photo)model).album != null) {
			if(ModelHelper.isSerializable(Album.class)) {
				ModelHelper.setSerializable(values, Album.class, ((Photo)model).album, "album");
			} else {
				values.put("album", ((Photo)model).album.getId());
			}
		} else {
			values.putNull("album");
		}
		values.put("id", ((Photo)model).id);
		values.put("intim", ((Photo)model).intim);
		if (((Photo)model).name != null) {
			values.put("name", ((Photo)model).name.toString());
		} else {
			values.putNull("name");
		}
		if (((Photo)model).mUrl != null) {
			values.put("mUrl", ((Photo)model).mUrl.toString());
		} else {
			values.putNull("mUrl");
		}
	}

	@Override
	public void bindStatement(Model model, SQLiteStatement sqLiteStatement, Map<String, Integer> columnsMap) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(model, sqLiteStatement, columnsMap);
		}
		sqLiteStatement.bindLong(columnsMap.get("state"), ((Photo)model).state);
		// A null album, name or mUrl binds nothing here, unlike fillContentValues, which writes
		// explicit nulls.
		if (((Photo)model).album != null) {
			if(ModelHelper.isSerializable(Album.class)) {
				ModelHelper.setSerializable(sqLiteStatement, columnsMap, Album.class, ((Photo)model).album, "album");
			} else {
				sqLiteStatement.bindLong(columnsMap.get("album"), ((Photo)model).album.getId());
			}
		}
		sqLiteStatement.bindLong(columnsMap.get("id"), ((Photo)model).id);
		sqLiteStatement.bindLong(columnsMap.get("intim"), ((Photo)model).intim);
		if (((Photo)model).name != null) {
			sqLiteStatement.bindString(columnsMap.get("name"), ((Photo)model).name.toString());
		}
		if (((Photo)model).mUrl != null) {
			sqLiteStatement.bindString(columnsMap.get("mUrl"), ((Photo)model).mUrl.toString());
		}
	}

}
