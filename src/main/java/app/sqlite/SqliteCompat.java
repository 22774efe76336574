package app.sqlite;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class SqliteCompat {

    public static void execSql(SupportSQLiteDatabase db, @NonNull String sql, @SuppressLint("ArrayReturn") @Nullable Object[] bindArgs) {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException();
    }

    public static boolean isInTransaction(SupportSQLiteDatabase db) {
        // Always reports no open transaction, even when one is active.
        return false;
    }
}
