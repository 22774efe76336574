/*
 * Drives RecordingActivity under Robolectric with a synthetic microphone: setUp installs a
 * ShadowAudioRecord source that yields a sine wave, then builds the activity and opens its
 * database. One test records, parses the WAV header and samples, and saves the take. Another
 * checks the permission request, the 60-second cut-off, playback and discard. The third puts two
 * recordings in the database and uses the list's play, rename, share and delete actions. Rows are
 * read through list(), which measures and lays out the RecyclerView by hand, and press() wraps
 * each check-box click in a pressed state.
 */
package com.selmedex.pleasebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.imn.iivisu.RecorderVisualizer;
import com.selmedex.pleasebutton.db.AppDatabase;
import com.selmedex.pleasebutton.db.Sounds;
import com.selmedex.pleasebutton.fragment.RecordingListFragment;
import com.selmedex.pleasebutton.utils.UtilsKt;
import com.selmedex.pleasebutton.viewmodels.MainActivityViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The recorder screen and the list of recordings, as RecordingActivity hosts them. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Amplitude of the fed sine; it is both the first visualizer amplitude and the value of sample
     * 25 in the file.
     */
    private static final int PEAK = 8000;
    private RecordingActivity activity;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The host's microphone: a sine of period 100 samples whose peak is PEAK.
        int[] phase = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = offset; i < offset + size; i++) {
                    // Sample n is round(8000·sin(2πn/100)); at n = 25, a quarter period, this
                    // gives 8000.
                    data[i] = (short) Math.round(PEAK * Math.sin(2 * Math.PI * phase[0]++ / 100));
                }
                // Reports the full request as read, so the recorder never sees a short read.
                return size;
            }
        });
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        db = AppDatabase.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        // Resets again and clears the source so the sine does not reach other tests.
        TestSupport.resetSingletons();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsAWavReportsAmplitudesAndSavesIntoTheList() throws Exception {
        grantPermissions();
        MainActivityViewModel model = new ViewModelProvider(activity).get(MainActivityViewModel.class);
        // Waits for the view model's count to load before recording starts.
        TestSupport.idleUntil(() -> model.getTotalCount() == 1);
        RecorderVisualizer visualizer = activity.findViewById(R.id.visualizer);

        // The length check compares the audio data with real elapsed time, which is measured from
        // here.
        long began = System.nanoTime();
        press(R.id.checkboxBackground);
        // Waits for at least five amplitudes; the first is expected to equal the sine's peak,
        // 8000.
        TestSupport.idleUntil(() -> visualizer.getAmps().size() >= 5);
        assertEquals(PEAK, (int) visualizer.getAmps().get(0));
        press(R.id.checkboxBackground);
        double seconds = (System.nanoTime() - began) / 1e9;

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(UtilsKt.getRecordFile(activity).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Everything after the 44-byte header is audio.
        int dataSize = wav.capacity() - 44;
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size counts everything after its first 8 bytes: 44 − 8 + dataSize.
        assertEquals(36 + dataSize, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // In the standard WAV header, offset 24 holds the sample rate, 34 the bits per sample and
        // 40 the data size.
        assertEquals(44100, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(dataSize, wav.getInt(40));
        // 44100 samples a second × 2 bytes of 16-bit mono give 88200 bytes a second; 0.3 s allows
        // for start and stop lag.
        assertEquals(seconds, dataSize / 88200.0, 0.3);
        // Sample 25 sits at byte 44 + 2·25 and holds the peak.
        assertEquals(PEAK, wav.getShort(44 + 2 * 25));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.groupSaveStop).getVisibility());

        // ivOk stores the take under the first default name, and the stored file keeps the
        // recorded size.
        activity.findViewById(R.id.ivOk).performClick();
        assertEquals(1, db.soundDao().totalRecords());
        Sounds saved = db.soundDao().getSounds().get(0);
        assertEquals("My Sound 1", saved.getName());
        assertEquals(wav.capacity(), new File(saved.getPath()).length());
        // Runs posted work so the list shows the new row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("My Sound 1"), rows());
    }

    @Test
    public void sixtiethTickStopsTheRecordingAndDiscardStoresNothing() throws Exception {
        // Without permission the press requests RECORD_AUDIO and the box stays unchecked.
        CheckBox mic = press(R.id.checkboxBackground);
        assertFalse(mic.isChecked());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grantPermissions();
        press(R.id.checkboxBackground);
        assertTrue(mic.isChecked());
        // At 59 seconds the take is still recording and shows 00:59; the 60th second stops it and
        // shows the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(mic.isChecked());
        assertEquals("00:59", ((TextView) activity.findViewById(R.id.tvRecordingTime)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(mic.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerView).getVisibility());
        // Longer than the 44-byte header means audio was written.
        assertTrue(UtilsKt.getRecordFile(activity).length() > 44);

        // Played to its end, the take's player is released; played again, the seek bar counts
        // one second a second.
        String take = UtilsKt.getRecordFile(activity).getPath();
        // Gives the take a 2-second duration in both the shadow player and the metadata retriever,
        // so playback can prepare and its length is known.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each shadow player as it is created, so their states can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        CheckBox play = press(R.id.checkboxPlayer);
        // Three seconds is past the 2-second end: the box unchecks and the first player has been
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(play.isChecked());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        press(R.id.checkboxPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The seek bar counts seconds, so it reads 1 after one second.
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.progressBar2)).getProgress());

        // ivCross discards the take: the mic returns and no row is stored.
        activity.findViewById(R.id.ivCross).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.playerView).getVisibility());
        assertEquals(View.VISIBLE, mic.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.soundDao().totalRecords());
    }

    @Test
    public void listPlaysRenamesSharesAndDeletes() throws Exception {
        for (String name : new String[]{"My Sound 1", "My Sound 2"}) {
            // Empty files give each recording a real path, and each gets a 3-second duration in
            // the shadow player.
            File file = new File(activity.getCacheDir(), name + ".wav");
            new FileOutputStream(file).close();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
            Sounds sound = new Sounds();
            sound.setName(name);
            sound.setPath(file.getAbsolutePath());
            db.soundDao().insertSound(sound);
        }
        // The list is shown, then posted work runs until both rows are bound.
        activity.moveTORecordingListFragment();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.idleUntil(() -> rows().size() == 2);

        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Clicking row 1 opens a player dialog that starts playing at once; its positive button
        // closes the dialog and releases the player.
        row(1).findViewById(R.id.recordingView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        ((AlertDialog) player).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Names are cut at 14 characters; an empty name is stored as it is.
        rename(0, "A name far too long");
        TestSupport.idleUntil(() -> rows().contains("A name far too"));
        // The player's title is the current name, not the file's.
        row(0).findViewById(R.id.recordingView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        player = ShadowDialog.getLatestDialog();
        assertEquals("A name far too", ((TextView) player.findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) player).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rename(0, "");
        TestSupport.idleUntil(() -> rows().contains(""));

        popupAction(1, R.id.tvShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.selmedex.pleasebutton.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/My Sound 2.wav"));

        // Row 0 is the renamed recording, so deleting it after confirmation leaves only My Sound
        // 2.
        popupAction(0, R.id.tvDelete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> rows().size() == 1);
        assertEquals(List.of("My Sound 2"), rows());
    }

    /**
     * Opens the rename dialog from the row's popup, types into its text field and confirms.
     */
    private void rename(int position, String name) {
        popupAction(position, R.id.tvRename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's field has no id the test uses, so it is found by searching the dialog's
        // view tree.
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void popupAction(int position, int actionId) {
        // The popup window is reached through the view holder; the action is clicked in its
        // content view, and then posted work runs.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        holder.itemView.findViewById(R.id.ivSettings).performClick();
        ((com.selmedex.pleasebutton.Adapter.MyListAdapter.ViewHolder) holder).popupWindow
                .getContentView().findViewById(actionId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText found, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private RecyclerView list() {
        // Fails unless the recording list fragment is showing.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof RecordingListFragment);
        RecyclerView list = fragment.requireView().findViewById(R.id.rvRecordingList);
        // RecyclerView binds no rows until it is measured and laid out, so an exact 1000×2000 size
        // is forced on every call.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private View row(int position) {
        // Goes through list() each time, so rows reflect the latest data.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Collects the names shown in each row, in adapter order.
     */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.tvRecordingName)).getText().toString());
        }
        return names;
    }

    private CheckBox press(int id) {
        CheckBox box = activity.findViewById(id);
        // The fragment's listeners act only on changes the user makes by pressing.
        box.setPressed(true);
        // The pressed state is cleared after the click, so the box does not stay pressed for later
        // changes.
        box.performClick();
        box.setPressed(false);
        return box;
    }

    /**
     * Grants both permissions that the recorder asks for.
     */
    private void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
