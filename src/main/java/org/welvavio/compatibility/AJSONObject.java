/*
 * Wraps an org.json JSONObject behind IJSONObject. Its typed getters catch errors and fall back to
 * null or a default. Its put methods print any JSONException and carry on. It converts recursively
 * to java.util maps and writes the object side of the XML dialect shared with AJSONArray. Wrappers
 * passed to put or putAll are unwrapped, so the underlying org.json values are stored and shared.
 */
package org.welvavio.compatibility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AJSONObject implements IJSONObject {
	private JSONObject object;
	
	public AJSONObject(JSONObject object) {
		this.object = object;
	}
	
	/**
	 * With nonNull true, both an absent key and a JSON null give false; with nonNull false, a key
	 * holding JSON null still counts as present.
	 */
	public boolean has(String name, boolean nonNull) {
		if(nonNull) {
			return !object.isNull(name);
		} else {
			return object.has(name);
		}
	}
	
	public String getString(String name) {
		return getString(name, null);
	}
	
	public String getString(String name, String defaultValue) {
		try {
			// A JSON null yields the default rather than the text "null".
			if(object.isNull(name)) return defaultValue;
			return object.getString(name);
		} catch (Exception je) {
		}
		return defaultValue;
	}

	public String getRawString(String name) {
		try {
			if(object.isNull(name)) return null;
			// Any value type is rendered with toString: the number 5 gives "5", and a nested
			// object gives its JSON text.
			return object.get(name).toString();
		} catch(Exception jse) {
		}
		return null;
	}
	
	public IJSONObject getJSONObject(String name) {
		try {
			// A missing key or a non-object value throws JSONException, which gives null.
			return new AJSONObject(object.getJSONObject(name));
		} catch (JSONException e) {
		}
		return null;
	}
	
	public IJSONArray getJSONArray(String name) {
		try {
			return new AJSONArray(object.getJSONArray(name));
		} catch (JSONException je) {
		}
		return null;
	}

	public void remove(String name) {
		object.remove(name);
	}
	
	public Set<String> keySet() {
		// The keys are copied into a new HashSet, so order is lost and editing the set leaves the
		// object untouched.
		Iterator<String> it = object.keys();
		Set<String> set = new HashSet<String>();
		while(it.hasNext()) set.add(it.next());
		return set;
	}
	
	public void putAll(IJSONObject other) {
		for(String key : other.keySet()) {
			try {
				// other must be an AJSONObject because of the cast. Values are shared rather than
				// copied, so nested containers are the same instances in both, and existing keys
				// are overwritten.
				this.object.put(key, ((AJSONObject) other).getOriginal().get(key));
			} catch(JSONException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void put(String name, Enum value) {
		try {
			// org.json removes the key when the value is null, and that holds for each boxed put
			// below too; non-finite numbers raise a JSONException, which is printed.
			this.object.put(name, value);
		} catch(JSONException je) {
			je.printStackTrace();
		}
	}
	
	public void put(String name, Integer value) {
		try {
			this.object.put(name, value);
		} catch(JSONException je) {
			je.printStackTrace();
		}
	}

	public void put(String name, Long value) {
		try {
			this.object.put(name, value);
		} catch(JSONException je) {
			je.printStackTrace();
		}
	}

	public void put(String name, Float value) {
		try {
			this.object.put(name, value);
		} catch(JSONException je) {
			je.printStackTrace();
		}
	}

	public void put(String name, Double value) {
		try {
			this.object.put(name, value);
		} catch(JSONException je) {
			je.printStackTrace();
		}
	}

	public void put(String name, Boolean value) {
		try {
			this.object.put(name, value);
		} catch(JSONException je) {
			je.printStackTrace();
		}
	}

	public void put(String name, String value) {
		try {
			this.object.put(name, value);
		} catch(JSONException je) {
			je.printStackTrace();
		}
	}

	public void put(String name, IJSONObject value) {
		// Unlike the boxed puts, a null wrapper leaves any existing value under name in place.
		if(value == null) return;
		try {
			this.object.put(name, ((AJSONObject) value).getOriginal());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void put(String name, IJSONArray value) {
		if(value == null) return;
		try {
			this.object.put(name, ((AJSONArray) value).getOriginal());
		} catch(JSONException je) {
			je.printStackTrace();
		}
	}
	
	public <T extends Enum<T>> T getEnum(Class<T> enumType, String name) {
		return getEnum(enumType, name, null);
	}
	
	public <T extends Enum<T>> T getEnum(Class<T> enumType, String name, T defaultValue) {
		try {
			Object value = object.get(name);
			// The text form is upper-cased, so "active" matches ACTIVE. A missing key or unknown
			// constant returns defaultValue, while a JSON null becomes "NULL" and matches only a
			// constant of that name.
			return Enum.valueOf(enumType, value.toString().toUpperCase());
		} catch(Exception ex) {}
		return defaultValue;
	}
	
	public Integer getInteger(String name) {
		return getInteger(name, null);
	}
	
	public Integer getInteger(String name, Integer defaultValue) {
		try {
			return object.getInt(name);
		} catch(Exception ex) {}
		return defaultValue;
	}
	
	public Long getLong(String name) {
		return getLong(name, null);
	}

	public Long getLong(String name, Long defaultValue) {
		try {
			return object.getLong(name);
		} catch(Exception ex) {}
		return defaultValue;
	}

	public Float getFloat(String name) {
		return getFloat(name, null);
	}

	public Float getFloat(String name, Float defaultValue) {
		try {
			// Narrowed from double, so float precision applies.
			return (float) object.getDouble(name);
		} catch(Exception ex) {}
		return defaultValue;
	}

	public Double getDouble(String name) {
		return getDouble(name, null);
	}

	public Double getDouble(String name, Double defaultValue) {
		try {
			return object.getDouble(name);
		} catch(Exception ex) {}
		return defaultValue;
	}

	public Boolean getBoolean(String name) {
		return getBoolean(name, null);
	}

	public Boolean getBoolean(String name, Boolean defaultValue) {
		try {
			return object.getBoolean(name);
		} catch(Exception ex) {}
		return defaultValue;
	}
	
	public Map<String, Object> toMap() {
		// A nested JSONObject becomes a Map and a JSONArray becomes a List, recursively; a key
		// whose get throws is left out.
		Map<String, Object> map = new HashMap<String, Object>();
		for(String key : keySet()) {
			try {
				Object value = object.get(key);
				if(value instanceof JSONObject) {
					map.put(key, new AJSONObject((JSONObject) value).toMap());
				} else if(value instanceof JSONArray) {
					map.put(key, new AJSONArray((JSONArray) value).toList());
				} else if(value instanceof IJSONObject) {
					map.put(key, ((IJSONObject) value).toMap());
				} else if(value instanceof IJSONArray) {
					map.put(key, ((IJSONArray) value).toList());
				} else {
					map.put(key, value);
				}
			} catch(JSONException e) {}
		}
		return map;
	}
	
	public JSONObject getOriginal() {
		return object;
	}
	
	public String toString() {
		return object.toString();
	}

	public String toXMLString() {
		// Each key becomes an unescaped element name, so it must already be a valid XML name for
		// fromXMLElement to read it back. Values are escaped: {"s":"a<b"} gives <s
		// type="string">a&lt;b</s>. Booleans and null are written as type "string".
		String xml = "";
		Iterator<String> it = object.keys();
		while(it.hasNext()) {
			String key = it.next();
			try {
				Object obj = object.get(key);
				if(obj instanceof JSONObject) { 
					xml += "<" + key + " class=\"object\">" + new AJSONObject((JSONObject) obj).toXMLString() + "</" + key + ">";
				} else if(obj instanceof JSONArray) {
					xml += "<" + key + " class=\"array\">" + new AJSONArray((JSONArray) obj).toXMLString() + "</" + key + ">";
				} else if(obj instanceof Float || obj instanceof Integer || obj instanceof Long || obj instanceof Double) {
					xml += "<" + key + " type=\"number\">" + obj.toString() + "</" + key + ">";
				} else {
					xml += "<" + key + " type=\"string\">" + StringEscapeUtils.escapeXml(obj.toString()) + "</" + key + ">";
				}									
			} catch (JSONException e) {
				e.printStackTrace();	
			}
		}
		return xml;
	}

	/**
	 * Only element children are read, which skips whitespace text nodes. class takes precedence
	 * over type, and elements with neither are ignored. A repeated element name overwrites the
	 * earlier value.
	 */
	public static AJSONObject fromXMLElement(Node element) {
		AJSONObject object = new AJSONObject(new JSONObject());
		NodeList nodes = element.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String key = node.getNodeName();
			if(key != null && node.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap attributes = node.getAttributes();
				Node tmp = attributes.getNamedItem("class");
				String cls = null;
				if (tmp != null) cls = tmp.getNodeValue();
				String type = null;
				tmp = attributes.getNamedItem("type");
				if (tmp != null) type = tmp.getNodeValue();
				if("object".equals(cls)) {
					object.put(key, fromXMLElement(node));
				} else if("array".equals(cls)) {
					object.put(key, AJSONArray.fromXMLElement(node));
				} else if("number".equals(type)) {
					String value = node.getTextContent();
					if(value != null) {
						// This follows the same number rule as AJSONArray.fromXMLElement: "3"
						// becomes 3.0, and ".5" or exponent text throws NumberFormatException.
						object.put(key, Double.valueOf(value.indexOf(".") > 0 ? Double.parseDouble(value) : Long.parseLong(value)));
					}
				} else if("string".equals(type)) {
					// The element's full text content, including that of any children, is stored
					// as the string.
					object.put(key, node.getTextContent());
				}
			}
		}
		return object;
	}
	
}
