/*
 * An activity whose only view is GiftPresentFragment, placed in the content view on first
 * creation.
 */
package com.selmedex.pleasebutton.giftpresent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The gift screen; hosts GiftPresentFragment.
 */
public class GiftPresentActivity extends AppCompatActivity {

    /**
     * The explicit intent callers use to open this screen.
     */
    public static Intent giftStartIntent(Activity activity) {
        return new Intent(activity, GiftPresentActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from saved state, so no second one is added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, GiftPresentFragment.newInstance())
                    .commit();
        }
    }
}
