/*
 * Wraps an org.json JSONArray behind IJSONArray. Its typed getters swallow errors and return null
 * or a caller default. It converts to plain Java lists and round-trips through a small XML dialect
 * of "e" elements tagged by a class or type attribute. Nested objects go through AJSONObject and
 * nested arrays through this class recursively. Adding a wrapper stores its underlying org.json
 * value, not the wrapper.
 */
package org.welvavio.compatibility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AJSONArray implements IJSONArray {
	/**
	 * getOriginal returns this same reference, so changes made through either are seen by both.
	 */
	private JSONArray array;

	AJSONArray() {
		array = new JSONArray();
	}
	
	public AJSONArray(JSONArray array) {
		this.array = array;
	}
	
	@Override
	public int size() {
		return array.length();
	}
	
	@Override
	public boolean contains(Object value) {
		// A null argument returns false at once, even when the array holds JSON null.
		if(value == null) return false;
		for(int i = 0; i < size(); i++) {
			try {
				// Matching uses equals on the stored value, so Integer 1 does not match Long 1L;
				// elements whose get throws are skipped.
				if((value == array.get(i)) || ((value != null) && value.equals(array.get(i)))) return true;
			} catch(Exception ex) {}
		}
		return false;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void add(Enum value) {
		array.put(value);
	}
		
	@Override
	public void add(Integer value) {
		array.put(value);
	}

	@Override
	public void add(Long value) {
		array.put(value);
	}

	@Override
	public void add(Float value) {
		array.put(value);
	}

	@Override
	public void add(Double value) {
		array.put(value);
	}

	@Override
	public void add(Boolean value) {
		array.put(value);
	}

	@Override
	public void add(String value) {
		array.put(value);
	}

	@Override
	public void add(IJSONObject value) {
		if(value == null) return;
		// Only AJSONObject instances are accepted, since any other IJSONObject fails the cast; a
		// null is ignored, so size stays unchanged.
		array.put(((AJSONObject) value).getOriginal());
	}
	
	@Override
	public void add(IJSONArray value) {
		if(value == null) return;
		array.put(((AJSONArray) value).getOriginal());
	}
	
	@Override
	public void remove(int idx) {
		array.remove(idx);
	}
	
	@Override
	public String getString(int idx) {
		try {
			// A JSON null gives null rather than the text "null", and any exception also ends in
			// null.
			if(array.isNull(idx)) return null;
			return array.getString(idx);
		} catch(Exception ex) {}
		return null;
	}

	@Override
	public String getString(int idx, String defaultValue) {
		String value = getString(idx);
		// The default covers both a missing element and a JSON null.
		if(value == null) value = defaultValue;
		return value;
	}

	@Override
	public IJSONObject getJSONObject(int idx) {
		try {
			return new AJSONObject(array.getJSONObject(idx));
		} catch (Exception ex) {}
		return null;
	}

	@Override
	public IJSONArray getJSONArray(int idx) {
		try {
			return new AJSONArray(array.getJSONArray(idx));
		} catch (Exception ex) {}
		return null;
	}

	@Override
	public <T extends Enum<T>> T getEnum(Class<T> enumType, int idx) {
		try {
			// Unlike AJSONObject.getEnum, the text is not upper-cased, so the match is
			// case-sensitive; a null string makes valueOf throw, which ends in null.
			return Enum.valueOf(enumType, getString(idx));
		} catch(Exception ex) {}
		return null;
	}
	
	@Override
	public Integer getInteger(int idx) {
		return getInteger(idx, null);
	}

	@Override
	public Integer getInteger(int idx, Integer defaultValue) {
		try {
			// Any failure, whether out of range, null or non-numeric, returns defaultValue; the
			// one-argument forms pass null as the default.
			return array.getInt(idx);
		} catch(Exception ex) {}
		return defaultValue;
	}

	@Override
	public Long getLong(int idx) {
		return getLong(idx, null);
	}

	@Override
	public Long getLong(int idx, Long defaultValue) {
		try {
			return array.getLong(idx);
		} catch(Exception ex) {}
		return defaultValue;
	}

	@Override
	public Float getFloat(int idx) {
		return getFloat(idx, null);
	}

	@Override
	public Float getFloat(int idx, Float defaultValue) {
		try {
			// The double is narrowed to float, so precision beyond float is lost.
			return (float) array.getDouble(idx);
		} catch(Exception ex) {}
		return defaultValue;
	}

	@Override
	public Double getDouble(int idx) {
		return getDouble(idx, null);
	}

	@Override
	public Double getDouble(int idx, Double defaultValue) {
		try {
			return array.getDouble(idx);
		} catch(Exception ex) {}
		return defaultValue;
	}

	@Override
	public Boolean getBoolean(int idx) {
		return getBoolean(idx, null);
	}

	@Override
	public Boolean getBoolean(int idx, Boolean defaultValue) {
		try {
			return array.getBoolean(idx);
		} catch(Exception ex) {}
		return defaultValue;
	}

	/**
	 * Nested JSONObject values become Maps and nested JSONArray values become Lists, recursively.
	 * An element whose get throws is dropped, so the list can be shorter than size(). Other
	 * values, including JSONObject.NULL, are added as stored.
	 */
	public List<Object> toList() {
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < size(); i++) {
			try {
				Object value = array.get(i);
				if(value instanceof JSONObject) {
					list.add(new AJSONObject((JSONObject) value).toMap());
				} else if(value instanceof JSONArray) {
					list.add(new AJSONArray((JSONArray) value).toList());
				} else if(value instanceof IJSONObject) {
					list.add(((IJSONObject) value).toMap());
				} else if(value instanceof IJSONArray) {
					list.add(((IJSONArray) value).toList());
				} else {
					list.add(value);
				}
			} catch (JSONException e) {}			
		}
		return list;
	}
	
	public String toString() {
		return array.toString();
	}
	
	public JSONArray getOriginal() {
		return array;
	}

	/**
	 * Builds sibling elements with no root: ["a",2,{"k":1}] gives <e type="string">a</e><e
	 * type="number">2</e><e class="object"><k type="number">1</k></e>. Booleans and JSON null fall
	 * into the string branch, so they read back as the strings "true" or "null".
	 */
	public String toXMLString() {
		String xml = "";
		for(int i = 0; i < array.length(); i++) {
			try {
				Object obj = array.get(i);
				if(obj instanceof JSONObject) { 
					xml += "<e class=\"object\">" + new AJSONObject((JSONObject) obj).toXMLString() + "</e>";
				} else if(obj instanceof JSONArray) {
					xml += "<e class=\"array\">" + new AJSONArray((JSONArray) obj).toXMLString() + "</e>";
				} else if(obj instanceof Float || obj instanceof Integer || obj instanceof Long || obj instanceof Double) {
					xml += "<e type=\"number\">" + obj.toString() + "</e>";
				} else {
					xml += "<e type=\"string\">" + StringEscapeUtils.escapeXml(obj.toString()) + "</e>";
				}									
			} catch (JSONException e) {}
		}
		return xml;	
	}
	
	/**
	 * Only child nodes named "e" are read, and class is checked before type. An "e" with neither a
	 * matching class nor a matching type is dropped.
	 */
	public static AJSONArray fromXMLElement(Node element) {
		AJSONArray array = new AJSONArray(new JSONArray());
		NodeList nodes = element.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String key = node.getNodeName();
			if("e".equals(key)) {
				NamedNodeMap attributes = node.getAttributes();
				Node tmp = attributes.getNamedItem("class");
				String cls = null;
				if (tmp != null) cls = tmp.getTextContent();
				String type = null;
				tmp = attributes.getNamedItem("type");
				if (tmp != null) type = tmp.getTextContent();
				if("object".equals(cls)) {
					array.add(AJSONObject.fromXMLElement(node));
				} else if("array".equals(cls)) {
					array.add(fromXMLElement(node));
				} else if("number".equals(type)) {
					String value = node.getTextContent();
					if(value != null) {
						// Text with "." after its first character parses as double, and anything
						// else as long. Both are boxed as Double, so "2" comes back as 2.0. ".5"
						// or exponent text such as "1E5" reaches Long.parseLong and throws
						// NumberFormatException out of this method.
						array.add(Double.valueOf(value.indexOf(".") > 0 ? Double.parseDouble(value) : Long.parseLong(value)));
					}
				} else if("string".equals(type)) {
					// An empty element gives the empty string.
					array.add(node.getTextContent());
				}
			}
		}
		return array;
	}

}
