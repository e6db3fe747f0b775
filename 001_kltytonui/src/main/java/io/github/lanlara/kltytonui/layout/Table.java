/*
 * Lays out a table formatting context. The table's in-flow rows are grouped into sections, with
 * the first header group first and the first footer group last. Cells are placed on a column grid
 * that honours colspan and rowspan, TableColumns turns the cell widths into column widths, and
 * TableRows spreads row-spanning cells over row heights. The public queries find the owning table,
 * run a layout that is cached by table, width, definiteness and measurement mode, and read the
 * position or size stored for the element. A thread-local set of tables being laid out makes any
 * nested query for the same table return null or an empty result instead of recursing.
 */
package io.github.lanlara.kltytonui.layout;

import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.style.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Table formatting context layout following CSS 2.1 §17.
 * <p>Column widths come from the cells' minimum, preferred, fixed and
 * percentage widths; row heights come from fixed row heights and the cells'
 * content heights, with rowspan cells distributed over the rows they cover.
 * The result gives every row group, row and cell its position and size.</p>
 */
public final class Table {

    private Table() {}

    /** Internal display values handled here are tables, all row-group kinds, and rows. */
    public static boolean isStructure(String display) {
        return "table".equals(display) || isGroup(display) ||
                "table-row".equals(display);
    }

    private static boolean isGroup(String display) {
        return "table-row-group".equals(display) || "table-header-group".equals(display) ||
                "table-footer-group".equals(display);
    }

    /**
     * Returns the nearest enclosing table when this element participates in
     * a table formatting context.
     */
    private static Element owner(Element element) {
        if (element == null) return null;
        String display = element.getComputedStyle().display;
        if ("table".equals(display)) return element;
        // Only table parts and cells can have an owner. The upward walk stops with null as soon as
        // an ancestor is neither a row nor a row group, so a cell outside a row, group or table
        // chain is not table-owned.
        if (!isStructure(display) && !"table-cell".equals(display)) return null;
        for (Element current = element.parentElement; current != null; current = current.parentElement) {
            display = current.getComputedStyle().display;
            if ("table".equals(display)) return current;
            if (!isGroup(display) && !"table-row".equals(display)) return null;
        }
        return null;
    }

    /**
     * Border-box position and size assigned to one element by a layout pass.
     */
    private record Entry(Position position, Size size) {}

    private record Section(Element element, List<Element> rows) {}

    /**
     * row and column are grid indices. minimum and preferred are natural border-box widths.
     * percent is -1 unless the width is a percentage. constrained marks a fixed, non-percentage
     * width.
     */
    private record Cell(Element element, int row, int column, int colspan, int rowspan,
                        double minimum, double preferred, double percent, boolean constrained) {}

    /**
     * A cell spanning several rows, with its content height measured at its spanned column width.
     */
    private record TallCell(Cell cell, double height) {}

    private record Result(IdentityHashMap<Element, Entry> entries, Size content) {
        static final Result EMPTY = new Result(new IdentityHashMap<>(), Size.ZERO);
    }

    /**
     * Tables currently being laid out on this thread. This guard prevents a
     * lookup made while sizing a table from recursively sizing the same table.
     */
    private static final ThreadLocal<Set<Element>> RESOLVING =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    /** Returns the complete assigned border-box size of a table-owned child. */
    public static Size resolveAssignedSize(Element element) {
        Element table = owner(element);
        // Also null for the table itself and while the table is being laid out on this thread, so
        // sizing code inside the layout sees no assigned size.
        if (table == null || table == element || RESOLVING.get().contains(table)) return null;
        Entry entry = layout(table, null).entries.get(element);
        return entry == null ? null : entry.size;
    }

    /** Returns the generating element's complete border-box position in its used table layout. */
    public static Position computeChildPosition(Element element, Element parent) {
        Element table = owner(parent);
        if (table == null) return NormalFlow.computeChildPosition(element, parent, parent.getRenderChildren());
        Entry entry = layout(table, null).entries.get(element);
        // Children that got no grid entry, such as out-of-flow elements or non-cell children of
        // rows, fall back to the origin.
        return entry == null ? Position.ZERO : entry.position;
    }

