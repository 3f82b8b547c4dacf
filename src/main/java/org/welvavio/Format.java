package org.welvavio;

/**
 * Output formats of a map: the web page, or a download as GPX, KML or GeoJSON.
 */
public enum Format {
	WEB, GPX, KML, JSON
}
