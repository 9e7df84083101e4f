// Stands in for the MPAndroidChart chart library: the line chart view of the per-asset screen,
// which the app keeps hidden (it has no price history to show), so a plain view.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LineChart extends View {
    /**
     * Draws nothing and has no data API, unlike the library.
     */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
