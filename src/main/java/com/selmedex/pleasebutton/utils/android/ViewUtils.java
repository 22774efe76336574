/*
 * Captures what a view currently draws as a separate bitmap, returning null if any step throws.
 */
package com.selmedex.pleasebutton.utils.android;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

public class ViewUtils {

    public static Bitmap takeScreenShoot(View view) {
        try {
            view.setDrawingCacheEnabled(true);
            Bitmap bitmap = view.getDrawingCache();
            // The copy is returned because the finally block turns the drawing cache off before
            // the caller uses the result.
            return bitmap.copy(bitmap.getConfig(), false);
        } catch (Exception e) {
            Log.i("TESTTTTTT", "Failed to create screenshot", e);
        } finally {
            view.setDrawingCacheEnabled(false);
        }
        return null;
    }

}
