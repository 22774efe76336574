package app.sqlite;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class SqliteCompat {

    public static void execSql(SupportSQLiteDatabase db, @NonNull String sql, @SuppressLint("ArrayReturn") @Nullable Object[] bindArgs) {
        // Runs the statement on db, with its bind arguments when there are any.
        if (bindArgs == null || bindArgs.length == 0) {
            db.execSQL(sql);
        } else {
            db.execSQL(sql, bindArgs);
        }
    }

    public static boolean isInTransaction(SupportSQLiteDatabase db) {
        // Reports whether a transaction is open on db.
        return db.inTransaction();
    }
}
