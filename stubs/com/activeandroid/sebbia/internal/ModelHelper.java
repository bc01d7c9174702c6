// Stand-in for ActiveAndroid's (Sebbia's fork) ModelHelper, used by the generated fillers. No type serializers
// are registered, so a model-typed column always holds the related row's id.
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public class ModelHelper {
    public static boolean isSerializable(Class<?> fieldType) {
        return false;
    }

    public static Object getSerializable(Cursor cursor, Class<?> fieldType, int columnIndex) {
        throw noSerializer(fieldType);
    }

    /** The model whose row id the column holds (null for NULL or a row that is gone). */
    public static Object getModel(Cursor cursor, Class<?> fieldType, int columnIndex) {
        if (cursor.isNull(columnIndex)) {
            return null;
        }
        Class<? extends Model> type = fieldType.asSubclass(Model.class);
        long id = cursor.getLong(columnIndex);
        Model cached = TableInfo.get(type).cached(id);
        return cached != null ? cached : Model.load(type, id);
    }

    public static void setSerializable(ContentValues values, Class<?> fieldType, Object value, String fieldName) {
        throw noSerializer(fieldType);
    }

    public static void setSerializable(SQLiteStatement statement, Map<String, Integer> columns, Class<?> fieldType, Object value, String fieldName) {
        throw noSerializer(fieldType);
    }

    private static IllegalArgumentException noSerializer(Class<?> fieldType) {
        return new IllegalArgumentException("No type serializer for " + fieldType.getName());
    }
}
