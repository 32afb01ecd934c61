/*
 * Places items row by row into a fixed number of columns, each item spanning one or more columns,
 * and picks where focus moves for a direction. Index computes each item's row and starting column
 * once, plus the first and last item of every row. next uses these tables: LEFT and RIGHT step
 * within the row, while UP and DOWN search the adjacent rows for the selectable item nearest a
 * preferred column.
 */
package tv.gartedex.ultra;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/** Directional focus movement across row-major grid cells with variable spans. */
final class GridFocusPolicy {
    static final int UP = -1;
    static final int DOWN = 1;
    static final int LEFT = -2;
    static final int RIGHT = 2;

    static final class Index {
        final int columns;
        final int[] row, column;
        final boolean[] selectable;
        final int[] first, last;

        Index(int count, int columns, IntUnaryOperator span, IntPredicate selectable) {
            this.columns = Math.max(1, columns);
            row = new int[count];
            column = new int[count];
            this.selectable = new boolean[count];
            int r = 0, c = 0;
            for (int i = 0; i < count; i++) {
                // Spans are clamped to 1..columns; an item that does not fit in the rest of the
                // row wraps, so with 4 columns and spans 3 and 2 the second item starts row 1 at
                // column 0.
                int s = Math.max(1, Math.min(this.columns, span.applyAsInt(i)));
                if (c + s > this.columns) { r++; c = 0; }
                row[i] = r;
                column[i] = c;
                this.selectable[i] = selectable.test(i);
                c += s;
                if (c == this.columns) { r++; c = 0; }
            }
            // When the last item exactly fills its row, r already points past it, leaving an empty
            // final row whose first and last stay -1; next steps over such rows.
            int rows = r + 1;
            first = new int[rows];
            last = new int[rows];
            Arrays.fill(first, -1);
            Arrays.fill(last, -1);
            for (int i = 0; i < count; i++) {
                if (first[row[i]] < 0) first[row[i]] = i;
                last[row[i]] = i;
            }
        }

        int first() {
            for (int i = 0; i < selectable.length; i++) if (selectable[i]) return i;
            return -1;
        }

        int next(int from, int direction, int preferredColumn) {
            // An out-of-range start falls back to the first selectable item, or -1 when none
            // exists.
            if (from < 0 || from >= row.length) return first();
            if (direction == LEFT || direction == RIGHT) {
                int step = direction == RIGHT ? 1 : -1;
                // Horizontal moves stay inside the row, skip unselectable items, and keep focus at
                // from when nothing lies that way.
                for (int i = from + step; i >= 0 && i < row.length && row[i] == row[from];
                        i += step) if (selectable[i]) return i;
                return from;
            }
            int targetRow = row[from] + (direction == DOWN ? 1 : -1);
            int wantedColumn = Math.max(0, Math.min(columns - 1, preferredColumn));
            while (targetRow >= 0 && targetRow < first.length) {
                int best = -1, bestDistance = Integer.MAX_VALUE;
                for (int i = first[targetRow]; i >= 0 && i <= last[targetRow]; i++) {
                    if (!selectable[i]) continue;
                    int distance = Math.abs(column[i] - wantedColumn);
                    // The strict comparison lets the leftmost item win a tie in distance.
                    if (distance < bestDistance) { best = i; bestDistance = distance; }
                }
                if (best >= 0) return best;
                targetRow += direction == DOWN ? 1 : -1;
            }
            // Moving UP past the top returns -1, while moving DOWN past the bottom keeps from.
            return direction == UP ? -1 : from;
        }
    }
}
