/*
 * Maps UserBlockAttr rows for ActiveAndroid: two strings, mValue and name, plus a reference to a
 * UserBlock. The reference takes ModelHelper's serializable path when UserBlock is reported
 * serializable. Otherwise it is stored as the UserBlock id and rebuilt with getModel. In each
 * method the parent filler, when set, runs before this class's columns.
 */
package ru.zendavex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UserBlockAttr$$ActiveAndroidModelFiller extends com.activeandroid.sebbia.internal.ModelFiller {

    @Override
    public void loadFromCursor(com.activeandroid.sebbia.Model entity, Cursor cursor) {
        // Inherited columns are loaded first by the parent filler.
        if (this.superModelFiller != null) { this.superModelFiller.loadFromCursor(entity, cursor); }
        // Each field finds its column by name; a name the cursor lacks yields index -1.
        List<String> columnsName = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
        ((UserBlockAttr)entity).mValue = cursor.getString(columnsName.indexOf("mValue"));
        // The result is cast to UserBlock, so whichever path is taken must produce that type.
        if (com.activeandroid.sebbia.internal.ModelHelper.isSerializable(ru.zendavex.data.user.UserBlock.class)) {
            ((UserBlockAttr)entity).userBlock = (ru.zendavex.data.user.UserBlock)com.activeandroid.sebbia.internal.ModelHelper.getSerializable(cursor, ru.zendavex.data.user.UserBlock.class, columnsName.indexOf("userBlock"));
        } else {
            ((UserBlockAttr)entity).userBlock = (ru.zendavex.data.user.UserBlock)com.activeandroid.sebbia.internal.ModelHelper.getModel(cursor, ru.zendavex.data.user.UserBlock.class, columnsName.indexOf("userBlock"));
        }
        ((UserBlockAttr)entity).name = cursor.getString(columnsName.indexOf("name"));
    }

    @Override
    public void fillContentValues(com.activeandroid.sebbia.Model entity, ContentValues contentValues) {
        // The parent filler adds its values first.
        if (this.superModelFiller != null) { this.superModelFiller.fillContentValues(entity, contentValues); }
        // A null mValue becomes SQL NULL, so saving with a null value clears the stored one.
        if (((UserBlockAttr)entity).mValue != null) {
            contentValues.put("mValue", ((UserBlockAttr)entity).mValue.toString());
        } else {
            contentValues.putNull("mValue");
        }
        // A null userBlock clears the column. Otherwise the serialized form or the UserBlock id is
        // stored.
        if (((UserBlockAttr)entity).userBlock != null) {
            if (com.activeandroid.sebbia.internal.ModelHelper.isSerializable(ru.zendavex.data.user.UserBlock.class)) {
                com.activeandroid.sebbia.internal.ModelHelper.setSerializable(contentValues, ru.zendavex.data.user.UserBlock.class, ((UserBlockAttr)entity).userBlock, "userBlock");
            } else {
                // Stores only the id, so the UserBlock needs an id for the link to refer to it.
                contentValues.put("userBlock", ((UserBlockAttr)entity).userBlock.getId());
            }
        } else {
            contentValues.putNull("userBlock");
        }
        // Same null rule for name: null is written as SQL NULL.
        if (((UserBlockAttr)entity).name != null) {
            contentValues.put("name", ((UserBlockAttr)entity).name.toString());
        } else {
            contentValues.putNull("name");
        }
    }

    @Override
    public void bindStatement(com.activeandroid.sebbia.Model entity, SQLiteStatement sqLiteStatement, Map<String, Integer> mapColumnsIndex) {
        // The parent filler binds inherited parameters first.
        if (this.superModelFiller != null) { this.superModelFiller.bindStatement(entity, sqLiteStatement, mapColumnsIndex); }
        // A null mValue is not bound at all here, whereas fillContentValues writes an explicit
        // NULL.
        if (((UserBlockAttr)entity).mValue != null) {
            sqLiteStatement.bindString(mapColumnsIndex.get("mValue"), ((UserBlockAttr)entity).mValue.toString());
        }
        if (((UserBlockAttr)entity).userBlock != null) {
            if (com.activeandroid.sebbia.internal.ModelHelper.isSerializable(ru.zendavex.data.user.UserBlock.class)) {
                com.activeandroid.sebbia.internal.ModelHelper.setSerializable(sqLiteStatement, mapColumnsIndex, ru.zendavex.data.user.UserBlock.class, ((UserBlockAttr)entity).userBlock, "userBlock");
            } else {
                // Binds the UserBlock id. "userBlock" must be in mapColumnsIndex, since unboxing a
                // missing entry throws.
                sqLiteStatement.bindLong(mapColumnsIndex.get("userBlock"), ((UserBlockAttr)entity).userBlock.getId());
            }
        }
        // As with mValue, a null name is skipped and no parameter is bound.
        if (((UserBlockAttr)entity).name != null) {
            sqLiteStatement.bindString(mapColumnsIndex.get("name"), ((UserBlockAttr)entity).name.toString());
        }
    }
}
