// Stand-in for GraphView 3.x, written for this project: GraphView 3.x is not served by Maven
// Central (only 4.x, whose API differs). It holds only the members LEFA's curve fragments call.
package com.jjoe64.graphview;

/**
 * The points of one line, in the order given.
 */
public class GraphViewSeries {

    final GraphView.GraphViewData[] values;

    public GraphViewSeries(GraphView.GraphViewData[] values) {
        this.values = values;
    }
}
