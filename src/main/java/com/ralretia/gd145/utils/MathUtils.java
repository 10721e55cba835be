package com.ralretia.gd145.utils;

import android.graphics.Point;

public class MathUtils {

	/**
	 * Distance between two points
	 */
	public static double getLength(float x1, float y1, float x2, float y2) {
		return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	/**
	 * The point on the circle of the given radius around (cx, cy) in the direction of (x, y).
	 * For example (30, 40) around (0, 0) with radius 10 gives (6, 8).
	 */
	public static Point getBorderPoint(float x, float y, float cx, float cy, int radius) {
		double length = getLength(cx, cy, x, y);
		double px = cx + (x - cx) * radius / length;
		double py = cy + (y - cy) * radius / length;
		return new Point((int) Math.round(px), (int) Math.round(py));
	}
}
