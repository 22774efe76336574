package com.selmedex.pleasebutton;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selmedex.pleasebutton.fragment.Fragment_one;
import com.selmedex.pleasebutton.google_game.GoogleGameManager;

/**
 * The main screen: sets up the games manager, which Fragment_one uses from its start, then hosts
 * that fragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which may restore Fragment_one, because that fragment uses
        // the manager from its start.
        GoogleGameManager.instance().init(this);
        super.onCreate(savedInstanceState);
        GoogleGameManager.instance().signInSilent();
        // Only on a fresh start. A recreated activity gets the fragment back from saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new Fragment_one())
                    .commit();
        }
    }
}
