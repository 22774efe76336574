// Stand-in for the iiVisu audio visualizer library (not served by any registry): one bar per recorded amplitude.
package com.imn.iivisu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecorderVisualizer extends View {

    private static final float BAR_WIDTH_DP = 2;
    private static final float BAR_GAP_DP = 1;

    private final List<Integer> amps = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxAmp = 0;

    public RecorderVisualizer(Context context) {
        this(context, null);
    }

    public RecorderVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    /** Stores the amplitude; the tick duration is not used by the stand-in. */
    public void addAmp(int amp, int tickDuration) {
        amp = Math.max(amp, 0);
        amps.add(amp);
        maxAmp = Math.max(maxAmp, amp);
        invalidate();
    }

    public void clear() {
        amps.clear();
        maxAmp = 0;
        invalidate();
    }

    public List<Integer> getAmps() {
        return Collections.unmodifiableList(amps);
    }

    /**
     * Draws the newest amplitude at the right edge and older ones to its left, as many as fit.
     * Each bar is centred vertically, its height scaled against the largest amplitude seen.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maxAmp == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float barWidth = BAR_WIDTH_DP * density;
        float step = barWidth + BAR_GAP_DP * density;
        float centerY = getHeight() / 2f;
        int count = Math.min(amps.size(), (int) (getWidth() / step));
        for (int i = 0; i < count; i++) {
            int amp = amps.get(amps.size() - 1 - i);
            float halfHeight = Math.max(1f, getHeight() * amp / (float) maxAmp) / 2f;
            float right = getWidth() - i * step;
            canvas.drawRect(right - barWidth, centerY - halfHeight, right, centerY + halfHeight, paint);
        }
    }
}
