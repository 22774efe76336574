package com.selmedex.pleasebutton.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's one database, in the file "yeetbutton.db" that SplashActivity deletes on the first
 * launch. The fragments query it on the main thread, so that is allowed.
 */
@Database(entities = {Sounds.class, UnlockedSoundEntry.class, AchievementEntry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // Built lazily by getInstance. The method is synchronized so two threads cannot build two
    // instances.
    private static AppDatabase instance;

    public abstract SoundDao soundDao();

    public abstract UnlockedSoundDao unlockedSoundDao();

    public abstract AchievementsDao achievementsDao();

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an activity. The schema is
            // version 1 with no migrations, so a schema change needs a version bump and a
            // migration.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "yeetbutton.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
