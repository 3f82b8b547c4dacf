package org.welvavio.base.gpx;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xml.serialize.XMLSerializer;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.ZipUtil;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class GPXProvider {

	private Logger logger = Logger.getLogger(GPXProvider.class);
	private Map<String, String> toGPXXColors = new HashMap<String, String>();
	private Map<String, String> fromGPXXColors = new HashMap<String, String>();
	@Autowired
	private DataManager manager;

	public GPXProvider() {
		init();
	}

	public GPXProvider(ComponentMap components) {
		manager = components.get(DataManager.class);
		if(manager == null) throw new UnsupportedOperationException("DataManager not in components");
		init();
	}

	private void init() {
		toGPXXColors.put("#000000", "Black");
		toGPXXColors.put("#C0C0C0", "LightGray");
		toGPXXColors.put("#FF0000", "Red");
		toGPXXColors.put("#FFAA00", "DarkYellow");
		toGPXXColors.put("#F0F000", "Yellow");
		toGPXXColors.put("#00CD00", "Green");
		toGPXXColors.put("#0000FF", "DarkBlue");
		toGPXXColors.put("#009AFF", "Blue");
		toGPXXColors.put("#A200FF", "Magenta");

		for(String key : toGPXXColors.keySet()) {
			fromGPXXColors.put(toGPXXColors.get(key), key);
		}
	}

	private Element getTextElement(Document doc, String name, String text) {
		Element element = doc.createElement(name);
		element.setTextContent(text);
		return element;
	}

	private Long fromGarminTime(String time) {
		for(String format : new String[] {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSX"}) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				return sdf.parse(time).getTime();
			} catch(Exception e) {}
		}
		return null;
	}

	private String toGarminTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(time));
	}

	private Element coordinatesToRoute(Document doc, IJSONArray coordinates) {
		Element rte = doc.createElement("rte");
		for(int c = 0; c < coordinates.size(); c++) {
			IJSONArray coord = coordinates.getJSONArray(c);
			Element rtept = doc.createElement("rtept");
			rtept.setAttribute("lat", Double.toString(coord.getDouble(1)));
			rtept.setAttribute("lon", Double.toString(coord.getDouble(0)));
			rte.appendChild(rtept);
		}
		return rte;
	}

	private Element coordinatesToTrack(Document doc, IJSONArray coordinates, String color) {
		Element trk = doc.createElement("trk");
		String gpxxColor = toGPXXColors.get(color);
		if(gpxxColor != null) {
			Element extensions = doc.createElement("extensions");
			Element trackExtension = doc.createElement("gpxx:TrackExtension");
			Element displayColor = doc.createElement("gpxx:DisplayColor");
			displayColor.setTextContent(gpxxColor);
			trackExtension.appendChild(displayColor);
			extensions.appendChild(trackExtension);
			trk.appendChild(extensions);
		}
		Element trkseg = doc.createElement("trkseg");
		for(int c = 0; c < coordinates.size(); c++) {
			IJSONArray coord = coordinates.getJSONArray(c);
			Element trkpt = doc.createElement("trkpt");
			trkpt.setAttribute("lat", Double.toString(coord.getDouble(1)));
			trkpt.setAttribute("lon", Double.toString(coord.getDouble(0)));
			if(coord.size() > 2) {
				trkpt.appendChild(getTextElement(doc, "ele", Double.toString(coord.getDouble(2))));
			}
			if(coord.size() > 3) {
				trkpt.appendChild(getTextElement(doc, "time", toGarminTime(Math.round(coord.getDouble(3)))));
			}
			trkseg.appendChild(trkpt);
		}
		trk.appendChild(trkseg);
		return trk;
	}

	public String toGPX(IJSONObject featureCollection) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("gpx");
			root.setAttribute("version", "1.1");
			root.setAttribute("creator", "MAPEXPORT");
			doc.appendChild(root);
			IJSONArray features = featureCollection.getJSONArray("features");
			List<Element> routes = new ArrayList<Element>(features.size());
			List<Element> tracks = new ArrayList<Element>(features.size());
			for(int idx = 0; idx < features.size(); idx++) {
				IJSONObject feature = features.getJSONObject(idx);
				IJSONObject properties = feature.getJSONObject("properties");
				IJSONObject geometry = feature.getJSONObject("geometry");
				if(geometry == null) continue;
				String type = geometry.getString("type");
				IJSONArray coordinates = geometry.getJSONArray("coordinates");
				Element elt = null;
				if("Point".equals(type)) {
					elt = doc.createElement("wpt");
					elt.setAttribute("lat", Double.toString(coordinates.getDouble(1)));
					elt.setAttribute("lon", Double.toString(coordinates.getDouble(0)));
					String symbol = properties.getString("marker-symbol");
					// "usar-N" markers map to the one-based GPS symbol "Custom N-1"
					if(symbol != null && symbol.startsWith("usar-")) {
						try {
							elt.insertBefore(getTextElement(doc, "sym", new StringBuilder().append("Custom ").append(Integer.parseInt(properties.getString("marker-symbol").substring(5)) - 1).toString()), elt.getFirstChild());
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				} else if("LineString".equals(type)) {
					if("ROUTE".equals(properties.getString("gpstype", "TRACK"))) {
						routes.add(decorateGpxElementProperties(coordinatesToRoute(doc, coordinates), properties));
					} else {
						String color = properties.getString("stroke");
						tracks.add(decorateGpxElementProperties(coordinatesToTrack(doc, coordinates, color), properties));
					}
				} else if("Polygon".equals(type)) {
					if("ROUTE".equals(properties.getString("gpstype", "TRACK"))) {
						routes.add(decorateGpxElementProperties(coordinatesToRoute(doc, coordinates.getJSONArray(0)), properties));
					} else {
						String color = properties.getString("stroke");
						tracks.add(decorateGpxElementProperties(coordinatesToTrack(doc, coordinates.getJSONArray(0), color), properties));
					}
				}
				if(elt != null) root.appendChild(decorateGpxElementProperties(elt, properties));
			}
			for(Element route : routes) root.appendChild(route);
			for(Element track : tracks) root.appendChild(track);
			XMLSerializer serializer = new XMLSerializer();
			ByteArrayOutputStream out2 = new ByteArrayOutputStream();
			serializer.setOutputByteStream(out2);
			serializer.serialize(doc);
			return (new String(out2.toByteArray(), "UTF-8")).replaceFirst("<gpx", "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" " +
				"xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\"");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private Element decorateGpxElementProperties(Element elt, IJSONObject properties) {
		String text = properties.getString("description", "");
		if(text.length() > 0) {
			elt.insertBefore(getTextElement(elt.getOwnerDocument(), "desc", text), elt.getFirstChild());
		}
		text = properties.getString("title", "");
		if(text.length() > 0) {
			elt.insertBefore(getTextElement(elt.getOwnerDocument(), "name", text), elt.getFirstChild());
		}
		return elt;
	}

	private String coordinatesToKMLCoordString(IJSONArray coordinates) {
		String str = "";
		for(int c = 0; c < coordinates.size(); c++) {
			IJSONArray coord = coordinates.getJSONArray(c);
			str += coord.getDouble(0) + "," + coord.getDouble(1) + ",0\n";
		}
		return str;
	}

	// KML colors are aabbggrr
	private String toKMLColor(String color, Float opacity) {
		String opacityHex = Integer.toHexString(Math.round(255 * (opacity == null ? 1 : opacity))).toUpperCase();
		if(opacityHex.length() == 1) opacityHex = "0" + opacityHex;
		if(color == null || color.length() < 6) color = "FF0000";
		if(color.startsWith("#")) color = color.substring(1);
		return opacityHex + color.substring(4,6) + color.substring(2,4) + color.substring(0,2);
	}

	private Element getKMLLineStyle(Document doc, IJSONObject properties) {
		Element lineStyle = doc.createElement("LineStyle");
		lineStyle.appendChild(getTextElement(doc, "color", toKMLColor(properties.getString("stroke"), properties.getFloat("stroke-opacity"))));
		lineStyle.appendChild(getTextElement(doc, "width", properties.getFloat("stroke-width", 2f).toString()));
		lineStyle.appendChild(getTextElement(doc, "gx:labelVisibility", "1"));
		return lineStyle;
	}

	private Element getKMLPolyStyle(Document doc, IJSONObject properties) {
		Element polyStyle = doc.createElement("PolyStyle");
		polyStyle.appendChild(getTextElement(doc, "color", toKMLColor(properties.getString("stroke"), properties.getFloat("fill-opacity"))));
		polyStyle.appendChild(getTextElement(doc, "fill", "1"));
		polyStyle.appendChild(getTextElement(doc, "outline", "1"));
		polyStyle.appendChild(getTextElement(doc, "width", properties.getFloat("stroke-width", 2f).toString()));
		return polyStyle;
	}

	private Element getKMLIconStyle(Document doc, IJSONObject properties) {
		Element iconStyle = doc.createElement("IconStyle");
		Element hotSpot = doc.createElement("hotSpot");
		hotSpot.setAttribute("x", "0.5");
		hotSpot.setAttribute("y", "0.5");
		hotSpot.setAttribute("xunits", "fraction");
		hotSpot.setAttribute("yunits", "fraction");
		iconStyle.appendChild(hotSpot);
		Element icon = doc.createElement("Icon");
		icon.appendChild(
			getTextElement(doc, "href",
				new StringBuilder().append(RuntimeProperties.isApp() ? RuntimeProperties.getUpstreamServer().replaceFirst("https", "http")+"/" : RuntimeProperties.getServerUrl(false)).append("icon.png?cfg=")
					.append(RequestUtil.encodeURIComponent(IconProvider.reconstruct(properties.getString("marker-symbol"), properties.getString("marker-color"),
						properties.getInteger("marker-rotation"), 1f))).toString()
			)
		);
		iconStyle.appendChild(icon);
		return iconStyle;
	}

	public String toKML(IJSONObject featureCollection) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		Map<String, Element> folders = new HashMap<String, Element>();
		try {
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("kml");
			doc.appendChild(root);
			Element document = doc.createElement("Document");
			root.appendChild(document);
			document.appendChild(getTextElement(doc, "name", RuntimeProperties.getVersion() + " Export"));
			document.appendChild(getTextElement(doc, "description", "Export from "+RuntimeProperties.getVersion()));
			IJSONArray features = featureCollection.getJSONArray("features");
			for(int i = 0; i < features.size(); i++) {
				IJSONObject feature = features.getJSONObject(i);
				IJSONObject properties = feature.getJSONObject("properties");
				if("Folder".equals(properties.getString("class"))) {
					String label = properties.getString("title", "");
					Element folder = doc.createElement("Folder");
					document.appendChild(folder);
					folder.appendChild(getTextElement(doc, "open", "1"));
					folder.appendChild(getTextElement(doc, "name", label));
					folders.put(feature.getString("id"), folder);
				}
			}
			for(int idx = 0; idx < features.size(); idx++) {
				IJSONObject feature = features.getJSONObject(idx);
				IJSONObject properties = feature.getJSONObject("properties");
				IJSONObject geometry = feature.getJSONObject("geometry");
				if(geometry == null) continue;
				String type = geometry.getString("type");
				IJSONArray coordinates = geometry.getJSONArray("coordinates");

				Element placemark = doc.createElement("Placemark");
				Element style = doc.createElement("Style");
				placemark.appendChild(style);

				if(properties.has("description", true)) placemark.appendChild(getTextElement(doc, "description", properties.getString("description")));
				if(properties.has("title", true)) placemark.appendChild(getTextElement(doc, "name", properties.getString("title")));

				switch(properties.getString("class", "")) {
					case "FieldWaypoint":
						properties.put("marker-symbol", "point");
						properties.put("marker-color", "#FF8800");
						break;
					case "Clue":
						properties.put("marker-symbol", "clue");
						break;
					case "FieldTrack":
						properties.put("stroke", "#FF8800");
						break;
					case "Assignment":
						properties.put("fill-opacity", "0.2");
						break;
				}

				if("Point".equals(type)) {
					style.appendChild(getKMLIconStyle(doc, properties));
					Element point = doc.createElement("Point");
					point.appendChild(getTextElement(doc, "coordinates", coordinates.getDouble(0) + "," + coordinates.getDouble(1) + ",0"));
					placemark.appendChild(point);
				} else if("LineString".equals(type)) {
					style.appendChild(getKMLLineStyle(doc, properties));
					Element lineString = doc.createElement("LineString");
					lineString.appendChild(getTextElement(doc, "altitudeMode", "clampToGround"));
					lineString.appendChild(getTextElement(doc, "tessellate", "1"));
					lineString.appendChild(getTextElement(doc, "coordinates", coordinatesToKMLCoordString(coordinates)));
					placemark.appendChild(lineString);
				} else if("Polygon".equals(type)) {
					style.appendChild(getKMLLineStyle(doc, properties));
					style.appendChild(getKMLPolyStyle(doc, properties));
					Element polygon = doc.createElement("Polygon");
					polygon.appendChild(getTextElement(doc, "altitudeMode", "clampToGround"));
					polygon.appendChild(getTextElement(doc, "tessellate", "1"));
					Element outerBoundaryIs = doc.createElement("outerBoundaryIs");
					Element linearRing = doc.createElement("LinearRing");
					linearRing.appendChild(getTextElement(doc, "coordinates", coordinatesToKMLCoordString(coordinates.getJSONArray(0))));
					outerBoundaryIs.appendChild(linearRing);
					polygon.appendChild(outerBoundaryIs);
					placemark.appendChild(polygon);
				}
				// placemarks without a known folder are grouped by object class
				String folderId = properties.getString("folderId");
				if(folders.containsKey(folderId)) {
					folders.get(folderId).appendChild(placemark);
				} else {
					String className = properties.getString("class", "N/A");
					Element folder = folders.get(className);
					if(folder == null) {
						MapObjectService<MapObject> service = manager.getService(className);
						folder = doc.createElement("Folder");
						document.appendChild(folder);
						folder.appendChild(getTextElement(doc, "open", "1"));
						folder.appendChild(getTextElement(doc, "name", service != null ? service.getLabel() : "N/A"));
						folders.put(className, folder);
					}
					folder.appendChild(placemark);
				}
			}
			XMLSerializer serializer = new XMLSerializer();
			ByteArrayOutputStream out2 = new ByteArrayOutputStream();
			serializer.setOutputByteStream(out2);
			serializer.serialize(doc);
			return (new String(out2.toByteArray(), "UTF-8")).replaceFirst("<kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\" " +
					"xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private Element getNamedChild(Element parent, String childName) {
		NodeList children = parent.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if(childName.equals(child.getNodeName()) && (child instanceof Element)) {
				return (Element) child;
			}
		}
		return null;
	}

	private Element getElementById(Element root, String name, String id) {
		if(name == null || id == null) return null;
		NodeList list = root.getElementsByTagName(name);
		for(int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if(node instanceof Element) {
				Element element = (Element) node;
				if(id.equals(element.getAttribute("id"))) return element;
			}
		}
		return null;
	}

	public IJSONArray parseGPX(Element gpx) {
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		NodeList gpxChildren = gpx.getChildNodes();
		for(int i = 0; i < gpxChildren.getLength(); i++) {
			Node item = gpxChildren.item(i);
			if(!(item instanceof Element)) continue;
			Element element = (Element) item;
			IJSONObject feature = RuntimeProperties.getJSONProvider().getJSONObject();
			IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
			feature.put("properties", properties);
			if("wpt".equals(element.getNodeName())) {
				IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
				coordinates.add(Double.parseDouble(element.getAttribute("lon")));
				coordinates.add(Double.parseDouble(element.getAttribute("lat")));
				IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
				geometry.put("type", "Point");
				geometry.put("coordinates", coordinates);
				feature.put("geometry", geometry);
				Element sym = getNamedChild(element, "sym");
				if(sym != null) {
					String symbol = sym.getTextContent();
					if(symbol != null && symbol.startsWith("Custom ")) {
						try {
							properties.put("marker-symbol", new StringBuilder().append("usar-").append(Integer.parseInt(symbol.substring(7)) + 1).toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if("rte".equals(element.getNodeName())) {
				IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
				NodeList routepoints = element.getElementsByTagName("rtept");
				for(int j = 0; j < routepoints.getLength(); j++) {
					Element rtept = (Element) routepoints.item(j);
					IJSONArray coordinate = RuntimeProperties.getJSONProvider().getJSONArray();
					coordinate.add(Double.parseDouble(rtept.getAttribute("lon")));
					coordinate.add(Double.parseDouble(rtept.getAttribute("lat")));
					coordinates.add(coordinate);
				}
				IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
				geometry.put("type", "LineString");
				geometry.put("coordinates", coordinates);
				feature.put("geometry", geometry);
			} else if("trk".equals(element.getNodeName())) {
				Element extensions = getNamedChild(element, "extensions");
				if(extensions != null) {
					Element trackExtension = getNamedChild(extensions, "gpxx:TrackExtension");
					if(trackExtension != null) {
						Element displayColor = getNamedChild(trackExtension, "gpxx:DisplayColor");
						if(displayColor != null) {
							String hexColor = fromGPXXColors.get(displayColor.getTextContent());
							if(hexColor != null) properties.put("stroke", hexColor);
						}
					}
				}
				IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
				NodeList trackpoints = element.getElementsByTagName("trkpt");
				for(int j = 0; j < trackpoints.getLength(); j++) {
					Element trkpt = (Element) trackpoints.item(j);
					IJSONArray coordinate = RuntimeProperties.getJSONProvider().getJSONArray();
					coordinate.add(Double.parseDouble(trkpt.getAttribute("lon")));
					coordinate.add(Double.parseDouble(trkpt.getAttribute("lat")));
					Element ele = getNamedChild(trkpt, "ele");
					if(ele != null) {
						coordinate.add(Double.parseDouble(ele.getTextContent()));
						Element time = getNamedChild(trkpt, "time");
						if(time != null) coordinate.add(fromGarminTime(time.getTextContent()));
					}
					coordinates.add(coordinate);
				}
				IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
				geometry.put("type", "LineString");
				geometry.put("coordinates", coordinates);
				feature.put("geometry", geometry);
			}

			if(feature.has("geometry", true)) {
				Element name = getNamedChild(element, "name");
				if(name != null) properties.put("title", name.getTextContent());
				Element cmt = getNamedChild(element, "cmt");
				if(cmt != null) properties.put("description", cmt.getTextContent());
				Element desc = getNamedChild(element, "desc");
				if(desc != null) properties.put("description", desc.getTextContent());
				if(!properties.has("stroke", true)) properties.put("stroke", "#FF0000");
				properties.put("stroke-width", 2);
				features.add(feature);
			}
		}
		return features;
	}

	private IJSONArray kmlCoordStrToCoordinates(String coordStr) {
		String[] parts = coordStr.split(",");
		IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray();
		array.add(Double.parseDouble(parts[0]));
		array.add(Double.parseDouble(parts[1]));
		return array;
	}

	private Pair<String, Float> fromKMLColor(String color) {
		String opacityHex = color.substring(0, 2);
		String s = color.substring(2);
		float opacity = Integer.parseInt(opacityHex, 16) / 255f;
		return new Pair<String, Float>("#" + s.substring(4,6) + s.substring(2,4) + s.substring(0,2), opacity);
	}

	private IJSONObject kmlStyleToProperties(Element style) {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();

		if(style != null) {
			Element lineStyle = getNamedChild(style, "LineStyle");
			if (lineStyle != null) {
				Element color = getNamedChild(lineStyle, "color");
				if(color != null) {
					Pair<String,Float> pair = fromKMLColor(color.getTextContent());
					properties.put("stroke-opacity", pair.getSecond());
					properties.put("stroke", pair.getFirst());
				}
				Element width = getNamedChild(lineStyle, "width");
				if(width != null) {
					properties.put("stroke-width", (int) Double.parseDouble(width.getTextContent()));
				}
			}
			Element polyStyle = getNamedChild(style, "PolyStyle");
			if(polyStyle != null) {
				Element color = getNamedChild(polyStyle, "color");
				if(color != null) {
					Pair<String,Float> pair = fromKMLColor(color.getTextContent());
					properties.put("fill-opacity", pair.getSecond());
					properties.put("fill", pair.getFirst());
					properties.put("stroke", pair.getFirst());
				}
			}
			Element iconStyle = getNamedChild(style, "IconStyle");
			if(iconStyle != null) {
				Element icon = getNamedChild(iconStyle, "Icon");
				if(icon != null) {
					Element href = getNamedChild(icon, "href");
					if(href != null) {
						properties.put("marker-symbol", href.getTextContent());
					}
				}
			}
		}
		return properties;
	}


	private IJSONObject kmlStyleForId(Element root, String id) {
		Element style = getElementById(root, "Style", id);
		if(style != null) return kmlStyleToProperties(style);
		Element styleMap = getElementById(root, "StyleMap", id);
		if(styleMap != null) {
			try {
				Element first = (Element) styleMap.getElementsByTagName("styleUrl").item(0);
				String styleName = first.getTextContent();
				if(styleName.startsWith("#")) return kmlStyleToProperties(getElementById(root, "Style", styleName.substring(1)));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return RuntimeProperties.getJSONProvider().getJSONObject();
	}

	private IJSONObject kmlPlacemarkToProperties(Element placemark, Element kml) {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		Element name = getNamedChild(placemark, "name");
		if(name != null) properties.put("title", name.getTextContent());
		Element description = getNamedChild(placemark, "description");
		if(description != null) properties.put("description",description.getTextContent());
		Element style = getNamedChild(placemark, "Style");
		if(style != null) {
			properties.putAll(kmlStyleToProperties(style));
		} else {
			Element styleUrl = getNamedChild(placemark, "styleUrl");
			if (styleUrl != null) {
				String styleName = styleUrl.getTextContent();
				if (styleName != null && styleName.startsWith("#")) {
					properties.putAll(kmlStyleForId(kml, styleName.substring(1)));
				}
			}
		}
		return properties;
	}

	private IJSONObject getKmlFeature(Element parent) {
		IJSONObject feature = RuntimeProperties.getJSONProvider().getJSONObject();
		NodeList placemarkChildren = parent.getChildNodes();
		for(int j = 0; j < placemarkChildren.getLength(); j++) {
			try {
				Element child = (Element) placemarkChildren.item(j);
				if("gx:Track".equals(child.getNodeName())) {
					IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
					geometry.put("type", "LineString");
					IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray();
					NodeList grandchildren = child.getChildNodes();
					for(int k = 0; k < grandchildren.getLength(); k++) {
						try {
							Element coord = (Element) grandchildren.item(k);
							if ("gx:coord".equals(coord.getNodeName())) {
								String[] parts = coord.getTextContent().split(" ");
								IJSONArray inner = RuntimeProperties.getJSONProvider().getJSONArray();
								inner.add(Double.parseDouble(parts[0]));
								inner.add(Double.parseDouble(parts[1]));
								array.add(inner);
							}
						} catch(Exception e) {}
					}
					geometry.put("coordinates", array);
					feature.put("geometry", geometry);
				}
			} catch(Exception e) { }
		}

		NodeList coordinateElements = parent.getElementsByTagName("coordinates");
		if(coordinateElements.getLength() > 0) {
			String coordinates = coordinateElements.item(0).getTextContent();
			String[] lines = coordinates.trim().replaceAll("\n", " ").split(" ");
			if(parent.getElementsByTagName("LineString").getLength() > 0 || "LineString".equals(parent.getTagName())) {
				IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
				geometry.put("type", "LineString");
				IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray();
				for(int j = 0; j < lines.length; j++) {
					if (lines[j] != null && lines[j].length() > 0) array.add(kmlCoordStrToCoordinates(lines[j]));
				}
				geometry.put("coordinates", array);
				feature.put("geometry", geometry);
			} else if(parent.getElementsByTagName("LinearRing").getLength() > 0) {
				IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
				geometry.put("type", "Polygon");
				IJSONArray outer = RuntimeProperties.getJSONProvider().getJSONArray();
				IJSONArray inner = RuntimeProperties.getJSONProvider().getJSONArray();
				for(int j = 0; j < lines.length; j++) {
					if(lines[j].length() > 0) inner.add(kmlCoordStrToCoordinates(lines[j]));
				}
				outer.add(inner);
				geometry.put("coordinates", outer);
				feature.put("geometry", geometry);
			} else if(parent.getElementsByTagName("Point").getLength() > 0 || "Point".equals(parent.getTagName())) {
				IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
				geometry.put("type", "Point");
				geometry.put("coordinates", kmlCoordStrToCoordinates(lines[0]));
				feature.put("geometry", geometry);
			}
		}
		return feature;
	}

	public IJSONArray parseKML(Element kml) {
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();

		NodeList placemarks = kml.getElementsByTagName("Placemark");
		for(int i = 0; i < placemarks.getLength(); i++) {
			Element placemark = (Element) placemarks.item(i);
			NodeList multiGeometry = placemark.getElementsByTagName("MultiGeometry");
			if(multiGeometry.getLength() > 0) {
				NodeList children = multiGeometry.item(0).getChildNodes();
				for(int j = 0; j < children.getLength(); j++) {
					Node child = children.item(j);
					if(!(child instanceof Element)) continue;
					IJSONObject feature = getKmlFeature((Element) child);
					if(feature.has("geometry", true)) {
						IJSONObject properties = kmlPlacemarkToProperties(placemark, kml);
						feature.put("properties", properties);
						Element name = getNamedChild(placemark, "name");
						if(name != null) properties.put("name", name.getTextContent());
						Element description = getNamedChild(placemark, "description");
						if(description != null) properties.put("description", description.getTextContent());
						features.add(feature);
					}
				}
			} else {
				IJSONObject feature = getKmlFeature(placemark);
				if(feature.has("geometry", true)) {
					IJSONObject properties = kmlPlacemarkToProperties(placemark, kml);
					feature.put("properties", properties);
					Element name = getNamedChild(placemark, "name");
					if(name != null) properties.put("name", name.getTextContent());
					Element description = getNamedChild(placemark, "description");
					if(description != null) properties.put("description", description.getTextContent());
					features.add(feature);
				}
			}
		}
		return features;
	}

	public IJSONObject toGeoJSON(Pair<String, byte[]>[] files, String json) {
		List<String> gpx = new ArrayList<String>();
		if(files != null) {
			for (Pair<String, byte[]> file : files) {
				String name = file.getFirst();
				if (name != null && (name.endsWith("kmz") || name.endsWith("KMZ"))) {
					Map<String, byte[]> entries = ZipUtil.fromByteArray(file.getSecond());
					for (String key : entries.keySet()) {
						try {
							if (key.endsWith("kml") || key.endsWith("KML")) {
								gpx.add(new String(entries.get(key), "UTF-8"));
							}
						} catch (UnsupportedEncodingException uee) {
						}
					}
				} else {
					try {
						gpx.add(new String(file.getSecond(), "UTF-8"));
					} catch (UnsupportedEncodingException uee) {
					}
				}
			}
		}
		String gpxKey = "gpx";
		if(json != null) {
			IJSONObject obj = RuntimeProperties.getJSONProvider().getJSONObject(json);
			IJSONArray array = obj.getJSONArray(gpxKey);
			for (int i = 0; i < array.size(); i++) gpx.add(array.getString(i));
		}

		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		for(String original : gpx) {
			StringBuilder gpxsb = new StringBuilder(original);
			try {
				// strip junk before the XML declaration and after the closing gpx tag, plus stray control characters
				if(gpxsb.indexOf("<?xml") > 0 && gpxsb.indexOf("<?xml") < 10) gpxsb.delete(0, gpxsb.indexOf("<?xml"));
				if(gpxsb.indexOf("</gpx>") > 0 && gpxsb.indexOf("</gpx>") < (gpxsb.length() - 6)) gpxsb.replace(gpxsb.indexOf("</gpx>"), gpxsb.length(), "</gpx>");

				while(gpxsb.indexOf("\0") > 0) gpxsb.deleteCharAt(gpxsb.indexOf("\0"));
				while(gpxsb.indexOf("\u0004") > 0) gpxsb.deleteCharAt(gpxsb.indexOf("\u0004"));

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// uploaded files must not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(IOUtils.toInputStream(gpxsb.toString(), "UTF-8"));
				Element root = doc.getDocumentElement();
				IJSONArray jsarray;
				if(gpxKey.equals(root.getNodeName())) {
					jsarray = parseGPX(root);
				} else {
					jsarray = parseKML(root);
				}
				for(int i = 0; i < jsarray.size(); i++) features.add(jsarray.getJSONObject(i));
			} catch(Exception e) {
				logger.warn("Exception parsing GPX file: "+e.getMessage());
				e.printStackTrace();
			}
		}
		IJSONObject geojson = RuntimeProperties.getJSONProvider().getJSONObject();
		geojson.put("type", "FeatureCollection");
		geojson.put("features", features);
		return geojson;
	}
}
