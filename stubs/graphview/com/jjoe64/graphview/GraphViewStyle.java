// Stand-in for GraphView 3.x, written for this project: GraphView 3.x is not served by Maven
// Central (only 4.x, whose API differs). It holds only the members LEFA's curve fragments call.
package com.jjoe64.graphview;

import android.graphics.Color;

/**
 * Label colours and text size of a GraphView.
 */
public class GraphViewStyle {

    private int horizontalLabelsColor = Color.BLACK;
    private int verticalLabelsColor = Color.BLACK;
    private float textSize = 30f;

    public void setHorizontalLabelsColor(int color) {
        horizontalLabelsColor = color;
    }

    public void setVerticalLabelsColor(int color) {
        verticalLabelsColor = color;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    int getHorizontalLabelsColor() {
        return horizontalLabelsColor;
    }

    int getVerticalLabelsColor() {
        return verticalLabelsColor;
    }

    float getTextSize() {
        return textSize;
    }
}