    /** Returns the element's used table-layout size, or the table's content size for the table itself. */
    public static Size computeContentSize(Element element) {
        Element table = owner(element);
        if (table == null) return NormalFlow.computeContentSize(element);
        Result result = layout(table, null);
        // The table gets its whole grid size, which is the last column offset by the last row
        // offset.
        if (table == element) return result.content;
        Entry entry = result.entries.get(element);
        return entry == null ? Size.ZERO : entry.size;
    }

    /**
     * Lays out the table at a supplied content width and returns its
     * content size.
     */
    static Size contentAtWidth(Element table, double width) {
        return layout(table, width).content;
    }

    private static Result layout(Element table, Double forcedWidth) {
        Set<Element> resolving = RESOLVING.get();
        // A nested call for a table already in progress gets the shared empty result, and that
        // result is never cached.
        if (!resolving.add(table)) return Result.EMPTY;
        try {
        Style style = table.getComputedStyle();
        Box box = Box.of(table);
        double horizontal = box.getBorderHorizontal() + box.getPaddingHorizontal();
        double basis = Size.getScaleWidth(table), marginH = box.getMarginHorizontal();
        Double constraint = Size.getNaturalContentWidthConstraint(table);
        boolean fit = Size.isNaturalMeasurementContext();
        boolean min = Size.isMinContentMeasurementContext();
        // When measuring naturally with no width constraint, a percentage width is ignored because
        // it has nothing to resolve against.
        Double explicit = fit && constraint == null && style.widthLength().dependsOnPercentage()
                ? null : style.widthLength().resolve(basis);
        Size assigned = fit ? null : table.getRenderer().size.get();
        double maximum = Math.max(0.0, basis - horizontal - marginH);
        boolean definite = forcedWidth != null || constraint != null || assigned != null || explicit != null;
        // First match wins: forced width, then measurement constraint, then assigned border-box
        // width less border and padding, then explicit width (less border and padding only for
        // border-box), then NaN when measuring naturally, else the available width. Example: basis
        // 800, border plus padding 20, margins 30 gives 750.
        double allocation = forcedWidth != null ? forcedWidth
                : constraint != null ? constraint
                : assigned != null ? Math.max(0.0, assigned.width() - horizontal)
                : explicit != null ? Math.max(0.0, explicit -
                                (style.isBorderBox() ? horizontal : 0.0)) : fit ? Double.NaN : maximum;
        // At zero width, TableColumns.distribute falls back to the column minimums, which yields
        // the min-content width.
        if (min) allocation = 0.0;
        double key = definite ? 1 : 0;
        Result cached = (Result) LayoutMeasureCache.getObject(9, table, allocation, key, fit);
        if (cached != null) return cached;
        Result result = compute(table, allocation, definite);
        LayoutMeasureCache.putObject(9, table, allocation, key, fit, result);
        return result;
        } finally {
            // The thread-local is dropped once no table is in progress, so idle threads keep no
            // set.
            resolving.remove(table);
            if (resolving.isEmpty()) RESOLVING.remove();
        }
    }

