// Stand-in for ActiveAndroid's (Sebbia's fork) Model: a row of the model's table, read and written through the
// model's generated *$$ActiveAndroidModelFiller. The id column (@Table(id=...)) is kept here.
package com.activeandroid.sebbia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.sebbia.internal.TableInfo;
import com.activeandroid.sebbia.query.Select;

import java.util.List;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /** Updates the row with this id, or inserts a new row when there is none; returns the id. */
    public final Long save() {
        TableInfo info = TableInfo.get(getClass());
        ContentValues values = new ContentValues();
        info.filler.fillContentValues(this, values);
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (mId == null || db.update(info.tableName, values, info.idName + " = ?", new String[]{mId.toString()}) == 0) {
            mId = db.insert(info.tableName, null, values);
        }
        info.cache(this);
        return mId;
    }

    public final void delete() {
        TableInfo info = TableInfo.get(getClass());
        ActiveAndroid.getDatabase().delete(info.tableName, info.idName + " = ?", new String[]{String.valueOf(mId)});
        info.uncache(mId);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(TableInfo.get(type).idName + " = ?", id).executeSingle();
    }

    /** The rows of {@code type} whose column {@code foreignKey} holds this row's id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(TableInfo.get(type).tableName + "." + foreignKey + " = ?", getId()).execute();
    }

    /** Fills this model from the cursor's current row (a SELECT * of its table). */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = TableInfo.get(getClass());
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(info.idName));
        info.cache(this);
        info.filler.loadFromCursor(this, cursor);
    }
}
