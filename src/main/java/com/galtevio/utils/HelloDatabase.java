/*
 * Opens a named, versioned SQLite database for subclasses and forwards the open helper's create
 * and upgrade callbacks to them. On Honeycomb and later the helper gets an error handler that logs
 * corruption to Crashlytics before the default handling runs. Older releases lack that helper
 * constructor.
 */
package com.galtevio.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/** Base class for an SQLite database. Forwards create and upgrade callbacks to subclasses and, where supported, reports
 * database corruption to Crashlytics. */
public abstract class HelloDatabase {
    /**
     * Builds a new helper on each call and returns a writable database. Opening it first runs
     * onCreate() when the file is new, or onUpgrade() when the stored version is lower.
     */
    protected SQLiteDatabase getDatabase(Context context, String name, int version) {
        Helper helper;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            helper = new Helper(context, name, null, version, new CorruptionHandler());
        } else {
            helper = new Helper(context, name, null, version);
        }

        return helper.getWritableDatabase();
    }

    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Subclasses that raise the version must override this; otherwise opening an older
        // database file throws.
        throw new UnsupportedOperationException("Nothing to upgrade to");
    }

    protected abstract void onCreate(SQLiteDatabase db);

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class CorruptionHandler implements DatabaseErrorHandler {
        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
            // Logs, then runs the platform default, which deletes the corrupt file.
            CrashlyticsWrapper.logException(new SQLiteDatabaseCorruptException());
            new DefaultDatabaseErrorHandler().onCorruption(dbObj);
        }
    }

    /**
     * An inner class rather than a static one, so its callbacks can reach the enclosing instance's
     * methods.
     */
    private class Helper extends SQLiteOpenHelper {
        Helper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        Helper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
            super(context, name, factory, version, errorHandler);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            HelloDatabase.this.onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            HelloDatabase.this.onCreate(db);
        }
    }
}
