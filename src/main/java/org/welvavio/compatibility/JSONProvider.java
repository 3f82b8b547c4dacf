/*
 * Creates JSON objects and arrays that are empty, parsed from JSON or XML text, or built from one-
 * and two-dimensional double arrays, and serializes an object to XML.
 */
package org.welvavio.compatibility;

public interface JSONProvider {
	IJSONObject getJSONObject();
	IJSONObject getJSONObject(String json);
	IJSONArray getJSONArray();
	IJSONArray getJSONArrayFromXML(String xml);
	IJSONObject getJSONObjectFromXML(String xml);
	IJSONArray getJSONArray(String json);
	IJSONArray getJSONArray(double[] doubles);
	IJSONArray getJSONArray(double[][] doubles);
    String serializeToXML(IJSONObject obj);
}
