/*
 * Turns layer configuration into MapSource objects and tile URLs. Background sources are built
 * from the welvavio.map.background.<name>.* runtime properties for each listed name, and sources
 * that share an alias can then be folded together by cleanMapSources. Request layer strings are
 * parsed into sources, per-layer config strings and opacities. The URL builders fill a source's
 * template with tile coordinates, bounding boxes or a zoom tree filename. All methods are static,
 * and the logger is the only shared state.
 */
package org.welvavio.base.mapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.MapSource.Type;
import org.welvavio.base.model.CustomLayerStub;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Triplet;
import org.welvavio.common.request.RequestUtil;

public class LayerManager {

  /**
   * Used only to warn about a background entry that fails to load, so the other entries still
   * load.
   */
  private static Logger logger = Logger.getLogger(LayerManager.class);

  public static Triplet<MapSource[], String [], float []> getLayersFromStr(String layer) {
    String[] layers = layer.split(",");
    float[] opacity = new float[layers.length];
    String[] cfg = new String[layers.length];
    for (int i = 0; i < layers.length; i++) {
      int idx = layers[i].indexOf("@");
      // The test is idx > 0, not >= 0, so an entry that starts with @ keeps its text and full
      // opacity. The suffix is a percentage: @75 becomes 0.75.
      if (idx > 0) {
        opacity[i] = Float.parseFloat(layers[i].substring(idx + 1)) / 100;
        layers[i] = layers[i].substring(0, idx);
      } else {
        opacity[i] = 1;
      }
      // Opacity is stripped first, so the config never includes it. The limit of 2 lets the config
      // itself contain underscores, and entries without an underscore keep a null config.
      if (layers[i].indexOf("_") > 0) {
        cfg[i] = RequestUtil.decodeURIComponent(layers[i].split("_", 2)[1]);
        layers[i] = layers[i].split("_", 2)[0];
      }
    }

    MapSource[] sources = new MapSource[layers.length];
    for (int i = 0; i < layers.length; i++) {
      MapSource source = RuntimeProperties.getMapSourceByAlias(layers[i]);
      // custom layers can be referenced on the fly without being in the list
      if (source == null && ("cl".equals(layers[i]) || "clo".equals(layers[i]))) {
      	// The stub is built from this entry's config string parsed as JSON.
      	source = new CustomLayerStub(RuntimeProperties.getJSONProvider().getJSONObject(cfg[i])).asMapSource();
      }
      sources[i] = source;
    }
    return new Triplet<MapSource[], String[], float[]>(sources, cfg, opacity);
  }

