/*
 * Lets the user draw a signature by touch and records the sampled points of each stroke. Touch
 * events extend one Path, drawn as a 5 px black anti-aliased stroke and smoothed with quadratic
 * curves through midpoints. Alongside the path, each stroke's TouchPoints are collected with
 * pressure and time offset. A stroke is added to the list that getTouchPoints returns only when
 * the finger lifts.
 */
package com.jalranex.android.boldapp.customviews;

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

public class SignatureView extends View {

	private static final int STROKE_WIDTH = 5;
	private static final int TOUCH_TOLERANCE = 4; // distancia minima para definir el touch
	
	private float curX, curY; //Coordenadas en eje X e Y, respectivamente
	private Paint paint;
	private Path path;
	/**
	 * Set on the first touch-down and never reset, so the time offsets of every stroke are
	 * measured from the start of the first stroke.
	 */
	private Long startTime = null;
	private boolean isDragged = false;
	
	/**
	 * One inner list per stroke, added on ACTION_UP. touchPointsLast holds the stroke in progress.
	 */
	private List<List<TouchPoint>> touchPointsAll = new ArrayList<List<TouchPoint>>();
	private List<TouchPoint> touchPointsLast = new ArrayList<TouchPoint>();
	
	public SignatureView(Context context) {
		super(context);
		init();
	}
	
	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SignatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void init() {
		this.setFocusable(true);
		path = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}
	
	/**
	 * Returns the live list, so later strokes appear in a list that was returned earlier.
	 */
	public List<List<TouchPoint>> getTouchPoints(){
		return touchPointsAll;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDown(x, y);
				
				if(startTime == null)
					startTime = System.currentTimeMillis();
				
				//Comienza collecion de puntos por vector y tiempo
				touchPointsLast = new ArrayList<TouchPoint>();
				// The int casts truncate coordinates, for example 12.7 becomes 12.
				touchPointsLast.add(new TouchPoint((int)x, (int)y, event.getPressure(), (System.currentTimeMillis() - startTime)));
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(x, y);
				//Actualiza collecion de puntos por vector y tiempo
				touchPointsLast.add(new TouchPoint((int)x, (int)y, event.getPressure(), (System.currentTimeMillis() - startTime)));
				break;
			case MotionEvent.ACTION_UP:
				touchUp();
				touchPointsAll.add(touchPointsLast);
				break;
		}
		// Redraws on every handled event so the path follows the finger.
		invalidate();
		// Returning true consumes the gesture, so this view keeps receiving the move and up events
		// that follow the down event.
		return true;
	}
	
	private void touchDown(float x, float y) {
		path.moveTo(x, y);
		curX = x;
		curY = y;
		isDragged = false;
	}
	
	private void touchMove(float x, float y) {
		float dx = Math.abs(x - curX);
		float dy = Math.abs(y - curY);
		// A move of less than 4 px on both axes leaves the path unchanged, but the point is still
		// recorded in touchPointsLast.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves through the previous point to the midpoint. Example: from (10,10) to (20,14),
			// the curve ends at (15,12) with (10,10) as the control point.
			path.quadTo(curX, curY, (x + curX)/2, (y + curY)/2);
			curX = x;
			curY = y;
			isDragged = true;
		}
	}
	
	private void touchUp() {
		// A drag closes the path with a line from the last midpoint to the last accepted point. A
		// tap with no accepted move draws a 2 px diagonal instead, so the tap leaves a visible
		// dot.
		if(isDragged)
			path.lineTo(curX, curY);
		else
			path.lineTo(curX+2, curY+2);
	}
}
