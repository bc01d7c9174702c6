/*
 * Copies GeoChat fields to and from a SQLite row in three ways: reading a Cursor into an existing
 * object, filling ContentValues, and binding a compiled statement through a column-to-index map.
 * Each method first hands the entity to superModelFiller when one is set, then handles GeoChat's
 * own columns. Booleans are stored as integers and come back true for any non-zero value. Two
 * fields use column names that differ from their field names: canModerate uses isModerator and
 * canPostPictures uses canPstPictures. The three String fields are the only ones with null
 * handling.
 */
package ru.zendavex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GeoChat$$ActiveAndroidModelFiller extends  ModelFiller {
  @Override
  public void loadFromCursor(Model entity, Cursor cursor) {
    // Delegating first lets a parent filler set the inherited columns before this class sets its
    // own.
    if (this.superModelFiller != null) {
      this.superModelFiller.loadFromCursor(entity, cursor);
    }
    // Columns are found by name rather than by position, so the order of columns in the query does
    // not matter.
    List<String> aaNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

	    GeoChat obj = (GeoChat) entity;

		// Any non-zero integer maps to true, so a stored 1 (or 2) reads back as true and 0 as
		// false.
		obj.avaOnModeration = (cursor.getInt(aaNames.indexOf("avaOnModeration"))!=0);
		obj.chat_id = cursor.getLong(aaNames.indexOf("chat_id"));
		obj.unread = cursor.getInt(aaNames.indexOf("unread"));
		// The column is isModerator, but the field it fills is canModerate; renaming either side
		// alone breaks the mapping.
		obj.canModerate = (cursor.getInt(aaNames.indexOf("isModerator"))!=0);
		obj.msgtotal = cursor.getInt(aaNames.indexOf("msgtotal"));
		obj.status = cursor.getInt(aaNames.indexOf("status"));
		obj.distance = cursor.getInt(aaNames.indexOf("distance"));
		obj.coverId = cursor.getInt(aaNames.indexOf("coverId"));
		obj.isOwn = (cursor.getInt(aaNames.indexOf("isOwn"))!=0);
		obj.coverUrl = cursor.getString(aaNames.indexOf("coverUrl"));
		obj.lastdate = cursor.getLong(aaNames.indexOf("lastdate"));
		obj.owner_id = cursor.getLong(aaNames.indexOf("owner_id"));
		obj.participants = cursor.getInt(aaNames.indexOf("participants"));
		obj.topIsReached = (cursor.getInt(aaNames.indexOf("topIsReached"))!=0);
		obj.subscr = (cursor.getInt(aaNames.indexOf("subscr"))!=0);
		// The column name is canPstPictures, without the "o", and must match the name used when
		// writing.
		obj.canPostPictures = (cursor.getInt(aaNames.indexOf("canPstPictures"))!=0);
		obj.color_id = cursor.getInt(aaNames.indexOf("color_id"));
		obj.ban = cursor.getInt(aaNames.indexOf("ban"));
		obj.title = cursor.getString(aaNames.indexOf("title"));
		obj.avaurl = cursor.getString(aaNames.indexOf("avaurl"));
		obj.user_id = cursor.getLong(aaNames.indexOf("user_id"));
		obj.isBanned = (cursor.getInt(aaNames.indexOf("isBanned"))!=0);
  }

  /**
   * Column keys here must stay identical to those in loadFromCursor and bindStatement for a saved
   * row to load back.
   */
  @Override
  public void fillContentValues(Model entity, ContentValues values) {
    if (this.superModelFiller != null) {
      this.superModelFiller.fillContentValues(entity, values);
    }
    GeoChat obj = (GeoChat) entity;
		values.put("avaOnModeration", obj.avaOnModeration);
		values.put("chat_id", obj.chat_id);
		values.put("unread", obj.unread);
		values.put("isModerator", obj.canModerate);
		values.put("msgtotal", obj.msgtotal);
		values.put("status", obj.status);
		values.put("distance", obj.distance);
		values.put("coverId", obj.coverId);
		values.put("isOwn", obj.isOwn);
    	// Null strings are written as SQL NULL with putNull, and not as the text "null".
    	if( obj.coverUrl != null ) {
			values.put("coverUrl", obj.coverUrl.toString());
    	} else {
		 	values.putNull("coverUrl");
		}
		values.put("lastdate", obj.lastdate);
		values.put("owner_id", obj.owner_id);
		values.put("participants", obj.participants);
		values.put("topIsReached", obj.topIsReached);
		values.put("subscr", obj.subscr);
		values.put("canPstPictures", obj.canPostPictures);
		values.put("color_id", obj.color_id);
		values.put("ban", obj.ban);
    	if( obj.title != null ) {
			values.put("title", obj.title.toString());
    	} else {
		 	values.putNull("title");
		}
    	if( obj.avaurl != null ) {
			values.put("avaurl", obj.avaurl.toString());
    	} else {
		 	values.putNull("avaurl");
		}
		values.put("user_id", obj.user_id);
		values.put("isBanned", obj.isBanned);
  }

  /**
   * The columns map gives each column's bind index, so a missing key makes get return null and
   * unboxing it throws.
   */
  @Override
  public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
    if (this.superModelFiller != null) {
      this.superModelFiller.bindStatement(entity, statement, columns);
    }
    GeoChat obj = (GeoChat) entity;
    // Booleans are bound as 1 or 0, for example isOwn true binds 1, which loadFromCursor reads
    // back as true.
    statement.bindLong(columns.get("avaOnModeration"), obj.avaOnModeration ? 1 : 0);
    statement.bindLong(columns.get("chat_id"), obj.chat_id);
    statement.bindLong(columns.get("unread"), obj.unread);
    statement.bindLong(columns.get("isModerator"), obj.canModerate ? 1 : 0);
    statement.bindLong(columns.get("msgtotal"), obj.msgtotal);
    statement.bindLong(columns.get("status"), obj.status);
    statement.bindLong(columns.get("distance"), obj.distance);
    statement.bindLong(columns.get("coverId"), obj.coverId);
    statement.bindLong(columns.get("isOwn"), obj.isOwn ? 1 : 0);
    // When coverUrl is null, no value is bound at its index, unlike fillContentValues, which
    // writes NULL explicitly.
    if( obj.coverUrl != null ) {
		statement.bindString(columns.get("coverUrl"),obj.coverUrl.toString());
    }
    statement.bindLong(columns.get("lastdate"), obj.lastdate);
    statement.bindLong(columns.get("owner_id"), obj.owner_id);
    statement.bindLong(columns.get("participants"), obj.participants);
    statement.bindLong(columns.get("topIsReached"), obj.topIsReached ? 1 : 0);
    statement.bindLong(columns.get("subscr"), obj.subscr ? 1 : 0);
    statement.bindLong(columns.get("canPstPictures"), obj.canPostPictures ? 1 : 0);
    statement.bindLong(columns.get("color_id"), obj.color_id);
    statement.bindLong(columns.get("ban"), obj.ban);
    if( obj.title != null ) {
		statement.bindString(columns.get("title"),obj.title.toString());
    }
    if( obj.avaurl != null ) {
		statement.bindString(columns.get("avaurl"),obj.avaurl.toString());
    }
    // user_id is bound as a long, the same type loadFromCursor uses to read it back with getLong.
    statement.bindLong(columns.get("user_id"), obj.user_id);
    statement.bindLong(columns.get("isBanned"), obj.isBanned ? 1 : 0);
  }
}
