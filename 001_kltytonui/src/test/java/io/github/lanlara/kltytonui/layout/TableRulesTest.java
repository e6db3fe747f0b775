/*
 * Checks the column and row sizing rules for tables on small hand-built inputs. The column tests
 * cover a spanning cell's share of width and percentage, percentages capped to a total of one, and
 * distribution of a target width. The row test covers how a row-spanning cell's height grows the
 * rows it covers.
 */
package io.github.lanlara.kltytonui.layout;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TableRulesTest {
    /**
     * Builds a column by encompassing a single cell's minimum, preferred, percentage (-1 for none)
     * and constrained flag.
     */
    private static TableColumns.Column column(double minimum, double preferred, double percent, boolean constrained) {
        TableColumns.Column column = new TableColumns.Column();
        TableColumns.encompass(column, minimum, preferred, percent, constrained);
        return column;
    }

    @Test
    void spanningCellSharesItsPercentageAndWidthAmongCoveredColumns() {
        TableColumns.Column[] columns = {column(10, 20, -1, false), column(10, 60, -1, false)};
        // The percentage is split by preferred width: 0.5 × 20/80 = 0.125 and 0.5 × 60/80 = 0.375.
        TableColumns.span(columns, 0, 2, 40, 120, 0.5, false);
        assertEquals(0.125, columns[0].percent, 1e-9);
        assertEquals(0.375, columns[1].percent, 1e-9);
        assertTrue(columns[0].minimum + columns[1].minimum >= 40 - 1e-9);
        assertTrue(columns[0].preferred + columns[1].preferred >= 120 - 1e-9);
    }

    @Test
    void percentagesAreCappedLeftToRight() {
        TableColumns.Column[] columns = {column(0, 0, 0.6, false), column(0, 0, 0.7, false)};
        // The first column keeps 0.6, and the second is cut to the remaining 0.4 so the total
        // stays at 1.
        TableColumns.clampPercentages(columns);
        assertEquals(0.6, columns[0].percent, 1e-9);
        assertEquals(0.4, columns[1].percent, 1e-9);
    }

    @Test
    void distributeInterpolatesBetweenGuessesAndGivesExcessToAutoColumns() {
        TableColumns.Column[] columns = {column(10, 50, -1, false), column(10, 30, -1, true)};
        // A target of 5 is below the minimums' sum of 20, so each column gets its minimum of 10.
        assertArrayEquals(new double[] {10, 10}, TableColumns.distribute(columns, 5, true), 1e-9);
        double[] between = TableColumns.distribute(columns, 40, true);
        assertEquals(40, between[0] + between[1], 1e-9);
        // Beyond the preferred total of 80, the constrained column stays at 30, and the extra 20
        // goes to the other column: 50 + 20 = 70.
        assertArrayEquals(new double[] {70, 30}, TableColumns.distribute(columns, 100, true), 1e-9);
        assertEquals(80, TableColumns.preferredWidth(columns), 1e-9);
    }

    @Test
    void rowSpanGrowsAutoRowsInProportionOrRowsThatStartCells() {
        double[] heights = {10, 30};
        TableRows.distribute(heights, new boolean[2], new boolean[2], 0, 2, 60);
        // The 40 of existing height scales to 60 by a factor of 1.5: 15 and 45.
        assertArrayEquals(new double[] {15, 45}, heights, 1e-9);

        double[] started = {10, 30, 0};
        TableRows.distribute(started, new boolean[3], new boolean[] {true, false, true}, 0, 3, 60);
        // With rows 0 and 2 flagged in the last array, the 20 of excess all lands on row 2.
        assertArrayEquals(new double[] {10, 30, 20}, started, 1e-9);

        double[] empty = {0, 0};
        TableRows.distribute(empty, new boolean[] {true, true}, new boolean[2], 0, 2, 8);
        // Both rows have zero height and are flagged in the first array; all 8 goes to the last
        // row.
        assertArrayEquals(new double[] {0, 8}, empty, 1e-9);

        double[] tall = {50, 50};
        TableRows.distribute(tall, new boolean[2], new boolean[2], 0, 2, 60);
        // Rows already totalling 100 exceed the span's 60 and stay unchanged.
        assertArrayEquals(new double[] {50, 50}, tall, 1e-9);
    }
}