  /**
   * Builds one source with its alias defaulting to the name. If the type lookup yields null,
   * Type.valueOf throws NullPointerException and the method returns null. An unknown type name
   * instead throws IllegalArgumentException to the caller. NATIVE sources get only name, template,
   * type, alias, description and subgroup.
   */
  public static MapSource getSourceFromProperties(String name) {
  	MapSource source = new MapSource();
    source.setName(RuntimeProperties.getProperty("welvavio.map.background." + name + ".name", ""));
    source.setTemplate(RuntimeProperties.getProperty("welvavio.map.background." + name + ".template", ""));
    try {
      source.setType(Type.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + name + ".type")));
    } catch (NullPointerException e) {
    	return null;
    }
    source.setAlias(RuntimeProperties.getProperty("welvavio.map.background." + name + ".alias", name));
    source.setDescription(RuntimeProperties.getProperty("welvavio.map.background." + name + ".description", ""));
    source.setSubgroup(RuntimeProperties.getProperty("welvavio.map.background." + name + ".subgroup"));

    if (source.getType() != Type.NATIVE) {
      source.setCopyright(RuntimeProperties.getProperty("welvavio.map.background." + name + ".copyright"));
      source.setAttribution(RuntimeProperties.getProperty("welvavio.map.background." + name + ".attribution"));
      // a trailing "f" marks a fractional resolution rather than an integer zoom level
      String rmax = RuntimeProperties.getProperty("welvavio.map.background." + name + ".maxresolution", "21");
      // A value of "18" sets max zoom 18, while "0.5f" sets max resolution 0.5. The baseresolution
      // value below uses the same encoding.
      if (rmax.endsWith("f")) {
        source.setMaxResolution(Float.parseFloat(rmax.substring(0, rmax.length() - 1)));
      } else {
        source.setMaxZoom(Integer.parseInt(rmax));
      }
      String rbase = RuntimeProperties.getProperty("welvavio.map.background." + name + ".baseresolution", "21");
      if (rbase.endsWith("f")) {
        source.setBaseResolution(Float.parseFloat(rbase.substring(0, rbase.length() - 1)));
      } else {
        source.setBaseZoom(Integer.parseInt(rbase));
      }
      // minzoom takes precedence over minresolution, and both fall back to 5. The value is parsed
      // as an integer, so an f suffix throws NumberFormatException.
      source.setMinZoom(Integer.parseInt(RuntimeProperties.getProperty("welvavio.map.background." + name + ".minzoom",
          RuntimeProperties.getProperty("welvavio.map.background." + name + ".minresolution", "5"))));
      
      source.setAlphaOverlay(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + name + ".alphaOverlay", "false")));
      source.setData(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + name + ".data", "false")));
      source.setInternal(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + name + ".internal", "false")));
      
      source.setConfigurationStr(RuntimeProperties.getProperty("welvavio.map.background." + name + ".configurations"));
      source.setIterations(RuntimeProperties.getProperty("welvavio.map.background." + name + ".iterations"));
      source.setInfo(RuntimeProperties.getProperty("welvavio.map.background." + name + ".info"));

      // Opacity is read only for alpha overlays and defaults to 100.
      if (source.isAlphaOverlay()) source.setOpacity(Integer.parseInt(RuntimeProperties.getProperty("welvavio.map.background." + name + ".opacity", "100")));
      
      source.setHidpi(Integer.parseInt(RuntimeProperties.getProperty("welvavio.map.background." + name + ".hidpi", "0")));
      source.setDynamic(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + name + ".dynamic", "false")));
      source.setRefreshIntervalStr(RuntimeProperties.getProperty("welvavio.map.background." + name + ".refreshInterval", ""));
      source.setRestricted(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + name + ".restricted", "false")));
      source.setDarkModeEnabled(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + name + ".darkModeEnabled", "false")));
    }
    return source;
  }

  /**
   * Loads the names in welvavio.map.backgrounds, followed by those in
   * welvavio.map.backgrounds.custom, in that order; the order matters because cleanMapSources
   * keeps the first source of each alias. Any exception from one name is logged and that name is
   * skipped.
   */
  public static List<MapSource> getMapSourcesFromProperties() {
  	ArrayList<MapSource> mapSources = new ArrayList<MapSource>();
    String backgrounds = RuntimeProperties.getProperty("welvavio.map.backgrounds");
    String backgrounds_custom = RuntimeProperties.getProperty("welvavio.map.backgrounds.custom", "");
    if (backgrounds_custom.length() > 0) {
    	backgrounds = backgrounds + "," + backgrounds_custom;
    }
    String[] names = backgrounds.split(",");
    for (String name : names) {
      try {
        MapSource source = LayerManager.getSourceFromProperties(name);
        if(source != null) mapSources.add(source);
      } catch (Exception e) {
        logger.warn("Error with map layer " + name, e);
      }
    }
    return mapSources;
  }
  
  /**
   * More than one MapSource can share the same alias. Those duplicates are merged into the first occurrence,
   * combining their zoom metadata, and removed from the list.
   */
  public static List<MapSource> cleanMapSources(List<MapSource> mapSources) {
  	// The list must be mutable because it is changed in place, and the same list is returned.
  	for (int i = 0; i < mapSources.size(); i++) {
  		MapSource source = mapSources.get(i);
	  	for (int j = i + 1; j < mapSources.size(); j++) {
	  		MapSource alternate = mapSources.get(j);
	  		if (source.getAlias().equals(alternate.getAlias())) {
	        // Keeps the smaller max resolution and min zoom and the larger base resolution. For
	        // example, min zooms 5 and 3 merge into 3 on the first source.
	        source.setMaxResolution(Math.min(alternate.getMaxResolution(), source.getMaxResolution()));
	        source.setBaseResolution(Math.max(alternate.getBaseResolution(), source.getBaseResolution()));
	        source.setMinZoom(Math.min(alternate.getMinZoom(), source.getMinZoom()));
	        mapSources.remove(j);
	        // Step back because remove shifts the next element into index j, which would otherwise
	        // be skipped.
	        j--;
	  		}
	    }
  	}
		return mapSources;
  	
  }
  
  public static String getExternalURL(MapSource source, String cfg, int z, int x, int y, boolean hidpi) {
    if (source.getType() == Type.TILE || source.getType() == Type.TMS) {
      StringBuffer urlsb = new StringBuffer(source.getTemplate());
      if (cfg == null) cfg = "";
      if (urlsb.indexOf("{V}") >= 0) urlsb.replace(urlsb.indexOf("{V}"), urlsb.indexOf("{V}") + 3, cfg);
      if (urlsb.indexOf("{Z}") >= 0) urlsb.replace(urlsb.indexOf("{Z}"), urlsb.indexOf("{Z}") + 3, Integer.toString(z));
      if (urlsb.indexOf("{X}") >= 0) urlsb.replace(urlsb.indexOf("{X}"), urlsb.indexOf("{X}") + 3, Integer.toString(x));
      // Only TMS passes y through WebMercator.GoogleY; TILE uses y unchanged.
      if (urlsb.indexOf("{Y}") >= 0) urlsb.replace(urlsb.indexOf("{Y}"), urlsb.indexOf("{Y}") + 3, Integer.toString(source.getType() == Type.TMS ? WebMercator.GoogleY(y, z) : y));
      if (urlsb.indexOf("{2x}") >= 0) urlsb.replace(urlsb.indexOf("{2x}"), urlsb.indexOf("{2x}") + 4, hidpi ? "@2x" : "");
      return urlsb.toString();
    } else if (source.getType() == Type.WMS) {
      // SRS or bboxSR markers in the template choose between TileBounds and TileLatLngBounds. Here
      // y always goes through GoogleY first.
      boolean epsg900913 = false;
      int i = WebMercator.GoogleY(y, z);
      double[] bounds;
      if (source.getTemplate().indexOf("SRS=EPSG:900913") > 0 ||
          source.getTemplate().indexOf("SRS=EPSG%3A900913") > 0 ||
          source.getTemplate().indexOf("SRS=EPSG:3857") > 0 ||
          source.getTemplate().indexOf("SRS=EPSG%3A3857") > 0 ||
          source.getTemplate().indexOf("SRS=102100") > 0 ||
          source.getTemplate().indexOf("bboxSR=EPSG:900913") > 0 ||
          source.getTemplate().indexOf("bboxSR=EPSG:3857") > 0 ||
          source.getTemplate().indexOf("bboxSR=102100") > 0) {
      	epsg900913 = true;
      }
      if (epsg900913) {
      	bounds = WebMercator.TileBounds(x, i, z);
      } else {
      	bounds = WebMercator.TileLatLngBounds(x, i, z);
      }
      // Swaps elements 0 and 1 and elements 2 and 3 of the projected bounds, because the
      // substitution below reads left from index 1, bottom from 0, right from 3 and top from 2.
      if (epsg900913) bounds = new double[] {
        bounds[1],
        bounds[0],
        bounds[3],
        bounds[2]
      };
      StringBuffer urlsb = new StringBuffer(source.getTemplate());
      if (urlsb.indexOf("{left}") >= 0) urlsb.replace(urlsb.indexOf("{left}"), urlsb.indexOf("{left}") + 6, String.format("%.5f", bounds[1]));
      if (urlsb.indexOf("{bottom}") >= 0) urlsb.replace(urlsb.indexOf("{bottom}"), urlsb.indexOf("{bottom}") + 8, String.format("%.5f", bounds[0]));
      if (urlsb.indexOf("{right}") >= 0) urlsb.replace(urlsb.indexOf("{right}"), urlsb.indexOf("{right}") + 7, String.format("%.5f", bounds[3]));
      if (urlsb.indexOf("{top}") >= 0) urlsb.replace(urlsb.indexOf("{top}"), urlsb.indexOf("{top}") + 5, String.format("%.5f", bounds[2]));
      if (urlsb.indexOf("{tilesize}") >= 0) urlsb.replace(urlsb.indexOf("{tilesize}"), urlsb.indexOf("{tilesize}") + 10, "256");
      // Repeated so that a template with two {tilesize} placeholders gets both set to 256; a third
      // would remain.
      if (urlsb.indexOf("{tilesize}") >= 0) urlsb.replace(urlsb.indexOf("{tilesize}"), urlsb.indexOf("{tilesize}") + 10, "256");
      return urlsb.toString().replaceAll(" ", "%20");
    } else {
      return null;
    }
  }
  
    /**
     * Builds the zoom tree URL by cutting the template at its first tile placeholder and appending
     * filename. For example, "t/{V}/{Z}/{X}/{Y}.png" with cfg "a" and filename "tree" gives
     * "t/a/tree". Returns null for other types or when no placeholder is found.
     */
    public static String getZoomTreeURL(MapSource source, String cfg, String filename){
        StringBuffer urlsb = new StringBuffer(source.getTemplate());
        int replaceStartIdx = -1;
        //Find index we need to start replacing from
        if (source.getType() == Type.TILE || source.getType() == Type.TMS) {
            if (cfg == null) cfg = "";
            if (urlsb.indexOf("{V}") >= 0) urlsb.replace(urlsb.indexOf("{V}"), urlsb.indexOf("{V}") + 3, cfg);
            if (urlsb.indexOf("{Z}") >= 0) replaceStartIdx = urlsb.indexOf("{Z}");
        } else if (source.getType() == Type.WMS) {
            // The buffer length serves as a found-nothing marker; the smallest placeholder index
            // found becomes the cut point.
            int wmsReplaceStartIdx = urlsb.length();
            if (urlsb.indexOf("{left}") >= 0) wmsReplaceStartIdx = Math.min(wmsReplaceStartIdx, urlsb.indexOf("{left}"));
            if (urlsb.indexOf("{bottom}") >= 0) wmsReplaceStartIdx = Math.min(wmsReplaceStartIdx, urlsb.indexOf("{bottom}"));
            if (urlsb.indexOf("{right}") >= 0) wmsReplaceStartIdx = Math.min(wmsReplaceStartIdx, urlsb.indexOf("{right}"));
            if (urlsb.indexOf("{top}") >= 0) wmsReplaceStartIdx = Math.min(wmsReplaceStartIdx, urlsb.indexOf("{top}"));
            if (urlsb.indexOf("{tilesize}") >= 0) wmsReplaceStartIdx = Math.min(wmsReplaceStartIdx, urlsb.indexOf("{tilesize}"));
            if (urlsb.indexOf("{tilesize}") >= 0) wmsReplaceStartIdx = Math.min(wmsReplaceStartIdx, urlsb.indexOf("{tilesize}"));
            if (wmsReplaceStartIdx != urlsb.length()) replaceStartIdx = wmsReplaceStartIdx;
        }
        if(replaceStartIdx >= 0){
            int url_length = urlsb.length();
            return urlsb.replace(replaceStartIdx, url_length, filename).toString().replaceAll(" ", "%20");
        } else {
            return null;
        }
    }
}
