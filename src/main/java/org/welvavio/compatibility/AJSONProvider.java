/*
 * Creates and parses JSON objects and arrays through org.json, wrapping them in the AJSONObject
 * and AJSONArray adapters, and converts between those adapters and XML. The string and XML parsing
 * methods catch any failure and return null, so callers must check the result; the XML readers
 * also print the stack trace. The double-array builders get empty arrays from the
 * runtime-configured provider and fill them with add.
 */
package org.welvavio.compatibility;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welvavio.base.util.RuntimeProperties;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class AJSONProvider implements JSONProvider {
	/**
	 * Wraps the object's own XML text in an <o> root after an XML declaration; because of the
	 * cast, passing any IJSONObject that is not an AJSONObject throws ClassCastException.
	 */
	public String serializeToXML(IJSONObject obj) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<o>"+((AJSONObject)obj).toXMLString()+"</o>";
	}

	public IJSONArray getJSONArray() {
		return new AJSONArray(new JSONArray());
	}
	/**
	 * Malformed input yields null rather than an exception.
	 */
	public IJSONArray getJSONArray(String serialized) {
		try {
			return new AJSONArray(new JSONArray(serialized));
		} catch (Exception e) {}
		return null;
	}
	public IJSONArray getJSONArray(double[] obj) {
		IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray();
		for (double d : obj) {
			array.add(d);
		}
		return array;
	}
	/**
	 * Builds one inner array per row, so {{1,2},{3}} becomes [[1,2],[3]]; ragged rows keep their
	 * own lengths.
	 */
	public IJSONArray getJSONArray(double[][] obj) {
		IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray();
		for (int i = 0; i < obj.length; i++) {
			IJSONArray sub = RuntimeProperties.getJSONProvider().getJSONArray();
			for (int j = 0; j < obj[i].length; j++) {
				sub.add(obj[i][j]);
			}
			array.add(sub);
		}
		return array;
	}

	public IJSONObject getJSONObject() {
		return new AJSONObject(new JSONObject());
	}
	public IJSONObject getJSONObject(String serialized) {
		try {
			return new AJSONObject(new JSONObject(serialized));
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Parses the string into a DOM and lets AJSONObject.fromXMLElement convert the root element;
	 * any parse or conversion error is printed and null is returned.
	 */
	public IJSONObject getJSONObjectFromXML(String serialized) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not expand entity references from the input
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(serialized)));
			Element e = doc.getDocumentElement();
			return AJSONObject.fromXMLElement(e);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	public IJSONArray getJSONArrayFromXML(String serialized) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not expand entity references from the input
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(serialized)));
			Element e = doc.getDocumentElement();
			return AJSONArray.fromXMLElement(e);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