    private static Result compute(Element table, double available, boolean definite) {
        List<Section> sections = sections(table);
        List<Element> rows = new ArrayList<>();
        List<Cell> cells = new ArrayList<>();
        int columnCount = 0;
        for (Section section : sections) {
            int first = rows.size();
            rows.addAll(section.rows);
            // For each column, occupied holds the first row index at which that column is free
            // again. It is rebuilt per section, so row spans never cross a section boundary.
            List<Integer> occupied = new ArrayList<>();
            for (int r = first; r < rows.size(); r++) {
                int column = 0;
                for (Element element : rows.get(r).getRenderChildren()) {
                    Style style = element.getComputedStyle();
                    if (!style.isInFlow() || !"table-cell".equals(style
                            .display)) continue;
                    // Skip columns still occupied by row spans from earlier rows.
                    while (column < occupied.size() && occupied.get(column) > r) column++;
                    int colspan = span(element, "colspan", 1000);
                    int rowspan = span(element, "rowspan", 65534);
                    // rows.size() here is the end of the current section. A rowspan of 0, or one
                    // that is too large, reaches the section's last row. Example: a four-row
                    // section with rowspan 0 at its second row spans 3 rows.
                    rowspan = rowspan == 0 ? rows.size() - r : Math.min(rowspan, rows.size() - r);
                    while (occupied.size() < column + colspan) occupied.add(0);
                    for (int c = column; c < column + colspan; c++)
                        occupied.set(c, Math.max(occupied.get(c), r + rowspan));
                    double minimum =
                            Size.unconstrainedNatural(element, true).width();
                    double preferred =
                            Size.unconstrainedNatural(element, false).width();
                    CssLength length = style.widthLength();
                    double percent = length.isPercent() ? Math.max(0, length.resolveOr(0,
                            1)) : -1;
                    // A fixed width raises preferred to that width plus padding and border for
                    // content-box sizing, never below the minimum. Example: width 100, padding 10
                    // and border 2 give 112.
                    Double specified = length.dependsOnPercentage() ? null : length.resolve(0);
                    if (specified != null) {
                        Box box = Box.of(element);
                        preferred = Math.max(minimum, specified + (style.isBorderBox() ? 0 : box
                                .getPaddingHorizontal() + box.getBorderHorizontal()));
                    }
                    cells.add(new Cell(element, r, column, colspan, rowspan, minimum,
                            preferred, percent, specified != null));
                    column += colspan;
                    columnCount = Math.max(columnCount, column);
                }
            }
        }
        TableColumns.Column[] columns = new TableColumns.Column[columnCount];
        for (int i = 0; i < columnCount; i++) columns[i] = new TableColumns.Column();
        // Every starting column becomes active. Only single-column cells feed their column
        // directly here.
        for (Cell cell : cells) {
            columns[cell.column].active = true;
            if (cell.colspan == 1) TableColumns.encompass(columns[cell.column],
                    cell.minimum,
                    cell.preferred, cell.percent, cell.constrained);
        }
        // Spanning cells run afterwards, narrowest span first and then by column, so each wider
        // span sees the columns already widened by smaller spans.
        cells.stream().filter(c -> c.colspan > 1)
                .sorted(Comparator.comparingInt(Cell::colspan).thenComparingInt(Cell::column))
                .forEach(c -> TableColumns.span(columns, c.column, c.colspan, c.minimum,
                        c.preferred, c.percent, c.constrained));
        TableColumns.clampPercentages(columns);
        double maximum = TableColumns.preferredWidth(columns);
        // Without a definite width, the table takes its preferred width, capped by a finite
        // available width. NaN stays NaN, which makes distribute use the preferred width.
        double target = !definite && Double.isFinite(available) ? Math.min(maximum, available) :
                available;
        double[] widths = TableColumns.distribute(columns, target, true);
        double[] xs = offsets(widths);
        double width = xs[columnCount];
        // A table with no columns still takes a definite finite width.
        if (columnCount == 0 && definite && Double.isFinite(available)) width = Math.max(0,
                available);
        double[] heights = new double[rows.size()];
        boolean[] constrained = new boolean[rows.size()], starts = new boolean[rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            CssLength height = rows.get(r).getComputedStyle()
                    .heightLength();
            // Row heights start at the row's own fixed, non-percentage height. A percentage height
            // counts as no height.
            Double specified = height.dependsOnPercentage() ? null : height.resolve(0);
            constrained[r] = specified != null;
            if (specified != null) heights[r] = Math.max(0, specified);
        }
        List<TallCell> tall = new ArrayList<>();
        for (Cell cell : cells) {
            Box box = Box.of(cell.element);
            // Content height is measured at the spanned columns' width less the cell's own padding
            // and border.
            double height = Size.naturalAtContentWidth(cell.element,
                    Math.max(0, xs[cell.column + cell.colspan] - xs[cell.column] -
                            box.getPaddingHorizontal() -
                            box.getBorderHorizontal())).height();
            if (cell.rowspan == 1) {
                heights[cell.row] = Math.max(heights[cell.row], height);
                CssLength length = cell.element.getComputedStyle()
                        .heightLength();
                // A fixed cell height marks its row as constrained, just like a fixed row height.
                constrained[cell.row] |= !length.dependsOnPercentage() && length.resolve(0)
                        != null;
            } else {
                // starts flags each row where a multi-row cell begins. It is passed to
                // TableRows.distribute together with the heights.
                starts[cell.row] = true;
                tall.add(new TallCell(cell, height));
            }
        }
        // Spans that end earlier are handled first, and shorter spans first among those ending on
        // the same row.
        tall.sort(Comparator.comparingInt((TallCell tc) -> tc.cell.row + tc.cell.rowspan)
                .thenComparingInt(tc -> tc.cell.rowspan));
        for (TallCell t : tall)
            TableRows.distribute(heights, constrained, starts,
                    t.cell.row, t.cell.rowspan,
                    t.height);
        // ys[r] is the top of row r, and ys[rows.size()] is the total height.
        double[] ys = offsets(heights);
        IdentityHashMap<Element, Entry> entries = new IdentityHashMap<>();
        // A cell's x is its first column offset and its y is 0. Its height covers every row it
        // spans.
        for (Cell cell : cells)
            entries.put(cell.element, new Entry(new Position(xs[cell.column],
                    0),
                    new Size(xs[cell.column + cell.colspan] - xs[cell.column],
                            ys[cell.row + cell.rowspan] - ys[cell.row])));
        Box tableBox = Box.of(table);
        int first = 0;
        for (Section section : sections) {
            int end = first + section.rows.size();
            // Row groups sit at the table box's left and top offsets plus their first row's top.
            // Rows inside a group are placed relative to the group's top, while ungrouped rows use
            // the table offsets directly.
            if (section.element != null)
                entries.put(section.element,
                        new Entry(new Position(tableBox.offset("left"),
                                tableBox.offset("top") + ys[first]),
                                new Size(width, ys[end] - ys[first])));
            for (int r = first; r < end; r++)
                entries.put(rows.get(r),
                        new Entry(section.element == null ? new Position(
                                tableBox.offset("left"),
                                tableBox.offset("top") + ys[r]) : new Position(0,
                                ys[r] - ys[first]), new Size(width, heights[r])));
            first = end;
        }
        return new Result(entries, new Size(width, ys[rows.size()]));
    }

