/*
 * Supplies the views for a spinner of SpinnerModel items: a compact closed view, and drop-down
 * rows with icon, title and subtitle, both built in bindView with their view holders stored as
 * view tags. A drop-down row handles its own click by sending a back key press to close the list
 * and then reporting the position through OnItemClickListener, which setOnItemClickListener must
 * provide before any row is tapped. Each closed-view bind starts a CountDownTimer that toggles a
 * shake animation on its icon. animationTimer and tickCount are shared across binds, so only the
 * most recently bound closed view keeps shaking.
 */
package com.selmedex.pleasebutton.Adapter;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selmedex.pleasebutton.R;
import com.selmedex.pleasebutton.SpinnerModel;

import java.util.List;

/**
 * Adapter for a spinner with a compact item layout and a drop-down layout with title and subtitle;
 * both share bindView.
 */
public class SpinnerAdapter extends ArrayAdapter<SpinnerModel> {

    public interface OnItemClickListener {
        /**
         * Receives the position of the tapped drop-down row.
         */
        public void changeSelection(int pos);
        public void onDropDownOpen();
    }

    private OnItemClickListener onItemClickListener;
    /**
     * The single live shake timer, cancelled and replaced on every closed-view bind.
     */
    CountDownTimer animationTimer;
    /**
     * Counts ticks and finishes across all timers; an even count starts the shake and an odd count
     * clears it.
     */
    long tickCount = 0;

    public SpinnerAdapter(@NonNull Context context, List<SpinnerModel> models) {
        // Resource id 0 is passed because bindView inflates both layouts itself.
        super(context, 0, models);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return bindView(convertView, position, parent, true);
    }

    @Override
    public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return bindView(convertView, position, parent, false);
    }

    class ItemViewHolder {
        ImageView icon;
        TextView text;

        ItemViewHolder(View view) {
            icon = view.findViewById(R.id.dropDwonIcon);
            text = view.findViewById(R.id.spinnerText);
        }
    }

    class DropDownViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;

        DropDownViewHolder(View view) {
            icon = view.findViewById(R.id.spinnerIcon);
            title = view.findViewById(R.id.spinnerText);
            subtitle = view.findViewById(R.id.spinnerSubText);
        }
    }

    /**
     * A recycled convertView is reused as is and its tag is cast to the holder type for
     * isDropDown, so it must come from the same kind of call.
     */
    private View bindView(View convertView, int position, @NonNull ViewGroup parent, boolean isDropDown) {
        SpinnerModel item = getItem(position);

        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            if (isDropDown) { // saving viewHolder for drop down item
                convertView = layoutInflater.inflate(R.layout.item_spinner_drop_down, parent, false);
                convertView.setTag(new DropDownViewHolder(convertView));
            } else { // saving viewHolder for not drop down item
                convertView = layoutInflater.inflate(R.layout.item_spinner, parent, false);
                convertView.setTag(new ItemViewHolder(convertView));
            }
        }

        if (isDropDown) {
            // setting value for the drop down item
            DropDownViewHolder viewHolder = (DropDownViewHolder) convertView.getTag();
            viewHolder.icon.setImageResource(item.getIcon());
            viewHolder.title.setText(item.getTitle());
            viewHolder.subtitle.setText(item.getSubtitle());

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View rootView = view.getRootView();
                    // A down and up back key pair sent to the root view closes the open drop-down
                    // before the selection is reported.
                    rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    // Reports the position bound when this listener was set; it is replaced on
                    // each rebind.
                    onItemClickListener.changeSelection(position);
                }
            });

        } else {
            // set value for the not drop down item
            ItemViewHolder viewHolder = (ItemViewHolder) convertView.getTag();

            // The shake animation is loaded again on every bind.
            final Animation shakeAnimation =
                    AnimationUtils.loadAnimation(getContext(), R.anim.shake);

            // Runs for 10 s with a tick every 5 s, then restarts itself in onFinish while the icon
            // is on screen, so the shake toggles roughly every 5 s until the view is gone. Each
            // getView call stops the timer of the last one and starts another.
            if (animationTimer != null) {
                animationTimer.cancel();
            }
            // Example: ticks arrive about every 5 s and the finish comes at 10 s; with tickCount
            // at 0 the shake starts, at 1 it is cleared, at 2 it starts again.
            animationTimer = new CountDownTimer(10000, 5000) {
                @Override
                public void onFinish() {
                    if(tickCount % 2 == 0)
                        viewHolder.icon.startAnimation(shakeAnimation);
                    else
                        viewHolder.icon.setAnimation(null);

                    tickCount++;
                    // Restarting only while the icon is attached ends the loop once the view
                    // leaves the window.
                    if (viewHolder.icon.isAttachedToWindow()) {
                        animationTimer.start();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if(tickCount % 2 == 0)
                        viewHolder.icon.startAnimation(shakeAnimation);
                    else
                        viewHolder.icon.setAnimation(null);

                    tickCount++;
                }
            }.start();
        }
        // The same view is returned whether it was reused or newly inflated.
        return convertView;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
