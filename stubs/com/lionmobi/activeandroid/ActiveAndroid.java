// Stand-in for the ActiveAndroid ORM entry point: opens and closes the app's SQLite database.
package com.lionmobi.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    /**
     * This stub always uses this one file name, whereas ActiveAndroid reads the database name from
     * the manifest's AA_DB_NAME setting.
     */
    private static final String DB_NAME = "active_models.db";
    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        if (database == null || !database.isOpen()) {
            database = context.getApplicationContext()
                    .openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            TableInfo.clearCreated();
        }
    }

    public static synchronized void dispose() {
        if (database != null) {
            database.close();
            database = null;
        }
        TableInfo.clearCreated();
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return database;
    }
}