    /**
     * Prefix sums with a leading zero: sizes [10, 20] give [0, 10, 30].
     */
    private static double[] offsets(double[] sizes) {
        double[] result = new double[sizes.length + 1];
        for (int i = 0; i < sizes.length; i++) result[i + 1] = result[i] + sizes[i];
        return result;
    }

    /**
     * Only the first header and the first footer group are moved. Any later ones stay in place as
     * ordinary sections. Consecutive direct rows share one anonymous section, and a group or any
     * other in-flow child ends that run. Out-of-flow children are skipped without ending it.
     */
    private static List<Section> sections(Element table) {
        List<Section> result = new ArrayList<>();
        Section header = null, footer = null, direct = null;
        for (Element child : table.getRenderChildren()) {
            Style style = child.getComputedStyle();
            if (!style.isInFlow()) continue;
            if (isGroup(style.display)) {
                direct = null;
                List<Element> rows = new ArrayList<>();
                for (Element row : child.getRenderChildren())
                    if (row.getComputedStyle().isInFlow() && "table-row"
                            .equals(row.getComputedStyle().display)) rows.add(row);
                Section section = new Section(child, rows);
                if (header == null && "table-header-group".equals(style.display)) header = section;
                else if (footer == null && "table-footer-group".equals(style.display))
                    footer = section;
                else result.add(section);
            } else if ("table-row".equals(style.display)) {
                if (direct == null) result.add(direct = new Section(null, new ArrayList<>()));
                direct.rows.add(child);
            } else direct = null;
        }
        if (header != null) result.add(0, header);
        if (footer != null) result.add(footer);
        return result;
    }

    /** TD/TH cell span parsing: leading whitespace, an optional +, digits, capped at the limit, zero colspan = 1. */
    static int span(Element cell, String name, int limit) {
        if (!"TD".equalsIgnoreCase(cell.tagName) && !"TH".equalsIgnoreCase(cell.tagName)) return 1;
        String raw = cell.getAttribute(name);
        if (raw == null) return 1;
        int i = 0;
        while (i < raw.length() && " \t\n\r\f".indexOf(raw.charAt(i)) >= 0) i++;
        if (i < raw.length() && raw.charAt(i) == '+') i++;
        int start = i, value = 0;
        while (i < raw.length() && raw.charAt(i) >= '0' && raw.charAt(i) <= '9')
            value = Math.min(limit, value * 10 + raw.charAt(i++) - '0');
        // Examples: " +3x" gives 3, "abc" gives 1, and "0" gives 1 for colspan but 0 for rowspan,
        // which compute treats as spanning to the section's end.
        return i == start || value == 0 && "colspan".equals(name) ? 1 : value;
    }
}
