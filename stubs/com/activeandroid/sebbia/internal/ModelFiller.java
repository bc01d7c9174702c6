// Stand-in for ActiveAndroid's (Sebbia's fork) ModelFiller: the base of the generated *$$ActiveAndroidModelFiller
// classes, which copy a model's columns to and from the database. superModelFiller handles the superclass's columns.
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public abstract class ModelFiller {
    public static final String SUFFIX = "$$ActiveAndroidModelFiller";

    public ModelFiller superModelFiller;

    public abstract void loadFromCursor(Model model, Cursor cursor);

    public abstract void fillContentValues(Model model, ContentValues contentValues);

    public abstract void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columns);
}
