/*
 * Turns per-column minimum, preferred and percentage figures into used column widths. Table fills
 * the columns through encompass for single-column cells and span for multi-column cells, then
 * calls clampPercentages, preferredWidth and distribute, in that order. Percentages are fractions
 * of the table width. distribute interpolates between four width guesses of growing generosity and
 * spreads any width left over onto one class of columns.
 */
package io.github.lanlara.kltytonui.layout;

import java.util.Arrays;

/**
 * CSS 2.1 §17.5.2.2 table width algorithm: distributes a target table width
 * among columns by percentage, specified width, content width, and growth.
 */
final class TableColumns {

    private TableColumns() {}

    /**
     * percent is -1 when no percentage applies. active marks a column in which some cell starts.
     */
    static final class Column {
        double minimum, preferred, percent = -1;
        boolean constrained, active;
    }

    static void encompass(Column column, double minimum, double preferred, double percent,
                           boolean constrained) {
        column.active = true;
        column.minimum = Math.max(column.minimum, minimum);
        // A column's preferred width never drops below any contributing cell's minimum.
        column.preferred = Math.max(column.preferred, Math.max(minimum, preferred));
        column.percent = Math.max(column.percent, percent);
        column.constrained |= constrained;
    }

    static void span(Column[] columns, int start, int count, double minimum,
                      double preferred, double percent, boolean constrained) {
        // Only the array is copied, so changes to covered update the shared Column objects.
        Column[] covered = Arrays.copyOfRange(columns, start, start + count);
        double existingPercent = 0, unassignedWidth = 0;
        int unassigned = 0;
        for (Column c : covered) if (c.active) {
            if (c.percent >= 0) existingPercent += c.percent;
            else {
                unassigned++;
                unassignedWidth += c.preferred;
            }
        }
        // Percentage beyond what the covered columns already claim goes to active columns without
        // one, weighted by preferred width or split equally. Example: a 50% span over columns with
        // 20% claimed, plus two free columns preferring 100 and 300, assigns 7.5% and 22.5%.
        if (percent > existingPercent && unassigned > 0)
            for (Column c : covered)
                if (c.active && c.percent < 0)
                    c.percent = (percent - existingPercent) *
                            (unassignedWidth > 0
                                    ? c.preferred / unassignedWidth : 1d / unassigned);
        // The span's minimum is spread as if all columns were constrained. Columns only ever grow
        // here.
        double[] sizes = distribute(covered, minimum, true);
        for (int i = 0; i < count; i++) covered[i].minimum =
                Math.max(covered[i].minimum, sizes[i]);
        sizes = distribute(covered, preferred, constrained);
        for (int i = 0; i < count; i++) covered[i].preferred =
                Math.max(covered[i].minimum,
                Math.max(covered[i].preferred, sizes[i]));
    }

    static void clampPercentages(Column[] columns) {
        double total = 0;
        for (Column c : columns) if (c.percent >= 0) {
            // Percentages are capped in column order so the running total stays at most 100%. For
            // example, 60% followed by 60% leaves 60% and 40%.
            c.percent = Math.min(c.percent, Math.max(0, 1 - total));
            total += c.percent;
        }
    }

    static double preferredWidth(Column[] columns) {
        double result = 0, percentTotal = 0, nonPercent = 0, percentWidth = 0;
        for (Column c : columns) if (c.active) {
            result += Math.max(c.minimum, c.preferred);
            if (c.percent > 0) {
                // This is the table width at which a column's percentage share covers its
                // preferred width. Example: preferred 100 at 25% needs 400.
                percentWidth = Math.max(percentWidth, c.preferred / c.percent);
                percentTotal += c.percent;
            } else nonPercent += c.preferred;
        }
        if (percentTotal > 0 && percentTotal < 1)
            result = Math.max(result, nonPercent / (1 - percentTotal));
        return Math.max(result, percentWidth);
    }

    static double[] distribute(Column[] columns, double requested, boolean constrained) {
        double target = Double.isNaN(requested) ? preferredWidth(columns) : Math.max(0, requested);
        // Guess 0 uses every minimum. Guess 1 lifts percentage columns to their share. Guess 2
        // also lifts constrained auto columns to their maximum, and guess 3 lifts all auto
        // columns.
        double[][] guesses = new double[4][columns.length];
        double[] totals = new double[4];
        for (int i = 0; i < columns.length; i++) {
            Column c = columns[i];
            if (!c.active) continue;
            double max = Math.max(c.minimum, c.preferred);
            guesses[0][i] = c.minimum;
            guesses[1][i] = c.percent >= 0 ? Math.max(c.minimum, c.percent * target)
                    : c.minimum;
            guesses[2][i] = c.percent >= 0 ? guesses[1][i]
                    : c.constrained ? max : c.minimum;
            guesses[3][i] = c.percent >= 0 ? guesses[1][i] : max;
            for (int g = 0; g < 4; g++) totals[g] += guesses[g][i];
        }
        target = Math.max(target, totals[0]);
        // The target is never below the total minimum, so a smaller request still returns the
        // minimums.
        if (target <= totals[0]) return guesses[0];
        for (int g = 1; g < 4; g++) if (target <= totals[g]) {
            // Interpolates between adjacent guesses. Example: totals 100 and 200 with a target of
            // 150 give a ratio of 0.5, moving each column halfway.
            double ratio = (target - totals[g - 1]) / (totals[g] - totals[g - 1]);
            for (int i = 0; i < columns.length; i++)
                guesses[g - 1][i] += (guesses[g][i] - guesses[g - 1][i]) * ratio;
            return guesses[g - 1];
        }
        double[] result = guesses[3];
        // Excess width goes to unconstrained auto columns, else to
        // constrained ones when allowed, else to percentage columns.
        int grow = -1;
        for (Column c : columns) if (c.active && c.percent < 0) {
            if (!c.constrained) {
                grow = 0;
                break;
            }
            // Constrained auto columns can grow only when the caller allows it and no
            // unconstrained auto column exists.
            if (constrained) grow = 1;
        }
        if (grow == -1) grow = 2;
        double weight = 0;
        int count = 0;
        for (Column c : columns) if (grows(c, grow)) {
            count++;
            weight += grow == 2 ? c.percent : c.preferred;
        }
        for (int i = 0; i < columns.length; i++) if (grows(columns[i], grow))
            result[i] += (target - totals[3]) *
                    (weight > 0 ? (grow == 2 ? columns[i].percent
                            : columns[i].preferred) / weight
                            : 1d / count);
        return result;
    }

    /**
     * Group 0 is unconstrained auto columns, group 1 is constrained auto columns, and group 2 is
     * percentage columns.
     */
    private static boolean grows(Column c, int group) {
        return c.active && (group == 2 ? c.percent >= 0 : c.percent < 0 &&
                c.constrained == (group == 1));
    }
}
