/*
 * Shows a list of Sounds as RecyclerView rows, each with a name and a settings icon that toggles a
 * per-row popup holding rename, share and delete actions, while tapping the row plays the
 * recording. Every ViewHolder builds its own popup once, and onBindViewHolder wires listeners that
 * pass the bound position to RecordingListActions. The adapter keeps one shared pair,
 * openPopupWindow and openSettingsIcon, so that opening another row's popup closes the previous
 * one and hideView can close it from outside. setData swaps the whole list and redraws.
 */
package com.selmedex.pleasebutton.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.selmedex.pleasebutton.R;
import com.selmedex.pleasebutton.db.Sounds;
import com.selmedex.pleasebutton.interfaces.RecordingListActions;

import java.util.List;

public class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.ViewHolder> {
    /**
     * Backing list whose size drives getItemCount; setData replaces it as a whole.
     */
    private List<Sounds> listdata;
    Context context;
    /**
     * Popup last toggled by any row's settings icon, shared by all rows so that at most one stays
     * open; null until the first click.
     */
    PopupWindow openPopupWindow = null;
    /**
     * Icon paired with openPopupWindow, reset to the ellipsis image whenever that popup is closed
     * from another row or by hideView.
     */
    ImageView openSettingsIcon = null;
    RecordingListActions actions;

    public MyListAdapter(List<Sounds> listdata, Context context, RecordingListActions actions) {
        this.listdata = listdata;
        this.context = context;
        this.actions = actions;
    }

    @Override
    public int getItemCount() {
        return listdata.size();
    }

    /**
     * Closes the remembered popup and restores its icon but keeps both references, so a later tap
     * on the same icon finds isShowing false and reopens it.
     */
    public void hideView() {
        if (openPopupWindow != null) {
            openPopupWindow.dismiss();
            if (openSettingsIcon != null) {
                openSettingsIcon.setImageResource(R.drawable.ellypsis_vertical);
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final Sounds myListData = listdata.get(position);
        viewHolder.tvRecordingName.setText(myListData.getName());

        // to show the pop up menu
        viewHolder.ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide the open popup window
                if (openPopupWindow != null && openPopupWindow != viewHolder.popupWindow) {
                    openPopupWindow.dismiss();
                    if (openSettingsIcon != null) {
                        openSettingsIcon.setImageResource(R.drawable.ellypsis_vertical);
                    }
                }

                // remember this row's popup window as the open one
                openPopupWindow = viewHolder.popupWindow;
                openSettingsIcon = viewHolder.ivSettings;

                // change settings icon according to settings shown state
                if (!openPopupWindow.isShowing()) {
                    // Example: the first tap shows the popup anchored below the icon and swaps in
                    // the close image, and a second tap on the same icon finds it showing and
                    // dismisses it.
                    viewHolder.popupWindow.showAsDropDown(viewHolder.ivSettings);
                    viewHolder.ivSettings.setImageResource(R.drawable.close);
                } else {
                    viewHolder.popupWindow.dismiss();
                    viewHolder.ivSettings.setImageResource(R.drawable.ellypsis_vertical);
                }
            }
        });

        // handle delete functionality
        viewHolder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete and rename close the popup and restore the icon before handing the
                // position to the callback.
                viewHolder.ivSettings.setImageResource(R.drawable.ellypsis_vertical);
                viewHolder.popupWindow.dismiss();
                actions.delete(position);
            }
        });

        // handle rename functionality
        viewHolder.tvRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.ivSettings.setImageResource(R.drawable.ellypsis_vertical);
                viewHolder.popupWindow.dismiss();
                actions.reName(position);
            }
        });

        // handle share functionality
        viewHolder.tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share leaves the popup open and the icon unchanged.
                actions.share(position);
            }
        });

        // handle click event on recording
        viewHolder.recordingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row tap closes this row's popup first, so a played recording never leaves its
                // menu on screen.
                viewHolder.popupWindow.dismiss();
                actions.playRecording(position);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recording, parent, false);
        // The adapter's context goes to the holder so it can inflate the popup layout.
        return new ViewHolder(view, context);
    }

    /**
     * Holds the row views plus a popup built once per holder; its action views come from the popup
     * layout, not the row, so rebinding only replaces their listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvRecordingName;
        public ConstraintLayout recordingView;
        public ImageView ivSettings;
        public TextView tvDelete;
        public TextView tvShare;
        public TextView tvRename;
        public PopupWindow popupWindow;

        public ViewHolder(View itemView, Context context) {
            super(itemView);
            this.tvRecordingName = itemView.findViewById(R.id.tvRecordingName);
            this.ivSettings = itemView.findViewById(R.id.ivSettings);
            this.recordingView = itemView.findViewById(R.id.recordingView);

            // Initialize a new instance of LayoutInflater service
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the custom layout/view
            View customView = inflater.inflate(R.layout.popup_window, null);

            // Looked up in customView, because these entries exist in the popup, not in itemView.
            tvRename = customView.findViewById(R.id.tvRename);
            tvShare = customView.findViewById(R.id.tvShare);
            tvDelete = customView.findViewById(R.id.tvDelete);

            // Sized to its content; it is closed by the icon toggle, the delete and rename
            // actions, a row tap, another row's icon or hideView.
            this.popupWindow = new PopupWindow(
                    customView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            this.popupWindow.setElevation(10.0f);
        }
    }

    /**
     * Stores the given list itself and rebinds every visible row through notifyDataSetChanged.
     */
    public void setData(List<Sounds> soundsData) {
        this.listdata = soundsData;
        notifyDataSetChanged();
    }
}
