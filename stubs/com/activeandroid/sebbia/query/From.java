// Stand-in for ActiveAndroid's (Sebbia's fork) From: the rest of a Select or Delete. Values always go in as "?"
// arguments (booleans as 1/0, models as their row id).
package com.activeandroid.sebbia.query;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private final List<String> mArgs = new ArrayList<>();
    private String mOrderBy;
    private int mLimit = -1;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        for (Object arg : args) {
            if (arg instanceof Boolean) {
                arg = (Boolean) arg ? 1 : 0;
            } else if (arg instanceof Model) {
                arg = ((Model) arg).getId();
            }
            mArgs.add(String.valueOf(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    /** The selected rows; for a Delete, deletes them and returns null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.get(mType);
        String[] args = mArgs.toArray(new String[0]);
        // A Delete removes the rows and drops every cached row of the table, but it sends no
        // change notification, unlike ActiveAndroid, which notifies content observers of the
        // table's URI after a delete.
        if (mDelete) {
            ActiveAndroid.getDatabase().delete(info.tableName, mWhere, args);
            info.clearCache();
            return null;
        }
        List<T> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT * FROM \"" + info.tableName + "\"" + tail(true), args);
        try {
            int idIndex = cursor.getColumnIndexOrThrow(info.idName);
            while (cursor.moveToNext()) {
                Model row = info.cached(cursor.getLong(idIndex));
                if (row == null) {
                    row = mType.getDeclaredConstructor().newInstance();
                }
                row.loadFromCursor(cursor);
                rows.add((T) row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + mType.getName(), e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    public <T extends Model> T executeSingle() {
        if (mDelete) {
            execute();
            return null;
        }
        mLimit = 1;
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        String sql = "SELECT COUNT(*) FROM \"" + TableInfo.get(mType).tableName + "\"" + tail(false);
        return (int) DatabaseUtils.longForQuery(ActiveAndroid.getDatabase(), sql, mArgs.toArray(new String[0]));
    }

    private String tail(boolean withOrderAndLimit) {
        String sql = mWhere != null ? " WHERE " + mWhere : "";
        if (withOrderAndLimit && mOrderBy != null) {
            sql += " ORDER BY " + mOrderBy;
        }
        if (withOrderAndLimit && mLimit >= 0) {
            sql += " LIMIT " + mLimit;
        }
        return sql;
    }
}
