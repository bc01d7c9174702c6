// Stand-in part of ActiveAndroid (Sebbia's fork): the table of one model class. On first use it creates the table
// from the @Table/@Column annotations of the class and its superclasses and finds the class's generated filler.
// It also keeps the loaded rows, so that one row is one object while it is in use.
package com.activeandroid.sebbia.internal;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.LruCache;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();

    public final String tableName;
    public final String idName;
    public final ModelFiller filler;
    /**
     * Each table keeps its own LRU of up to 1000 rows, dropped along with its TableInfo on
     * reset(). ActiveAndroid instead keeps one entity cache shared by all tables.
     */
    private final LruCache<Long, Model> mRows = new LruCache<>(1000);

    public static synchronized TableInfo get(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
            info.createTable(type);
        }
        return info;
    }

    /** Forgets every table (a new database was opened). */
    public static synchronized void reset() {
        INFOS.clear();
    }

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        idName = table != null ? table.id() : Table.DEFAULT_ID_NAME;
        try {
            filler = fillerOf(type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No model filler for " + type.getName(), e);
        }
    }

    private static ModelFiller fillerOf(Class<?> type) throws ReflectiveOperationException {
        ModelFiller filler = (ModelFiller) Class.forName(type.getName() + ModelFiller.SUFFIX, true, type.getClassLoader())
                .getDeclaredConstructor().newInstance();
        for (Class<?> parent = type.getSuperclass(); parent != Model.class; parent = parent.getSuperclass()) {
            try {
                filler.superModelFiller = fillerOf(parent);
                break;
            } catch (ClassNotFoundException e) {
                // a superclass without columns has no filler
            }
        }
        return filler;
    }

    @SuppressWarnings("unchecked")
    private void createTable(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + tableName + "\" (\"" + idName
                + "\" INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> groups = new LinkedHashMap<>();
        Map<String, Column.ConflictAction> groupActions = new HashMap<>();
        List<String> indexed = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                String name = column.name().isEmpty() ? field.getName() : column.name();
                Class<?> fieldType = field.getType();
                sql.append(", \"").append(name).append("\" ").append(sqlType(fieldType));
                if (column.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
                }
                // Here a model-typed column gets a REFERENCES clause only when onDelete is set.
                // ActiveAndroid adds REFERENCES to every model-typed column, using NO ACTION by
                // default, so a foreign-key check applies there but not here.
                if (Model.class.isAssignableFrom(fieldType) && column.onDelete() != Column.ForeignKeyAction.NO_ACTION) {
                    TableInfo parent = get((Class<? extends Model>) fieldType);
                    sql.append(" REFERENCES \"").append(parent.tableName).append("\"(\"").append(parent.idName)
                            .append("\") ON DELETE ").append(column.onDelete().name().replace('_', ' '));
                }
                String[] names = column.uniqueGroups();
                for (int i = 0; i < names.length; i++) {
                    if (!groups.containsKey(names[i])) {
                        groups.put(names[i], new ArrayList<String>());
                    }
                    groups.get(names[i]).add(name);
                    if (i < column.onUniqueConflicts().length) {
                        groupActions.put(names[i], column.onUniqueConflicts()[i]);
                    }
                }
                if (column.index()) {
                    indexed.add(name);
                }
            }
        }
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            sql.append(", UNIQUE (\"").append(TextUtils.join("\", \"", group.getValue())).append("\")");
            if (groupActions.containsKey(group.getKey())) {
                sql.append(" ON CONFLICT ").append(groupActions.get(group.getKey()));
            }
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.execSQL(sql.append(')').toString());
        for (String name : indexed) {
            db.execSQL("CREATE INDEX IF NOT EXISTS \"index_" + tableName + "_" + name + "\" ON \"" + tableName
                    + "\" (\"" + name + "\")");
        }
    }

    /** long/int/boolean and model references (the related row's id) are INTEGER. */
    private static String sqlType(Class<?> type) {
        if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        }
        return type == byte[].class ? "BLOB" : "INTEGER";
    }

    public Model cached(long id) {
        return mRows.get(id);
    }

    public void cache(Model model) {
        mRows.put(model.getId(), model);
    }

    public void uncache(Long id) {
        if (id != null) {
            mRows.remove(id);
        }
    }

    public void clearCache() {
        mRows.evictAll();
    }
}
