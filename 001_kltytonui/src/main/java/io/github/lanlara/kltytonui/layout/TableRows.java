/*
 * Grows the heights of rows covered by one spanning cell until their sum reaches the cell's
 * required height. Rows that only grow are changed in place in the shared array.
 */
package io.github.lanlara.kltytonui.layout;

final class TableRows {
    private TableRows() {
    }

    static void distribute(double[] heights, boolean[] constrained, boolean[] starts, int first, int span, double required) {
        double total = 0.0D;
        double autoHeight = 0.0D;
        int originating = 0;
        for (int i = first; i < first + span; i++) {
            total += heights[i];
            if (!constrained[i]) {
                autoHeight += heights[i];
            }
            if (i > first && starts[i]) {
                originating++;
            }
        }
        // Shortfall is shared by priority: rows after the first with a start flag split it
        // equally, e.g. extra 30 over two such rows gives 15 each. Otherwise unconstrained rows
        // grow in proportion to their current height. If every row is zero, the last row takes all
        // of it. Otherwise every row grows in proportion.
        double extra = required - total;
        if (extra <= 0.0D) {
            return;
        }
        if (originating > 0) {
            for (int i = first + 1; i < first + span; i++) {
                if (starts[i]) {
                    heights[i] += extra / originating;
                }
            }
        } else if (autoHeight > 0.0D) {
            for (int i = first; i < first + span; i++) {
                if (!constrained[i]) {
                    heights[i] += extra * heights[i] / autoHeight;
                }
            }
        } else if (total == 0.0D) {
            heights[first + span - 1] += extra;
        } else {
            for (int i = first; i < first + span; i++) {
                heights[i] += extra * heights[i] / total;
            }
        }
    }
}
