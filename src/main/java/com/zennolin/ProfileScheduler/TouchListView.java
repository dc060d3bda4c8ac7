package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged by their grabber (R.id.imgGrabber) to a new position. A
 * copy of the held row follows the finger; on release the drop listener gets the row's old and
 * new position. Used from layout XML as the list of RearrangeActivity and PriorityActivity.
 */
public class TouchListView extends ListView {

	public interface RowMoveCallback {
		void onRowMoved(int from, int to);
	}

	public interface DragVisualCallback {
		void onListScrolled(int x, int y, ListView list);
		void onGrabStart(View row);
		void onGrabEnd(View row);
	}

	public interface DropListener {
		void onDrop(int from, int to);
	}

	public interface DragListener {
		void onDrag(int x, int y, ListView list);
		void onStartDrag(View row);
		void onStopDrag(View row);
	}

	private RowMoveCallback rowMoveCallback;
	private DragVisualCallback dragVisualCallback;
	private DropListener dropListener;
	private DragListener dragListener;

	private View dragView;
	private Bitmap dragBitmap;
	private int dragFrom = INVALID_POSITION;
	private int dragY, grabOffset;

	public TouchListView(Context context) {
		super(context);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDropListener(RowMoveCallback l) {
		rowMoveCallback = l;
	}

	public void setDragListener(DragVisualCallback l) {
		dragVisualCallback = l;
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		if (dragView == null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(x, y)) {
				return true;
			}
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragY = y;
			// Near the top or bottom edge the list scrolls so rows off screen can be reached.
			int edge = getHeight() / 6;
			if (y < edge) {
				smoothScrollBy(-edge / 4, 0);
			} else if (y > getHeight() - edge) {
				smoothScrollBy(edge / 4, 0);
			}
			if (dragVisualCallback != null) dragVisualCallback.onListScrolled(x, y, this);
			if (dragListener != null) dragListener.onDrag(x, y, this);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Released beside the rows (above, below or on a divider): the first row ending below y.
			int to = pointToPosition(getWidth() / 2, y);
			for (int i = 0; to == INVALID_POSITION && i < getChildCount(); i++) {
				if (y < getChildAt(i).getBottom()) to = getFirstVisiblePosition() + i;
			}
			if (to == INVALID_POSITION) to = getLastVisiblePosition();
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (rowMoveCallback != null) rowMoveCallback.onRowMoved(dragFrom, to);
				if (dropListener != null) dropListener.onDrop(dragFrom, to);
			}
			if (dragVisualCallback != null) dragVisualCallback.onGrabEnd(dragView);
			if (dragListener != null) dragListener.onStopDrag(dragView);
			dragView = null;
			dragBitmap = null;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Starts a drag when (x, y) lies on a row within the horizontal span of its grabber.
	 */
	private boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION) return false;
		View row = getChildAt(pos - getFirstVisiblePosition());
		View grabber = (row == null) ? null : row.findViewById(R.id.imgGrabber);
		if (grabber == null) return false;
		Rect r = new Rect();
		grabber.getDrawingRect(r);
		if (grabber != row) ((ViewGroup) row).offsetDescendantRectToMyCoords(grabber, r);
		if (x < row.getLeft() + r.left || x > row.getLeft() + r.right) return false;

		if (row.getWidth() > 0 && row.getHeight() > 0) {
			dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(dragBitmap));
		}
		dragView = row;
		dragFrom = pos;
		dragY = y;
		grabOffset = y - row.getTop();
		if (dragVisualCallback != null) dragVisualCallback.onGrabStart(row);
		if (dragListener != null) dragListener.onStartDrag(row);
		invalidate();
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, dragView.getLeft(), dragY - grabOffset, null);
		}
	}
}
