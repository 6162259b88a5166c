package com.jalranex.android.boldapp.customviews;

/**
 * One sampled point of a signature stroke: position in whole pixels, pressure, and milliseconds
 * since the first touch of the signature.
 */
public class TouchPoint {

	public final int x;
	public final int y;
	public final float pressure;
	public final long time;

	public TouchPoint(int x, int y, float pressure, long time) {
		this.x = x;
		this.y = y;
		this.pressure = pressure;
		this.time = time;
	}
}
