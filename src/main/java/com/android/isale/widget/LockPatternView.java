/*
 * Turns touch events into a list of 3x3 cells: a touch down clears the old pattern, moves add each
 * newly hit dot, and a touch up reports the finished list. The pattern list and the drawn grid are
 * kept in step by addCell and clearPattern, and onDraw reads both to paint the connecting line and
 * the dots. Listener callbacks fire during the gesture in the order cleared, start, cell added,
 * detected. The display mode only changes the color and is reset to Correct by each clearPattern.
 */
package com.android.isale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势密码视图：按下后经过的点依次连成图案，抬起时交给 OnPatternListener。
 * 图案以点序号 "0"-"8" 组成的字符串保存（patternToString / stringToPattern）。
 */
public class LockPatternView extends View {

	/** 3x3 中的一个点；每个位置只有一个实例，List.equals 可直接比较图案 */
	public static final class Cell {
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					CELLS[i][j] = new Cell(i, j);
				}
			}
		}

		final int row;
		final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		/**
		 * row and column must each be 0 to 2; any other value throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static Cell of(int row, int column) {
			return CELLS[row][column];
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private final List<Cell> pattern = new ArrayList<Cell>(9);
	/**
	 * Mirrors pattern by position, so checking whether a cell is already used costs one lookup;
	 * onDraw also uses it to enlarge and color chosen dots.
	 */
	private final boolean[][] drawn = new boolean[3][3];
	private OnPatternListener listener;
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean inputEnabled = true;
	private boolean inProgress = false;
	/**
	 * The last touch point; while inProgress, onDraw extends the line from the last cell to this
	 * point.
	 */
	private float touchX = -1, touchY = -1;

	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		listener = onPatternListener;
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	/**
	 * Also sets the mode back to Correct, so a Wrong display lasts only until the next touch down.
	 */
	public void clearPattern() {
		pattern.clear();
		for (boolean[] row : drawn) {
			java.util.Arrays.fill(row, false);
		}
		displayMode = DisplayMode.Correct;
		invalidate();
	}

	public void enableInput() {
		inputEnabled = true;
	}

	public void disableInput() {
		inputEnabled = false;
	}

	/** 图案转为点序号字符串，如 "0124" */
	public static String patternToString(List<Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(pattern.size());
		for (Cell cell : pattern) {
			// Each cell becomes one digit, row*3+column: row 1, column 2 gives 5, and a null
			// pattern gives "".
			sb.append(cell.getRow() * 3 + cell.getColumn());
		}
		return sb.toString();
	}

	/** 点序号字符串转回图案 */
	public static List<Cell> stringToPattern(String string) {
		List<Cell> result = new ArrayList<Cell>();
		for (int i = 0; i < string.length(); i++) {
			// Each character must be '0' to '8'; a '9' gives row 3, and a character below '0'
			// gives a negative column, and both make Cell.of throw.
			int index = string.charAt(i) - '0';
			result.add(Cell.of(index / 3, index % 3));
		}
		return result;
	}

	private float cellWidth() {
		// Each of the three columns gets a third of the width inside the padding; rows split the
		// height the same way.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + column * cellWidth() + cellWidth() / 2;
	}

	private float centerY(int row) {
		return getPaddingTop() + row * cellHeight() + cellHeight() / 2;
	}

	/** 落在某点的命中半径内（格子短边的 1/3）时返回该点 */
	private Cell hitCell(float x, float y) {
		// Example: cells of 90 by 120 pixels give a radius of 30, so a touch counts for a dot only
		// within 30 pixels of its center. Touches between dots hit nothing.
		float radius = Math.min(cellWidth(), cellHeight()) / 3;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float dx = x - centerX(j), dy = y - centerY(i);
				if (dx * dx + dy * dy <= radius * radius) {
					return Cell.of(i, j);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (!pattern.isEmpty()) {
			// 两点连线正中跨过的点（如 0 到 2 经过 1）一并加入
			Cell last = pattern.get(pattern.size() - 1);
			// The step is a jump only when neither difference is 1. From cell 0 at (0,0) to cell 8
			// at (2,2), dr and dc are both 2, so cell 4 at (1,1) is added first if it is not drawn
			// yet. A knight-like step such as (0,0) to (2,1) adds nothing in between.
			int dr = cell.row - last.row, dc = cell.column - last.column;
			if (Math.abs(dr) != 1 && Math.abs(dc) != 1) {
				int mr = last.row + dr / 2, mc = last.column + dc / 2;
				if ((dr % 2 == 0 && dc % 2 == 0) && !drawn[mr][mc]) {
					drawn[mr][mc] = true;
					pattern.add(Cell.of(mr, mc));
				}
			}
		}
		// The listener receives the live pattern list, so it sees later additions unless it makes
		// its own copy.
		drawn[cell.row][cell.column] = true;
		pattern.add(cell);
		if (listener != null) {
			listener.onPatternCellAdded(pattern);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the event go elsewhere, and the pattern stays unchanged.
		if (!inputEnabled || !isEnabled()) {
			return false;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every touch down starts from an empty pattern; a down that lands between dots starts
			// the gesture with no cell, and the first dot is added on a later move.
			clearPattern();
			if (listener != null) {
				listener.onPatternCleared();
			}
			Cell first = hitCell(x, y);
			inProgress = true;
			if (listener != null) {
				listener.onPatternStart();
			}
			if (first != null) {
				addCell(first);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			Cell cell = hitCell(x, y);
			// Dots already in the pattern are skipped, so passing back over one does not add it
			// twice.
			if (cell != null && !drawn[cell.row][cell.column]) {
				addCell(cell);
			}
			break;
		case MotionEvent.ACTION_UP:
			inProgress = false;
			// An up with no dot hit reports nothing; whatever was drawn stays visible until the
			// next down or clearPattern.
			if (!pattern.isEmpty() && listener != null) {
				listener.onPatternDetected(pattern);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			inProgress = false;
			clearPattern();
			if (listener != null) {
				listener.onPatternCleared();
			}
			break;
		}
		// Saved after every action, so the trailing segment that onDraw draws follows the finger.
		touchX = x;
		touchY = y;
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Wrong draws in red; Correct and Animate share the same blue.
		int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x1E, 0x88, 0xE5);
		// The dot radius is a sixth of the shorter cell side and the line is half that wide; with
		// 90 by 120 pixel cells, r is 15 and the stroke is 7.5. Chosen dots use r and the others
		// r/2.
		float r = Math.min(cellWidth(), cellHeight()) / 6;
		pathPaint.setColor(color);
		pathPaint.setStrokeWidth(r / 2);
		if (!pattern.isEmpty()) {
			Path path = new Path();
			Cell c0 = pattern.get(0);
			path.moveTo(centerX(c0.column), centerY(c0.row));
			for (Cell c : pattern) {
				path.lineTo(centerX(c.column), centerY(c.row));
			}
			if (inProgress) {
				path.lineTo(touchX, touchY);
			}
			canvas.drawPath(path, pathPaint);
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				dotPaint.setColor(drawn[i][j] ? color : Color.GRAY);
				canvas.drawCircle(centerX(j), centerY(i), drawn[i][j] ? r : r / 2, dotPaint);
			}
		}
	}
}
