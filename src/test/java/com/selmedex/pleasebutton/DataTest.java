/*
 * Robolectric tests run with the app's real resources and Room database, each starting from reset
 * singletons. They check SaveGame's JSON, preference and byte round trips, its version and value
 * checks and its merge. They check the spinner adapter's row binding, view reuse, click reporting
 * and shake timer, and they check SqliteCompat's SQL execution and transaction test.
 */
package com.selmedex.pleasebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.selmedex.pleasebutton.Adapter.SpinnerAdapter;
import com.selmedex.pleasebutton.db.AppDatabase;
import com.selmedex.pleasebutton.google_game.SaveGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCountDownTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SaveGame's JSON, the spinner adapter and SqliteCompat. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so state held in singletons does not carry from one test into the
        // next.
        TestSupport.resetSingletons();
    }

    @Test
    public void saveGameRoundTripsAndRejectsOtherVersionsAndBadData() {
        SaveGame game = new SaveGame();
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the count has to be kept as a
        // long.
        assertTrue(game.loadFromJson("{\"version\":1,\"clickCount\":3000000000}"));
        assertEquals(3_000_000_000L, game.getClickCount());

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // clickMore adds one, and both the preference save and the byte form then round-trip
        // 3000000001.
        game.clickMore();
        game.save(prefs, "save_game");
        SaveGame loaded = new SaveGame();
        assertTrue(loaded.loadFrom(prefs, "save_game"));
        assertEquals(3_000_000_001L, loaded.getClickCount());
        SaveGame fromBytes = new SaveGame();
        assertTrue(fromBytes.loadFrom(game.toBytes()));
        assertEquals(3_000_000_001L, fromBytes.getClickCount());

        // Version 2 is rejected, and the failed load leaves the count at 0 rather than the earlier
        // 3000000001.
        assertFalse(loaded.loadFromJson("{\"version\":2,\"clickCount\":5}"));
        assertEquals(0, loaded.getClickCount());
        // Truncated JSON and a negative count are rejected as well.
        assertFalse(loaded.loadFromJson("{\"version\":1"));
        assertFalse(loaded.loadFromJson("{\"version\":1,\"clickCount\":-4}"));
        // A key that is absent from the preferences loads as false.
        assertFalse(loaded.loadFrom(prefs, "missing"));

        SaveGame small = new SaveGame();
        small.loadFromJson("{\"version\":1,\"clickCount\":7}");
        // unionWith keeps the larger count, 3000000001 over 7, and returns a new result: the last
        // line shows small is still 7. Merging with null gives 7.
        assertEquals(3_000_000_001L, small.unionWith(game).getClickCount());
        assertEquals(7, small.unionWith(null).getClickCount());
        assertEquals(7, small.getClickCount());
    }

    @Test
    public void spinnerShowsRowsShakesItsIconAndReportsTheChoice() throws Exception {
        // A bare activity, run through its lifecycle, supplies the context the rows are inflated
        // with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        List<Integer> chosen = new ArrayList<>();
        SpinnerAdapter adapter = new SpinnerAdapter(activity, Arrays.asList(
                new SpinnerModel(R.drawable.ic_play, "Play", "Plays the sound"),
                new SpinnerModel(R.drawable.ic_mic, "Record", "Records a sound")));
        adapter.setOnItemClickListener(new SpinnerAdapter.OnItemClickListener() {
            @Override
            public void changeSelection(int pos) {
                chosen.add(pos);
            }

            @Override
            public void onDropDownOpen() {
            }
        });

        // Position 1 is the second model, so the row shows Record, its subtitle and the mic icon.
        View row = adapter.getDropDownView(1, null, parent);
        assertEquals("Record", ((TextView) row.findViewById(R.id.spinnerText)).getText().toString());
        assertEquals("Records a sound", ((TextView) row.findViewById(R.id.spinnerSubText)).getText().toString());
        ImageView icon = row.findViewById(R.id.spinnerIcon);
        assertEquals(R.drawable.ic_mic, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Passing the row back as convertView returns that same view, so rows are reused rather
        // than inflated again.
        assertTrue(adapter.getDropDownView(1, row, parent) == row);
        // Clicking a drop-down row reports its position once through changeSelection.
        row.performClick();
        assertEquals(Arrays.asList(1), chosen);

        View item = adapter.getView(0, null, parent);
        ImageView shaking = item.findViewById(R.id.dropDwonIcon);
        // Robolectric's CountDownTimer runs only when told; the adapter's timer alternates.
        java.lang.reflect.Field timerField = SpinnerAdapter.class.getDeclaredField("animationTimer");
        timerField.setAccessible(true);
        // The shadow lets the test fire the adapter's timer ticks by hand.
        ShadowCountDownTimer timer = shadowOf((CountDownTimer) timerField.get(adapter));
        assertTrue(timer.hasStarted());
        // A tick with 5000 ms left starts the shake animation, and a tick with 0 ms left clears
        // it.
        timer.invokeTick(5000);
        assertNotNull(shaking.getAnimation());
        timer.invokeTick(0);
        assertNull(shaking.getAnimation());
        // Binding the item again replaces its timer, which stops.
        assertTrue(adapter.getView(0, item, parent) == item);
        assertFalse(timer.hasStarted());
    }

    @Test
    public void sqliteCompatRunsSqlWithAndWithoutArgumentsAndSeesTransactions() {
        AppDatabase appDatabase = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        SupportSQLiteDatabase db = appDatabase.getOpenHelper().getWritableDatabase();

        // The bound value a'b holds a quote that would break inline SQL. A null array and an empty
        // array both run the statement without arguments.
        app.sqlite.SqliteCompat.execSql(db, "INSERT INTO sounds(name, path) VALUES (?, ?)", new Object[]{"a'b", "/x"});
        app.sqlite.SqliteCompat.execSql(db, "INSERT INTO sounds(name, path) VALUES ('c', '/y')", null);
        app.sqlite.SqliteCompat.execSql(db, "INSERT INTO sounds(name, path) VALUES ('d', '/z')", new Object[0]);
        // The count of 3 relies on the sounds table being empty when the test starts.
        assertEquals(3, appDatabase.soundDao().totalRecords());
        // getSounds orders by id, so the first inserted row comes first.
        assertEquals("a'b", appDatabase.soundDao().getSounds().get(0).getName());

        assertFalse(app.sqlite.SqliteCompat.isInTransaction(db));
        // The transaction is opened directly on the connection, and isInTransaction must see it.
        db.beginTransaction();
        try {
            assertTrue(app.sqlite.SqliteCompat.isInTransaction(db));
            app.sqlite.SqliteCompat.execSql(db, "DELETE FROM sounds WHERE name = ?", new Object[]{"c"});
        } finally {
            db.endTransaction();
        }
        // Not marked successful, so the delete is rolled back.
        assertEquals(3, appDatabase.soundDao().totalRecords());
        assertFalse(app.sqlite.SqliteCompat.isInTransaction(db));
    }
}
