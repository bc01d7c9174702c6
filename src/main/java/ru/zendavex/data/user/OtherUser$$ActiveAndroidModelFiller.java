/*
 * Maps OtherUser rows to and from SQLite for ActiveAndroid. It reads a Cursor into the entity,
 * copies fields into ContentValues, or binds them to a prepared SQLiteStatement. In each of the
 * three methods the parent filler, when set, runs first, then every column of this class is
 * handled in the same fixed order. Only the @Column fields of OtherUser appear here. newmessage,
 * blockMsg, blockCode and profilePreloaded are never stored or restored, so after a reload they
 * keep their field defaults.
 */
package ru.zendavex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class OtherUser$$ActiveAndroidModelFiller extends com.activeandroid.sebbia.internal.ModelFiller {

    /**
     * Reads one row into an existing entity. Boolean fields are stored as integers and read back
     * as "non-zero means true", so a stored 1 or any other non-zero value gives true. Strings come
     * back as whatever getString returns for the cell.
     */
    @Override
    public void loadFromCursor(com.activeandroid.sebbia.Model entity, Cursor cursor) {
        // Runs the parent filler first, so inherited columns are loaded before this class's own
        // columns.
        if (this.superModelFiller != null) { this.superModelFiller.loadFromCursor(entity, cursor); }
        // Builds the name list once so each field can find its column by name rather than by
        // position. indexOf returns -1 for a name the cursor does not contain.
        List<String> columnsName = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
        ((OtherUser)entity).deleted = cursor.getInt(columnsName.indexOf("deleted"));
        ((OtherUser)entity).usrLike = cursor.getInt(columnsName.indexOf("usrLike"));
        ((OtherUser)entity).lastMessage = cursor.getString(columnsName.indexOf("lastMessage"));
        ((OtherUser)entity).adSupported = cursor.getInt(columnsName.indexOf("adSupported")) != 0;
        ((OtherUser)entity).isAnonymousUser = cursor.getInt(columnsName.indexOf("isAnonymousUser")) != 0;
        ((OtherUser)entity).photoNum = cursor.getInt(columnsName.indexOf("photoNum"));
        ((OtherUser)entity).isFakeUser = cursor.getInt(columnsName.indexOf("isFakeUser")) != 0;
        ((OtherUser)entity).online = cursor.getInt(columnsName.indexOf("online")) != 0;
        ((OtherUser)entity).outMessageCount = cursor.getInt(columnsName.indexOf("outMessageCount"));
        ((OtherUser)entity).folderID = cursor.getInt(columnsName.indexOf("folderID"));
        ((OtherUser)entity).track = cursor.getString(columnsName.indexOf("track"));
        ((OtherUser)entity).lastMessageTime = cursor.getLong(columnsName.indexOf("lastMessageTime"));
        ((OtherUser)entity).ownLike = cursor.getInt(columnsName.indexOf("ownLike"));
        ((OtherUser)entity).isServiceUser = cursor.getInt(columnsName.indexOf("isServiceUser"));
        ((OtherUser)entity).lastMessageType = cursor.getInt(columnsName.indexOf("lastMessageType"));
        ((OtherUser)entity).isFavourite = cursor.getInt(columnsName.indexOf("isFavourite")) != 0;
        ((OtherUser)entity).familiar = cursor.getInt(columnsName.indexOf("familiar"));
        ((OtherUser)entity).isBlocked = cursor.getInt(columnsName.indexOf("isBlocked")) != 0;
        ((OtherUser)entity).customStringAttribute = cursor.getString(columnsName.indexOf("customStringAttribute"));
        ((OtherUser)entity).isDeleted = cursor.getInt(columnsName.indexOf("isDeleted")) != 0;
        ((OtherUser)entity).inMessageCount = cursor.getInt(columnsName.indexOf("inMessageCount"));
        ((OtherUser)entity).fakeType = cursor.getInt(columnsName.indexOf("fakeType"));
    }

    /**
     * Used when the row is written through ContentValues. Booleans go in through the Boolean
     * overload of put, while bindStatement writes them as 1 or 0.
     */
    @Override
    public void fillContentValues(com.activeandroid.sebbia.Model entity, ContentValues contentValues) {
        // Lets the parent filler add the inherited columns before this class adds its own.
        if (this.superModelFiller != null) { this.superModelFiller.fillContentValues(entity, contentValues); }
        contentValues.put("deleted", ((OtherUser)entity).deleted);
        contentValues.put("usrLike", ((OtherUser)entity).usrLike);
        // A null string is written as an explicit SQL NULL, so saving with lastMessage == null
        // clears the stored message rather than keeping the old one.
        if (((OtherUser)entity).lastMessage != null) {
            contentValues.put("lastMessage", ((OtherUser)entity).lastMessage.toString());
        } else {
            contentValues.putNull("lastMessage");
        }
        contentValues.put("adSupported", ((OtherUser)entity).adSupported);
        contentValues.put("isAnonymousUser", ((OtherUser)entity).isAnonymousUser);
        contentValues.put("photoNum", ((OtherUser)entity).photoNum);
        contentValues.put("isFakeUser", ((OtherUser)entity).isFakeUser);
        contentValues.put("online", ((OtherUser)entity).online);
        contentValues.put("outMessageCount", ((OtherUser)entity).outMessageCount);
        contentValues.put("folderID", ((OtherUser)entity).folderID);
        // Same null rule as lastMessage: a null track becomes SQL NULL in the row.
        if (((OtherUser)entity).track != null) {
            contentValues.put("track", ((OtherUser)entity).track.toString());
        } else {
            contentValues.putNull("track");
        }
        contentValues.put("lastMessageTime", ((OtherUser)entity).lastMessageTime);
        contentValues.put("ownLike", ((OtherUser)entity).ownLike);
        contentValues.put("isServiceUser", ((OtherUser)entity).isServiceUser);
        contentValues.put("lastMessageType", ((OtherUser)entity).lastMessageType);
        contentValues.put("isFavourite", ((OtherUser)entity).isFavourite);
        contentValues.put("familiar", ((OtherUser)entity).familiar);
        contentValues.put("isBlocked", ((OtherUser)entity).isBlocked);
        // A null customStringAttribute becomes SQL NULL; it defaults to null on OtherUser.
        if (((OtherUser)entity).customStringAttribute != null) {
            contentValues.put("customStringAttribute", ((OtherUser)entity).customStringAttribute.toString());
        } else {
            contentValues.putNull("customStringAttribute");
        }
        contentValues.put("isDeleted", ((OtherUser)entity).isDeleted);
        contentValues.put("inMessageCount", ((OtherUser)entity).inMessageCount);
        contentValues.put("fakeType", ((OtherUser)entity).fakeType);
    }

    /**
     * Binds fields by parameter index taken from mapColumnsIndex. Every column named here must be
     * a key in that map, since get returns null for a missing key and unboxing null to int throws
     * NullPointerException.
     */
    @Override
    public void bindStatement(com.activeandroid.sebbia.Model entity, SQLiteStatement sqLiteStatement, Map<String, Integer> mapColumnsIndex) {
        // The parent filler binds the inherited parameters first, using the same index map.
        if (this.superModelFiller != null) { this.superModelFiller.bindStatement(entity, sqLiteStatement, mapColumnsIndex); }

        sqLiteStatement.bindLong(mapColumnsIndex.get("deleted"), ((OtherUser)entity).deleted);
        sqLiteStatement.bindLong(mapColumnsIndex.get("usrLike"), ((OtherUser)entity).usrLike);
        // Unlike fillContentValues, a null string is not bound here, so no bindNull call is made
        // for this parameter.
        if (((OtherUser)entity).lastMessage != null) {
            sqLiteStatement.bindString(mapColumnsIndex.get("lastMessage"), ((OtherUser)entity).lastMessage.toString());
        }
        // Booleans are bound as 1 or 0. loadFromCursor reads any non-zero value as true, so true
        // becomes 1 and reads back as true.
        sqLiteStatement.bindLong(mapColumnsIndex.get("adSupported"), ((OtherUser)entity).adSupported ? 1 : 0);
        sqLiteStatement.bindLong(mapColumnsIndex.get("isAnonymousUser"), ((OtherUser)entity).isAnonymousUser ? 1 : 0);
        sqLiteStatement.bindLong(mapColumnsIndex.get("photoNum"), ((OtherUser)entity).photoNum);
        sqLiteStatement.bindLong(mapColumnsIndex.get("isFakeUser"), ((OtherUser)entity).isFakeUser ? 1 : 0);
        sqLiteStatement.bindLong(mapColumnsIndex.get("online"), ((OtherUser)entity).online ? 1 : 0);
        sqLiteStatement.bindLong(mapColumnsIndex.get("outMessageCount"), ((OtherUser)entity).outMessageCount);
        sqLiteStatement.bindLong(mapColumnsIndex.get("folderID"), ((OtherUser)entity).folderID);
        if (((OtherUser)entity).track != null) {
            sqLiteStatement.bindString(mapColumnsIndex.get("track"), ((OtherUser)entity).track.toString());
        }
        // lastMessageTime is a long and is bound without narrowing. The other numeric fields are
        // ints that widen to long.
        sqLiteStatement.bindLong(mapColumnsIndex.get("lastMessageTime"), ((OtherUser)entity).lastMessageTime);
        sqLiteStatement.bindLong(mapColumnsIndex.get("ownLike"), ((OtherUser)entity).ownLike);
        sqLiteStatement.bindLong(mapColumnsIndex.get("isServiceUser"), ((OtherUser)entity).isServiceUser);
        sqLiteStatement.bindLong(mapColumnsIndex.get("lastMessageType"), ((OtherUser)entity).lastMessageType);
        sqLiteStatement.bindLong(mapColumnsIndex.get("isFavourite"), ((OtherUser)entity).isFavourite ? 1 : 0);
        sqLiteStatement.bindLong(mapColumnsIndex.get("familiar"), ((OtherUser)entity).familiar);
        sqLiteStatement.bindLong(mapColumnsIndex.get("isBlocked"), ((OtherUser)entity).isBlocked ? 1 : 0);
        if (((OtherUser)entity).customStringAttribute != null) {
            sqLiteStatement.bindString(mapColumnsIndex.get("customStringAttribute"), ((OtherUser)entity).customStringAttribute.toString());
        }
        sqLiteStatement.bindLong(mapColumnsIndex.get("isDeleted"), ((OtherUser)entity).isDeleted ? 1 : 0);
        sqLiteStatement.bindLong(mapColumnsIndex.get("inMessageCount"), ((OtherUser)entity).inMessageCount);
        sqLiteStatement.bindLong(mapColumnsIndex.get("fakeType"), ((OtherUser)entity).fakeType);
    }
}
