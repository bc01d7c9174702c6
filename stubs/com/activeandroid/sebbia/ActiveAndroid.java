// Stand-in for ActiveAndroid (Sebbia's fork), which no registry serves: a small ORM over android.database.sqlite.
// This class holds the app's one database; tables are made as each model class is first used (TableInfo).
package com.activeandroid.sebbia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.sebbia.internal.TableInfo;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";
    private static SQLiteOpenHelper sHelper;
    private static boolean sLoggingEnabled;

    public static synchronized void initialize(Context context) {
        if (sHelper != null) {
            sHelper.close();
        }
        TableInfo.reset();
        sHelper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return sHelper.getWritableDatabase();
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static boolean isLoggingEnabled() {
        return sLoggingEnabled;
    }
}
