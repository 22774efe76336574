package com.selmedex.pleasebutton;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selmedex.pleasebutton.fragment.RecordingListFragment;
import com.selmedex.pleasebutton.fragment.StartRecordingFragment;

/**
 * Hosts the recorder, then the recording list, directly in the content view; it has no layout of
 * its own.
 */
public class RecordingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // add rather than replace, because the content view is empty on a fresh start.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new StartRecordingFragment())
                    .commit();
        }
    }

    /**
     * Replaces the recorder with the list of saved recordings. It is called from an ad callback,
     * which may come after the state was saved, so the commit allows state loss.
     */
    public void moveTORecordingListFragment() {
        // No back stack entry, so Back leaves the activity instead of returning to the recorder.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new RecordingListFragment())
                .commitAllowingStateLoss();
    }
}
