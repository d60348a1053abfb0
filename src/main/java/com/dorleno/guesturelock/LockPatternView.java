/*
 * Tracks one gesture on a 3x3 grid. onTouchEvent clears and restarts on ACTION_DOWN, adds cells
 * through addCellAt while the finger moves and reports on ACTION_UP or ACTION_CANCEL; onDraw
 * paints from the same state: the pattern list, the inProgress flag and the last finger position.
 * patternToString and stringToPattern turn a pattern into one digit per cell and back. Listeners
 * receive the live pattern list itself, so its contents change with the next touch.
 */
package com.dorleno.guesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Square 3x3 gesture grid. A finger that goes down starts a new pattern, each cell it passes over
 * is added once, and lifting it reports the drawn cells. Wrong draws the pattern in red until the
 * next touch or clearPattern.
 */
public class LockPatternView extends View {

    /**
     * One grid cell; two cells are equal when their row and column are.
     */
    public static class Cell {
        private final int row;
        private final int column;

        /**
         * Private, so cells are made only inside this view: by addCellAt, onDraw and
         * stringToPattern.
         */
        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            // Gives 0 to 8, the same index patternToString writes, and equal cells always hash
            // equally.
            return row * 3 + column;
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Drawn cells in order; pattern.contains relies on Cell.equals to keep a cell from being added
     * twice.
     */
    private final List<Cell> pattern = new ArrayList<Cell>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;
    /**
     * True from ACTION_DOWN until ACTION_UP, ACTION_CANCEL or clearPattern; moves are ignored
     * while it is false.
     */
    private boolean inProgress;
    /**
     * Last touch position, used by onDraw for the line from the last cell to the finger.
     */
    private float fingerX, fingerY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Writes each cell as one digit, row * 3 + column, so the cells (0,0), (1,1), (2,2) give "048".
     */
    public static String patternToString(List<Cell> pattern) {
        StringBuilder builder = new StringBuilder();
        for (Cell cell : pattern) {
            builder.append(cell.row * 3 + cell.column);
        }
        return builder.toString();
    }

    /**
     * Each digit d becomes the cell (d / 3, d % 3), so "048" gives (0,0), (1,1), (2,2); the string
     * must hold only the digits 0 to 8.
     */
    public static List<Cell> stringToPattern(String string) {
        List<Cell> result = new ArrayList<Cell>();
        for (int i = 0; i < string.length(); i++) {
            int index = string.charAt(i) - '0';
            result.add(new Cell(index / 3, index % 3));
        }
        return result;
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Does not call the listener; onTouchEvent notifies onPatternCleared itself when it clears a
     * pattern.
     */
    public void clearPattern() {
        pattern.clear();
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    public void enableInput() {
        setEnabled(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: the smaller side wins, and an unbounded side takes the other one.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = height;
        }
        // For an exact 1080 by 1500 spec this measures 1080 by 1080; with an unspecified height,
        // both sides take the width.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float centerX(int column) {
        // Centre of a column: on a 900 wide view, column 1 gives 1.5 * 900 / 3 = 450.
        return (column + 0.5f) * getWidth() / 3;
    }

    private float centerY(int row) {
        return (row + 0.5f) * getHeight() / 3;
    }

    /**
     * Adds the cell under the finger when it is within a third of a cell from the centre and not
     * drawn yet.
     */
    private void addCellAt(float x, float y) {
        // Each side splits into thirds: x = 620 on a 900 wide view gives (int) 2.07, column 2; x
        // equal to the width gives 3, which the check below rejects.
        int column = (int) (x * 3 / getWidth());
        int row = (int) (y * 3 / getHeight());
        if (row < 0 || row > 2 || column < 0 || column > 2) {
            return;
        }
        Cell cell = new Cell(row, column);
        // A ninth of the width, a third of a cell: on a 900 wide view a touch at (620, 150) is 130
        // from the centre (750, 150), over the radius of 100, so nothing is added.
        float radius = getWidth() / 9f;
        if (!pattern.contains(cell) && Math.hypot(x - centerX(column), y - centerY(row)) < radius) {
            pattern.add(cell);
            if (listener != null) {
                listener.onPatternCellAdded(pattern);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A previous pattern, such as one still shown as Wrong, is cleared and the
                // listener told before the new start.
                if (!pattern.isEmpty()) {
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    // Historical points are the positions batched into this move event; checking
                    // them keeps a fast swipe from skipping a cell it crossed.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addCellAt(fingerX, fingerY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An UP or CANCEL with no gesture in progress reports nothing.
                if (inProgress) {
                    inProgress = false;
                    if (listener != null) {
                        // Lifting without reaching any cell reports a cleared pattern rather than
                        // an empty one.
                        if (pattern.isEmpty()) {
                            listener.onPatternCleared();
                        } else {
                            listener.onPatternDetected(pattern);
                        }
                    }
                }
                break;
        }
        invalidate();
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellSize = getWidth() / 3f;
        // Wrong uses the red colour for the lines and drawn cells, Correct the other colour.
        int color = displayMode == DisplayMode.Wrong ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x1E, 0x88, 0xE5);
        paint.setStrokeWidth(cellSize / 20);
        paint.setColor(color);
        // Lines are drawn before the circles, so the rings and dots are painted over their ends.
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1), to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), paint);
        }
        // While the finger is down, a line follows it from the last drawn cell.
        if (inProgress && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), fingerX, fingerY, paint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean drawn = pattern.contains(new Cell(row, column));
                paint.setColor(drawn ? color : Color.GRAY);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX(column), centerY(row), cellSize / 3, paint);
                if (drawn) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX(column), centerY(row), cellSize / 8, paint);
                }
            }
        }
        // Resets the shared paint to STROKE after the filled dots, so the next frame starts in the
        // stroke style.
        paint.setStyle(Paint.Style.STROKE);
    }
}
