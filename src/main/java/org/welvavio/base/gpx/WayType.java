package org.welvavio.base.gpx;

/**
 * Whether a line was recorded (a GPX track) or planned (a GPX route).
 */
public enum WayType {
	TRACK, ROUTE
}
