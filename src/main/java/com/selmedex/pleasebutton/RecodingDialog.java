package com.selmedex.pleasebutton;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selmedex.pleasebutton.db.AppDatabase;

/**
 * Dialog opened for a tag; for "PLAYER" it plays the recording at the given path while shown.
 * Closing it stops playback and reports the tag and isShowAds to the callback, if one is set.
 */
public class RecodingDialog extends DialogFragment {
    private static final String ARG_TAG = "tag";
    private static final String ARG_POSITION = "position";
    private static final String ARG_PATH = "path";
    private static final String ARG_SHOW_ADS = "isShowAds";

    public interface Callback {
        void openFlow(String tag, boolean isShowAds);
    }

    private Callback callback;
    private MediaPlayer player;
    /**
     * Not saved in the state, so a recreated dialog plays again.
     */
    private boolean played = false;

    /**
     * Everything goes into the arguments bundle so it survives the dialog being recreated.
     * position must be a row index of getSounds().
     */
    public static RecodingDialog getInstance(String tag, int position, String path, boolean isShowAds) {
        Bundle args = new Bundle();
        args.putString(ARG_TAG, tag);
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_PATH, path);
        args.putBoolean(ARG_SHOW_ADS, isShowAds);
        RecodingDialog dialog = new RecodingDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The title is the recording's current name: position indexes the list's rows, which
        // are getSounds() in the same order.
        String name = AppDatabase.getInstance(requireContext()).soundDao().getSounds()
                .get(requireArguments().getInt(ARG_POSITION)).getName();
        // The button's click dismisses the dialog by itself, and onDismiss stops the playback.
        return new AlertDialog.Builder(requireContext())
                .setTitle(name)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Plays once per dialog, not again each time the host comes back to the foreground.
        if (!played && "PLAYER".equals(requireArguments().getString(ARG_TAG))) {
            played = true;
            startPlaying(requireArguments().getString(ARG_PATH));
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Playback stops before the callback runs, so whatever it opens does not play over the
        // recording.
        stopPlaying();
        // The callback is not in the arguments. After recreation it is null until setCallback is
        // called again.
        if (callback != null) {
            callback.openFlow(requireArguments().getString(ARG_TAG), requireArguments().getBoolean(ARG_SHOW_ADS));
        }
    }

    private void startPlaying(String path) {
        player = new MediaPlayer();
        // Releases the player as soon as the recording ends. A later onDismiss then finds player
        // null and skips it.
        player.setOnCompletionListener(mp -> stopPlaying());
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e("RecodingDialog", "cannot play " + path, e);
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // Not started or already stopped; releasing is enough.
            }
            player.release();
            player = null;
        }
    }
}
