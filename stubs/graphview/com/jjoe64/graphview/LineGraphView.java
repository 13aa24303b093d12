// Stand-in for GraphView 3.x, written for this project: GraphView 3.x is not served by Maven
// Central (only 4.x, whose API differs). It holds only the members LEFA's curve fragments call.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Joins the points of each series with straight lines, optionally marking each point.
 */
public class LineGraphView extends GraphView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawDataPoints;
    private float dataPointsRadius = 10f;

    public LineGraphView(Context context, String title) {
        super(context, title);
        paint.setColor(0xff0077cc);
        paint.setStrokeWidth(3);
    }

    public void setDrawDataPoints(boolean drawDataPoints) {
        this.drawDataPoints = drawDataPoints;
    }

    public void setDataPointsRadius(float dataPointsRadius) {
        this.dataPointsRadius = dataPointsRadius;
    }

    @Override
    protected void drawSeries(Canvas canvas, float[] px, float[] py) {
        for (int i = 0; i < px.length; i++) {
            if (i > 0) {
                canvas.drawLine(px[i - 1], py[i - 1], px[i], py[i], paint);
            }
            if (drawDataPoints) {
                canvas.drawCircle(px[i], py[i], dataPointsRadius, paint);
            }
        }
    }
}
