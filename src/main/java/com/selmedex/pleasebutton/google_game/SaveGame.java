/*
 * Holds the player's click count and converts it to and from a small versioned JSON object. That
 * object is used both as a preferences string and as snapshot bytes. Loading resets the count
 * first and reports success as a boolean. unionWith merges two saves by taking the larger count.
 */
package com.selmedex.pleasebutton.google_game;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGame {
    private long clickCount = 0;

    private static final int SERIAL_VERSION = 1;

    @Override
    public SaveGame clone() {
        // Copies only the click count, which is the whole state.
        SaveGame g = new SaveGame();
        g.clickCount = clickCount;
        return g;
    }

    public long clickMore() {
        clickCount += 1;
        return clickCount;
    }

    public long getClickCount() {
        return clickCount;
    }

    public boolean loadFrom(SharedPreferences p, String prefKey) {
        return loadFromJson(p.getString(prefKey, ""));
    }

    public boolean loadFrom(byte[] data) {
        // Decodes with the platform default charset, matching toBytes, which encodes with it.
        return loadFromJson(new String(data));
    }

    public boolean loadFromJson(String json) {
        // Resetting first means empty, malformed or other-version input leaves the count at zero.
        // A negative stored count is kept but reported as false.
        reset();

        if (json == null || json.trim().equals(""))
            return false;

        long clicks = 0;

        try {
            JSONObject obj = new JSONObject(json);

            // getInt throws JSONException when the version key is missing, and the catch turns
            // that into false.
            int ver = obj.getInt("version");
            if (ver != SERIAL_VERSION)
                return false;

            // Read as the long it is saved as, so a count over Integer.MAX_VALUE loads unchanged.
            clickCount = obj.getLong("clickCount");
            clicks = clickCount;

        } catch (JSONException | NumberFormatException ex) {
            ex.printStackTrace();
            Log.e("TESTTTTTT", "Save data has a syntax error: " + json, ex);
            return false;
        }

        // validate by checking that click count is >= 0
        return clicks >= 0;
    }

    public void reset() {
        clickCount = 0;
    }

    public void save(SharedPreferences p, String prefKey) {
        SharedPreferences.Editor e = p.edit();
        e.putString(prefKey, toString());
        e.apply();
    }

    public byte[] toBytes() {
        return toString().getBytes();
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("version", SERIAL_VERSION);
            obj.put("clickCount", clickCount);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public SaveGame unionWith(SaveGame d2) {
        // Returns a new object and leaves both inputs unchanged; a null argument gives a plain
        // copy. With 40 here and 90 in d2, the result holds 90.
        SaveGame d = this.clone();
        if (d2 != null) {
            d.clickCount = Math.max(d2.clickCount, d.clickCount);
        }
        return d;
    }
}
