/*
 * Maps UserBlock rows for ActiveAndroid. It handles a name string and two references, one to a
 * User and one to an OtherUser. For each reference it asks ModelHelper whether the class is
 * serializable. If so, the value goes through ModelHelper's serializable read and write. If not,
 * the reference is stored as the target's id (getId) and read back with ModelHelper.getModel from
 * that column. The parent filler, when set, always runs first in each method.
 */
package ru.zendavex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UserBlock$$ActiveAndroidModelFiller extends com.activeandroid.sebbia.internal.ModelFiller {

    @Override
    public void loadFromCursor(com.activeandroid.sebbia.Model entity, Cursor cursor) {
        // Lets the parent filler load inherited columns before the fields of this class.
        if (this.superModelFiller != null) { this.superModelFiller.loadFromCursor(entity, cursor); }
        // Column positions are looked up by name; indexOf gives -1 for a name the cursor lacks.
        List<String> columnsName = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
        ((UserBlock)entity).name = cursor.getString(columnsName.indexOf("name"));
        // The serializable check is made on every load. Either way the result is cast to User, so
        // the stored value must rebuild as that type.
        if (com.activeandroid.sebbia.internal.ModelHelper.isSerializable(ru.zendavex.data.user.User.class)) {
            ((UserBlock)entity).user = (ru.zendavex.data.user.User)com.activeandroid.sebbia.internal.ModelHelper.getSerializable(cursor, ru.zendavex.data.user.User.class, columnsName.indexOf("user"));
        } else {
            ((UserBlock)entity).user = (ru.zendavex.data.user.User)com.activeandroid.sebbia.internal.ModelHelper.getModel(cursor, ru.zendavex.data.user.User.class, columnsName.indexOf("user"));
        }
        // Same choice as for user, but for the otherUser column and the OtherUser type.
        if (com.activeandroid.sebbia.internal.ModelHelper.isSerializable(ru.zendavex.data.user.OtherUser.class)) {
            ((UserBlock)entity).otherUser = (ru.zendavex.data.user.OtherUser)com.activeandroid.sebbia.internal.ModelHelper.getSerializable(cursor, ru.zendavex.data.user.OtherUser.class, columnsName.indexOf("otherUser"));
        } else {
            ((UserBlock)entity).otherUser = (ru.zendavex.data.user.OtherUser)com.activeandroid.sebbia.internal.ModelHelper.getModel(cursor, ru.zendavex.data.user.OtherUser.class, columnsName.indexOf("otherUser"));
        }
    }

    @Override
    public void fillContentValues(com.activeandroid.sebbia.Model entity, ContentValues contentValues) {
        // The parent filler writes inherited values first.
        if (this.superModelFiller != null) { this.superModelFiller.fillContentValues(entity, contentValues); }
        // A null name becomes SQL NULL in the row.
        if (((UserBlock)entity).name != null) {
            contentValues.put("name", ((UserBlock)entity).name.toString());
        } else {
            contentValues.putNull("name");
        }
        // A null reference clears the column. Otherwise the column holds either the serialized
        // form or the referenced row's id.
        if (((UserBlock)entity).user != null) {
            if (com.activeandroid.sebbia.internal.ModelHelper.isSerializable(ru.zendavex.data.user.User.class)) {
                com.activeandroid.sebbia.internal.ModelHelper.setSerializable(contentValues, ru.zendavex.data.user.User.class, ((UserBlock)entity).user, "user");
            } else {
                // Only the id is written, so the referenced User must already have an id for this
                // link to point at it.
                contentValues.put("user", ((UserBlock)entity).user.getId());
            }
        } else {
            contentValues.putNull("user");
        }
        // Same rule for otherUser: a null reference gives SQL NULL, otherwise the serialized form
        // or the OtherUser id.
        if (((UserBlock)entity).otherUser != null) {
            if (com.activeandroid.sebbia.internal.ModelHelper.isSerializable(ru.zendavex.data.user.OtherUser.class)) {
                com.activeandroid.sebbia.internal.ModelHelper.setSerializable(contentValues, ru.zendavex.data.user.OtherUser.class, ((UserBlock)entity).otherUser, "otherUser");
            } else {
                contentValues.put("otherUser", ((UserBlock)entity).otherUser.getId());
            }
        } else {
            contentValues.putNull("otherUser");
        }
    }

    @Override
    public void bindStatement(com.activeandroid.sebbia.Model entity, SQLiteStatement sqLiteStatement, Map<String, Integer> mapColumnsIndex) {
        // The parent filler binds its parameters first with the same index map.
        if (this.superModelFiller != null) { this.superModelFiller.bindStatement(entity, sqLiteStatement, mapColumnsIndex); }
        // Null values are skipped here rather than bound as NULL, unlike fillContentValues.
        if (((UserBlock)entity).name != null) {
            sqLiteStatement.bindString(mapColumnsIndex.get("name"), ((UserBlock)entity).name.toString());
        }
        if (((UserBlock)entity).user != null) {
            if (com.activeandroid.sebbia.internal.ModelHelper.isSerializable(ru.zendavex.data.user.User.class)) {
                com.activeandroid.sebbia.internal.ModelHelper.setSerializable(sqLiteStatement, mapColumnsIndex, ru.zendavex.data.user.User.class, ((UserBlock)entity).user, "user");
            } else {
                // Binds the referenced id. mapColumnsIndex must contain "user", since unboxing a
                // missing entry throws.
                sqLiteStatement.bindLong(mapColumnsIndex.get("user"), ((UserBlock)entity).user.getId());
            }
        }
        if (((UserBlock)entity).otherUser != null) {
            if (com.activeandroid.sebbia.internal.ModelHelper.isSerializable(ru.zendavex.data.user.OtherUser.class)) {
                com.activeandroid.sebbia.internal.ModelHelper.setSerializable(sqLiteStatement, mapColumnsIndex, ru.zendavex.data.user.OtherUser.class, ((UserBlock)entity).otherUser, "otherUser");
            } else {
                // Same as for user: binds the OtherUser id, and "otherUser" must be present in the
                // index map.
                sqLiteStatement.bindLong(mapColumnsIndex.get("otherUser"), ((UserBlock)entity).otherUser.getId());
            }
        }
    }
}
