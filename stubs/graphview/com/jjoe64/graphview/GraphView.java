// Stand-in for GraphView 3.x, written for this project: GraphView 3.x is not served by Maven
// Central (only 4.x, whose API differs). It holds only the members LEFA's curve fragments call.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Draws a title, the value range of both axes and every added series. Subclasses draw the points
 * of one series; the points are already scaled to pixels and kept in the order they were given.
 */
public abstract class GraphView extends LinearLayout {

    /**
     * One point of a series.
     */
    public static class GraphViewData {
        final double x;
        final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    private final String title;
    private final GraphViewStyle graphViewStyle = new GraphViewStyle();
    private final ArrayList<GraphViewSeries> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context, String title) {
        super(context);
        this.title = title == null ? "" : title;
        setWillNotDraw(false);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setMinimumHeight((int) (200 * getResources().getDisplayMetrics().density));
    }

    public GraphViewStyle getGraphViewStyle() {
        return graphViewStyle;
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        invalidate();
    }

    protected abstract void drawSeries(Canvas canvas, float[] px, float[] py);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = graphViewStyle.getTextSize();
        paint.setTextSize(textSize);

        paint.setColor(graphViewStyle.getHorizontalLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, getWidth() / 2f, textSize, paint);

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewData d : s.values) {
                minX = Math.min(minX, d.x);
                maxX = Math.max(maxX, d.x);
                minY = Math.min(minY, d.y);
                maxY = Math.max(maxY, d.y);
            }
        }
        if (minX > maxX) {
            return;
        }
        if (maxX == minX) {
            maxX = minX + 1;
        }
        if (maxY == minY) {
            maxY = minY + 1;
        }

        // Plot area: vertical labels on the left, horizontal labels below, title above
        float left = Math.max(paint.measureText(label(minY)), paint.measureText(label(maxY))) + textSize / 2;
        float top = textSize * 2;
        float right = getWidth() - textSize;
        float bottom = getHeight() - textSize * 1.5f;
        if (right <= left || bottom <= top) {
            return;
        }

        paint.setColor(graphViewStyle.getVerticalLabelsColor());
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(label(maxY), left - textSize / 4, top + textSize / 2, paint);
        canvas.drawText(label(minY), left - textSize / 4, bottom, paint);
        paint.setStrokeWidth(1);
        canvas.drawLine(left, top, left, bottom, paint);

        paint.setColor(graphViewStyle.getHorizontalLabelsColor());
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label(minX), left, bottom + textSize * 1.2f, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(label(maxX), right, bottom + textSize * 1.2f, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        for (GraphViewSeries s : series) {
            float[] px = new float[s.values.length];
            float[] py = new float[s.values.length];
            for (int i = 0; i < s.values.length; i++) {
                px[i] = left + (float) ((s.values[i].x - minX) / (maxX - minX)) * (right - left);
                py[i] = bottom - (float) ((s.values[i].y - minY) / (maxY - minY)) * (bottom - top);
            }
            drawSeries(canvas, px, py);
        }
    }

    private static String label(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.GERMAN, "%.1f", v);
    }
}
