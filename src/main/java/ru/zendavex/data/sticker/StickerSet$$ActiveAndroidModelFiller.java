/*
 * Copies the seven persisted StickerSet fields between a database row and the entity for
 * ActiveAndroid. loadFromCursor reads a query row into the fields, fillContentValues builds
 * ContentValues for an insert or update, and bindStatement binds the same fields to a compiled
 * SQLiteStatement. Each method first hands the entity to superModelFiller when one is set, so
 * parent fields are handled before these. Booleans are stored as the integers 1 and 0.
 */
package ru.zendavex.data.sticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StickerSet$$ActiveAndroidModelFiller extends ModelFiller {


    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        // The parent filler runs first and fills the inherited columns.
        if (superModelFiller != null) {superModelFiller.loadFromCursor(entity, cursor);}

        // Columns are looked up by name rather than position, so the query's column order does not
        // matter. indexOf gives -1 for a column that is not in the row.
        List<String> columnsOrderList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
    
        ((ru.zendavex.data.sticker.StickerSet)entity).isVisibleOnPanel = cursor.getInt(columnsOrderList.indexOf("isVisibleOnPanel")) != 0;
        ((ru.zendavex.data.sticker.StickerSet)entity).isOwned = cursor.getInt(columnsOrderList.indexOf("isOwned")) != 0;
        ((ru.zendavex.data.sticker.StickerSet)entity).sortPosition = cursor.getInt(columnsOrderList.indexOf("sortPosition"));
        ((ru.zendavex.data.sticker.StickerSet)entity).isNew = cursor.getInt(columnsOrderList.indexOf("isNew")) != 0;
        ((ru.zendavex.data.sticker.StickerSet)entity).cost = cursor.getInt(columnsOrderList.indexOf("cost"));
        ((ru.zendavex.data.sticker.StickerSet)entity).stickerSetName = cursor.getString(columnsOrderList.indexOf("stickerSetName"));
        ((ru.zendavex.data.sticker.StickerSet)entity).stickerSetId = cursor.getInt(columnsOrderList.indexOf("stickerSetId"));
    }

    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        if (superModelFiller != null) {superModelFiller.fillContentValues(entity, values);}
        // The Boolean overload of put is used, and SQLite stores the value as 1 or 0. Reading
        // back, any nonzero value becomes true.
        values.put("isVisibleOnPanel", ((ru.zendavex.data.sticker.StickerSet)entity).isVisibleOnPanel);
        values.put("isOwned", ((ru.zendavex.data.sticker.StickerSet)entity).isOwned);
        values.put("sortPosition", ((ru.zendavex.data.sticker.StickerSet)entity).sortPosition);
        values.put("isNew", ((ru.zendavex.data.sticker.StickerSet)entity).isNew);
        values.put("cost", ((ru.zendavex.data.sticker.StickerSet)entity).cost);
        // A null name is written as an explicit SQL NULL, so an update clears the column.
        if (((ru.zendavex.data.sticker.StickerSet)entity).stickerSetName != null) {
            values.put("stickerSetName", ((ru.zendavex.data.sticker.StickerSet)entity).stickerSetName.toString());
        } else {
            values.putNull("stickerSetName");
        }
        values.put("stickerSetId", ((ru.zendavex.data.sticker.StickerSet)entity).stickerSetId);
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columnsMap) {
        if (superModelFiller != null) {superModelFiller.bindStatement(entity, statement, columnsMap);}
        // columnsMap gives the bind index for each column name. A name missing from the map makes
        // the Integer unboxing throw NullPointerException.
        statement.bindLong(columnsMap.get("isVisibleOnPanel"), ((ru.zendavex.data.sticker.StickerSet)entity).isVisibleOnPanel? 1 : 0);
        statement.bindLong(columnsMap.get("isOwned"), ((ru.zendavex.data.sticker.StickerSet)entity).isOwned? 1 : 0);
        statement.bindLong(columnsMap.get("sortPosition"), ((ru.zendavex.data.sticker.StickerSet)entity).sortPosition);
        statement.bindLong(columnsMap.get("isNew"), ((ru.zendavex.data.sticker.StickerSet)entity).isNew? 1 : 0);
        statement.bindLong(columnsMap.get("cost"), ((ru.zendavex.data.sticker.StickerSet)entity).cost);
        // With a null name nothing is bound at that index, whereas fillContentValues writes an
        // explicit NULL.
        if (((ru.zendavex.data.sticker.StickerSet)entity).stickerSetName != null) {
            statement.bindString(columnsMap.get("stickerSetName"), ((ru.zendavex.data.sticker.StickerSet)entity).stickerSetName.toString());
        }
        // Each bind uses its own index, so the order of these calls does not matter.
        statement.bindLong(columnsMap.get("stickerSetId"), ((ru.zendavex.data.sticker.StickerSet)entity).stickerSetId);
    }

}
