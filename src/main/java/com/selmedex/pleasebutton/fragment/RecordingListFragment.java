/*
 * Shows the stored recordings in a vertical list and connects each row's delete, play, rename and
 * share actions to dialogs, the database and a share intent. The rows live in the sounds field,
 * which starts empty and is replaced by each emission of the database's live sound list observed
 * in onViewCreated; the same list is pushed into the adapter. Row callbacks look positions up in
 * that field when they run, so they index the latest emitted list. Deletes and renames only write
 * through the DAO; the screen changes when the live list emits again.
 */
package com.selmedex.pleasebutton.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selmedex.pleasebutton.Adapter.MyListAdapter;
import com.selmedex.pleasebutton.R;
import com.selmedex.pleasebutton.RecodingDialog;
import com.selmedex.pleasebutton.db.AppDatabase;
import com.selmedex.pleasebutton.db.Sounds;
import com.selmedex.pleasebutton.interfaces.RecordingListActions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RecordingListFragment extends Fragment {
    /**
     * Reassigned to each emitted list in onChanged, so after the first emission it is no longer
     * the ArrayList created here.
     */
    List<Sounds> sounds = new ArrayList<>();

    /**
     * Created in setupAdapter and null until a view exists, which is why onPause checks it.
     */
    MyListAdapter adapter;

    /**
     * Must run before the live-data observer is registered, because onChanged calls
     * adapter.setData.
     */
    private void setupAdapter(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rvRecordingList);
        // The adapter receives the initial empty list; the anonymous RecordingListActions reads
        // the sounds field afresh on each callback instead of keeping this list.
        adapter = new MyListAdapter(sounds, requireContext(), new RecordingListActions() {
            @Override
            public void delete(int position) {
                // Captured before the dialog opens, so the delete applies to this recording even if
                // the list is replaced while the dialog is shown.
                final Sounds sound = sounds.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle("Are you sure?");
                builder.setMessage("Delete recording?");

                // if user selected "yes"
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed through the DAO; the list on screen updates when the
                        // observed live list emits without it.
                        AppDatabase.getInstance(getContext()).soundDao().deleteSound(sound);
                        dialog.dismiss();
                    }
                });

                // if user selected "No"
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }

            @Override
            public void playRecording(int position) {
                // Opens the player dialog for the tapped row's path, read at tap time, so it
                // matches that position in the current list.
                DialogFragment dialogFragment = RecodingDialog.getInstance("PLAYER", position, sounds.get(position).getPath(), false);
                dialogFragment.show(getChildFragmentManager(), "RecodingDialog");
                // Back presses and taps outside will not dismiss this dialog.
                dialogFragment.setCancelable(false);
            }

            @Override
            public void reName(int position) {
                final Sounds sound = sounds.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(R.string.rename_recording);
                final EditText nameInput = new EditText(requireActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                nameInput.setHint(R.string.enter_new_name);
                nameInput.setLayoutParams(lp);
                // Caps input at 14 characters; filters also apply to the setText below, so a
                // 20-character existing name appears as its first 14.
                nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
                nameInput.setMaxLines(1);
                builder.setView(nameInput);
                nameInput.setText(sound.getName());
                builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is stored as typed, so an empty field gives an empty name; the
                        // captured object is changed in place before the update is written.
                        sound.setName(nameInput.getText().toString());

                        AppDatabase.getInstance(getContext()).soundDao().updateSound(sound);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }

            @Override
            public void share(int position) {
                Sounds sound = sounds.get(position);
                File base = new File(sound.getPath());
                // FileProvider maps the file to a content URI under this authority; getUriForFile
                // throws IllegalArgumentException when the file lies outside the provider's
                // configured paths.
                Uri myUri = FileProvider.getUriForFile(Objects.requireNonNull(requireActivity().getApplicationContext()), "com.selmedex.pleasebutton.provider", base.getAbsoluteFile());
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("audio/*");
                // Lets the app that handles the intent read the content URI without file
                // permissions of its own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                startActivity(Intent.createChooser(shareIntent, "Share Recorded File"));
            }
        });
        // Tells the RecyclerView its own size does not depend on the adapter's contents, so item
        // changes can skip relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recordinglist, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("TESTCHECK", "onHiddenChanged: " + hidden);
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.e("TESTCHECK", "onPause");
        // adapter is still null if the fragment pauses before onViewCreated has run.
        if (adapter != null)
            adapter.hideView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("TESTCHECK", "onStart");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter(view);
        // Bound to the view lifecycle, so the observer stops when the view is destroyed and a new
        // one is added with each new view.
        AppDatabase.getInstance(getContext().getApplicationContext()).soundDao().getLiveSounds().observe(getViewLifecycleOwner(), new Observer<List<Sounds>>() {
            @Override
            public void onChanged(List<Sounds> soundList) {
                // Replaces rather than copies the list, so positions reported by the adapter index
                // this emitted list.
                sounds = soundList;
                Log.e("TETSTTTTTTT", "onChanged:" + sounds.size());
                adapter.setData(soundList);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only logs the visibility change; no state here depends on it.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Вызывается, когда фрагмент становится видимым
            Log.d("TESTCHECK", "Fragment is visible.");
        } else {

            // Вызывается, когда фрагмент становится невидимым
            Log.d("TESTCHECK", "Fragment is not visible.");
        }

    }

}
